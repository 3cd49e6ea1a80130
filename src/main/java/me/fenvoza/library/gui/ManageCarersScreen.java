/*
 * Shows the stored whitelist contacts four at a time on coloured buttons, with one last entry for
 * adding a new contact, and pages through them with the footer's first button. loadWhitelist reads
 * the entries from a private preference file. refreshList reloads them on each resume and whenever
 * the registered broadcast arrives, then fillPage draws the page starting at currentPageOffset. A
 * main button click opens DefineContactActivity with the contact's list index and a title choice,
 * and the footer click moves the offset forward by four, wrapping to 0 after the last page.
 */
package me.fenvoza.library.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import me.fenvoza.library.core.WhitelistContact;
import me.fenvoza.simplephone.fourbutton.Footer;
import me.fenvoza.simplephone.fourbutton.HeaderBar;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;
import si.torvenia.simplephone.library.R;

public class ManageCarersScreen extends MainPhoneActivity
{
    /**
     * Suffix only: the receiver listens for the package name plus this action, registered in
     * onCreate and unregistered in onDestroy.
     */
    public static final String GOT_SMS_TO_WHITELIST_ACTION = ".GotSmsToWhitelistAction";
    public static final String GOT_SMS_TO_WHITELIST_NUMBER_EXTRA = ".GotSmsToWhitelistAction.NumberExtra";

    private HeaderBar header;
    private Footer footer;
    private Button[] mainButtons;
    private GotTextReceiver smsReceiver;

    private ArrayList<WhitelistContact> list;
    public static final int ACTIVITY_RESULT_REQUEST_PHONEBOOK_CONTACT = 45000;

    /**
     * List index of the first entry on the page. It is always a multiple of four, since it changes
     * only by mainButtons.length or back to 0, and it survives onResume.
     */
    private int currentPageOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_four_button_main);

        smsReceiver = new GotTextReceiver();
        registerReceiver(smsReceiver, new IntentFilter(this.getApplicationContext().getPackageName() + GOT_SMS_TO_WHITELIST_ACTION));

        header = new HeaderBar(findViewById(R.id.header_root));
        header.setTitleIcon(R.drawable.header_icon_contact);
        header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(getTheme(), R.attr.dark_blue)));
        header.setTitleRes(R.string.contacts);

        footer = new Footer(this);

        // Every footer button starts disabled; button 0 is re-enabled as Next, and fillPage later
        // sets its final state.
        for (int i = 0; i < footer.getButtons().length; i++)
        {
            footer.disableButton(i, true);
        }

        footer.enableButton(0, false);
        footer.getButton(0).setText(R.string.next);
        footer.getButton(0).setOnClickListener(new FooterClickListener(ManageCarersScreen.this));

        footer.disableButton(2, true);
        footer.updateHelpListener(false);

        mainButtons = new Button[4];
        for (int i = 0; i < mainButtons.length; i++)
        {
            // The buttons are found by id name, layout_four_button_0 through layout_four_button_3.
            mainButtons[i] = (Button) findViewById(getResources().getIdentifier("layout_four_button_" + i, "id", this.getPackageName()));
            mainButtons[i].setSelected(true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        adjustTextSizes(findViewById(R.id.layout_four_button_main_root));
        refreshList();
    }

    protected void refreshList()
    {
        list = loadWhitelist(getApplicationContext());
        // The add-contact entry is always appended last, so the list holds the stored contacts
        // plus one and is never empty after this line.
        list.add(new WhitelistContact(getApplicationContext().getString(R.string.add_new_contact_plus), "", 0, getApplicationContext()));
        fillPage(currentPageOffset);
    }

    private void fillPage(int start)
    {
        // Next is enabled only when entries remain past this page; with 4 contacts plus the add
        // entry (5 items), start 0 gives 0+4<5. On a later page neither branch runs, so Next stays
        // enabled to wrap back to the first page.
        if (start + mainButtons.length < list.size())
        {
            footer.enableButton(0, true);
            footer.getButton(0).setText(R.string.next);
            footer.getButton(0).setOnClickListener(new FooterClickListener(ManageCarersScreen.this));
        }
        else if (start < mainButtons.length)
            footer.disableButton(0, false);
        
        int i = start;
        for (; i < start + mainButtons.length && i < list.size(); i++)
        {
            // id is the button slot; because start is a multiple of four, id + start equals i.
            final int id =  i % mainButtons.length;

            mainButtons[id].setClickable(true);
            mainButtons[id].setBackgroundResource(getDrawableFromIndex(id));
            mainButtons[id].setText(list.get(id + start).getName().toUpperCase(Locale.getDefault()));
            // The listener keeps the absolute list index i, not the slot, so a click on a later
            // page opens the right contact.
            mainButtons[id].setOnClickListener(new MainBtnClickListener(ManageCarersScreen.this, i));
        }

        
        // Slots after the last entry are blanked. For 6 items on the page starting at 4, the loop
        // ends with i 6 and id 2, so slots 2 and 3 become unclickable placeholders. When the list
        // ends exactly on a page boundary, id is 0 and nothing is blanked.
        if (i == list.size())
        {
            int id = i % mainButtons.length;
            if (id != 0)
            {
                for (int index = 0; index < mainButtons.length - id; index++)
                {

                    mainButtons[index + id].setText("");
                    mainButtons[index + id].setBackgroundResource(SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder));
                    mainButtons[index + id].setClickable(false);

                }
            }
        }
    }

    /**
     * Maps slots 0 to 3 to the green, yellow, blue and red theme drawables; any other index gets
     * the placeholder.
     */
    public int getDrawableFromIndex(int index)
    {
        int resDrawable = 0;
        if (index == 0)
        {
            Log.e("index", "" + index + SetTheme.getAttributeID(getTheme(), R.attr.btngreen));
            resDrawable = SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
        }
        else if (index == 1) resDrawable = SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
        else if (index == 2) resDrawable = SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
        else if (index == 3) resDrawable = SetTheme.getAttributeID(getTheme(), R.attr.btnred);
        else resDrawable = SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);

        return resDrawable;
    }

    protected void onMainButtonClick(View v, int index)
    {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // title is 1 for an empty list, 3 for the last entry (the add item) and 2 for anything
        // else; with 3 entries, index 2 gives 3 and index 0 gives 2.
        int title = list.size() != 0 ? index == list.size() - 1 ? 3 : 2 : 1;
        Log.i("index", "" + index);
        Intent nextActivity = new Intent(getApplicationContext(), DefineContactActivity.class);
        nextActivity.putExtra("contactIndex", index);
        nextActivity.putExtra("titleIndex", title);

        // A negative request code means no result is delivered back, just as with startActivity.
        final int requestCode = -1;
        startActivityForResult(nextActivity, requestCode);
    }

    public static ArrayList<WhitelistContact> loadWhitelist(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".Prefs.WhitelistContacts", MODE_PRIVATE);
        ArrayList<WhitelistContact> list = new ArrayList<WhitelistContact>();
        int k = 0;
        // Keys are numbered from 0, and reading stops at the first index whose value is missing or
        // is the text null, so no entry after that index is loaded.
        while (!prefs.getString(context.getPackageName() + "whitelistContact_" + k, "null").equals("null"))
        {
            // Each value has the form name::number::int. Entries without exactly three parts, or
            // with the text null as name or number, are skipped but still advance k.
            String[] data = prefs.getString(context.getPackageName() + "whitelistContact_" + k, "null").split("::");
            if (data.length != 3 || data[0].equals("null") || data[1].equals("null"))
            {
                // ignore
            }
            else
            {
                WhitelistContact tmp = new WhitelistContact(data[0], data[1], Integer.parseInt(data[2]), context);
                list.add(tmp);
                Log.v("Load contacts", tmp.toString());
            }
            k++;
        }
        return list;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(smsReceiver);
    }

    private class GotTextReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent data)
        {
            // The reply service has already taken the query off the sender's stored entry
            // (number under GOT_SMS_TO_WHITELIST_NUMBER_EXTRA); the list is shown again.
            refreshList();
        }
    }

    /**
     * Static with a weak reference, so the button does not keep the screen alive; the stored index
     * is the absolute list position.
     */
    private static class MainBtnClickListener implements View.OnClickListener
    {
        private WeakReference<ManageCarersScreen> screenRef;
        private int contactListIndex = -1;

        public MainBtnClickListener(ManageCarersScreen screen, int contactListIndex)
        {
            this.screenRef = new WeakReference<ManageCarersScreen>(screen);
            this.contactListIndex = contactListIndex;
        }

        @Override
        public void onClick(View v)
        {
            ManageCarersScreen screen = screenRef.get();
            if (screen != null)
            {
                screen.onMainButtonClick(v, contactListIndex);
            }
        }
    }

    private static class FooterClickListener implements View.OnClickListener
    {
        private WeakReference<ManageCarersScreen> screenRef;

        public FooterClickListener(ManageCarersScreen screen)
        {
            this.screenRef = new WeakReference<ManageCarersScreen>(screen);
        }

        @Override
        public void onClick(View v)
        {
            ManageCarersScreen screen = screenRef.get();
            if (screen != null)
            {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Moves forward by four while entries remain past the page, else wraps to 0; with
                // 9 items the offsets go 0, 4, 8, then 0.
                if (screen.currentPageOffset + screen.mainButtons.length < screen.list.size())
                {
                    screen.currentPageOffset = screen.currentPageOffset + screen.mainButtons.length;
                    screen.fillPage(screen.currentPageOffset);
                }
                else
                {
                    screen.currentPageOffset = 0;
                    screen.fillPage(screen.currentPageOffset);
                }
            }
        }
    };
}
