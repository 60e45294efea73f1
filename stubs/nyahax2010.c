/*
 * Stand-in for the game's native library libnyahax2010 (the game core and its OpenGL renderer are
 * not rebuilt). It keeps to the command buffers that GLRendererJNI documents: input from index 1
 * with its count at index 0; output written backwards from JCMDR with its word count at JCMDR.
 * It answers taps with effect 0, Menu with the sound switch, Back with message 0 (close), and a
 * texture it cannot copy with message -1 (out of memory) on the next frame. Each call prints one
 * line to stderr: what it was handed and what it answered; where the environment variable
 * NYAHAX_NATIVE_LOG names a file, the line is added to that file too, for the tests to read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JCMDN 1024
#define JCMDR (JCMDN - 1)
#define NPREF 23
#define NTEX 16

static jint pref[NPREF];
static char *user_agent;
static int music_asked;
static int out_of_memory;
static jint view_w, view_h;
static jint *textures[NTEX];

/* Output state of the call under way: the buffer, its words written, the input count, a log. */
static jint *out_buf;
static int out_n, in_n;
static char out_log[512];

static void say(const char *fmt, ...) {
	const char *path = getenv("NYAHAX_NATIVE_LOG");
	FILE *log;
	va_list ap;
	va_start(ap, fmt);
	vfprintf(stderr, fmt, ap);
	va_end(ap);
	if (path && (log = fopen(path, "a"))) {
		va_start(ap, fmt);
		vfprintf(log, fmt, ap);
		va_end(ap);
		fclose(log);
	}
}

static void out_begin(jint *buf, int input_count) {
	out_buf = buf;
	out_n = 0;
	in_n = input_count;
	out_log[0] = '\0';
}

static void out_put(jint op, jint arg, const char *what) {
	size_t len = strlen(out_log);
	/* the output must not reach down into the input */
	if (JCMDR - out_n - 2 <= in_n) return;
	out_buf[JCMDR - 1 - out_n] = op;
	out_buf[JCMDR - 2 - out_n] = arg;
	out_n += 2;
	snprintf(out_log + len, sizeof(out_log) - len, "%s%s %d", len ? ", " : "", what, arg);
}

static void out_end(void) {
	out_buf[JCMDR] = out_n;
}

static const char *answer(void) {
	return out_log[0] ? out_log : "nothing";
}

static const char *prefs_text(void) {
	static char text[NPREF * 12 + 8];
	size_t len = 0;
	int i;
	for (i = 0; i < NPREF; i++) {
		len += snprintf(text + len, sizeof(text) - len, i ? " %d" : "prefs %d", pref[i]);
	}
	return text;
}

JNIEXPORT void JNICALL Java_jp_torvanix_android_nyahax20xx_NyaHaXActivity_onLoadPref(JNIEnv *env, jclass cls, jintArray dat, jstring ua) {
	const char *s = (*env)->GetStringUTFChars(env, ua, NULL);
	(*env)->GetIntArrayRegion(env, dat, 0, NPREF, pref);
	free(user_agent);
	user_agent = strdup(s);
	(*env)->ReleaseStringUTFChars(env, ua, s);
	say("native onLoadPref(%s, ua \"%s\") -> kept\n", prefs_text(), user_agent);
}

JNIEXPORT jint JNICALL Java_jp_torvanix_android_nyahax20xx_NyaHaXActivity_onSavePref(JNIEnv *env, jclass cls, jintArray dat) {
	(*env)->SetIntArrayRegion(env, dat, 0, NPREF, pref);
	say("native onSavePref() -> %s, returns %d\n", prefs_text(), music_asked);
	return music_asked;
}

JNIEXPORT void JNICALL Java_jp_torvanix_android_nyahax20xx_GLRendererJNI_onSurfaceCreated(JNIEnv *env, jclass cls, jintArray jc, jint num, jfloat dpi) {
	jint *buf = (*env)->GetIntArrayElements(env, jc, NULL);
	out_begin(buf, 0);
	/* the title track the first time, a resume of the current track after that */
	out_put(0x0200, music_asked ? -2 : 0, "music");
	music_asked = 1;
	out_end();
	(*env)->ReleaseIntArrayElements(env, jc, buf, 0);
	say("native onSurfaceCreated(%d textures, dpi %.0f) -> %s\n", num, dpi, answer());
}

JNIEXPORT void JNICALL Java_jp_torvanix_android_nyahax20xx_GLRendererJNI_onSurfaceChanged(JNIEnv *env, jclass cls, jint w, jint h) {
	view_w = w;
	view_h = h;
	say("native onSurfaceChanged(%d x %d) -> kept\n", w, h);
}

JNIEXPORT void JNICALL Java_jp_torvanix_android_nyahax20xx_GLRendererJNI_onBindTexture(JNIEnv *env, jclass cls, jint num, jint w, jint h, jintArray pixels) {
	size_t n = (size_t)w * (size_t)h;
	jsize len = (*env)->GetArrayLength(env, pixels);
	jint *copy = NULL;
	jint first = 0;
	if (0 <= num && num < NTEX && 0 < w && 0 < h) {
		copy = malloc(n * sizeof(jint));
		if (copy) {
			(*env)->GetIntArrayRegion(env, pixels, 0, (size_t)len < n ? len : (jsize)n, copy);
			free(textures[num]);
			textures[num] = copy;
		} else {
			out_of_memory = 1;
		}
	}
	if (len) (*env)->GetIntArrayRegion(env, pixels, 0, 1, &first);
	say("native onBindTexture(%d, %d x %d, first pixel %08x) -> %s\n", num, w, h, (unsigned)first, copy ? "kept" : "no memory");
}

JNIEXPORT void JNICALL Java_jp_torvanix_android_nyahax20xx_GLRendererJNI_onDrawNative(JNIEnv *env, jclass cls, jintArray jc) {
	jint *buf = (*env)->GetIntArrayElements(env, jc, NULL);
	int count = buf[0];
	int i = 1;
	char in_log[512] = "";
	size_t len;
	out_begin(buf, count);
	while (i <= count) {
		jint op = buf[i] & 0xff00;
		jint low = buf[i] & 0xff;
		len = strlen(in_log);
		switch (op) {
		case 0x0100:
		case 0x0200:
		case 0x0300:
			snprintf(in_log + len, sizeof(in_log) - len, "%s %d %d,%d; ",
					op == 0x0100 ? "tap" : op == 0x0200 ? "move" : "release", low, buf[i + 1], buf[i + 2]);
			if (op == 0x0100) out_put(0x0100, 0, "effect");
			i += 3;
			break;
		case 0x0400:
			snprintf(in_log + len, sizeof(in_log) - len, "key %d action %d; ", buf[i + 1], low);
			i += 2;
			break;
		case 0x0500:
			snprintf(in_log + len, sizeof(in_log) - len, "menu; ");
			pref[0] = pref[0] ? 0 : 1;
			out_put(0x0300, pref[0], "sound");
			i += 1;
			break;
		case 0x0600:
			snprintf(in_log + len, sizeof(in_log) - len, "back; ");
			out_put(0x0400, 0, "message");
			i += 1;
			break;
		default:
			i += 1;
			break;
		}
	}
	if (out_of_memory) {
		out_of_memory = 0;
		out_put(0x0400, -1, "message");
	}
	out_end();
	(*env)->ReleaseIntArrayElements(env, jc, buf, 0);
	say("native onDrawNative(%s) -> %s\n", count > 0 ? in_log : "no input", answer());
}

JNIEXPORT void JNICALL Java_jp_torvanix_android_nyahax20xx_GLRendererJNI_onDestroyNative(JNIEnv *env, jclass cls) {
	int i;
	for (i = 0; i < NTEX; i++) {
		free(textures[i]);
		textures[i] = NULL;
	}
	free(user_agent);
	user_agent = NULL;
	music_asked = 0;
	out_of_memory = 0;
	say("native onDestroyNative() -> freed\n");
}
