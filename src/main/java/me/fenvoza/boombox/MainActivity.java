/*
 * Plays music from a four-button phone screen. Each button, plus a close button, gets a listener
 * that calls the shared MusicPlayer and then updates the title, the play/pause button and the
 * shuffle icon. Taps pass through a one-second lock: a tap sets it and a countdown timer clears
 * it, so repeated presses are dropped. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, writes incoming song titles into the same view. currentSong keeps the last title so
 * onConfigurationChanged can rebuild the layout and restore it.
 */
package me.fenvoza.boombox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.fenvoza.library.core.MusicPlayer;
import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.simplephone.fourbutton.MainPhoneActivity;

public class MainActivity extends MainPhoneActivity{
    private MusicPlayer musicPlayer;
    private SongReceiver songReceiver;

    /**
     * Last known title, kept apart from the view so it survives the layout rebuild on a
     * configuration change.
     */
    private String currentSong = "";

    private TextView songTitleView;
    private Button[] musicButtons;
    private ImageButton closeButton;
    private ImageView shuffleIcon;

    private ArrayList<String> permissions = new ArrayList<>();

    /**
     * True from an accepted tap until the ClickCooldownTimer finishes; while it is set, taps still
     * vibrate but do nothing else.
     */
    private boolean clickLocked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only read-storage access is requested; when it is missing, the list is handed to
        // PermissionsActivity and this activity calls finish().
        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        if(!PermissionsActivity.allPermissionsEnabled(this, permissions)){
            Intent request = new Intent(this, PermissionsActivity.class);
            request.putExtra("permission_list", permissions);
            startActivity(request);
            finish();
        }

        musicPlayer = new MusicPlayer(this);
        songReceiver = new SongReceiver(this);
        // The action name is the package name plus ".nextSong", so only broadcasts with that exact
        // action reach SongReceiver.
        registerReceiver(songReceiver, new IntentFilter(getApplicationContext().getPackageName()+".nextSong"));

        initViews();
    }

    private void initViews(){
        setContentView(R.layout.activity_layout_music_player);

        songTitleView = (TextView)findViewById(R.id.music_details_tv);
        shuffleIcon = (ImageView) findViewById(R.id.shuffle_icon);

        // Buttons 0 to 3 are found by building their id names, layout_music_button_0 to
        // layout_music_button_3, at run time; the index given to each listener selects its case in
        // ButtonClickListener.
        musicButtons = new Button[4];
        for (int i=0; i<musicButtons.length;i++){
            musicButtons[i] = (Button)findViewById(getResources().getIdentifier("layout_music_button_" +i, "id",getPackageName()));
            musicButtons[i].setOnClickListener(new ButtonClickListener(this,i));
        }
        // The close control is an ImageButton, so it is kept outside musicButtons but still uses
        // listener index 4.
        closeButton = (ImageButton) findViewById(R.id.layout_music_button_4);
        closeButton.setOnClickListener(new ButtonClickListener(this, 4));

        adjustTextSizes(findViewById(R.id.layout_music_root));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the player's cursor before stopping the player, and unregisters the receiver to
        // pair the registration made in onCreate.
        if (musicPlayer.getMusicCursor() != null) {
            musicPlayer.getMusicCursor().close();
        }
        musicPlayer.stop();
        unregisterReceiver(songReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result of super is ignored; every key, volume or not, returns true here.
        super.onKeyDown(keyCode, event);


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Steps the music volume by one and keeps it within 0 to the stream maximum; at maximum
        // volume, for example, volume up writes back the same value. Flag 0 changes the volume
        // without showing the system volume panel.
        int currentVolume =
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            if (currentVolume < audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                currentVolume++;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

        }
        else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (currentVolume > 0) {
                currentVolume--;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        Log.i("volume", "" + currentVolume);
        return true;
    }

    @Override
    public void onUserInteraction() {
        // Intentionally left empty.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Releases drawables of the old view tree before initViews inflates a new one and attaches
        // fresh listeners.
        MainPhoneActivity.unbindDrawables(findViewById(R.id.layout_music_root));
        super.onConfigurationChanged(newConfig);
        initViews();
        // A fresh layout shows its default texts, so the title, the play/pause state and the
        // shuffle icon are restored from currentSong and the player.
        songTitleView.setText(currentSong);

        if (musicPlayer.isMusicON()) {
            musicButtons[2].setText(getString(R.string.pause));
            musicButtons[2].setBackgroundResource(R.drawable.btn_pause);
        } else {
            musicButtons[2].setText(getString(R.string.play));
            musicButtons[2].setBackgroundResource(R.drawable.btn_play);
        }
        if (musicPlayer.isShuffleON()){
            shuffleIcon.setVisibility(View.VISIBLE);
        }else{
            shuffleIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the activity weakly so the registered receiver does not keep it in memory; once the
     * reference is cleared, broadcasts do nothing.
     */
    private static class SongReceiver extends BroadcastReceiver {
        private WeakReference<MainActivity> activityRef;
        public SongReceiver(MainActivity mainActivity) {
            activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityRef.get() != null) {
                MainActivity mainActivity = activityRef.get();
                // Stores the "songTitle" extra both in currentSong and on screen, so it can be
                // restored after a configuration change.
                mainActivity.currentSong = intent.getStringExtra("songTitle");
                mainActivity.songTitleView.setText(intent.getStringExtra("songTitle"));
                Log.i("bu", mainActivity.currentSong);
            }
        }
    }

    /**
     * Only onFinish does work: it releases clickLocked once the countdown ends, which is 1000 ms
     * after a tap in the only use below.
     */
    private static class ClickCooldownTimer extends CountDownTimer{
        private WeakReference<MainActivity> activityRef;
        public ClickCooldownTimer(long millisInFuture, long countDownInterval, MainActivity mainActivity) {
            super(millisInFuture, countDownInterval);
            activityRef = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            MainActivity mainActivity = activityRef.get();
            if (mainActivity != null) {
                mainActivity.clickLocked = false;
            }
        }
    }

    private static class ButtonClickListener implements View.OnClickListener{
        private WeakReference<MainActivity> activityRef;
        private int buttonIndex;

        public ButtonClickListener(MainActivity activity, int btnIndex){
            activityRef = new WeakReference<>(activity);
            buttonIndex = btnIndex;
        }

        @Override
        public void onClick(View v) {
            // Haptic feedback runs before the lock check, so even dropped taps vibrate.
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (activityRef.get() != null) {
                MainActivity mainActivity = activityRef.get();
                if(!mainActivity.clickLocked){
                    // The lock is set before the action and released only by the timer started at
                    // the end, which allows at most one action per second.
                    mainActivity.clickLocked = true;
                    switch (buttonIndex){
                        case 0:
                            // Previous and next store the title returned by the player; the title
                            // view is not updated here.
                            mainActivity.currentSong = mainActivity.musicPlayer.playPreviousSong();
                            break;
                        case 1:
                            mainActivity.currentSong = mainActivity.musicPlayer.playNextSong();
                            break;
                        case 2:
                            if(!mainActivity.musicPlayer.isMusicON()){
                                mainActivity.currentSong = mainActivity.musicPlayer.playMusic();
                                // If the player returns the no_song string, the button stays on
                                // play, while currentSong still holds that text.
                                if (!mainActivity.currentSong.equals(mainActivity.getString(R.string.no_song))) {
                                    mainActivity.musicButtons[2].setBackgroundResource(R.drawable.btn_pause);
                                    mainActivity.musicButtons[2].setText(R.string.pause);
                                }
                            }else{
                                mainActivity.musicPlayer.pauseMusic();
                                // Pausing clears the title both in the field and on screen.
                                mainActivity.currentSong = "";
                                mainActivity.musicButtons[2].setBackgroundResource(R.drawable.btn_play);
                                mainActivity.musicButtons[2].setText(mainActivity.getString(R.string.play));
                                mainActivity.songTitleView.setText(mainActivity.currentSong);
                            }
                            break;
                        case 3:
                            if(!mainActivity.musicPlayer.isShuffleON()){
                                mainActivity.musicPlayer.setShuffleON(true);
                                mainActivity.shuffleIcon.setVisibility(View.VISIBLE);
                                mainActivity.createCustomToast(R.string.launcher_in_car_shuffle_on, Toast.LENGTH_LONG);
                            }else{
                                mainActivity.musicPlayer.setShuffleON(false);
                                mainActivity.shuffleIcon.setVisibility(View.INVISIBLE);
                                mainActivity.createCustomToast(R.string.launcher_in_car_shuffle_off, Toast.LENGTH_LONG);
                            }
                            break;
                        case 4:
                            // Resets the play button before finish(); onDestroy then stops the
                            // player and unregisters the receiver.
                            mainActivity.musicButtons[2].setBackgroundResource(R.drawable.btn_play);
                            mainActivity.musicButtons[2].setText(mainActivity.getString(R.string.play));
                            mainActivity.finish();
                            break;
                        default:
                            break;
                    }
                    // Started for every accepted tap, close included; it holds the activity
                    // weakly, so the timer does not keep it alive.
                    new ClickCooldownTimer(1000,1000,mainActivity).start();
                }
            }
        }
    }
}
