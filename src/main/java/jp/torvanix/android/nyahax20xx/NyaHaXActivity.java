/*
 * Hosts the game: it loads a native library, passes stored control and view settings to the native
 * side, builds the GL view and its GLRendererJNI renderer, and drives sound and rendering through
 * the activity lifecycle. Settings go from SharedPreferences through loadPref into onLoadPref at
 * creation. They come back from onSavePref through savePref when instance state is saved or the
 * activity is destroyed. The renderer reports back through a Handler whose messages either close
 * the activity or show an out-of-memory dialog that can post device details to a report endpoint.
 */
package jp.torvanix.android.nyahax20xx;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NyaHaXActivity extends Activity implements Handler.Callback {
	public static final String PREF_OFSX = "padOfsX";
	public static final String PREF_OFSY = "padOfsY";
	public static final String PREF_SIZE = "padSize";
	public static final String PREF_AANG = "padAAng";
	public static final String PREF_AINN = "padAInn";
	public static final String PREF_VPTW = "viewVPTW";
	public static final String PREF_OFSW = "viewOFSW";
	public static final String PREF_OFSH = "viewOFSH";
	public static final String PREF_SOUND = "soundOn";

	private static final String URL_INFO = "http://crash-report.example/special/depth/original/?cmd=crashpost";
	
	private SharedPreferences mPref; 
	private GLRendererJNI mGLRenderer;
	private NyaHaXView mGLSurfaceView;
	private Intent manIntent = null;

	private Handler m_Handler;

	static {
		System.loadLibrary("nyahax2010");
	}

	/**
	 * dat must hold the 23 values in the order loadPref writes them.
	 */
	public native static void onLoadPref(int[] dat, String ua);
	public native static int onSavePref(int[] dat);

	public static int m_sound_on = 1;

	/**
	 * Per-pad defaults, indexed 0..3 and stored under the key plus the index, e.g. "padOfsX0" to
	 * "padOfsX3".
	 */
	public static int[] m_padOfxX = new int[]{50,50,50,50};
	public static int[] m_padOfxY = new int[]{50,50,50,50};
	public static int[] m_padSize = new int[]{100,100,100,100};

	/**
	 * Two-entry defaults, stored under the key plus 0 and the key plus 1.
	 */
	public static int[] m_padAreaAng = new int[]{120, 90};
	public static int[] m_padAreaInn = new int[]{ 30, 30};
	public static int[] mVptWH=new int[]{400,400};
	public static int[] mOfsW=new int[2];
	public static int[] mOfsH=new int[2];

	// デバッグ情報用
	public static void DBGLOG(String msg) {
		GLRendererJNI.DBGLOG(msg);
	}

	// 設定保存／読み込み
	public static void loadPref(SharedPreferences pref, int[] dat){
		// Fills dat in a fixed order that savePref mirrors: first the sound flag, then x, y and
		// size for each of four pads, then angle, inner, viewport, width offset and height offset
		// for each of two entries, so 1 + 4*3 + 2*5 = 23 values. Missing keys fall back to the
		// static defaults, except the two offset sets, which fall back to -999.
		int idx=0;
		// Also sets the renderer's sound flag as a side effect of reading it.
		dat[idx++]=GLRendererJNI.snd_sound_on=pref.getInt(PREF_SOUND,m_sound_on);
		for(int i=0;i<4;i++){
			dat[idx++]=pref.getInt(PREF_OFSX+i,m_padOfxX[i]);
			dat[idx++]=pref.getInt(PREF_OFSY+i,m_padOfxY[i]);
			dat[idx++]=pref.getInt(PREF_SIZE+i,m_padSize[i]);
		}
		for(int i=0;i<2;i++){
			dat[idx++]=pref.getInt(PREF_AANG+i,m_padAreaAng[i]);
			dat[idx++]=pref.getInt(PREF_AINN+i,m_padAreaInn[i]);
			dat[idx++]=pref.getInt(PREF_VPTW+i,mVptWH[i]);
			dat[idx++]=pref.getInt(PREF_OFSW+i,-999);
			dat[idx++]=pref.getInt(PREF_OFSH+i,-999);
		}
	}
	public static void savePref(SharedPreferences.Editor pe, int[] dat){
		// Must read dat in exactly loadPref's order, or values are stored under the wrong keys.
		int idx=0;
		pe.putInt(PREF_SOUND,dat[idx++]);
		for(int i=0;i<4;i++){
			pe.putInt(PREF_OFSX+i,dat[idx++]);
			pe.putInt(PREF_OFSY+i,dat[idx++]);
			pe.putInt(PREF_SIZE+i,dat[idx++]);
		}
		for(int i=0;i<2;i++){
			pe.putInt(PREF_AANG+i,dat[idx++]);
			pe.putInt(PREF_AINN+i,dat[idx++]);
			pe.putInt(PREF_VPTW+i,dat[idx++]);
			pe.putInt(PREF_OFSW+i,dat[idx++]);
			pe.putInt(PREF_OFSH+i,dat[idx++]);
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBGLOG("## onCreate ##");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// スレッドからの通信受取り窓口を作る
		m_Handler = new Handler(this);
 
		// Preferenceアクセスの準備
		mPref =getPreferences(MODE_PRIVATE);

		// JNIに設定と UA を渡す
		int[] dat=new int[23];
		// The native side receives the settings and the user agent before the view and the
		// renderer are built.
		loadPref(mPref,dat);
		String ua = "NyaHaX2010/20121201_0 (Android; Android " + Build.VERSION.RELEASE + "; " + Build.BRAND + "/" + Build.MODEL + "; Build/" + Build.ID + ")";
		onLoadPref(dat,ua);

		// ディスプレイ情報を取得
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager winmgr = getWindowManager();
		Display display = winmgr.getDefaultDisplay();
		display.getMetrics(metrics);

		mGLSurfaceView = new NyaHaXView(this);

		// スクリーンの情報を渡す
		float dpi = metrics.ydpi;
		// Accepts ydpi only within 100..1000. Otherwise it tries densityDpi, and if that is also
		// out of range it uses 180. E.g. ydpi 0 with densityDpi 240 gives 240.
		if ((dpi < 100) || (1000 < dpi)) {
			dpi = metrics.densityDpi;
			if ((dpi < 100) || (1000 < dpi)) {
				dpi = 180;
			}
		}

		mGLRenderer = new GLRendererJNI(this, mGLSurfaceView, m_Handler, dpi);
		mGLRenderer.PrepareSound(this);
		setContentView(mGLSurfaceView);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DBGLOG("## onRestart ##");
		// onCreate does not run again when a stopped activity returns, so sound is prepared again
		// here.
		mGLRenderer.PrepareSound(this);
	}

	private boolean detectOpenGLES20() {
		ActivityManager am =
			(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		DBGLOG("GLver="+Integer.toString(info.reqGlEsVersion,16));
		// reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
		// lower bits, so >= 0x20000 means ES 2.0 or newer.
		return (info.reqGlEsVersion >= 0x20000);
	}

	@Override 
	public void onStart(){ 
		super.onStart(); 
		DBGLOG("== onStart =="); 
	} 
 
	@Override
	protected void onResume() { 
		super.onResume(); 
		DBGLOG("-- onResume --"); 
		// Sound is restored before the GL view resumes rendering.
		mGLRenderer.RestoreSound();
		mGLSurfaceView.onResume();
	} 
 
	@Override
	protected void onPause() { 
		super.onPause(); 
		DBGLOG("-- onPause --"); 
		mGLSurfaceView.onPause();
	} 
 
	@Override
	public void onStop(){ 
		super.onStop(); 
		DBGLOG("== onStop =="); 
	} 

	@Override
	public void onDestroy(){ 
		super.onDestroy(); 
		DBGLOG("## onDestroy ##"); 
		// Settings are written before the renderer's own teardown runs.
		saveSetting();
		mGLRenderer.onDestroy();
	}

	protected void saveSetting(){
		mPref=getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor pe=mPref.edit();
		int[] d=new int[23];
		// onSavePref fills d from the native side. A positive result stops sound before the values
		// are written. commit writes them synchronously.
		if(onSavePref(d)>0) mGLRenderer.StopSound();
		savePref(pe,d);
		pe.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DBGLOG("-- Save Instance --");
		// Saving here as well keeps the settings when the process is killed in the background
		// without reaching onDestroy.
		saveSetting();
	}

	public boolean handleMessage(Message msg) {
		boolean ret = true;
		// what 0 closes the activity and -1 shows the out-of-memory dialog. Any other code returns
		// false, so the Handler does not count it as handled.
		switch (msg.what) {
		case 0:
			finish();
			break;
		case -1:
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.mem_outofmemory);
			ab.setMessage(R.string.mem_outofreason);
			ab.setPositiveButton(R.string.mem_outofyes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The Yes button posts a form of device build fields and the current
						// available memory. It logs whether the status was 200 and finishes either
						// way. Any exception is only logged.
						HttpClient c = new DefaultHttpClient();
						HttpPost p = new HttpPost(URL_INFO);

						try {
							ActivityManager actMan = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
							ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
							actMan.getMemoryInfo(memInfo);

							List<NameValuePair> param = new ArrayList<NameValuePair>();
							param.add(new BasicNameValuePair("BRAND", Build.BRAND));
							param.add(new BasicNameValuePair("MANUFACTURER", Build.MANUFACTURER));
							param.add(new BasicNameValuePair("DEVICE", Build.DEVICE));
							param.add(new BasicNameValuePair("MODEL", Build.MODEL));
							param.add(new BasicNameValuePair("FINGERPRINT", Build.FINGERPRINT));
							param.add(new BasicNameValuePair("availMem", "" + memInfo.availMem));
							p.setEntity(new UrlEncodedFormEntity(param));

							HttpResponse resp = c.execute(p);
							StatusLine stat = resp.getStatusLine();
							if (stat.getStatusCode() == 200) {
								DBGLOG("http_ok");
							} else {
								DBGLOG("http_fail");
							}
						} catch (Exception e) {
							DBGLOG("http_fail");
						}
						finish();
					}
				});
			ab.setNegativeButton(R.string.mem_outofno, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The No button finishes without sending anything.
						finish();
					}
				});
			ab.create().show();
			break;
		default:
			ret = false;
		}
		return ret;
	}
}
