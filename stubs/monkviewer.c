/*
 * Stand-in for the native session library (libmonkviewer) that
 * org.allavik.monkviewer.NativeClient loads, and for the remote computer
 * behind it: no encryption, relays or real video; it answers the calls below
 * from their inputs so the app's jobs can run on this machine.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_org_allavik_monkviewer_NativeClient_##name

typedef struct {
    char *dir, *address;
    int connected, relays, width, height, need_key, state_sent;
    long polls, frames, audio_seq;
} Session;

#define S(h) ((Session *)(intptr_t)(h))

/* ---- tiny bit writer for the H.264 parameter sets ---- */
typedef struct { uint8_t b[64]; int bits; } Bits;

static void put_bit(Bits *w, int v)
{
    if (w->bits >= (int)sizeof w->b * 8) return;
    if (v) w->b[w->bits >> 3] |= (uint8_t)(0x80 >> (w->bits & 7));
    w->bits++;
}
static void put_u(Bits *w, int n, unsigned v) { while (n--) put_bit(w, (v >> n) & 1); }
static void put_ue(Bits *w, unsigned v)
{
    unsigned x = v + 1; int n = 0;
    while ((x >> n) > 1) n++;
    put_u(w, n, 0);
    put_u(w, n + 1, x);
}
static void put_se(Bits *w, int v) { put_ue(w, v > 0 ? 2u * v - 1 : (unsigned)(-2 * v)); }

/* Appends start code, header byte and the stop-bit-terminated payload with
 * emulation-prevention bytes; returns the new length of out. */
static int put_nal(uint8_t *out, int len, uint8_t header, Bits *w)
{
    int zeros = 0, n;
    put_bit(w, 1);
    while (w->bits & 7) put_bit(w, 0);
    n = w->bits >> 3;
    out[len++] = 0; out[len++] = 0; out[len++] = 0; out[len++] = 1;
    out[len++] = header;
    for (int i = 0; i < n; i++) {
        if (zeros >= 2 && w->b[i] <= 3) { out[len++] = 3; zeros = 0; }
        out[len++] = w->b[i];
        zeros = w->b[i] ? 0 : zeros + 1;
    }
    return len;
}

static int video_config(uint8_t *out, int width, int height)
{
    Bits sps = {{0}, 0}, pps = {{0}, 0};
    unsigned mbw = (unsigned)(width + 15) / 16, mbh = (unsigned)(height + 15) / 16;
    int crop = (width % 16) || (height % 16), len;

    put_u(&sps, 8, 66); put_u(&sps, 8, 0); put_u(&sps, 8, 40);
    put_ue(&sps, 0); put_ue(&sps, 0); put_ue(&sps, 2); put_ue(&sps, 1);
    put_bit(&sps, 0);
    put_ue(&sps, mbw - 1); put_ue(&sps, mbh - 1);
    put_bit(&sps, 1); put_bit(&sps, 1);
    put_bit(&sps, crop);
    if (crop) {
        put_ue(&sps, 0); put_ue(&sps, (16 * mbw - (unsigned)width) / 2);
        put_ue(&sps, 0); put_ue(&sps, (16 * mbh - (unsigned)height) / 2);
    }
    put_bit(&sps, 0);
    len = put_nal(out, 0, 0x67, &sps);

    put_ue(&pps, 0); put_ue(&pps, 0); put_bit(&pps, 0); put_bit(&pps, 0);
    put_ue(&pps, 0); put_ue(&pps, 0); put_ue(&pps, 0);
    put_bit(&pps, 0); put_u(&pps, 2, 0);
    put_se(&pps, 0); put_se(&pps, 0); put_se(&pps, 0);
    put_bit(&pps, 1); put_bit(&pps, 0); put_bit(&pps, 0);
    return put_nal(out, len, 0x68, &pps);
}

static jbyteArray bytes(JNIEnv *env, const uint8_t *p, int n)
{
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    return a;
}

static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *c;
    char *r;
    if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL))) return strdup("");
    r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void state(JNIEnv *env, jobject thiz, const char *msg, jboolean ok)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "onState", "(Ljava/lang/String;Z)V");
    jstring s = m ? (*env)->NewStringUTF(env, msg) : NULL;
    if (s) (*env)->CallVoidMethod(env, thiz, m, s, ok);
    if (s) (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

static void log_line(jlong h, const char *fmt, int a, int b, int c, int d)
{
    char path[4200];
    FILE *f;
    if (!h) return;
    snprintf(path, sizeof path, "%s/input.log", S(h)->dir);
    if (!(f = fopen(path, "a"))) return;
    fprintf(f, fmt, a, b, c, d);
    fclose(f);
}

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jobject thiz, jstring identity)
{
    struct stat st;
    Session *s;
    char *dir = dup_jstring(env, identity);
    if (!dir || !*dir || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode) || access(dir, W_OK) != 0
        || !(s = calloc(1, sizeof *s))) {
        free(dir);
        return 0;
    }
    s->dir = dir;
    return (jlong)(intptr_t)s;
}

JNIEXPORT jstring JNICALL FN(defaultRelayLink)(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "relay://localhost:21118");
}

static double now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

JNIEXPORT jobjectArray JNICALL FN(discover)(JNIEnv *env, jobject thiz, jint timeout)
{
    char (*got)[512] = calloc(64, sizeof *got);
    int count = 0, fd = -1;
    char host[256] = "localhost", *colon;
    const char *port = "47999", *envv = getenv("MONKVIEWER_DISCOVERY");
    struct addrinfo hints, *ai = NULL;
    jclass strcls;
    jobjectArray arr;

    if (envv && *envv) snprintf(host, sizeof host, "%s", envv);
    if ((colon = strrchr(host, ':'))) { *colon = 0; port = colon + 1; }
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (got && getaddrinfo(host, port, &hints, &ai) == 0 && ai
        && (fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol)) >= 0
        && sendto(fd, "MONKVIEWER-DISCOVER", 19, 0, ai->ai_addr, ai->ai_addrlen) == 19) {
        double end = now_ms() + (timeout > 0 ? timeout : 0);
        while (count < 64) {
            int left = (int)(end - now_ms()), r;
            struct pollfd p = { fd, POLLIN, 0 };
            if (left <= 0) break;
            r = poll(&p, 1, left);
            if (r < 0 && errno == EINTR) continue;
            if (r <= 0) break;
            ssize_t n = recv(fd, got[count], sizeof got[0] - 1, 0);
            if (n < 0) continue;
            while (n > 0 && (got[count][n - 1] == '\n' || got[count][n - 1] == '\r')) n--;
            for (ssize_t i = 0; i < n; i++)   /* keep NewStringUTF input plain ASCII */
                if (got[count][i] == 0 || (unsigned char)got[count][i] >= 0x80) got[count][i] = '?';
            got[count++][n] = 0;
        }
    }
    if (fd >= 0) close(fd);
    if (ai) freeaddrinfo(ai);

    if (!(strcls = (*env)->FindClass(env, "java/lang/String"))) { free(got); return NULL; }
    arr = (*env)->NewObjectArray(env, count, strcls, NULL);
    for (int i = 0; arr && i < count; i++) {
        jstring s = (*env)->NewStringUTF(env, got[i]);
        if (!s) { arr = NULL; break; }
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, strcls);
    free(got);
    return arr;
}

JNIEXPORT jboolean JNICALL FN(connect)(JNIEnv *env, jobject thiz, jlong h, jstring address,
                                       jstring peerId, jobjectArray candidates,
                                       jint width, jint height, jint bitrate)
{
    Session *s = S(h);
    if (!s) return JNI_FALSE;
    if (!peerId || (*env)->GetStringUTFLength(env, peerId) == 0) {
        state(env, thiz, "Failed: the remote computer needs a PIN", JNI_FALSE);
        return JNI_FALSE;
    }
    free(s->address);
    s->address = dup_jstring(env, address);
    s->relays = candidates ? (*env)->GetArrayLength(env, candidates) : 0;
    s->width = width; s->height = height;
    s->polls = s->frames = s->audio_seq = 0;
    s->need_key = 1; s->state_sent = 0; s->connected = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(poll)(JNIEnv *env, jobject thiz, jlong h, jint timeout)
{
    Session *s = S(h);
    struct timespec ts = { timeout / 1000, (long)(timeout % 1000) * 1000000L };
    jclass cls;
    jbyteArray a;
    uint8_t buf[256];
    long n;

    if (timeout > 0) while (nanosleep(&ts, &ts) != 0 && errno == EINTR) {}
    if (!s || !s->connected) return;
    n = s->polls++;
    cls = (*env)->GetObjectClass(env, thiz);
    if (!s->state_sent) {
        char msg[600];
        jmethodID m = (*env)->GetMethodID(env, cls, "onVideoConfig", "(III[B)V");
        s->state_sent = 1;
        snprintf(msg, sizeof msg, "Connected to %.500s through %d relay link%s",
                 s->address ? s->address : "", s->relays, s->relays == 1 ? "" : "s");
        state(env, thiz, msg, JNI_TRUE);
        if ((*env)->ExceptionCheck(env) || !m) goto out;
        if (!(a = bytes(env, buf, video_config(buf, s->width, s->height)))) goto out;
        (*env)->CallVoidMethod(env, thiz, m, 2, s->width, s->height, a);
        (*env)->DeleteLocalRef(env, a);
        if ((*env)->ExceptionCheck(env)) goto out;
    }
    if (n % 3 == 0) {
        jmethodID m = (*env)->GetMethodID(env, cls, "onVideoFrame", "([BZJ)V");
        long f = s->frames++;
        int key = s->need_key;
        /* payload bytes all have the top bit set, so no 00 00 can appear */
        uint8_t nal[] = { 0, 0, 0, 1, key ? 0x65 : 0x41, 0x88,
                          (uint8_t)(0x80 | ((f >> 14) & 0x7f)),
                          (uint8_t)(0x80 | ((f >> 7) & 0x7f)), (uint8_t)(0x80 | (f & 0x7f)) };
        s->need_key = 0;
        if (!m || !(a = bytes(env, nal, sizeof nal))) goto out;
        (*env)->CallVoidMethod(env, thiz, m, a, key ? JNI_TRUE : JNI_FALSE, (jlong)f * 33333);
        (*env)->DeleteLocalRef(env, a);
        if ((*env)->ExceptionCheck(env)) goto out;
    }
    if (n % 2 == 0) {
        jmethodID m = (*env)->GetMethodID(env, cls, "onAudio", "([BJ)V");
        long q = s->audio_seq++;
        uint8_t op[3] = { 0xFC, (uint8_t)(q >> 8), (uint8_t)q };
        if (!m || !(a = bytes(env, op, 3))) goto out;
        (*env)->CallVoidMethod(env, thiz, m, a, (jlong)q);
        (*env)->DeleteLocalRef(env, a);
    }
out:
    (*env)->DeleteLocalRef(env, cls);
}

/* Input and key-frame requests go to <identity>/input.log, one line each, closed each time. */
JNIEXPORT void JNICALL FN(key)(JNIEnv *env, jobject thiz, jlong h, jint code, jboolean down)
{
    log_line(h, down ? "key %d down\n" : "key %d up\n", code, 0, 0, 0);
}

JNIEXPORT void JNICALL FN(pointer)(JNIEnv *env, jobject thiz, jlong h, jint x, jint y,
                                   jint buttons, jint wheel)
{
    log_line(h, "pointer %d %d %d %d\n", x, y, buttons, wheel);
}

JNIEXPORT void JNICALL FN(requestKeyFrame)(JNIEnv *env, jobject thiz, jlong h)
{
    if (!h) return;
    S(h)->need_key = 1;
    log_line(h, "keyframe request\n", 0, 0, 0, 0);
}

JNIEXPORT void JNICALL FN(disconnect)(JNIEnv *env, jobject thiz, jlong h)
{
    if (h) S(h)->connected = 0;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject thiz, jlong h)
{
    if (!h) return;
    free(S(h)->dir);
    free(S(h)->address);
    free(S(h));
}
