/*
 * Checks what starting hands native: settings stored before the Device is made appear in the first
 * logged line, onLoadPref, and the surface binds four textures, ids 0 to 3, in order.
 */
package jp.torvanix.android.nyahax20xx;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startHandsNativeTheSettingsAndSurfaceBindsTexturesInOrder() {
		RuntimeEnvironment.getApplication()
				.getSharedPreferences("NyaHaXActivity", Context.MODE_PRIVATE).edit()
				.putInt("soundOn", 0).putInt("padOfsX0", 11).putInt("padSize3", 77)
				.putInt("viewOFSW1", 5).commit();
		Device device = new Device();
		device.surface();
		device.close();

		String ua = "NyaHaX2010/20121201_0 (Android; Android " + Build.VERSION.RELEASE + "; "
				+ Build.BRAND + "/" + Build.MODEL + "; Build/" + Build.ID + ")";
		List<String> lines = device.nativeLines();
		// Worked example: soundOn 0 comes first, padOfsX0 11 second, padSize3 77 thirteenth and
		// viewOFSW1 5 twenty-second; the remaining numbers belong to keys left unset.
		assertEquals("native onLoadPref(prefs 0 11 50 100 50 50 100 50 50 100 50 50 77"
				+ " 120 30 400 -999 -999 90 30 400 5 -999, ua \"" + ua + "\") -> kept", lines.get(0));
		// Other lines are dropped so only the bind order and contents are compared.
		List<String> binds = new ArrayList<String>();
		for (String line : lines) {
			if (line.startsWith("native onBindTexture")) binds.add(line);
		}
		assertEquals(List.of(
				"native onBindTexture(0, 32 x 16, first pixel ffdc2828) -> kept",
				"native onBindTexture(1, 16 x 32, first pixel ff283cc8) -> kept",
				"native onBindTexture(2, 16 x 16, first pixel ff28b43c) -> kept",
				"native onBindTexture(3, 24 x 8, first pixel ffe6d228) -> kept"), binds);
	}
}
