/*
 * Plays the audio files the media store lists on external storage, keeping a cursor over the query
 * result as the shared position that playMusic, the previous and next steps and the completion
 * listener all move. playMusic must run first, since it creates the cursor the others read. Each
 * song advances to the next on completion, and each start sends a broadcast whose songTitle extra
 * is built from the file path.
 */
package me.fenvoza.library.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import si.torvenia.core.library.R;

public class MusicPlayer extends MediaPlayer {
    private Activity activity;
    private boolean shuffleON = false;
    private boolean musicON = false;
    private int currentPosition = 0;
    private Cursor musiccursor;
    private Intent intent = new Intent();
    private String songTitle;

    public final static String NEXT_SONG_RECEIVER = ".nextSong";

    public MusicPlayer(Activity activity) {
        super();
        this.activity = activity;
        // Receivers must register the package name followed by .nextSong, e.g. a.b gives
        // a.b.nextSong; this one intent is reused and its extra overwritten on every broadcast.
        intent.setAction(activity.getApplicationContext().getPackageName() + NEXT_SONG_RECEIVER);

    }

    private String previousSong(){
        if (shuffleON) {
            Random rand = new Random();
            int random = rand.nextInt(musiccursor.getCount());
            musiccursor.moveToPosition(random);
        }else {
            // From position 0 this leaves -1, which the check below turns into the last index:
            // with 5 songs, 0 goes to 4.
            musiccursor.moveToPrevious();
        }

        // wrap around to the last song when moved before the first one
        if (musiccursor.getPosition() < 0) {
            musiccursor.moveToPosition(musiccursor.getCount() - 1);
            return playSong(updateSong());
        }else {
            return playSong(updateSong());
        }
    }

    private String nextSong(){
        if (shuffleON) {
            Random rand = new Random();
            int random = rand.nextInt(musiccursor.getCount());
            musiccursor.moveToPosition(random);
        }else {
            musiccursor.moveToNext();
        }

        // moveToNext from the last index gives the count itself, so with 5 songs 4 becomes 5 and
        // then wraps to 0.
        if (musiccursor.getPosition() >= musiccursor.getCount()) {
            musiccursor.moveToPosition(0);
            return playSong(updateSong());
        }else {
            return playSong(updateSong());
        }
    }

    private String playSong(String path) {
        // The no_song string is what updateSong returns for an empty result; it skips playback but
        // still broadcasts.
        if (!path.equals(activity.getString(R.string.no_song))) {
            try {
                // reset returns the player to its idle state, which setDataSource needs once a
                // song was loaded; prepare blocks until the file is ready.
                this.reset();
                this.setDataSource(path);
                this.prepare();
                this.start();
                musicON = true;
                songTitle = "";
                int lastSeparator = path.lastIndexOf("/");
                String fileName = path.substring(lastSeparator + 1);
                // Underscores become spaces, the name is upper-cased and its last extension
                // dropped: /music/my_song.mp3 gives MY SONG.
                String upperCase = fileName.replace("_", " ").toUpperCase(Locale.getDefault());
                int lastDot = upperCase.lastIndexOf(".");
                songTitle = lastDot == -1 ? upperCase : upperCase.substring(0, lastDot);


                this.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        nextSong();
                    }
                });
            } catch (IOException e) {
                // Nothing further plays here; the broadcast below still runs, with songTitle as it
                // was before this call.
                Log.v("Music Player", e.getMessage());
            }
        }else {
            songTitle = activity.getString(R.string.no_song);
        }
        intent.putExtra("songTitle", songTitle);
        activity.sendBroadcast(intent);
        return songTitle;
    }

    private String updateSong(){
        currentPosition = musiccursor.getPosition();
        musiccursor.moveToPosition(currentPosition);
        // Column 1 is DATA in the projection of playMusic, the file path playSong needs.
        return musiccursor.getCount() > 0 ? musiccursor.getString(1) : activity.getString(R.string.no_song);
    }

    public String playMusic(){
        String[] proj =
                {MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.SIZE
                };

        musiccursor = activity.managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, null);

        if (!shuffleON) {
            musiccursor.moveToFirst();
        } else {
            Random rand = new Random();
            int count = musiccursor.getCount();
            // With no songs the target 1 is out of range, so the move fails and updateSong, seeing
            // a count of 0, returns no_song.
            int random = count > 0 ? rand.nextInt(count) : 1;
            musiccursor.moveToPosition(random);
        }

        return  playSong(updateSong());
    }

    /**
     * The player keeps its position, but playMusic does not resume it; it queries again and starts
     * a new song.
     */
    public void pauseMusic(){
        this.pause();
        musicON = false;
    }

    public String playPreviousSong(){
        // When paused or stopped this returns no_song without moving the cursor or broadcasting.
        if (this.isPlaying()) {
            this.stop();
            return previousSong();
        }
        return activity.getString(R.string.no_song);
    }

    public String playNextSong(){
        if (this.isPlaying()) {
            this.stop();
            return nextSong();
        }
        return activity.getString(R.string.no_song);
    }

    public boolean isShuffleON() {
        return shuffleON;
    }

    public void setShuffleON(boolean shuffleON) {
        this.shuffleON = shuffleON;
    }

    public void setMusicON(boolean musicON) {
        this.musicON = musicON;
    }

    public boolean isMusicON() {
        return musicON;
    }

    public Cursor getMusicCursor() {
        return musiccursor;
    }
}
