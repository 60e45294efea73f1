package jp.torvanix.android.nyahax20xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3 to 11: input, frames, sound, pause and resume, settings and close, each through the device. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	private Device device;

	@After
	public void close() {
		if (device != null && !device.activity.isDestroyed()) device.close();
	}

	private Device start() {
		device = new Device();
		device.surface();
		return device;
	}

	/** The native stand-in's line for the next frame. */
	private String frame() {
		// Counts the lines before drawing so exactly one new line must appear; with 5 lines
		// before, 6 are required and index 5 is returned.
		int from = device.nativeLines().size();
		device.frame();
		List<String> lines = device.nativeLines();
		assertEquals(from + 1, lines.size());
		return lines.get(from);
	}

	private MediaPlayer player(String field) {
		// Reads a private MediaPlayer field of the static sound object; null means no player is
		// held.
		return ReflectionHelpers.getField(GLRendererJNI.snd, field);
	}

	@Test
	public void touchReachesNativeAsTapMoveAndReleaseAndHighIdsAreDropped() {
		start();
		float[] a = { 0, 10, 20 };
		float[] b = { 1, 30, 40 };
		float[] a2 = { 0, 11, 21 };
		float[] b2 = { 1, 31, 41 };
		device.touch(MotionEvent.ACTION_DOWN, 0, a);
		device.touch(MotionEvent.ACTION_POINTER_DOWN, 1, a, b);
		device.touch(MotionEvent.ACTION_MOVE, 0, a2, b2, new float[] { 12, 50, 60 });
		device.touch(MotionEvent.ACTION_POINTER_UP, 1, a2, b2);
		device.touch(MotionEvent.ACTION_UP, 0, a2);
		// This id 10 and the id 12 above leave no entry in the expected line, so native sees only
		// ids 0 and 1.
		device.touch(MotionEvent.ACTION_DOWN, 0, new float[] { 10, 5, 5 });
		// A pointer going down or up first reports a move for pointer 0, as in "move 0 10,20; tap
		// 1 30,40".
		assertEquals("native onDrawNative(tap 0 10,20; move 0 10,20; tap 1 30,40; move 0 11,21; "
				+ "move 1 31,41; move 0 11,21; release 1 31,41; release 0 11,21; ) -> effect 0, effect 0",
				frame());
	}

	@Test
	public void backAndMenuAreConsumedSystemKeysAreLeftAndOtherKeysReachNative() {
		start();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			assertTrue(device.key(action, KeyEvent.KEYCODE_MENU));
			assertTrue(device.key(action, KeyEvent.KEYCODE_BACK));
			device.key(action, KeyEvent.KEYCODE_VOLUME_UP);
			device.key(action, KeyEvent.KEYCODE_A);
		}
		// Menu and back reach native once each, volume-up not at all, and A (code 29) as down (0)
		// and up (1).
		assertEquals("native onDrawNative(menu; back; key 29 action 0; key 29 action 1; ) -> sound 0, message 0",
				frame());
	}

	@Test
	public void tapPlaysEffectZeroAndEffectNineLoopsOnceUntilTenOrPauseEvenWithSoundOff() {
		start();
		device.touch(MotionEvent.ACTION_DOWN, 0, new float[] { 0, 1, 1 });
		device.frame();
		ShadowSoundPool pool = shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(GLRendererJNI.snd, "m_snd_pool"));
		assertTrue(pool.wasResourcePlayed(R.raw.se01));
		device.renderer.playSE(9);
		// Effect 9 gets its own looping MediaPlayer; a second 9 keeps the same player and 10
		// releases it.
		MediaPlayer loop = player("m_snd_se_player");
		assertTrue(loop.isPlaying() && loop.isLooping());
		device.renderer.playSE(9);
		assertSame(loop, player("m_snd_se_player"));
		device.renderer.playSE(10);
		assertNull(player("m_snd_se_player"));
		device.renderer.playSE(9);
		// Sound goes off here, on at 332 and off at 334; 10 and leaving still clear the loop with
		// sound off.
		switchSound();
		device.renderer.playSE(10);
		assertNull(player("m_snd_se_player"));
		switchSound();
		device.renderer.playSE(9);
		switchSound();
		device.leave();
		assertNull(player("m_snd_se_player"));
	}

	/** Menu, which the native stand-in answers with the sound switch. */
	private void switchSound() {
		device.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		device.frame();
	}

	@Test
	public void musicLoopsPlaysEndingOnceKeepsTheSameTrackAndFollowsTheSoundSwitch() {
		start();
		MediaPlayer title = player("m_snd_player");
		assertEquals(Device.media(R.raw.bgm_title), shadowOf(title).getDataSource());
		assertTrue(title.isPlaying() && title.isLooping());
		// Track 2 plays bgm_ending without looping; asking again keeps the same player.
		device.renderer.playBGM(2);
		MediaPlayer ending = player("m_snd_player");
		assertEquals(Device.media(R.raw.bgm_ending), shadowOf(ending).getDataSource());
		assertFalse(ending.isLooping());
		device.renderer.playBGM(2);
		assertSame(ending, player("m_snd_player"));
		// Switching off drops the player; switching back on restarts the current track.
		switchSound();
		assertEquals(0, GLRendererJNI.snd_sound_on);
		assertNull(player("m_snd_player"));
		switchSound();
		assertEquals(Device.media(R.raw.bgm_ending), shadowOf(player("m_snd_player")).getDataSource());
		device.renderer.playBGM(-1);
		assertNull(player("m_snd_player"));
	}

	@Test
	public void pauseRemembersTheTrackAndResumePlaysItOnFromThere() {
		start();
		device.renderer.playBGM(3);
		// Moves the clock, and the shadow player's position with it, to the 1500 checked after
		// leaving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		GLRendererJNI.SndObj before = GLRendererJNI.snd;
		device.leave();
		assertNull(player("m_snd_player"));
		assertEquals(3, GLRendererJNI.snd_soundCur);
		assertEquals(1500, GLRendererJNI.snd_soundPos);
		device.comeBack();
		// Coming back builds a new sound object that resumes track 3 at the saved position.
		assertNotSame(before, GLRendererJNI.snd);
		MediaPlayer carax = player("m_snd_player");
		assertEquals(Device.media(R.raw.bgm_carax92), shadowOf(carax).getDataSource());
		assertEquals(1500, carax.getCurrentPosition());
		assertTrue(carax.isPlaying());
	}

	@Test
	public void settingsAreWrittenBackOnDestroyAndReadAtTheNextStart() {
		SharedPreferences pref = RuntimeEnvironment.getApplication()
				.getSharedPreferences("NyaHaXActivity", Context.MODE_PRIVATE);
		pref.edit().putInt("padOfsY2", 33).putInt("viewVPTW1", 321).commit();
		start();
		switchSound();
		device.close();
		assertEquals(33, pref.getInt("padOfsY2", 0));
		assertEquals(321, pref.getInt("viewVPTW1", 0));
		assertEquals(0, pref.getInt("soundOn", 1));
		// Never set, so -999 comes from the write-back, not the getInt default of 0.
		assertEquals(-999, pref.getInt("viewOFSH0", 0));
		start();
		assertEquals(0, GLRendererJNI.snd_sound_on);
		// Sound off is the first number; the ninth is the 33 stored as padOfsY2.
		assertTrue(device.nativeLines().get(0).startsWith("native onLoadPref(prefs 0 50 50 100 50 50 100 50 33 100 "));
		assertNull(player("m_snd_player"));
	}

	@Test
	public void backFinishesTheActivity() {
		start();
		// The activity finishes only at the next frame, once native has answered back.
		device.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertFalse(device.activity.isFinishing());
		device.frame();
		assertTrue(device.activity.isFinishing());
	}
}
