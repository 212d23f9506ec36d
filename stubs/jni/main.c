/* Stand-in for the game's engine, the native library "main" (emulator and game), which is not
 * rebuilt here. It implements every native method that the Java side declares and answers from
 * plain state: settings and options that its setters change, state files, a menu that opens and
 * closes, and pages in plain colours of the sizes the callers draw. It logs what the views hand
 * it through android.util.Log (tag "engine"). No emulation and no game loop. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define MAIN(name) JNICALL Java_com_talbebex_game_MainActivity_##name
#define SCREEN(name) JNICALL Java_com_talbebex_game_SecondScreen_##name
#define COUNT(a) ((int) (sizeof(a) / sizeof(a)[0]))

#define W 248
#define H 184
#define SHEET_PAGES 4
#define STATE_ROWS 8
#define STATE_ROW_H 40

/* settings: an empty label is one the menu leaves out. the first gives the unit list its faces. */
static const char *setting_labels[] = { "Unit faces in the list", "", "Faster text" };
static const char *width_labels[] = { "Original", "Wide", "Full width" };
static const char *blur_labels[] = { "Off", "Low", "High" };
static const char *sound_labels[] = { "Original", "High quality" };
static const char *volume_labels[] = { "Off", "25%", "50%", "75%", "100%" };

static jboolean setting_on[COUNT(setting_labels)];
static int width_cur, blur_cur, sound_cur = 1, volume_cur[2] = { 4, 4 };

static int sheet_page, world = 1;
/* menu page: 0 the main menu, 1 save, 2 load, 3 and up the item pages; -1 closed */
static int menu_page = -1, states_seq;
static float states_scroll;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char buf[256];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
		"(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"),
		(*env)->NewStringUTF(env, buf));
}

/* a w x h picture in one colour */
static jintArray page(JNIEnv *env, int w, int h, jint argb)
{
	jintArray a = (*env)->NewIntArray(env, w * h);
	jint *p = (*env)->GetIntArrayElements(env, a, NULL);
	for (int i = 0; i < w * h; i++)
		p[i] = argb;
	(*env)->ReleaseIntArrayElements(env, a, p, 0);
	return a;
}

static jintArray sheet(JNIEnv *env, int n)
{
	return page(env, W, H, 0xFF203040 + (n % SHEET_PAGES) * 0x00201000);
}

static jintArray menu(JNIEnv *env)
{
	return menu_page < 0 ? NULL : page(env, W, H, 0xFF402020 + menu_page * 0x00102010);
}

static jint pick(int i, int n, int cur)
{
	return i >= 0 && i < n ? i : cur;
}

static jstring label(JNIEnv *env, const char **labels, int n, int i)
{
	return (*env)->NewStringUTF(env, i >= 0 && i < n ? labels[i] : "");
}

/* <files dir>/totkol.state<slot>, through SDL's context as SDL itself finds the storage path */
static int state_path(JNIEnv *env, int slot, char *out, size_t n)
{
	jclass sdl = (*env)->FindClass(env, "org/libsdl/app/SDL");
	jobject ctx = (*env)->CallStaticObjectMethod(env, sdl,
		(*env)->GetStaticMethodID(env, sdl, "getContext", "()Landroid/content/Context;"));
	if (ctx == NULL)
		return 0;
	jobject dir = (*env)->CallObjectMethod(env, ctx, (*env)->GetMethodID(env,
		(*env)->GetObjectClass(env, ctx), "getFilesDir", "()Ljava/io/File;"));
	jstring path = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env,
		(*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;"));
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(out, n, "%s/totkol.state%d", s, slot);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return 1;
}

JNIEXPORT jint MAIN(nativeSettingCount)(JNIEnv *env, jclass c) { return COUNT(setting_labels); }
JNIEXPORT jstring MAIN(nativeSettingLabel)(JNIEnv *env, jclass c, jint i)
{
	return label(env, setting_labels, COUNT(setting_labels), i);
}
JNIEXPORT jboolean MAIN(nativeSettingOn)(JNIEnv *env, jclass c, jint i)
{
	return i >= 0 && i < COUNT(setting_on) && setting_on[i];
}
JNIEXPORT void MAIN(nativeSettingSet)(JNIEnv *env, jclass c, jint i, jboolean on)
{
	if (i >= 0 && i < COUNT(setting_on))
		setting_on[i] = on;
}

JNIEXPORT void MAIN(nativeStateSave)(JNIEnv *env, jclass c, jint slot)
{
	char path[1024];
	FILE *f;
	if (!state_path(env, slot, path, sizeof path) || (f = fopen(path, "w")) == NULL)
		return;
	fprintf(f, "%d %d\n", sheet_page, world);
	fclose(f);
}

JNIEXPORT void MAIN(nativeStateLoad)(JNIEnv *env, jclass c, jint slot)
{
	char path[1024];
	FILE *f;
	int p, w;
	if (!state_path(env, slot, path, sizeof path) || (f = fopen(path, "r")) == NULL)
		return;
	if (fscanf(f, "%d %d", &p, &w) == 2) {
		sheet_page = p;
		world = w;
		say(env, "state loaded from slot %d", slot);
	}
	fclose(f);
}

/* the Count, Label, Current and Set natives of a single-choice option */
#define CHOICE(Name, labels, cur) \
JNIEXPORT jint MAIN(native##Name##Count)(JNIEnv *env, jclass c) { return COUNT(labels); } \
JNIEXPORT jstring MAIN(native##Name##Label)(JNIEnv *env, jclass c, jint i) \
{ \
	return label(env, labels, COUNT(labels), i); \
} \
JNIEXPORT jint MAIN(native##Name##Current)(JNIEnv *env, jclass c) { return cur; } \
JNIEXPORT void MAIN(native##Name##Set)(JNIEnv *env, jclass c, jint i) \
{ \
	cur = pick(i, COUNT(labels), cur); \
}

CHOICE(Width, width_labels, width_cur)
CHOICE(Blur, blur_labels, blur_cur)
CHOICE(Sound, sound_labels, sound_cur)

/* volume channel 0 is music, 1 effects */
JNIEXPORT jint MAIN(nativeVolumeCount)(JNIEnv *env, jclass c) { return COUNT(volume_labels); }
JNIEXPORT jstring MAIN(nativeVolumeLabel)(JNIEnv *env, jclass c, jint i)
{
	return label(env, volume_labels, COUNT(volume_labels), i);
}
JNIEXPORT jint MAIN(nativeVolumeCurrent)(JNIEnv *env, jclass c, jint ch)
{
	return ch == 1 ? volume_cur[1] : volume_cur[0];
}
JNIEXPORT void MAIN(nativeVolumeSet)(JNIEnv *env, jclass c, jint ch, jint i)
{
	if (ch == 0 || ch == 1)
		volume_cur[ch] = pick(i, COUNT(volume_labels), volume_cur[ch]);
}

/* ---- the second screen ---- */

JNIEXPORT jintArray SCREEN(barHelp)(JNIEnv *env, jclass c, jint bar)
{
	say(env, "barHelp %d", bar);
	return page(env, W, 32, 0xFF303060 + bar * 0x00100000);
}

JNIEXPORT void SCREEN(editTouch)(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y)
{
	say(env, "editTouch %d %.0f %.0f", action, x, y);
}

JNIEXPORT jintArray SCREEN(menuArrow)(JNIEnv *env, jclass c, jboolean forward)
{
	return page(env, 8, 8, forward ? 0xFFE0E0E0 : 0xFFC0C0C0);
}

JNIEXPORT jintArray SCREEN(menuButton)(JNIEnv *env, jclass c) { return page(env, 24, 24, 0xFF1976D2); }
JNIEXPORT jintArray SCREEN(menuHand)(JNIEnv *env, jclass c) { return page(env, 16, 8, 0xFFFFC440); }

/* the save and load pages hold the grid of states: rows, version, scroll request sequence,
 * scroll, grid top and bottom, row height */
JNIEXPORT jintArray SCREEN(menuStatesInfo)(JNIEnv *env, jclass c)
{
	if (menu_page != 1 && menu_page != 2)
		return NULL;
	jint info[] = { STATE_ROWS, 1, states_seq, (jint) states_scroll, 16, H - 8, STATE_ROW_H };
	jintArray a = (*env)->NewIntArray(env, COUNT(info));
	(*env)->SetIntArrayRegion(env, a, 0, COUNT(info), info);
	return a;
}

JNIEXPORT jintArray SCREEN(menuStatesRow)(JNIEnv *env, jclass c, jint row, jint h)
{
	return row < 0 || row >= STATE_ROWS || h <= 0 ? NULL
		: page(env, W, h, row % 2 ? 0xFF505050 : 0xFF606060);
}

JNIEXPORT void SCREEN(menuStatesScroll)(JNIEnv *env, jclass c, jfloat amount)
{
	states_scroll = amount;
}

JNIEXPORT jintArray SCREEN(menuToggle)(JNIEnv *env, jclass c)
{
	menu_page = menu_page < 0 ? 0 : -1;
	return menu(env);
}

JNIEXPORT jintArray SCREEN(menuTouch)(JNIEnv *env, jclass c, jint action, jfloat x, jfloat y)
{
	say(env, "menuTouch %d %.0f %.0f", action, x, y);
	return menu(env);
}

JNIEXPORT jint SCREEN(menuWorld)(JNIEnv *env, jclass c) { return world; }

/* the button zone under the menu, rows high; the lit button shades it */
JNIEXPORT jintArray SCREEN(menuZone)(JNIEnv *env, jclass c, jint rows, jint lit, jint w)
{
	return rows <= 0 ? NULL : page(env, W, rows, 0xFF282828 + (lit + 1) * 0x00080808);
}

JNIEXPORT void SCREEN(nativePause)(JNIEnv *env, jclass c, jboolean on)
{
	say(env, "pause %d", on);
}

static void push(JNIEnv *env, jclass c, const char *name, jintArray a)
{
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, name, "([I)V"), a);
}

/* the neighbour page goes to the view while a swipe runs */
JNIEXPORT void SCREEN(sheetPeek)(JNIEnv *env, jclass c, jboolean open)
{
	if (open)
		push(env, c, "pushSheetPeek", sheet(env, sheet_page + 1));
}

JNIEXPORT void SCREEN(sheetFlipPage)(JNIEnv *env, jclass c)
{
	sheet_page = (sheet_page + 1) % SHEET_PAGES;
	(*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "pushSheetImage",
		"([III)V"), sheet(env, sheet_page), W, H);
}

JNIEXPORT jboolean SCREEN(sheetTap)(JNIEnv *env, jclass c, jfloat x, jfloat y)
{
	say(env, "sheetTap %.0f %.0f", x, y);
	return x >= 0 && x < W && y >= 0 && y < H;
}

JNIEXPORT jint SCREEN(unitListFaces)(JNIEnv *env, jclass c) { return 10; }
JNIEXPORT jint SCREEN(unitListPin)(JNIEnv *env, jclass c) { return setting_on[0] ? 88 : 0; }
JNIEXPORT jint SCREEN(unitListShop)(JNIEnv *env, jclass c) { return 0; }

/* the pinned head's buttons are its top 24 rows */
JNIEXPORT jint SCREEN(unitListPress)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint action)
{
	say(env, "unitListPress %d %.0f %.0f", action, x, y);
	return y >= 0 && y < 24;
}

/* the card under a tap: two cards of 124 x 64 a row, numbered from 1 */
JNIEXPORT jint SCREEN(unitListTap)(JNIEnv *env, jclass c, jfloat x, jfloat y)
{
	int card = x < 0 || y < 0 ? 0 : (int) y / 64 * 2 + (x >= 124) + 1;
	say(env, "unitListTap %d", card);
	return card;
}

/* the menu's save, load and item pages */
static void open_page(JNIEnv *env, jclass c, int p)
{
	menu_page = p;
	states_seq++;
	push(env, c, "pushMenuImage", menu(env));
}

JNIEXPORT void SCREEN(worldItem)(JNIEnv *env, jclass c, jint slot)
{
	say(env, "worldItem %d", slot);
	open_page(env, c, 3 + slot);
}

JNIEXPORT void SCREEN(worldLoad)(JNIEnv *env, jclass c)
{
	say(env, "worldLoad");
	open_page(env, c, 2);
}

JNIEXPORT void SCREEN(worldSave)(JNIEnv *env, jclass c)
{
	say(env, "worldSave");
	open_page(env, c, 1);
}

/* ---- engine calls back from Java ---- */

JNIEXPORT void JNICALL Java_com_talbebex_game_Mods_nativePicked(JNIEnv *env, jclass c,
	jstring name, jstring error)
{
	jstring s = name != NULL ? name : error;
	const char *t = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
	say(env, "mod %s: %s", name != NULL ? "picked" : "failed", t == NULL ? "" : t);
	if (t != NULL)
		(*env)->ReleaseStringUTFChars(env, s, t);
}

JNIEXPORT void JNICALL Java_com_talbebex_game_Cheevos_nativeLogin(JNIEnv *env, jclass c,
	jstring user, jstring pass)
{
	const char *u = (*env)->GetStringUTFChars(env, user, NULL);
	say(env, "login %s with a password of %d characters", u,
		(int) (*env)->GetStringUTFLength(env, pass));
	(*env)->ReleaseStringUTFChars(env, user, u);
}
