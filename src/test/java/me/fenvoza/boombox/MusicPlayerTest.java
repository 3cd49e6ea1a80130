/*
 * Tests the music player, MainActivity, as reached from home's music slot in in-car mode. Songs
 * are registered twice: with ShadowMediaPlayer, so the shadow player knows each file and plays it
 * for 60 s, and as media store rows, which the player lists. tap clicks a player button, advances
 * the main clock one second past the tap lock, then reads the title, so consecutive taps cannot
 * swallow each other. Titles are file names without extension, with underscores as spaces, in
 * capitals: first_song.mp3 shows FIRST SONG.
 */
package me.fenvoza.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import me.fenvoza.library.gui.PermissionsActivity;
import me.fenvoza.simplephone.PhoneProviders;
import me.fenvoza.simplephone.Screens;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

	private ActivityController<MainActivity> controller;
	private MainActivity player;

	@Before
	public void setUp() {
		PhoneProviders.installMedia();
		// In-car mode: the home screen's third slot is music.
		PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit().putInt("toggle_application_mode", 1).commit();
	}

	/** Songs of 60 s in the media store. */
	static void songs(String... names) {
		for (String name : names) {
			files("/sdcard/Music/" + name + ".mp3");
		}
	}

	static void files(String... paths) {
		for (String path : paths) {
			// MediaInfo gives a 60000 ms duration and no preparation delay, so a song ends after
			// one minute of looper time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
			ContentValues row = new ContentValues();
			row.put(MediaStore.Audio.Media.DATA, path);
			Screens.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		}
	}

	/** Home -> music slot: the player, opened as Android opens the intent home started. */
	void openPlayer() {
		Screens.home().findViewById(id("layout_launcher_button_3")).performClick();
		// Home only records the intent it started, so the player is built from that intent by
		// hand.
		Intent music = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals("Launcher2.music", music.getAction());
		controller = Robolectric.buildActivity(MainActivity.class, music).setup();
		player = controller.get();
	}

	static int id(String name) {
		return Screens.app().getResources().getIdentifier(name, "id", Screens.app().getPackageName());
	}

	/** Taps player button 0 prev, 1 next, 2 play/pause, 3 shuffle, 4 close; then lets its one-second tap lock pass. */
	String tap(int button) {
		player.findViewById(id("layout_music_button_" + button)).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return title();
	}

	String title() {
		return ((TextView) player.findViewById(R.id.music_details_tv)).getText().toString();
	}

	@Test
	public void playsTheMediaStoreSongsFromTheHomeMusicSlot() {
		songs("first_song", "second_song", "third_song");
		openPlayer();
		// Play starts the first song and relabels button 2 to pause.
		assertEquals("FIRST SONG", tap(2));
		assertEquals(player.getString(R.string.pause), ((Button) player.findViewById(R.id.layout_music_button_2)).getText().toString());
		assertEquals("SECOND SONG", tap(1));
		assertEquals("FIRST SONG", tap(0));
		// prev from the first song wraps to the last, and next from the last wraps back to the
		// first.
		assertEquals("THIRD SONG", tap(0));
		assertEquals("FIRST SONG", tap(1));

		// The song ends: the next one plays and its title shows, also after the phone is turned.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// Sixty seconds of looper time end the 60 s song, so the next song starts on its own.
		assertEquals("SECOND SONG", title());
		Configuration turned = new Configuration(player.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// The title survives the activity being recreated.
		assertEquals("SECOND SONG", title());

		// Pausing clears the title and relabels button 2 to play.
		assertEquals("", tap(2));
		assertEquals(player.getString(R.string.play), ((Button) player.findViewById(R.id.layout_music_button_2)).getText().toString());
		// Paused, next plays nothing.
		assertEquals("", tap(1));

		tap(3);
		assertEquals(View.VISIBLE, player.findViewById(R.id.shuffle_icon).getVisibility());
		// With shuffle on, play picks any of the three songs, so the test checks only that the
		// title is one of them.
		assertTrue(Arrays.asList("FIRST SONG", "SECOND SONG", "THIRD SONG").contains(tap(2)));
		tap(3);
		assertEquals(View.INVISIBLE, player.findViewById(R.id.shuffle_icon).getVisibility());

		tap(4);
		assertTrue(player.isFinishing());
	}

	@Test
	public void songFileWithoutExtensionPlaysUnderItsName() {
		// For a path without an extension, the whole file name becomes the title.
		files("/sdcard/Music/voice_memo");
		openPlayer();
		assertEquals("VOICE MEMO", tap(2));
	}

	@Test
	public void withoutSongsItSaysSo() {
		openPlayer();
		// With no songs, play shows the no_song text and the button stays on play.
		assertEquals(player.getString(R.string.no_song), tap(2));
		assertEquals(player.getString(R.string.play), ((Button) player.findViewById(R.id.layout_music_button_2)).getText().toString());
	}

	@Test
	public void asksForStorageFirst() {
		Screens.home();
		// Storage reading is denied, so opening the player starts PermissionsActivity with that
		// one permission in permission_list, and the player finishes itself.
		shadowOf(Screens.app()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
		Activity music = Screens.open(new Intent("Launcher2.music"));
		Intent ask = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(Arrays.asList("android.permission.READ_EXTERNAL_STORAGE"), ask.getStringArrayListExtra("permission_list"));
		assertTrue(music.isFinishing());
	}
}
