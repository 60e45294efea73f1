package jp.torvanix.android.nyahax20xx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's part for NyaHaXActivity under Robolectric, for the start and the tests: starts
 * the activity as Android does, gives the renderer its surface as the GL thread would, delivers
 * touches and keys to the view as the touch screen and keys would, and draws frames.
 */
class Device {
	static final int WIDTH = 480;
	static final int HEIGHT = 800;
	/**
	 * Each track is registered with a 60 s length before the activity is built, since the title
	 * music starts with it and ShadowMediaPlayer needs info for a data source it plays.
	 */
	static final int MEDIA_LENGTH = 60000;
	static final int[] MEDIA = { R.raw.bgm_title, R.raw.bgm_carnival, R.raw.bgm_ending,
			R.raw.bgm_carax92, R.raw.se10 };

	final ActivityController<NyaHaXActivity> controller;
	final NyaHaXActivity activity;
	final NyaHaXView view;
	final GLRendererJNI renderer;
	private final long logStart;
	private long downTime;

	Device() {
		// The log file is shared by every device in one run; its length now lets nativeLines give
		// only this device's lines.
		logStart = nativeLog().size();
		for (int res : MEDIA) {
			ShadowMediaPlayer.addMediaInfo(media(res), new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH, 0));
		}
		controller = Robolectric.buildActivity(NyaHaXActivity.class).setup();
		activity = controller.get();
		// Private fields read by name, so renaming them in the activity breaks every test.
		view = ReflectionHelpers.getField(activity, "mGLSurfaceView");
		renderer = ReflectionHelpers.getField(activity, "mGLRenderer");
	}

	/** The data source that MediaPlayer.create gives a raw resource under Robolectric. */
	static DataSource media(int res) {
		return DataSource.toDataSource("android.resource://"
				+ NyaHaXActivity.class.getPackage().getName() + "/" + res);
	}

	/** The GL thread's calls once the surface is there. */
	void surface() {
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		idle();
	}

	void frame() {
		renderer.onDrawFrame(null);
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * One touch event; each pointer is {id, x, y}, and index names the pointer that goes down or
	 * up with ACTION_POINTER_DOWN and ACTION_POINTER_UP.
	 */
	boolean touch(int action, int index, float[]... pointers) {
		long now = SystemClock.uptimeMillis();
		// Later events of the gesture keep the time of its last ACTION_DOWN, as on a phone.
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = (int) pointers[i][0];
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = pointers[i][1];
			coords[i].y = pointers[i][2];
		}
		// The pointer index goes into the action's upper bits: ACTION_POINTER_DOWN (5) with index
		// 1 gives 5 | 1 << 8 = 261.
		MotionEvent ev = MotionEvent.obtain(downTime, now,
				action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers.length, props,
				coords, 0, 0, 1, 1, 0, 0, 0, 0);
		boolean handled = view.dispatchTouchEvent(ev);
		// obtain takes the event from a pool, so it goes back once dispatched.
		ev.recycle();
		return handled;
	}

	/** A key event: the view tree sees it before the input method, then the activity if not consumed. */
	boolean key(int action, int code) {
		KeyEvent ev = new KeyEvent(action, code);
		// The activity gets the key only if the view tree did not consume it first.
		return activity.getWindow().getDecorView().dispatchKeyEventPreIme(ev)
				|| activity.dispatchKeyEvent(ev);
	}

	/** Leaving the game: state saved, paused, the surface gone, stopped. */
	void leave() {
		controller.saveInstanceState(new Bundle()).pause();
		view.surfaceDestroyed(view.getHolder());
		controller.stop();
	}

	/** Coming back to it: restarted, resumed, and the surface made again. */
	void comeBack() {
		controller.restart().start().resume();
		surface();
	}

	/** Closing it: paused, the surface gone, stopped and destroyed. */
	void close() {
		controller.pause();
		view.surfaceDestroyed(view.getHolder());
		controller.stop().destroy();
	}

	/** The lines the native stand-in logged since this device was made. */
	List<String> nativeLines() {
		List<String> lines = nativeLog();
		return new ArrayList<String>(lines.subList((int) logStart, lines.size()));
	}

	static List<String> nativeLog() {
		// Without the variable or the file the log is empty, so logStart is 0 and nativeLines
		// gives nothing.
		String path = System.getenv("NYAHAX_NATIVE_LOG");
		try {
			Path p = (path == null) ? null : Paths.get(path);
			return (p != null && Files.exists(p)) ? Files.readAllLines(p, StandardCharsets.UTF_8)
					: Collections.<String>emptyList();
		} catch (IOException e) {
			// A read failure is made unchecked so the callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
