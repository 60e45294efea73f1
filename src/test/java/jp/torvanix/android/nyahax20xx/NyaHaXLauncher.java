package jp.torvanix.android.nyahax20xx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs NyaHaXActivity under Robolectric (the phone) and plays the input named by the
 * system property "input", a list of words separated by spaces:
 * tap:X,Y (a finger down and up), down:X,Y, move:X,Y, up:X,Y, key:CODE, menu, back, pause (leave
 * the game), resume (come back), oom (the GL thread binds a texture larger than memory), yes and
 * no (the out-of-memory dialog's buttons). After each it draws a frame and prints what the
 * activity did. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class NyaHaXLauncher {
	static final int[] EFFECTS = { R.raw.se01, R.raw.se02, R.raw.se03, R.raw.se04, R.raw.se05,
			R.raw.se06, R.raw.se07, R.raw.se08, R.raw.se09 };

	public static void main(String[] args) {
		// Run through JUnitCore so the Robolectric runner sets up the Android environment; the
		// exit code is 1 if anything failed.
		Result result = new JUnitCore().run(NyaHaXLauncher.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Device device = new Device();
		report(device, "start");
		device.surface();
		report(device, "surface");
		// An empty property splits to one empty word, which ends the loop at once; so does a
		// finishing activity, after back or a dialog button.
		for (String word : System.getProperty("input", "").trim().split("\\s+")) {
			if (word.isEmpty() || device.activity.isFinishing()) break;
			play(device, word);
			device.frame();
			report(device, word);
		}
		device.close();
		System.out.println("after close: destroyed");
	}

	static void play(Device device, String word) {
		// "tap:10,20" gives {"tap", "10", "20"}; "menu" gives just {"menu"}.
		String[] parts = word.split("[:,]");
		switch (parts[0]) {
		case "tap":
			// Down and up at the same point, both as pointer 0.
			device.touch(MotionEvent.ACTION_DOWN, 0, finger(parts));
			device.touch(MotionEvent.ACTION_UP, 0, finger(parts));
			break;
		case "down":
			device.touch(MotionEvent.ACTION_DOWN, 0, finger(parts));
			break;
		case "move":
			device.touch(MotionEvent.ACTION_MOVE, 0, finger(parts));
			break;
		case "up":
			device.touch(MotionEvent.ACTION_UP, 0, finger(parts));
			break;
		case "key":
			keyPress(device, Integer.parseInt(parts[1]));
			break;
		case "menu":
			keyPress(device, KeyEvent.KEYCODE_MENU);
			break;
		case "back":
			keyPress(device, KeyEvent.KEYCODE_BACK);
			break;
		case "pause":
			device.leave();
			break;
		case "resume":
			device.comeBack();
			break;
		case "oom":
			GLRendererJNI.onBindTexture(0, Integer.MAX_VALUE, Integer.MAX_VALUE, new int[1]);
			break;
		case "yes":
		case "no":
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// Yes or no with no dialog showing does nothing.
			if (dialog != null && dialog.isShowing()) {
				dialog.getButton(parts[0].equals("yes") ? DialogInterface.BUTTON_POSITIVE
						: DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			break;
		default:
			System.out.println("unknown input: " + word);
		}
	}

	static float[] finger(String[] parts) {
		// Always pointer id 0, so several fingers can't be played from the input.
		return new float[] { 0, Float.parseFloat(parts[1]), Float.parseFloat(parts[2]) };
	}

	static void keyPress(Device device, int code) {
		device.key(KeyEvent.ACTION_DOWN, code);
		device.key(KeyEvent.ACTION_UP, code);
	}

	/** Prints the effects played since the last report, the music, the sound switch, a dialog and finishing. */
	static void report(Device device, String after) {
		GLRendererJNI.SndObj snd = GLRendererJNI.snd;
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(snd, "m_snd_pool"));
		List<Integer> effects = new ArrayList<Integer>();
		for (int i = 0; i < EFFECTS.length; i++) {
			// One entry per playback, named by its index in EFFECTS: se01 is reported as 0.
			for (int n = pool.getResourcePlaybacks(EFFECTS[i]).size(); n > 0; n--) effects.add(i);
		}
		// Cleared so the next report lists only the effects played after this one.
		pool.clearPlayed();
		int track = ReflectionHelpers.getField(snd, "m_snd_ply");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		System.out.println("after " + after + ": effects " + effects
				+ ", music " + (snd.isBGMPlaying() == 1 ? "track " + track + " playing" : "stopped")
				+ ", sound " + (GLRendererJNI.snd_sound_on != 0 ? "on" : "off")
				+ ((dialog != null && dialog.isShowing()) ? ", dialog \"" + shadowOf(dialog).getTitle() + "\"" : "")
				+ (device.activity.isFinishing() ? ", finishing" : ""));
	}
}
