/*
 * Lets the user pick a picture from the gallery or take a new one. A two-row list launches
 * CameraActivity with a "fromGallery" or "takePicture" flag, first registering the receiver for
 * the matching broadcast. That receiver writes the returned path, and for a camera shot also its
 * orientation, into the default preferences under "pic" and "picOrient", then unregisters itself
 * and closes the screen. onCreate clears "pic" first, so leaving without a result leaves it empty,
 * and onDestroy unregisters any receiver still waiting.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.camera.CameraActivity;
import me.fenvoza.library.core.RowItem;
import me.fenvoza.simplephone.fourbutton.FourButtonSettingsActivity;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.MenuItem;
import si.torvenia.simplephone.library.R;

public class PictureSourceActivity extends FourButtonSettingsActivity {

    /**
     * Handles "get.taken.picture": stores the path and orientation, using 1 when the broadcast
     * carries no "picOrient" extra.
     */
    private BroadcastReceiver picReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("picName");
            int orient = intent.getIntExtra("picOrient", 1);
            editor.putString("pic", path).commit();
            editor.putInt("picOrient", orient).commit();
            // Unregistered before finishing so it handles one broadcast per pick; onDestroy then
            // gets IllegalArgumentException for it, which it catches.
            unregisterReceiver(this);
            finish();
        }

    };

    /**
     * Handles "get.picture.from.gallery"; only the path is written, so "picOrient" keeps whatever
     * an earlier pick stored.
     */
    private BroadcastReceiver picNameReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String path = intent.getStringExtra("picName");

            editor.putString("pic", path).commit();
            unregisterReceiver(this);
            finish();

        }

    };

    /**
     * Editor on the default preferences, created in onCreate; both receivers write through it, so
     * they rely on onCreate having run.
     */
    private SharedPreferences.Editor editor;

    /**
     * On API 33 and later the receiver is registered as not exported, so other apps' broadcasts
     * are not delivered; earlier versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Left empty, so this screen sets up no help.
     */
    @Override
    protected void setHelp() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        HeaderBar header = new HeaderBar(findViewById(R.id.header_root));
        header.setBackgroundColor(getResources().getColor(R.color.sc_dark_blue));
        header.setTitleIcon(R.drawable.header_icon_settings);
        header.setTitleRes(R.string.select_icon);
        Footer footer = new Footer(this);
        footer.setLineInvisible(0);
        footer.disableButton(2, true);
        /**
         * Clears the stored picture.
         */
        editor.putString("pic", "").commit();
    }

    /**
     * Builds the list of picture sources.
     */
    @Override
    protected ArrayList<MenuItem> getList() {
        // Gallery comes first and camera second; each row's title is what execute later compares
        // to pick the action.
        ArrayList<MenuItem> mMenu = new ArrayList<MenuItem>();
        RowItem current;

        current = new RowItem(R.drawable.gallery, getString(R.string.gallery), getString(R.string.gallery_desc));
        mMenu.add(new PictureSourceItem(this, current));

        current = new RowItem(R.drawable.camera, getString(R.string.take_photo), getString(R.string.take_photo_desc));
        mMenu.add(new PictureSourceItem(this, current));

        return mMenu;
    }

    private static class PictureSourceItem extends MenuItem {

        private RowItem item;

        public PictureSourceItem(PictureSourceActivity activity, RowItem item) {
            super(0, item.getTitle(), true);
            this.item = item;
            this.activityRef = new WeakReference<PictureSourceActivity>(activity);
        }

        private WeakReference<PictureSourceActivity> activityRef;

        @Override
        public void execute(boolean state) {
            // The weak reference lets a row outlive its screen without keeping it alive; once the
            // activity is gone, the tap does nothing.
            PictureSourceActivity activity = activityRef.get();
            if (activity == null)
                return;

            // The action is chosen by comparing the row title with the localized strings, so the
            // gallery and take_photo strings must differ; a title matching neither does nothing.
            if (item.getTitle().equals(activity.getString(R.string.gallery))) {
                activity.registerAppReceiver(activity.picNameReceiver, new IntentFilter("get.picture.from.gallery"));
                Intent intent = new Intent(activity, CameraActivity.class);
                intent.putExtra("fromGallery", true);
                activity.startActivity(intent);
            } else if (item.getTitle().equals(activity.getString(R.string.take_photo))) {
                activity.registerAppReceiver(activity.picReceiver, new IntentFilter("get.taken.picture"));
                Intent intent = new Intent(activity, CameraActivity.class);
                intent.putExtra("takePicture", true);
                activity.startActivity(intent);
            }

        }
    }

    /**
     * Consumes the menu key so it has no effect here; every other key goes to the parent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pick left without a result keeps its receiver registered until the screen goes.
        for (BroadcastReceiver receiver : new BroadcastReceiver[] { picReceiver, picNameReceiver }) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so each one gets its own try and the loop goes on.
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }
}
