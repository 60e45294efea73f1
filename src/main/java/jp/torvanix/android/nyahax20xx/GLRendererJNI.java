/*
 * Connects an Android GL surface to a native game library. The renderer passes surface setup,
 * resizing and per-frame drawing to native methods and uploads textures decoded from raw
 * resources. Commands travel through two int buffers that are swapped on every native call. Input
 * callbacks append records to the buffer now collecting, and native replies are read backwards
 * from index jcmdR to trigger sounds, the sound switch and handler messages. Sound state is kept
 * in static fields shared with the inner SndObj, so PrepareSound has to run before any reply
 * reaches snd.
 */
package jp.torvanix.android.nyahax20xx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("unused")
public class GLRendererJNI implements GLSurfaceView.Renderer {
	static {
		// The library loads when the class initialises, so the native methods are bound before any
		// renderer callback can call them.
		System.loadLibrary("nyahax2010");
	}

	public final static String TAG = "NyaHaX";

	/**
	 * Logs only when the build flag is on, and skips null strings.
	 */
	public static void DBGLOG(String s) {
		if (BuildConfig.DEBUG) {
			if (s != null) {
				Log.d(TAG, s);
			}
		}
	}

	protected Context mContext;
	protected Handler mHandler;
	private NyaHaXView mGLView;

	private float scrn_dpi;

	/*
	 * JNIコマンド
	 */
	static public final int jcmdN = 1024;
	/**
	 * This is the last index (1023); it holds the count of native-to-Java ints, and the records
	 * sit at the indices below it.
	 */
	static public final int jcmdR = jcmdN - 1;
	/**
	 * There are two buffers. Index 0 counts the Java-to-native ints that follow it, while one
	 * buffer collects input and the other is handed to native code.
	 */
	private int jcmds_buf[][];
	/**
	 * Index of the buffer now receiving input; it is read and written only while holding the lock
	 * on jcmds_buf.
	 */
	private int jcmds_cur;

	/**
	 * Array order gives the texture numbers 0 to 3 that are passed to onBindTexture.
	 */
	protected static final int[] mTextureRes = { R.raw.chars, R.raw.bg,
			R.raw.helpw, R.raw.table, };

	public GLRendererJNI(Context context, NyaHaXView glview, Handler handler,
			float dpi) {
		mContext = context;
		mHandler = handler;
		scrn_dpi = dpi;

		mGLView = glview;

		jcmds_buf = new int[2][jcmdN];
		jcmds_cur = 0;
		jcmds_buf[0][0] = jcmds_buf[1][0] = 0;

		// Registered last because setRenderer starts the GL thread, and the callbacks need every
		// field above already set.
		mGLView.setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int jcmds_cpp = switchCmds();
		onSurfaceCreated(jcmds_buf[jcmds_cpp], mTextureRes.length, scrn_dpi);
		afterCmds(jcmds_cpp);
		// Textures are uploaded after native setup, in index order, and each bitmap is recycled
		// once its pixels have been copied.
		for (int i = 0; i < mTextureRes.length; ++i) {
			Bitmap txl = getBitmapResource(i);
			int[] texels = extractPixels(txl);
			onBindTexture(i, txl.getWidth(), txl.getHeight(), texels);
			txl.recycle();
		}
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		onSurfaceChanged(w, h);
	}

	public void onDestroy() {
		onDestroyNative();
	}

	/**
	 * Returns ARGB ints row by row with stride w; for example, a 4x2 bitmap yields 8 ints, with
	 * row 1 starting at index 4.
	 */
	public static int[] extractPixels(Bitmap src) {
		final int w = src.getWidth();
		final int h = src.getHeight();
		int pixels[] = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	/**
	 * The stream is closed in finally, and an IOException on close discards the decoded bitmap, so
	 * the result can be null.
	 */
	public Bitmap getBitmapResource(int nres) {
		InputStream is = mContext.getResources().openRawResource(
				mTextureRes[nres]);
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				bmp = null;
			}
		}
		return bmp;
	}

	/**
	 * Hands out the buffer that was collecting input and moves collection to the other one,
	 * resetting that buffer's count. For example, with cur 0 this returns 0, sets cur to 1 and
	 * sets buf[1][0] to 0.
	 */
	public int switchCmds() {
		int jcmds_cpp;
		synchronized (jcmds_buf) {
			jcmds_cpp = jcmds_cur;
			jcmds_cur = (jcmds_cur == 0) ? 1 : 0;
			jcmds_buf[jcmds_cur][0] = 0;
		}
		return jcmds_cpp;
	}

	/**
	 * The swap comes first so native code reads a closed batch of input, and the replies it writes
	 * are dispatched on the GL thread afterwards.
	 */
	public void onDrawFrame(GL10 gl) {
		int jcmds_cpp = switchCmds();
		onDrawNative(jcmds_buf[jcmds_cpp]);
		afterCmds(jcmds_cpp);
	}

	/**
	 * i counts the ints consumed. Each reply is an opcode followed by one argument at the next
	 * lower index. For example, count 2 with buf[1022]=0x0200 and buf[1021]=3 calls playBGM(3). An
	 * unknown opcode consumes only itself. The lock stays held while the sound calls run.
	 */
	public void afterCmds(int jc) {
		synchronized (jcmds_buf) {
			// commands from native code are stored backwards from the count at jcmdR
			int count = jcmds_buf[jc][jcmdR];
			for (int i = 0; i < count;) {
				switch (jcmds_buf[jc][jcmdR - ++i]) {
				case 0x0100:
					playSE(jcmds_buf[jc][jcmdR - ++i]);
					break;
				case 0x0200:
					playBGM(jcmds_buf[jc][jcmdR - ++i]);
					break;
				case 0x0300:
					setSndSw(jcmds_buf[jc][jcmdR - ++i]);
					break;
				case 0x0400:
					sendMsg(jcmds_buf[jc][jcmdR - ++i]);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * A tap record is three ints: 0x0100 ORed with id, then x and y truncated toward zero. When
	 * fewer than three slots remain, the tap is dropped.
	 */
	public void onTap(int id, float xy[]) {
		synchronized (jcmds_buf) {
			int jc = jcmds_cur;
			int i = jcmds_buf[jc][0];
			if (i < (jcmds_buf[jc].length - 3)) {
				jcmds_buf[jc][++i] = (0x0100 | id);
				jcmds_buf[jc][++i] = ((int) xy[0]);
				jcmds_buf[jc][++i] = ((int) xy[1]);
				jcmds_buf[jc][0] = i;
			}
		}
	}

	/**
	 * A move record has the same layout as a tap, tagged 0x0200.
	 */
	public void onMov(int id, float xy[]) {
		synchronized (jcmds_buf) {
			int jc = jcmds_cur;
			int i = jcmds_buf[jc][0];
			if (i < (jcmds_buf[jc].length - 3)) {
				jcmds_buf[jc][++i] = (0x0200 | id);
				jcmds_buf[jc][++i] = ((int) xy[0]);
				jcmds_buf[jc][++i] = ((int) xy[1]);
				jcmds_buf[jc][0] = i;
			}
		}
	}

	/**
	 * A release record has the same layout, tagged 0x0300.
	 */
	public void onRel(int id, float xy[]) {
		synchronized (jcmds_buf) {
			int jc = jcmds_cur;
			int i = jcmds_buf[jc][0];
			if (i < (jcmds_buf[jc].length - 3)) {
				jcmds_buf[jc][++i] = (0x0300 | id);
				jcmds_buf[jc][++i] = ((int) xy[0]);
				jcmds_buf[jc][++i] = ((int) xy[1]);
				jcmds_buf[jc][0] = i;
			}
		}
	}

	@SuppressWarnings("null")
	public boolean onKey(int key, KeyEvent msg) {
		// A key record is 0x0400 ORed with the KeyEvent action, followed by the key code.
		// Returning false leaves the event unconsumed.
		int act = msg.getAction();
		synchronized (jcmds_buf) {
			int jc = jcmds_cur;
			int i = jcmds_buf[jc][0];
			if (i < (jcmds_buf[jc].length - 2)) {
				jcmds_buf[jc][++i] = (0x0400 | act);
				jcmds_buf[jc][++i] = key;
				jcmds_buf[jc][0] = i;
			}
		}
		return false;
	}

	/**
	 * Menu is a one-int record, 0x0500, and is dropped when the buffer is full.
	 */
	public void press_Menu() {
		synchronized (jcmds_buf) {
			int jc = jcmds_cur;
			int i = jcmds_buf[jc][0];
			if (i < (jcmds_buf[jc].length - 1)) {
				jcmds_buf[jc][++i] = 0x0500;
				jcmds_buf[jc][0] = i;
			}
		}
	}

	/**
	 * Back is a one-int record, 0x0600, and is dropped when the buffer is full.
	 */
	public void press_Back() {
		synchronized (jcmds_buf) {
			int jc = jcmds_cur;
			int i = jcmds_buf[jc][0];
			if (i < (jcmds_buf[jc].length - 1)) {
				jcmds_buf[jc][++i] = 0x0600;
				jcmds_buf[jc][0] = i;
			}
		}
	}

	public static native void onDestroyNative();

	/**
	 * Receives the swapped-out command buffer, the texture count and the screen dpi.
	 */
	public static native void onSurfaceCreated(int jc[], int num, float dpi);

	public static native void onSurfaceChanged(int w, int h);

	public static native void onBindTexture(int num, int w, int h, int pixels[]);

	public static native void onDrawNative(int jc[]);

	/**
	 * Stays null until PrepareSound runs.
	 */
	public static SndObj snd;
	/**
	 * Track and playback position remembered by StopBGM(-3). A later PlayBGM of the same track
	 * seeks there, which clears both values.
	 */
	public static int snd_soundPos = -1;
	public static int snd_soundCur = -1;
	/**
	 * Sound is enabled while this is nonzero; it is set through setSndSw.
	 */
	public static int snd_sound_on = 1;

	public void PrepareSound(Context con) {
		snd = new SndObj(con);
	}

	/**
	 * Restores the remembered track as current, so a later PlayBGM(-2) resumes it at the saved
	 * position.
	 */
	public void RestoreSound() {
		snd.m_snd_cur = snd_soundCur;
	}

	public void ReleaseSound() {
		snd.StopBGM(-3);
		snd.m_snd_pool.release();
	}

	public void StopSound() {
		snd.StopBGM(-3);
	}

	public class SndObj implements MediaPlayer.OnCompletionListener {
		private MediaPlayer m_snd_player;
		private Context m_context;
		private SoundPool m_snd_pool;
		private int m_snd_cur = -1;
		private int m_snd_ply = -1;
		private int[] m_snd_se = new int[9];
		private MediaPlayer m_snd_se_player = null;

		public SndObj(Context context) {
			m_context = context;
			// Allows up to five effects at once. The nine sample ids line up with SE_FIRE through
			// SE_BOSSBODY.
			m_snd_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			m_snd_se[0] = m_snd_pool.load(m_context, R.raw.se01, 1);
			m_snd_se[1] = m_snd_pool.load(m_context, R.raw.se02, 1);
			m_snd_se[2] = m_snd_pool.load(m_context, R.raw.se03, 1);
			m_snd_se[3] = m_snd_pool.load(m_context, R.raw.se04, 1);
			m_snd_se[4] = m_snd_pool.load(m_context, R.raw.se05, 1);
			m_snd_se[5] = m_snd_pool.load(m_context, R.raw.se06, 1);
			m_snd_se[6] = m_snd_pool.load(m_context, R.raw.se07, 1);
			m_snd_se[7] = m_snd_pool.load(m_context, R.raw.se08, 1);
			m_snd_se[8] = m_snd_pool.load(m_context, R.raw.se09, 1);
		}

		/**
		 * Values of -2 or below stand for the current track. Below -2, or with sound off, or with
		 * a negative track, the music stops; when sound is off, -2 keeps m_snd_cur for a later
		 * resume. The player is recreated only when none exists or the track differs, so
		 * PlayBGM(1) while 1 plays changes nothing. Exceptions are swallowed before m_snd_cur
		 * updates.
		 */
		public void PlayBGM(int nBGM) {
			boolean isloop;
			int resid;
			int nbgm = nBGM;
			DBGLOG("PlayBGM(" + nBGM + ") [m_snd_cur=" + m_snd_cur
					+ "m_snd_ply=" + m_snd_ply + "]");
			try {
				if (nBGM <= -2) {
					nbgm = m_snd_cur;
				}
				if ((snd_sound_on == 0) || (nBGM < -2) || (nbgm < 0)) {
					StopBGM(nBGM);
				} else if ((m_snd_player == null) || (m_snd_ply != nbgm)) {
					StopBGM(0);
					isloop = true;
					switch (nbgm) {
					case 1:
						resid = R.raw.bgm_carnival;
						break;
					case 2:
						resid = R.raw.bgm_ending;
						isloop = false;
						break;
					case 3:
						resid = R.raw.bgm_carax92;
						break;
					default:
						resid = R.raw.bgm_title;
					}
					m_snd_player = MediaPlayer.create(m_context, resid);
					if (isloop) {
						m_snd_player.setLooping(true);
						m_snd_player.setOnCompletionListener(null);
					} else {
						m_snd_player.setLooping(false);
						m_snd_player.setOnCompletionListener(this);
					}
					if ((snd_soundCur == nbgm) && (snd_soundPos >= 0)) {
						m_snd_player.seekTo(snd_soundPos);
					}
					snd_soundCur = -1;
					snd_soundPos = -1;
					DBGLOG("snd_Play(" + nbgm + ")");
					m_snd_player.start();
					m_snd_ply = nbgm;
				}
				m_snd_cur = nbgm;
			} catch (Exception e) {
			}
		}

		/**
		 * The non-looping track has ended. Releasing the player and clearing m_snd_ply means a
		 * later PlayBGM(-2) starts it again.
		 */
		public void onCompletion(MediaPlayer mediaPlayer) {
			StopBGM(0);
		}

		/**
		 * With -3, this also stops the looping effect and remembers the track and position before
		 * releasing the player.
		 */
		public void StopBGM(int nBGM) {
			if (nBGM == -3) {
				PlaySE(SE_CNT_END);
			}
			if (m_snd_player != null) {
				DBGLOG("snd_Stop(" + nBGM + "," + m_snd_cur + ")");
				m_snd_player.stop();
				if (nBGM == -3) {
					snd_soundCur = m_snd_ply;
					snd_soundPos = m_snd_player.getCurrentPosition();
					DBGLOG("snd_Memory(" + snd_soundCur + "," + snd_soundPos
							+ ")");
				}
				m_snd_player.setOnCompletionListener(null);
				m_snd_player.release();
				m_snd_player = null;
				m_snd_ply = -1;
			}
		}

		/**
		 * Returns 1 while a music player exists and 0 otherwise.
		 */
		public int isBGMPlaying() {
			return (m_snd_player != null) ? 1 : 0;
		}

		/**
		 * 0 to 8 play pooled effects. 9 starts the looping effect unless it is already running, 10
		 * stops it even with sound off, and values above 10 are ignored.
		 */
		public void PlaySE(int nSE) {
			if ((nSE > SE_CNT_END)
					|| ((snd_sound_on == 0) && (nSE < SE_CNT_END))) {
			} else if (nSE < SE_CNT_BEGIN) {
				// Plays at full volume on both channels with priority 0, no loop and normal rate.
				m_snd_pool.play(m_snd_se[nSE], 1, 1, 0, 0, 1);
			} else if (nSE == SE_CNT_BEGIN) {
				if (m_snd_se_player == null) {
					m_snd_se_player = MediaPlayer.create(m_context, R.raw.se10);
					m_snd_se_player.setLooping(true);
					m_snd_se_player.setOnCompletionListener(null);
					m_snd_se_player.start();
				}
			} else {
				if (m_snd_se_player != null) {
					m_snd_se_player.stop();
					m_snd_se_player.release();
					m_snd_se_player = null;
				}
			}
		}

	}

	public static final int SE_FIRE = 0;
	public static final int SE_HIT = 1;
	public static final int SE_DEAD = 2;
	public static final int SE_WARP = 3;
	public static final int SE_DAMAGE = 4;
	public static final int SE_BOSSHIT = 5;
	public static final int SE_ITEM = 6;
	public static final int SE_BOSSSHOT = 7;
	public static final int SE_BOSSBODY = 8;
	public static final int SE_CNT_BEGIN = 9;
	public static final int SE_CNT_END = 10;

	public void playBGM(int nBGM) {
		snd.PlayBGM(nBGM);
	}

	public void playSE(int nSE) {
		snd.PlaySE(nSE);
	}

	/**
	 * Replaying the current track with -2 stops the music or restarts it to match the new switch.
	 */
	public void setSndSw(int sw) {
		snd_sound_on = sw;
		snd.PlayBGM(-2);
	}

	/**
	 * The native message id becomes `what`, and the handler receives it on its own thread.
	 */
	public void sendMsg(int mid) {
		Message msg = new Message();
		msg.what = mid;
		mHandler.sendMessage(msg);
	}

}
