/*
 * Drives the out-of-memory path under Robolectric: an oversized texture bind raises a dialog, and
 * the button pressed decides whether a device report reaches a local CrashReportServer.
 * outOfMemory builds the Device for every test and checks that the activity finishes whichever
 * button is pressed. close() stops the server, when one was started, before closing the device.
 */
package jp.torvanix.android.nyahax20xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import crashreport.CrashReportServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: native's out-of-memory message, its dialog and the report to the crash-report server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private Device device;
	private CrashReportServer server;

	@After
	public void close() {
		if (server != null) server.stop();
		device.close();
	}

	/** Starts the game, has native run out of memory for a texture and presses a dialog button. */
	private AlertDialog outOfMemory(int button) {
		device = new Device();
		device.surface();
		GLRendererJNI.onBindTexture(0, Integer.MAX_VALUE, Integer.MAX_VALUE, new int[1]);
		device.frame();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		// Runs the work the click posted to the main looper, so finishing and any report have
		// happened before the checks.
		device.idle();
		assertTrue(device.activity.isFinishing());
		return dialog;
	}

	@Test
	public void yesShowsTheDialogPostsTheDeviceAndCloses() throws Exception {
		// Started before the dialog so the report has a listener; port 80 is also the server's own
		// default.
		server = new CrashReportServer(80);
		AlertDialog dialog = outOfMemory(DialogInterface.BUTTON_POSITIVE);
		assertEquals(device.activity.getString(R.string.mem_outofmemory), shadowOf(dialog).getTitle());
		assertEquals(device.activity.getString(R.string.mem_outofreason), shadowOf(dialog).getMessage());
		List<Map<String, String>> reports = server.reports();
		assertEquals(1, reports.size());
		Map<String, String> report = reports.get(0);
		assertEquals(Build.BRAND, report.get("BRAND"));
		assertEquals(Build.MANUFACTURER, report.get("MANUFACTURER"));
		assertEquals(Build.DEVICE, report.get("DEVICE"));
		assertEquals(Build.MODEL, report.get("MODEL"));
		assertEquals(Build.FINGERPRINT, report.get("FINGERPRINT"));
		// availMem must parse as a long, so a non-numeric value fails the test with
		// NumberFormatException.
		assertTrue(Long.parseLong(report.get("availMem")) >= 0);
	}

	@Test
	public void noClosesAndPostsNothing() throws Exception {
		server = new CrashReportServer(80);
		outOfMemory(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, server.reports().size());
	}

	@Test
	public void yesClosesWithTheServerDown() {
		// No server here, so the post has nowhere to go; the test passes as long as the activity
		// still finishes.
		outOfMemory(DialogInterface.BUTTON_POSITIVE);
	}
}
