/*
 * Full-screen GL view that turns hardware keys and touches into game input for GLRendererJNI. Keys
 * go through onKeyPreIme, and touches become onTap, onMov and onRel calls keyed by pointer id.
 * Sound is released when the surface is destroyed. The renderer field is set only by setRenderer,
 * so a renderer must be attached before any key, touch or surface destruction reaches the view.
 */
package jp.torvanix.android.nyahax20xx;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;

public class NyaHaXView extends GLSurfaceView implements SurfaceHolder.Callback {
	// アプリが掴める指の数
	public static final int MAX_TAP_NUM = 10;

	private Intent manIntent = null;

	private GLRendererJNI mGLRenderer = null;

	/**
	 * This buffer is reused for every forwarded point, so the renderer sees its contents
	 * overwritten on the next call.
	 */
	private float[] mTmpXY = new float[2];
	private Context main_context;

	// デバッグ情報用
	public static void DBGLOG(String msg) {
		GLRendererJNI.DBGLOG(msg);
	}

	public NyaHaXView(Context context) {
		super(context);
		main_context=context;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void setRenderer(Renderer renderer){
		super.setRenderer(renderer);
		// The cast throws ClassCastException for any other Renderer type.
		mGLRenderer = (GLRendererJNI)renderer;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DBGLOG("%View% surfaceCreated %%");
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		DBGLOG("%View% surfaceCreated %%");
		super.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DBGLOG("%View% surfaceDestroyed %%");
		super.surfaceDestroyed(holder);
		// Sound is released only after super has handled the surface destruction.
		mGLRenderer.ReleaseSound();
	}

	@Override
	public void onResume() {
		super.onResume();
		manIntent = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// ハードウェアのボタンを扱う
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Back and Menu are consumed for every action but forwarded only on key down, so one press
		// gives one call. System keys return false and go to the system untouched. Every other key
		// is forwarded on each action and still returns false, so normal dispatch sees it too.
		boolean ret = false;
		// 各自で対応
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mGLRenderer.press_Back();
			}
			ret = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				mGLRenderer.press_Menu();
			}
			ret = true;
			break;
		// システム系のボタンは処理せずシステムに任せる
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_EXPLORER:
		case KeyEvent.KEYCODE_ENVELOPE:
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_FOCUS:
		case KeyEvent.KEYCODE_NOTIFICATION:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
		case KeyEvent.KEYCODE_SETTINGS:
		case KeyEvent.KEYCODE_MUHENKAN:
		case KeyEvent.KEYCODE_HENKAN:
		case KeyEvent.KEYCODE_KATAKANA_HIRAGANA:
		case KeyEvent.KEYCODE_YEN:
		case KeyEvent.KEYCODE_RO:
		case KeyEvent.KEYCODE_KANA:
		case KeyEvent.KEYCODE_ASSIST:
			break;
		// 他のキーはゲームに送られる
		default:
			mGLRenderer.onKey(keyCode, event);
			break;
		}
		return ret;
	}

	// タッチ情報をゲームに送る
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret=true;
		try{
			int pointerIndex;
			int pointerId;

			final int action = ev.getAction();
			final int actionCode = action & MotionEvent.ACTION_MASK;
			// For ACTION_POINTER_DOWN and ACTION_POINTER_UP, this index picks which pointer in the
			// event changed.
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

			// The multi-touch methods are looked up by reflection, so the code holds no direct
			// reference to methods missing before ECLAIR.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				// マルチタッチ
				Class<?> clsMotion = ev.getClass();
				Method getPointerCountMethod = clsMotion.getMethod("getPointerCount");
				Method getPointerIdMethod = clsMotion.getMethod("getPointerId", Integer.TYPE);
				Method getXMethod = clsMotion.getMethod("getX", Integer.TYPE);
				Method getYMethod = clsMotion.getMethod("getY", Integer.TYPE);
				int pointerMax = (Integer)getPointerCountMethod.invoke(ev);
				for (int i = 0; i < pointerMax; i++) {
					pointerId = (Integer)getPointerIdMethod.invoke(ev, i);
					if ((0 <= pointerId) && (pointerId < MAX_TAP_NUM)) {
						mTmpXY[0] = (Float)getXMethod.invoke(ev, i);
						mTmpXY[1] = (Float)getYMethod.invoke(ev, i);
						switch (actionCode) {
						case MotionEvent.ACTION_DOWN:
							mGLRenderer.onTap(pointerId, mTmpXY);
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							// Only the pointer at pointerIndex has just gone down. The others in
							// the same event get onMov with their current position. E.g. with id 0
							// held and id 1 landing, id 0 gets onMov and id 1 gets onTap.
							if (pointerIndex == i) {
								mGLRenderer.onTap(pointerId, mTmpXY);
							} else {
								mGLRenderer.onMov(pointerId, mTmpXY);
							}
							break;
						case MotionEvent.ACTION_MOVE:
							mGLRenderer.onMov(pointerId, mTmpXY);
							break;
						case MotionEvent.ACTION_POINTER_UP:
							if (pointerIndex == i) {
								mGLRenderer.onRel(pointerId, mTmpXY);
							} else {
								mGLRenderer.onMov(pointerId, mTmpXY);
							}
							break;
						case MotionEvent.ACTION_UP:
						// These codes release every pointer still present in the event.
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							mGLRenderer.onRel(pointerId, mTmpXY);
							break;
						}
					}
				}
			} else {
				// DOWN is 0, UP is 1 and MOVE is 2, so this skips every other action code. The
				// single pointer is always reported as id 0.
				if (actionCode <= MotionEvent.ACTION_MOVE) {
					pointerId = 0;
					mTmpXY[0] = ev.getX();
					mTmpXY[1] = ev.getY();
					switch (actionCode) {
					case MotionEvent.ACTION_DOWN:
						mGLRenderer.onTap(pointerId, mTmpXY);
						break;
					case MotionEvent.ACTION_MOVE:
						mGLRenderer.onMov(pointerId, mTmpXY);
						break;
					case MotionEvent.ACTION_UP:
						mGLRenderer.onRel(pointerId, mTmpXY);
						break;
					}
				}
			}
		}catch(Exception e)
		{
			DBGLOG(e.toString());

			// Reflection failures are logged, then rethrown unchecked, so they end touch dispatch
			// with a crash instead of dropping the event.
			throw new RuntimeException(e); 
		}

		return ret;
	}
}
