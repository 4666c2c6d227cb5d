/*
 * JNI glue between com.amazon.logan.braille.Louis and liblouis (Debian: liblouis-dev, liblouis20).
 * Every call takes the table path first. Java text is UTF-16; liblouis here takes UCS-4 widechars,
 * so text goes through code points, and the position arrays are given back in UTF-16 offsets:
 * outputPositions[input offset] = output offset, inputPositions[output offset] = input offset.
 * Cells (charToDots, dotsToChar) are Unicode braille, U+2800 plus the dot bits.
 * liblouis keeps global state, so one lock serialises the calls.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <liblouis/liblouis.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* UTF-16 text as code points; map[i] is the UTF-16 offset of code point i, map[n] the length. */
typedef struct { widechar *chars; int *map; int len; } wide;

static int to_wide(JNIEnv *env, jstring s, wide *w) {
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (u == NULL) return 0;
    w->chars = malloc(sizeof(widechar) * (n + 1));
    w->map = malloc(sizeof(int) * (n + 1));
    w->len = 0;
    for (jsize i = 0; i < n; i++) {
        widechar c = u[i];
        w->map[w->len] = i;
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00);
            i++;
        }
        w->chars[w->len++] = c;
    }
    w->map[w->len] = n;
    (*env)->ReleaseStringChars(env, s, u);
    return 1;
}

static void free_wide(wide *w) {
    free(w->chars);
    free(w->map);
}

/* Code points to a Java string; fills map (len + 1 entries) with each one's UTF-16 offset. */
static jstring from_wide(JNIEnv *env, const widechar *c, int len, int *map) {
    jchar *u = malloc(sizeof(jchar) * (2 * len + 1));
    int n = 0;
    for (int i = 0; i < len; i++) {
        if (map != NULL) map[i] = n;
        if (c[i] >= 0x10000 && c[i] < 0x110000) {
            u[n++] = (jchar) (0xD800 + ((c[i] - 0x10000) >> 10));
            u[n++] = (jchar) (0xDC00 + ((c[i] - 0x10000) & 0x3FF));
        } else {
            u[n++] = (jchar) c[i];
        }
    }
    if (map != NULL) map[len] = n;
    jstring s = (*env)->NewString(env, u, n);
    free(u);
    return s;
}

typedef int (*translate_fn)(const char *, const widechar *, int *, widechar *, int *,
        formtype *, char *, int *, int *, int *, int);

/*
 * Runs a forward or backward translation, growing the output buffer until all input is used.
 * Gives the result as TranslationResult when withPositions is set, else as a String; null when
 * liblouis fails (for instance when the table does not load).
 */
static jobject run(JNIEnv *env, jstring table, jstring text, jint mode, translate_fn fn,
        int withPositions) {
    wide in;
    if (table == NULL || text == NULL || !to_wide(env, text, &in)) return NULL;
    const char *tableList = (*env)->GetStringUTFChars(env, table, NULL);
    jobject result = NULL;
    int size = 2 * in.len + 16;
    widechar *out = NULL;
    int *outputPos = NULL, *inputPos = NULL;
    int inlen, outlen, ok;
    pthread_mutex_lock(&lock);
    for (;;) {
        out = realloc(out, sizeof(widechar) * size);
        outputPos = realloc(outputPos, sizeof(int) * (in.len + 1));
        inputPos = realloc(inputPos, sizeof(int) * size);
        inlen = in.len;
        outlen = size;
        ok = fn(tableList, in.chars, &inlen, out, &outlen, NULL, NULL, outputPos, inputPos, NULL,
                mode);
        if (!ok || inlen >= in.len || size > 64 * (in.len + 16)) break;
        size *= 2;
    }
    pthread_mutex_unlock(&lock);
    if (ok) {
        int *outMap = malloc(sizeof(int) * (outlen + 1));
        jstring outText = from_wide(env, out, outlen, outMap);
        if (!withPositions) {
            result = outText;
        } else {
            int inUnits = in.map[in.len], outUnits = outMap[outlen];
            jint *o = malloc(sizeof(jint) * (inUnits + 1));
            jint *p = malloc(sizeof(jint) * (outUnits + 1));
            for (int i = 0; i < in.len; i++) {
                for (int k = in.map[i]; k < in.map[i + 1]; k++) {
                    o[k] = (i < inlen) ? outMap[outputPos[i]] : outUnits;
                }
            }
            for (int i = 0; i < outlen; i++) {
                for (int k = outMap[i]; k < outMap[i + 1]; k++) p[k] = in.map[inputPos[i]];
            }
            jintArray outputPositions = (*env)->NewIntArray(env, inUnits);
            jintArray inputPositions = (*env)->NewIntArray(env, outUnits);
            (*env)->SetIntArrayRegion(env, outputPositions, 0, inUnits, o);
            (*env)->SetIntArrayRegion(env, inputPositions, 0, outUnits, p);
            jclass cls = (*env)->FindClass(env, "com/amazon/logan/braille/TranslationResult");
            jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;[I[I)V");
            result = (*env)->NewObject(env, cls, init, outText, outputPositions, inputPositions);
            free(o);
            free(p);
        }
        free(outMap);
    }
    free(out);
    free(outputPos);
    free(inputPos);
    (*env)->ReleaseStringUTFChars(env, table, tableList);
    free_wide(&in);
    return result;
}

/* Cell-for-character conversion both ways (toDots: text to U+2800 cells, else cells to text). */
static jstring convert(JNIEnv *env, jstring table, jstring text, int toDots) {
    wide in;
    if (table == NULL || text == NULL || !to_wide(env, text, &in)) return NULL;
    const char *tableList = (*env)->GetStringUTFChars(env, table, NULL);
    widechar *out = malloc(sizeof(widechar) * (in.len + 1));
    int ok;
    pthread_mutex_lock(&lock);
    ok = toDots ? lou_charToDots(tableList, in.chars, out, in.len, ucBrl)
                : lou_dotsToChar(tableList, in.chars, out, in.len, 0);
    pthread_mutex_unlock(&lock);
    jstring result = ok ? from_wide(env, out, in.len, NULL) : NULL;
    free(out);
    (*env)->ReleaseStringUTFChars(env, table, tableList);
    free_wide(&in);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_amazon_logan_braille_Louis_translate(
        JNIEnv *env, jobject self, jstring table, jstring text, jint mode) {
    return run(env, table, text, mode, lou_translate, 1);
}

JNIEXPORT jstring JNICALL Java_com_amazon_logan_braille_Louis_translateString(
        JNIEnv *env, jobject self, jstring table, jstring text, jint mode) {
    return (jstring) run(env, table, text, mode, lou_translate, 0);
}

JNIEXPORT jobject JNICALL Java_com_amazon_logan_braille_Louis_backtranslate(
        JNIEnv *env, jobject self, jstring table, jstring text, jint mode) {
    return run(env, table, text, mode, lou_backTranslate, 1);
}

JNIEXPORT jstring JNICALL Java_com_amazon_logan_braille_Louis_backtranslateString(
        JNIEnv *env, jobject self, jstring table, jstring text, jint mode) {
    return (jstring) run(env, table, text, mode, lou_backTranslate, 0);
}

JNIEXPORT jstring JNICALL Java_com_amazon_logan_braille_Louis_charToDots(
        JNIEnv *env, jobject self, jstring table, jstring text) {
    return convert(env, table, text, 1);
}

JNIEXPORT jstring JNICALL Java_com_amazon_logan_braille_Louis_dotsToChar(
        JNIEnv *env, jobject self, jstring table, jstring dots) {
    return convert(env, table, dots, 0);
}

JNIEXPORT void JNICALL Java_com_amazon_logan_braille_Louis_free(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    lou_free();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_amazon_logan_braille_Louis_setLogFileName(
        JNIEnv *env, jobject self, jstring name) {
    pthread_mutex_lock(&lock);
    if (name == NULL) {
        lou_logEnd();
    } else {
        const char *file = (*env)->GetStringUTFChars(env, name, NULL);
        lou_logFile(file);
        (*env)->ReleaseStringUTFChars(env, name, file);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_amazon_logan_braille_Louis_getVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, lou_version());
}
