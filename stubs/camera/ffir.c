/*
 * Stand-in for the camera and its native PTP-IP SDK, which no registry serves (libFFIR.so): every
 * Java_SDK_* native that com.syreria.app.photo_receiver.ControlFFIR declares, answering as a
 * plain camera. Nothing is canned: what comes back is computed from the inputs below and from
 * the calls made.
 *
 * Inputs, JVM system properties read when the SDK is initialised (Java_SDK_Init) and at each Open:
 *   camera.images   a folder of JPEG (and .MOV/.MP4) files: the camera's card, in name order.
 *                   Captures, the firmware file and gps.log (one line per position set) go there.
 *   camera.model    the model name the camera reports (default "CAMERA-X1").
 *   camera.address  the camera's address. When set, the camera listens there on 55740-55742
 *                   (ptpip.c); ControlFFIR connects its Java sockets to the same setting.
 *   camera.mode     the connection mode the camera reports with event 11: 6 (default; the
 *                   camera's smartphone connection, the app picks the function), 4 (its older
 *                   form), 1, 2 or 17 (the user chose send images, view or location on the
 *                   camera), 18 (auto transfer of the images in camera.send).
 *   camera.send     comma-separated file names the camera sends in the receive modes (default:
 *                   every file on the card).
 *
 * Events reach Java through the static ControlFFIR.SDKCallBackFunc. The camera writes them to its
 * end of the command connection; a native reader thread on the SDK end (attached to the JVM)
 * reads them and makes the call, so the camera closing its end is seen as end of stream and
 * reported as event 7. Event 5 during a read is made by the camera's thread that copies the
 * image, as it needs the answer (see read_image).
 */
#include <jni.h>

#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>

#include "camera.h"
#include "ptpip.h"

#define JNI(name) Java_com_syreria_app_photo_1receiver_ControlFFIR_Java_1SDK_1##name

/* SDK error numbers (ControlFFIR's SDK_ERRCODE_* and SDK_PTP_*) */
#define ERR_SEQUENCE       0x1001
#define ERR_PARAM          0x1002
#define ERR_INVALID_CAMERA 0x1003
#define ERR_UNSUPPORTED    0x1005
#define ERR_BUSY           0x1006
#define ERR_INVALID_IMAGE  0x1041
#define ERR_COMMUNICATION  0x2001
#define ERR_TIMEOUT        0x2002
#define ERR_MEMFULL        0x9002
#define PTP_SESSION_ALREADY_OPEN 0x40
#define GET_IMAGE_ERROR    25      /* GetThroughPicture: the connection is gone */

/* Function modes (ControlFFIR SDK_MODE_*, SetFunctionMode) */
enum { MODE_RECEIVE = 1, MODE_VIEW = 2, MODE_NEUTRAL = 4, MODE_REMOTE = 5, MODE_NEUTRAL20 = 6, MODE_UNKNOWN = 7,
       MODE_NEUTRAL_RECEIVE = 8, MODE_NEUTRAL_VIEW = 9, MODE_NEUTRAL_GPS = 10, MODE_NEUTRAL_REMOTE_VIEW = 11,
       MODE_GPS = 17, MODE_RESERVED = 18, MODE_FIRMWARE = 19 };

/* PTP data types and forms of the device properties */
enum { T_INT16 = 3, T_UINT16 = 4, T_INT32 = 5, T_UINT32 = 6 };
enum { FORM_NONE = 0, FORM_RANGE = 1, FORM_ENUM = 2 };

#define P_WHITE_BALANCE 0x5005
#define P_F_NUMBER      0x5007
#define P_FLASH         0x500C
#define P_PROGRAM       0x500E
#define P_EXPOSURE_BIAS 0x5010
#define P_SELF_TIMER    0x5012
#define P_FILM          0xD001
#define P_MOVIE_BUTTON  0xD019
#define P_MACRO         0xD01D
#define P_ISO           0xD02A
#define P_FOCUS_POINT   0xD17C
#define P_ZOOM          0xD170
#define P_SHUTTER       0xD240

#define AF_COLUMNS 13
#define AF_ROWS 7
#define FRAME_INTERVAL_MS 100
#define HEADER 18   /* live-view frame: 12-byte container header, info length, 2 reserved bytes */

struct prop {
    int code, type, form, getset;
    long long cur, min, max, step;
    int n;
    long long v[16];
};

/* The camera's settings: the property codes the app's screens compare, with values the app
 * lists for them. They keep their values for the life of the process, as a camera does. */
static struct prop props[] = {
    { P_PROGRAM, T_UINT16, FORM_ENUM, 1, 2, 0, 0, 0, 4, { 1, 2, 3, 4 } },
    { P_F_NUMBER, T_UINT16, FORM_ENUM, 1, 560, 0, 0, 0, 11, { 280, 320, 350, 400, 450, 500, 560, 640, 710, 800, 1100 } },
    { P_SHUTTER, T_INT32, FORM_ENUM, 1, 80, 0, 0, 0, 11, { 10000, 5000, 2500, 1250, 667, 333, 167, 80, 40, 20, 10 } },
    { P_EXPOSURE_BIAS, T_INT16, FORM_ENUM, 1, 0, 0, 0, 0, 13,
      { -2000, -1667, -1333, -1000, -667, -333, 0, 333, 667, 1000, 1333, 1667, 2000 } },
    { P_ISO, T_INT32, FORM_ENUM, 1, -1, 0, 0, 0, 8, { -1, 200, 400, 800, 1600, 3200, 6400, 12800 } },
    { P_WHITE_BALANCE, T_UINT16, FORM_ENUM, 1, 2, 0, 0, 0, 5, { 2, 4, 32774, 32769, 6 } },
    { P_FLASH, T_UINT16, FORM_ENUM, 1, 2, 0, 0, 0, 3, { 1, 2, 32769 } },
    { P_SELF_TIMER, T_UINT16, FORM_ENUM, 1, 0, 0, 0, 0, 3, { 0, 2, 4 } },
    { P_FILM, T_UINT16, FORM_ENUM, 1, 1, 0, 0, 0, 4, { 1, 2, 3, 4 } },
    { P_MACRO, T_UINT16, FORM_ENUM, 1, 1, 0, 0, 0, 2, { 1, 2 } },
    { P_ZOOM, T_UINT16, FORM_RANGE, 1, 0, 0, 10, 1, 0, { 0 } },
    { P_MOVIE_BUTTON, T_UINT16, FORM_NONE, 0, 1, 0, 0, 0, 0, { 0 } },
    { P_FOCUS_POINT, T_UINT32, FORM_RANGE, 1, 0, 0, AF_COLUMNS << 8 | AF_ROWS, 1, 0, { 0 } },
};
#define NPROPS ((int) (sizeof props / sizeof props[0]))

/* The camera's function versions (DCP codes), the newest the app knows, so each is supported. */
static const int VERSIONS[][2] = {
    { 0xDF21, 4 }, { 0xDF22, 5 }, { 0xDF24, 0x2000C }, { 0xDF25, 5 }, { 0xDF26, 1 }, { 0xDF27, 1 }, { 0xDF31, 2 },
};
#define NVERSIONS ((int) (sizeof VERSIONS / sizeof VERSIONS[0]))

struct ev {
    int32_t type, p1, p2, pad;
    int64_t p4;
    char text[16];
};
#define EV_HANGUP 1000   /* not an event: the camera closes its end after the events before it */
#define HANGUP_DELAY_MS 2000

static JavaVM *jvm;
static jclass cls;
static jmethodID callback;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static int last_error;

/* settings */
static char images_dir[4096], model[64] = "CAMERA-X1", address[64], send_list[4096];
static int conn_mode = MODE_NEUTRAL20;

static struct card card;
static int pending[3] = { -1, -1, -1 };     /* descriptors handed over before they are used */

/* the session */
static struct {
    int open, lost, gen;
    long long handle;
    int base, through, event;                /* SDK ends */
    int cam, cam_through, cam_event;         /* camera ends */
    int mode, capture, recording, reading, paused, polled;
    int compression, force_compression, slot, drive;
    int app_versions[NVERSIONS];
    char queue[64][256];                     /* the images the camera sends */
    int queued;
    int frame, last_frame;                   /* live view: next card image, and the one shown */
    long long last_frame_ms;
    char captured[256];                      /* the latest capture */
    int capture_pending, capture_cancel;
    int zooming, zoom_dir, zoom_speed;
    FILE *fw;
    char fw_path[4400];
    long long fw_size, fw_got;
    int fw_tries, fw_started;
} S = { .base = -1, .through = -1, .event = -1, .cam = -1, .cam_through = -1, .cam_event = -1, .last_frame = -1 };
static long long next_handle = 1;

/* counters for the counter log */
static int sessions, shots, s1_locks, zoom_steps, gps_sets;
static time_t first_open;
static long long rec_seconds, rec_start;
static char gps_last[512];

static void logf_(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    fputs("camera: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static int fail(int code) {
    last_error = code;
    return -1;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void sleep_ms(long ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    while (nanosleep(&t, &t) < 0 && errno == EINTR) {}
}

/* ---------------------------------------------------------------- JNI helpers */

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!f) (*env)->ExceptionClear(env);
    return f;
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int v) {
    jfieldID f = field(env, obj, name, "I");
    if (f) (*env)->SetIntField(env, obj, f, v);
}

static void set_long(JNIEnv *env, jobject obj, const char *name, long long v) {
    jfieldID f = field(env, obj, name, "J");
    if (f) (*env)->SetLongField(env, obj, f, v);
}

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m) {
        (*env)->ExceptionClear(env);
        return;
    }
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void call_str(JNIEnv *env, jobject obj, const char *name, int index, const char *s) {
    jstring js = (*env)->NewStringUTF(env, s);
    call(env, obj, name, "(ILjava/lang/String;)V", index, js);
    (*env)->DeleteLocalRef(env, js);
}

static void get_property(JNIEnv *env, const char *key, char *out, size_t size, const char *def) {
    snprintf(out, size, "%s", def);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    if (!m) {
        (*env)->ExceptionClear(env);
        return;
    }
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->CallStaticObjectMethod(env, sys, m, k);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        v = NULL;
    }
    if (v) {
        const char *c = (*env)->GetStringUTFChars(env, v, NULL);
        snprintf(out, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, v, c);
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, sys);
}

static void read_settings(JNIEnv *env) {
    char mode[16];
    pthread_mutex_lock(&mu);
    get_property(env, "camera.images", images_dir, sizeof images_dir, "");
    get_property(env, "camera.model", model, sizeof model, "CAMERA-X1");
    get_property(env, "camera.address", address, sizeof address, "");
    get_property(env, "camera.send", send_list, sizeof send_list, "");
    get_property(env, "camera.mode", mode, sizeof mode, "6");
    conn_mode = atoi(mode);
    pthread_mutex_unlock(&mu);
}

/* SDKCallBackFunc(connectionNo, eventType, param1, param2, param3, param4) */
static int deliver(JNIEnv *env, const struct ev *e) {
    if (!cls || !callback) return 0;
    jstring s = e->text[0] ? (*env)->NewStringUTF(env, e->text) : NULL;
    int r = (*env)->CallStaticIntMethod(env, cls, callback, (jint) S.handle, e->type, e->p1, e->p2, s, (jlong) e->p4);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (s) (*env)->DeleteLocalRef(env, s);
    return r;
}

/* ---------------------------------------------------------------- the camera */

/* An event from the camera, written to its end of the command connection (mu held). */
static void event(int type, int p1, int p2, const char *text) {
    struct ev e;
    memset(&e, 0, sizeof e);
    e.type = type;
    e.p1 = p1;
    e.p2 = p2;
    if (text) snprintf(e.text, sizeof e.text, "%s", text);
    if (S.cam >= 0) ptpip_send(S.cam, &e, sizeof e);
}

static void event_size(int type, long long size) {
    struct ev e;
    memset(&e, 0, sizeof e);
    e.type = type;
    /* sizes past 31 bits go in param4, split by ControlFFIR into its upper and lower halves */
    e.p1 = size <= 0x7FFFFFFF ? (int) size : -1;
    e.p4 = (size >> 32) << 32 | (size & 0xFFFFFFFFLL);
    if (S.cam >= 0) ptpip_send(S.cam, &e, sizeof e);
}

static struct prop *prop_find(int code) {
    for (int i = 0; i < NPROPS; i++) if (props[i].code == code) return &props[i];
    return NULL;
}

static long long masked(const struct prop *p, long long v) {
    return (p->type == T_INT16 || p->type == T_UINT16) ? (v & 0xFFFF) : (v & 0xFFFFFFFFLL);
}

/* A property changed: the SDK's polling reports it as event 40 between 44 and 45. */
static void poll_prop(const struct prop *p) {
    if (S.paused) {
        S.polled = 1;
        return;
    }
    event(44, 0, 0, "Polling");
    event(40, p->code, (int) masked(p, p->cur), "Polling");
    event(45, 0, 0, "Polling");
}

static int scan(void) {
    int n = card_scan(images_dir, &card);
    /* the AF grid's aspect follows the card's pictures: the nearest of 3:2, 4:3, 16:9 and 1:1 */
    static const int ASPECTS[][2] = { { 3, 2 }, { 4, 3 }, { 16, 9 }, { 1, 1 } };
    for (int i = 0; i < card.count; i++) {
        const struct image *im = &card.images[i];
        if (im->kind != KIND_JPEG || !im->valid || im->width <= 0 || im->height <= 0) continue;
        double r = im->width > im->height ? (double) im->width / im->height : (double) im->height / im->width;
        int best = 0;
        for (int k = 1; k < 4; k++)
            if (abs((int) (1000 * ((double) ASPECTS[k][0] / ASPECTS[k][1] - r))) < abs((int) (1000 * ((double) ASPECTS[best][0] / ASPECTS[best][1] - r))))
                best = k;
        struct prop *f = prop_find(P_FOCUS_POINT);
        long long aspect = (long long) ASPECTS[best][0] << 24 | ASPECTS[best][1] << 16;
        if ((f->cur & 0xFFFF0000LL) != aspect) f->cur = aspect;
        break;
    }
    return n;
}

static int card_index(const char *name) {
    for (int i = 0; i < card.count; i++) if (!strcmp(card.images[i].name, name)) return i;
    return -1;
}

/* The images to send: camera.send, else the whole card. */
static int build_queue(void) {
    S.queued = 0;
    if (send_list[0]) {
        char list[sizeof send_list], *save = NULL;
        snprintf(list, sizeof list, "%s", send_list);
        for (char *t = strtok_r(list, ",", &save); t && S.queued < 64; t = strtok_r(NULL, ",", &save)) {
            while (*t == ' ') t++;
            if (card_index(t) >= 0) snprintf(S.queue[S.queued++], sizeof S.queue[0], "%s", t);
        }
    } else {
        for (int i = 0; i < card.count && S.queued < 64; i++) snprintf(S.queue[S.queued++], sizeof S.queue[0], "%s", card.images[i].name);
    }
    return S.queued;
}

static int receiving(void) {
    return S.mode == MODE_RECEIVE || S.mode == MODE_NEUTRAL_RECEIVE || S.mode == MODE_RESERVED;
}

/* The card image an index names: in the receive modes the image being sent, else the 1-based
 * position on the card. */
static int resolve(int index) {
    if (receiving()) return S.queued > 0 ? card_index(S.queue[0]) : -1;
    return index >= 1 && index <= card.count ? index - 1 : -1;
}

/* The next image to send, announced as added (the reserved transfer also counts what is left). */
static void announce(void) {
    if (S.mode == MODE_RESERVED) event(47, S.queued, 0, NULL);
    if (S.queued > 0) event(1, 0, 0, NULL);
    else if (S.mode == MODE_RESERVED) event(EV_HANGUP, 0, 0, NULL);
}

/* mu held: the session is usable with this handle */
static int check(jlong h) {
    if (S.open && S.lost) return fail(ERR_COMMUNICATION);
    if (!S.open || h != S.handle) return fail(ERR_INVALID_CAMERA);
    return 0;
}

static void close_fd(int *fd) {
    if (*fd >= 0) close(*fd);
    *fd = -1;
}

static void hangup(int *conn) {
    if (*conn >= 0) ptpip_hangup(*conn);
    *conn = -1;
}

static void fw_abort(void) {
    if (S.fw) {
        fclose(S.fw);
        unlink(S.fw_path);
        S.fw = NULL;
    }
}

static void end_capture(void) {
    S.capture = 0;
    S.recording = 0;
    close_fd(&S.through);
    close_fd(&S.event);
    hangup(&S.cam_through);
    hangup(&S.cam_event);
}

/* mu held. The reader owns the command socket: it is shut down here and closed by the reader. */
static void end_session(void) {
    S.open = 0;
    S.lost = 0;
    S.gen++;
    if (S.base >= 0) shutdown(S.base, SHUT_RDWR);
    S.base = -1;
    hangup(&S.cam);
    end_capture();
    fw_abort();
    S.zooming = 0;
    S.capture_cancel = 1;
    S.reading = 0;
    pthread_cond_broadcast(&cond);
}

/* ---------------------------------------------------------------- the SDK's reader thread */

static void fw_step(JNIEnv *env, int gen, const struct ev *e);

static void *reader(void *arg) {
    int gen = (int) (intptr_t) arg;
    JNIEnv *env = NULL;
    pthread_mutex_lock(&mu);
    int fd = S.base;
    pthread_mutex_unlock(&mu);
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "camera-events", NULL };
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args) != JNI_OK) return NULL;
    for (;;) {
        struct ev e;
        ssize_t n = recv(fd, &e, sizeof e, MSG_WAITALL);
        if (n != (ssize_t) sizeof e) break;
        pthread_mutex_lock(&mu);
        int current = S.gen == gen && S.open;
        pthread_mutex_unlock(&mu);
        if (!current) break;
        if (e.type == EV_HANGUP) {
            /* as a camera showing "transfer complete": the session ends a moment after the last
             * image, once the application has had its events (event 7 overtakes queued ones) */
            sleep_ms(HANGUP_DELAY_MS);
            pthread_mutex_lock(&mu);
            if (S.gen == gen && S.open) {
                logf_("the camera ends the session");
                hangup(&S.cam);
            }
            pthread_mutex_unlock(&mu);
            continue;
        }
        if (e.type == 49) fw_step(env, gen, &e);
        else deliver(env, &e);
    }
    pthread_mutex_lock(&mu);
    close(fd);
    int lost = S.gen == gen && S.open;
    if (lost) {
        S.lost = 1;
        S.base = -1;
        end_capture();
        fw_abort();
        pthread_cond_broadcast(&cond);
    }
    pthread_mutex_unlock(&mu);
    if (lost) {
        struct ev e = { .type = 7 };
        logf_("connection closed by the camera");
        deliver(env, &e);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* ---------------------------------------------------------------- natives: library and session */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jint JNICALL JNI(SetDebugMode)(JNIEnv *env, jobject thiz, jint mode) {
    (void) env; (void) thiz; (void) mode;
    return 0;
}

JNIEXPORT jint JNICALL JNI(Init)(JNIEnv *env, jobject thiz) {
    /* the class is taken from a call out of Java: a native thread's FindClass would use the
     * system class loader, not the one that loaded the app */
    if (!cls) {
        cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
        callback = (*env)->GetStaticMethodID(env, cls, "SDKCallBackFunc", "(IIIILjava/lang/String;J)I");
        if (!callback) (*env)->ExceptionClear(env);
    }
    read_settings(env);
    pthread_mutex_lock(&mu);
    last_error = 0;
    scan();
    pthread_mutex_unlock(&mu);
    if (address[0]) ptpip_listen(address);
    return 0;
}

JNIEXPORT jint JNICALL JNI(Exit)(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    if (S.open) end_session();
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL JNI(SetOpenSocket)(JNIEnv *env, jclass clazz, jlong h, jint sock, jint port) {
    (void) env; (void) clazz; (void) h;
    int slot = port - PTPIP_PORT_BASE;
    if (slot < 0 || slot > 2) return fail(ERR_PARAM);
    int fd = ptpip_keep(sock, port);
    if (fd < 0) return fail(ERR_COMMUNICATION);
    pthread_mutex_lock(&mu);
    close_fd(&pending[slot]);
    pending[slot] = fd;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL JNI(Open)(JNIEnv *env, jobject thiz, jint ip, jstring phone, jint timeout) {
    (void) timeout;
    read_settings(env);
    if (address[0]) ptpip_listen(address);
    pthread_mutex_lock(&mu);
    if (S.open && !S.lost) {
        pthread_mutex_unlock(&mu);
        return fail(PTP_SESSION_ALREADY_OPEN);
    }
    if (S.open) end_session();
    int base = pending[0];
    pending[0] = -1;
    pthread_mutex_unlock(&mu);

    /* the command socket must be connected to the camera at the address given */
    uint32_t peer;
    int port, cam = -1;
    if (base < 0 || !ptpip_connected(base, &peer, &port) || port != PTPIP_PORT_BASE || peer != htonl((uint32_t) ip)
        || (cam = ptpip_camera_end(base)) < 0) {
        if (base >= 0) close(base);
        return fail(ERR_COMMUNICATION);
    }
    const char *name = phone ? (*env)->GetStringUTFChars(env, phone, NULL) : NULL;

    pthread_mutex_lock(&mu);
    scan();
    S.open = 1;
    S.lost = 0;
    S.gen++;
    S.handle = next_handle++;
    S.base = base;
    S.cam = cam;
    S.mode = 0;
    S.frame = 0;
    S.last_frame = -1;
    S.captured[0] = 0;
    S.capture_pending = 0;
    S.paused = 0;
    S.polled = 0;
    S.slot = 1;
    memset(S.app_versions, 0, sizeof S.app_versions);
    sessions++;
    if (!first_open) first_open = time(NULL);
    set_long(env, thiz, "m_hCamera", S.handle);
    int sending = build_queue();
    logf_("session %lld opened by \"%s\": %s, %d images on the card, mode %d", S.handle, name ? name : "",
          model, card.count, conn_mode);
    /* what the camera announces: images to send (15), a request for the position (13), images
     * on the card (12), remote control (17), then its connection mode (11) */
    switch (conn_mode) {
    case MODE_NEUTRAL:
    case MODE_NEUTRAL20:
        event(15, sending, 0, NULL);
        event(13, 0, 0, NULL);
        event(12, card.count, 0, NULL);
        event(17, 0, 0, NULL);
        break;
    case MODE_RECEIVE:
    case MODE_RESERVED:
        event(15, sending, 0, NULL);
        break;
    case MODE_VIEW:
        event(12, card.count, 0, NULL);
        break;
    case MODE_GPS:
        event(13, 0, 0, NULL);
        break;
    }
    event(11, conn_mode, 0, NULL);
    int gen = S.gen;
    pthread_t t;
    pthread_create(&t, NULL, reader, (void *) (intptr_t) gen);
    pthread_detach(t);
    pthread_mutex_unlock(&mu);

    if (name) (*env)->ReleaseStringUTFChars(env, phone, name);
    return 0;
}

JNIEXPORT jint JNICALL JNI(Close)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz; (void) h;
    pthread_mutex_lock(&mu);
    if (S.open) {
        logf_("session %lld closed", S.handle);
        end_session();
    }
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL JNI(GetErrorNumber)(JNIEnv *env, jobject thiz, jlong h) {
    (void) h;
    set_int(env, thiz, "m_ERRCode", last_error);
    return last_error;
}

JNIEXPORT jint JNICALL JNI(GetDeviceModelInfo)(JNIEnv *env, jobject thiz, jlong h, jcharArray desc, jshortArray name) {
    (void) thiz; (void) desc;
    pthread_mutex_lock(&mu);
    int r = check(h);
    char m[sizeof model];
    snprintf(m, sizeof m, "%s", model);
    pthread_mutex_unlock(&mu);
    if (r) return r;
    /* UTF-16 code units, ended by 0 */
    int cap = name ? (*env)->GetArrayLength(env, name) : 0, n = 0;
    jshort u[64] = { 0 };
    for (const unsigned char *p = (const unsigned char *) m; *p && n < cap - 1 && n < 63;) {
        unsigned c = *p++;
        if (c >= 0xE0 && p[0] && p[1]) { c = (c & 0x0F) << 12 | (p[0] & 0x3F) << 6 | (p[1] & 0x3F); p += 2; }
        else if (c >= 0xC0 && p[0]) { c = (c & 0x1F) << 6 | (p[0] & 0x3F); p++; }
        u[n++] = (jshort) c;
    }
    if (cap > 0) (*env)->SetShortArrayRegion(env, name, 0, n + 1 <= cap ? n + 1 : cap, u);
    return 0;
}

JNIEXPORT jint JNICALL JNI(GetDeviceInfo)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) scan();
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(SetFunctionMode)(JNIEnv *env, jobject thiz, jlong h, jint mode) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (r) goto out;
    /* a camera in a mode of its own accepts that mode only (or the app giving up, 7) */
    int own = conn_mode == MODE_RECEIVE || conn_mode == MODE_VIEW || conn_mode == MODE_GPS || conn_mode == MODE_RESERVED;
    if (own && mode != conn_mode && mode != MODE_UNKNOWN) {
        r = fail(ERR_PARAM);
        goto out;
    }
    switch (mode) {
    case MODE_RECEIVE:
    case MODE_NEUTRAL_RECEIVE:
    case MODE_RESERVED:
        S.mode = mode;
        build_queue();
        announce();
        break;
    case MODE_GPS:
    case MODE_NEUTRAL_GPS:
        S.mode = mode;
        event(13, 0, 0, NULL);
        break;
    case MODE_VIEW:
    case MODE_NEUTRAL_VIEW:
    case MODE_NEUTRAL_REMOTE_VIEW:
    case MODE_REMOTE:
    case MODE_FIRMWARE:
    case MODE_UNKNOWN:
    case MODE_NEUTRAL:
    case MODE_NEUTRAL20:
        S.mode = mode;
        break;
    default:
        r = fail(ERR_PARAM);
    }
out:
    pthread_mutex_unlock(&mu);
    return r;
}

/* In remote control: switches the camera to viewing, which announces its images (12), or back. */
JNIEXPORT jint JNICALL JNI(SetCameraFunctionMode)(JNIEnv *env, jobject thiz, jlong h, jint mode) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && mode == MODE_VIEW) {
        end_capture();
        S.mode = MODE_VIEW;
        scan();
        event(12, card.count, 0, NULL);
    } else if (!r && mode == MODE_REMOTE) {
        S.mode = MODE_REMOTE;
    } else if (!r) {
        r = fail(ERR_PARAM);
    }
    pthread_mutex_unlock(&mu);
    return r;
}

static int version_index(int code) {
    for (int i = 0; i < NVERSIONS; i++) if (VERSIONS[i][0] == code) return i;
    return -1;
}

JNIEXPORT jint JNICALL JNI(GetFunctionVersion)(JNIEnv *env, jobject thiz, jlong h, jint code) {
    pthread_mutex_lock(&mu);
    int r = check(h), i = version_index(code);
    if (!r && i < 0) r = fail(ERR_UNSUPPORTED);
    pthread_mutex_unlock(&mu);
    if (!r) set_int(env, thiz, "m_version", VERSIONS[i][1]);
    return r;
}

JNIEXPORT jint JNICALL JNI(SetFunctionVersion)(JNIEnv *env, jobject thiz, jlong h, jint code, jint version) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h), i = version_index(code);
    if (!r && (i < 0 || version <= 0)) r = fail(i < 0 ? ERR_UNSUPPORTED : ERR_PARAM);
    if (!r) S.app_versions[i] = version < VERSIONS[i][1] ? version : VERSIONS[i][1];
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------------------------------------------------------------- natives: the card */

static void capture_date(time_t t, char *out, size_t size) {
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(out, size, "%Y%m%dT%H%M%S", &tm);
}

JNIEXPORT jint JNICALL JNI(ReadImageInfo)(JNIEnv *env, jobject thiz, jlong h, jint index, jstring unused) {
    (void) unused;
    pthread_mutex_lock(&mu);
    int r = check(h), i = r ? -1 : resolve(index);
    struct image im;
    long off = 0;
    int tlen = 0, tw = 0, th = 0;
    if (!r && i < 0) r = fail(ERR_PARAM);
    if (!r && !card.images[i].valid) r = fail(ERR_INVALID_IMAGE);
    if (!r) {
        im = card.images[i];
        if (card_thumb(&card, i, &off, &tlen, &tw, &th) < 0) tlen = tw = th = 0;
    }
    pthread_mutex_unlock(&mu);
    if (r) return r;
    static const int ORIENTATION[9] = { 1, 1, 1, 3, 1, 1, 2, 1, 4 };   /* EXIF tag -> SDK_ORIENTATION_* */
    char date[32];
    capture_date(im.mtime, date, sizeof date);
    call_str(env, thiz, "SetstrInternalNameArrayElement", 0, im.name);
    call_str(env, thiz, "SetstrCaptureDateTimeArrayElement", 0, date);
    call(env, thiz, "SetformatArrayElement", "(II)V", 0, im.kind == KIND_JPEG ? 7 : 8);
    call(env, thiz, "SetformatThumbnailArrayElement", "(II)V", 0, tlen == 0 ? 0 : im.thumb_off >= 0 ? 2 : 1);
    call(env, thiz, "SetdataSizeArrayElement", "(IJ)V", 0, (jlong) im.size);
    call(env, thiz, "SetdataSizeThumbnailArrayElement", "(II)V", 0, tlen);
    call(env, thiz, "SetpixelWidthArrayElement", "(II)V", 0, im.width);
    call(env, thiz, "SetpixelHeightArrayElement", "(II)V", 0, im.height);
    call(env, thiz, "SetpixelWidthThumbnailArrayElement", "(II)V", 0, tw);
    call(env, thiz, "SetpixelHeightThumbnailArrayElement", "(II)V", 0, th);
    call(env, thiz, "SetOrientationArrayElement", "(II)V", 0, im.orientation >= 1 && im.orientation <= 8 ? ORIENTATION[im.orientation] : 1);
    call(env, thiz, "SetRealFileFormatArrayElement", "(II)V", 0,
         im.kind == KIND_MOV ? 12301 : im.kind == KIND_MP4 ? 47490 : 0x3801);
    return 0;
}

/* Copies len bytes of card image i from off into the Java array at at. mu not held. */
static int copy_out(JNIEnv *env, jbyteArray dst, int at, int i, long long off, int len) {
    char *tmp = malloc(len > 0 ? len : 1);
    if (!tmp) return -1;
    pthread_mutex_lock(&mu);
    int n = card_read(&card, i, off, tmp, len);
    pthread_mutex_unlock(&mu);
    if (n == len) (*env)->SetByteArrayRegion(env, dst, at, len, (jbyte *) tmp);
    free(tmp);
    return n == len ? 0 : -1;
}

JNIEXPORT jint JNICALL JNI(ReadThumbnail)(JNIEnv *env, jobject thiz, jlong h, jint index, jbyteArray data, jint length) {
    (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h), i = r ? -1 : resolve(index), tlen = 0, tw, th;
    long off = 0;
    if (!r && i < 0) r = fail(ERR_PARAM);
    if (!r && card_thumb(&card, i, &off, &tlen, &tw, &th) < 0) r = fail(ERR_INVALID_IMAGE);
    pthread_mutex_unlock(&mu);
    if (r) return r;
    if (!data || length < tlen || (*env)->GetArrayLength(env, data) < tlen) return fail(ERR_PARAM);
    if (copy_out(env, data, 0, i, off, tlen) < 0) return fail(ERR_INVALID_IMAGE);
    return 0;
}

/* A read in progress, on the camera's side. */
struct read {
    jbyteArray data;                         /* a global reference to the application's array */
    int i, gen, photo;
    long long size;
};

/* Copies a whole image into the array in parts, each but the last handed over with event 5 (the
 * application may cancel there by answering 1). A photo goes in parts of an eighth of it (at
 * least PART bytes), each at its own place in the array, which holds the whole file; a movie (or
 * a file longer than the array) in array-sized parts, each at 0, the application saving the part
 * at event 5. Event 6 follows with the bytes read; a closed or lost session ends the read without
 * it. Runs on a thread of its own, attached to the JVM as the reader is. */
#define PART 4096
static void *read_image(void *arg) {
    struct read *rd = arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "camera-read", NULL };
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args) != JNI_OK) return NULL;
    int cap = (*env)->GetArrayLength(env, rd->data), in_place = rd->photo && rd->size <= cap;
    long long pos = 0, size = rd->size;
    int part = in_place ? (int) ((size + 7) / 8) : cap;
    if (in_place && part < PART) part = PART;
    while (pos < size && cap > 0) {
        int n = size - pos < part ? (int) (size - pos) : part;
        if (copy_out(env, rd->data, in_place ? (int) pos : 0, rd->i, pos, n) < 0) break;
        pos += n;
        if (pos < size) {
            struct ev e = { .type = 5, .p1 = pos <= 0x7FFFFFFF ? (int) pos : -1, .p4 = pos };
            if (deliver(env, &e) == 1) break;   /* cancelled */
        }
        pthread_mutex_lock(&mu);
        int gone = S.gen != rd->gen || !S.open || S.lost;
        pthread_mutex_unlock(&mu);
        if (gone) break;
    }
    pthread_mutex_lock(&mu);
    if (S.gen == rd->gen) S.reading = 0;
    if (S.gen == rd->gen && S.open && !S.lost) {
        event_size(6, pos);
        if (receiving() && pos == size && S.queued > 0) {
            memmove(S.queue[0], S.queue[1], (size_t) (S.queued - 1) * sizeof S.queue[0]);
            S.queued--;
            announce();
        }
    }
    pthread_mutex_unlock(&mu);
    (*env)->DeleteGlobalRef(env, rd->data);
    free(rd);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Starts reading a whole image into the array and returns; the parts and their events follow
 * from read_image. */
JNIEXPORT jint JNICALL JNI(ReadImage)(JNIEnv *env, jobject thiz, jlong h, jint index, jbyteArray data, jlong whole) {
    (void) thiz;
    struct read *rd = malloc(sizeof *rd);
    if (!rd) return fail(ERR_MEMFULL);
    pthread_mutex_lock(&mu);
    int r = check(h), i = r ? -1 : resolve(index);
    if (!r && i < 0) r = fail(ERR_PARAM);
    if (!r && S.reading) r = fail(ERR_BUSY);
    if (!r && (whole != card.images[i].size || !data)) r = fail(ERR_PARAM);
    if (!r) {
        *rd = (struct read) { (*env)->NewGlobalRef(env, data), i, S.gen, card.images[i].kind == KIND_JPEG, card.images[i].size };
        S.reading = 1;
    }
    pthread_mutex_unlock(&mu);
    if (r) {
        free(rd);
        return r;
    }
    pthread_t t;
    pthread_create(&t, NULL, read_image, rd);
    pthread_detach(t);
    return 0;
}

JNIEXPORT jint JNICALL JNI(SetImageCompressionRealInfo)(JNIEnv *env, jobject thiz, jlong h, jint info) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) S.compression = info;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(SetImageForceCompression)(JNIEnv *env, jobject thiz, jlong h, jint flag) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) S.force_compression = flag;
    pthread_mutex_unlock(&mu);
    return r;
}

/* One card (slot 1); asking for slot 1 announces its images again. */
JNIEXPORT jint JNICALL JNI(GetDualSlotStatus)(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&mu);
    int r = check(h);
    pthread_mutex_unlock(&mu);
    if (!r) set_int(env, thiz, "m_dualSlotStatus", 0);
    return r;
}

JNIEXPORT jint JNICALL JNI(SetDualSlotStatus)(JNIEnv *env, jobject thiz, jlong h, jint slot) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && slot != 1) r = fail(ERR_PARAM);
    if (!r) {
        S.slot = slot;
        scan();
        event(12, card.count, 0, NULL);
    }
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------------------------------------------------------------- natives: properties */

static void hex(const struct prop *p, long long v, char *out) {
    if (p->type == T_INT16 || p->type == T_UINT16) sprintf(out, "%04llX", v & 0xFFFF);
    else sprintf(out, "%08llX", v & 0xFFFFFFFFLL);
}

JNIEXPORT jint JNICALL JNI(GetDevicePropDescAll)(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&mu);
    int r = check(h);
    struct prop copy[NPROPS];
    memcpy(copy, props, sizeof copy);
    pthread_mutex_unlock(&mu);
    if (r) return r;
    call(env, thiz, "CreateDevicePropInfo", "(I)V", NPROPS);
    jclass lc = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, lc, "valueOf", "(J)Ljava/lang/Long;");
    jobject count = (*env)->CallStaticObjectMethod(env, lc, valueOf, (jlong) NPROPS);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    else call(env, thiz, "SetNumberOfDevicePropCode", "(Ljava/lang/Long;)V", count);
    (*env)->DeleteLocalRef(env, count);
    (*env)->DeleteLocalRef(env, lc);
    call(env, thiz, "SetDevicePropCodes", "(I)V", NPROPS);
    for (int i = 0; i < NPROPS; i++) {
        const struct prop *p = &copy[i];
        int cur = (int) masked(p, p->cur);
        call(env, thiz, "SetDevicePropertyCode", "(II)V", i, p->code);
        call(env, thiz, "SetDataType", "(II)V", i, p->type);
        call(env, thiz, "SetGetSet", "(II)V", i, p->getset);
        call(env, thiz, "SetFactoryDefaultValue", "(II)V", i, cur);
        call(env, thiz, "SetCurrentValue", "(II)V", i, cur);
        call(env, thiz, "SetFormFlag", "(II)V", i, p->form);
        call(env, thiz, "SetMinimumValue", "(II)V", i, (int) (p->form == FORM_ENUM && p->n ? masked(p, p->v[0]) : p->min));
        call(env, thiz, "SetMaximumValue", "(II)V", i, (int) (p->form == FORM_ENUM && p->n ? masked(p, p->v[p->n - 1]) : p->max));
        call(env, thiz, "SetStepSize", "(II)V", i, (int) p->step);
        call(env, thiz, "SetNumberOfValues", "(II)V", i, p->n);
        for (int k = 0; k < p->n; k++) {
            char s[16];
            hex(p, p->v[k], s);
            jstring js = (*env)->NewStringUTF(env, s);
            call(env, thiz, "SetDevicePropValues", "(IILjava/lang/String;)V", i, k, js);
            (*env)->DeleteLocalRef(env, js);
        }
    }
    return 0;
}

/* Current values into the arrays of the last GetDevicePropDescAll. */
JNIEXPORT jint JNICALL JNI(GetDevicePropValue)(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&mu);
    int r = check(h);
    long long cur[NPROPS];
    for (int i = 0; i < NPROPS; i++) cur[i] = masked(&props[i], props[i].cur);
    pthread_mutex_unlock(&mu);
    if (r) return r;
    jfieldID f = field(env, thiz, "m_CurrentValue", "[J");
    jobject arr = f ? (*env)->GetObjectField(env, thiz, f) : NULL;
    if (arr && (*env)->GetArrayLength(env, arr) == NPROPS)
        for (int i = 0; i < NPROPS; i++) call(env, thiz, "SetCurrentValue", "(II)V", i, (int) cur[i]);
    return 0;
}

JNIEXPORT jint JNICALL JNI(GetDevicePropValueInt)(JNIEnv *env, jobject thiz, jlong h, jlong code) {
    pthread_mutex_lock(&mu);
    int r = check(h);
    struct prop *p = r ? NULL : prop_find((int) code);
    if (!r && !p) r = fail(ERR_PARAM);
    int v = p ? (int) masked(p, p->cur) : 0;
    pthread_mutex_unlock(&mu);
    if (!r) set_int(env, thiz, "m_propValue", v);
    return r;
}

static int prop_set(struct prop *p, long long value) {
    long long v = masked(p, value);
    int ok = 0;
    if (p->form == FORM_ENUM) {
        for (int k = 0; k < p->n; k++) if (masked(p, p->v[k]) == v) ok = 1;
    } else if (p->form == FORM_RANGE) {
        ok = v >= p->min && v <= p->max;
    }
    if (!p->getset || !ok) return fail(ERR_PARAM);
    for (int k = 0; k < p->n; k++) if (masked(p, p->v[k]) == v) v = p->v[k];
    if (p->cur != v) {
        p->cur = v;
        poll_prop(p);
    }
    return 0;
}

/* (code, data type, value): ControlFFIR passes its index argument as the second */
JNIEXPORT jint JNICALL JNI(SetDevicePropValue)(JNIEnv *env, jobject thiz, jlong h, jint code, jint type, jlong value) {
    (void) env; (void) thiz; (void) type;
    pthread_mutex_lock(&mu);
    int r = check(h);
    struct prop *p = r ? NULL : prop_find(code);
    if (!r) r = p ? prop_set(p, value) : fail(ERR_PARAM);
    pthread_mutex_unlock(&mu);
    return r;
}

/* One step along the value list: 1 forward, 0 back; the end of the list is an error. */
static int step(jlong h, int code, jlong direction) {
    pthread_mutex_lock(&mu);
    int r = check(h);
    struct prop *p = r ? NULL : prop_find(code);
    if (!r) {
        int k = 0;
        while (k < p->n && p->v[k] != p->cur) k++;
        k += direction == 1 ? 1 : -1;
        r = k >= 0 && k < p->n ? prop_set(p, p->v[k]) : fail(ERR_PARAM);
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(StepFnumber)(JNIEnv *env, jobject thiz, jlong h, jlong d) { (void) env; (void) thiz; return step(h, P_F_NUMBER, d); }
JNIEXPORT jint JNICALL JNI(StepShutterspeed)(JNIEnv *env, jobject thiz, jlong h, jlong d) { (void) env; (void) thiz; return step(h, P_SHUTTER, d); }
JNIEXPORT jint JNICALL JNI(StepExposureBias)(JNIEnv *env, jobject thiz, jlong h, jlong d) { (void) env; (void) thiz; return step(h, P_EXPOSURE_BIAS, d); }

/* Zoom: direction 1 toward wide (down the range), 0 toward tele. mu held. */
static int zoom_by(int direction, int steps) {
    struct prop *z = prop_find(P_ZOOM);
    long long v = z->cur + (direction == 1 ? -steps : steps);
    if (v < z->min) v = z->min;
    if (v > z->max) v = z->max;
    if (v == z->cur) return fail(ERR_PARAM);
    zoom_steps += (int) (v > z->cur ? v - z->cur : z->cur - v);
    z->cur = v;
    poll_prop(z);
    return 0;
}

JNIEXPORT jint JNICALL JNI(StepZoom)(JNIEnv *env, jobject thiz, jlong h, jlong direction, jlong steps) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && S.zooming) r = fail(ERR_BUSY);
    if (!r) r = zoom_by((int) direction, steps > 0 ? (int) steps : 1);
    pthread_mutex_unlock(&mu);
    return r;
}

static void *zoom_motor(void *arg) {
    int gen = (int) (intptr_t) arg;
    for (;;) {
        sleep_ms(200);
        pthread_mutex_lock(&mu);
        if (S.gen != gen || !S.zooming || zoom_by(S.zoom_dir, S.zoom_speed + 1) < 0) {
            S.zooming = 0;
            pthread_mutex_unlock(&mu);
            return NULL;
        }
        pthread_mutex_unlock(&mu);
    }
}

JNIEXPORT jint JNICALL JNI(StartZoom)(JNIEnv *env, jobject thiz, jlong h, jlong direction, jlong speed) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && S.zooming) r = fail(ERR_BUSY);
    if (!r) {
        S.zooming = 1;
        S.zoom_dir = (int) direction;
        S.zoom_speed = speed > 0 ? (int) speed : 0;
        pthread_t t;
        pthread_create(&t, NULL, zoom_motor, (void *) (intptr_t) S.gen);
        pthread_detach(t);
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(StopZoom)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) S.zooming = 0;
    pthread_mutex_unlock(&mu);
    return r;
}

/* Polling of the camera's state pauses; changes made meanwhile are reported on resume. */
JNIEXPORT void JNICALL JNI(PausePolling)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    if (!check(h)) S.paused = 1;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL JNI(ResumePolling)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    if (!check(h) && S.paused) {
        S.paused = 0;
        if (S.polled) {
            S.polled = 0;
            event(44, 0, 0, "Polling");
            for (int i = 0; i < NPROPS; i++) event(40, props[i].code, (int) masked(&props[i], props[i].cur), "Polling");
            event(45, 0, 0, "Polling");
        }
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL JNI(GetDriveMode)(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&mu);
    int r = check(h), v = S.drive;
    pthread_mutex_unlock(&mu);
    if (!r) set_int(env, thiz, "m_driveMode", v);
    return r;
}

JNIEXPORT jint JNICALL JNI(SetDriveMode)(JNIEnv *env, jobject thiz, jlong h, jint mode) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) S.drive = mode;
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------------------------------------------------------------- natives: remote shooting */

static int open_capture(int with_sockets) {
    if (S.mode != MODE_REMOTE) return fail(ERR_SEQUENCE);
    if (with_sockets) {
        uint32_t ip;
        int p1, p2;
        int t = pending[1], e = pending[2];
        if (t < 0 || e < 0 || !ptpip_connected(t, &ip, &p1) || !ptpip_connected(e, &ip, &p2)) return fail(ERR_COMMUNICATION);
        int ct = ptpip_camera_end(t), ce = ptpip_camera_end(e);
        if (ct < 0 || ce < 0) {
            if (ct >= 0) ptpip_hangup(ct);
            if (ce >= 0) ptpip_hangup(ce);
            return fail(ERR_COMMUNICATION);
        }
        end_capture();
        S.through = t;
        S.event = e;
        S.cam_through = ct;
        S.cam_event = ce;
        pending[1] = pending[2] = -1;
    }
    S.capture = 1;
    return 0;
}

JNIEXPORT jint JNICALL JNI(InitiateOpenCapturePhase1)(JNIEnv *env, jobject thiz, jlong h, jint steps) {
    (void) env; (void) thiz; (void) steps;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && S.mode != MODE_REMOTE) r = fail(ERR_SEQUENCE);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(InitiateOpenCapturePhase2)(JNIEnv *env, jobject thiz, jlong h, jint steps) {
    (void) env; (void) thiz; (void) steps;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) r = open_capture(1);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(InitiateOpenCapture)(JNIEnv *env, jobject thiz, jlong h, jint steps) {
    (void) env; (void) thiz; (void) steps;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) r = open_capture(0);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(TerminateOpenCapture)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && !S.capture) r = fail(ERR_SEQUENCE);
    if (!r) end_capture();
    pthread_mutex_unlock(&mu);
    return r;
}

/* The bytes that stand for image i in a buffer of cap bytes: the whole JPEG, else its thumbnail. */
static int fitting(int i, int cap, long *off, int *len) {
    const struct image *im = &card.images[i];
    int tw, th;
    if (im->kind != KIND_JPEG || !im->valid) return -1;
    if (im->size <= cap) {
        *off = 0;
        *len = (int) im->size;
        return 0;
    }
    return im->thumb_off >= 0 && card_thumb(&card, i, off, len, &tw, &th) == 0 && *len <= cap ? 0 : -1;
}

/* Live view: the card's JPEGs in turn, one frame per call at most every FRAME_INTERVAL_MS. */
JNIEXPORT jint JNICALL JNI(GetThroughPicture)(JNIEnv *env, jobject thiz, jlong h, jlong req, jbyteArray data, jboolean skip) {
    (void) skip;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (r) {
        pthread_mutex_unlock(&mu);
        return last_error == ERR_COMMUNICATION ? GET_IMAGE_ERROR : r;
    }
    char peek;
    if (!S.capture) r = fail(ERR_SEQUENCE);
    else if (S.through >= 0 && recv(S.through, &peek, 1, MSG_PEEK | MSG_DONTWAIT) == 0) r = GET_IMAGE_ERROR;
    long long wait = S.last_frame_ms + FRAME_INTERVAL_MS - now_ms();
    pthread_mutex_unlock(&mu);
    if (r) return r;
    if (wait > 0) sleep_ms((long) wait);

    int cap = data ? (*env)->GetArrayLength(env, data) : 0;
    if (req < cap) cap = (int) req;
    pthread_mutex_lock(&mu);
    int i = -1, len = 0;
    long off = 0;
    for (int k = 0; k < card.count && i < 0; k++) {
        int c = (S.frame + k) % card.count;
        if (fitting(c, cap - HEADER, &off, &len) == 0) i = c;
    }
    if (i >= 0) {
        S.frame = i + 1;
        S.last_frame = i;
        S.last_frame_ms = now_ms();
    }
    int number = S.frame;
    pthread_mutex_unlock(&mu);
    if (i < 0) return fail(card.count ? ERR_MEMFULL : ERR_INVALID_IMAGE);

    unsigned char *buf = malloc(HEADER + len);
    if (!buf) return fail(ERR_MEMFULL);
    memset(buf, 0, HEADER);
    uint32_t total = HEADER + len;
    for (int k = 0; k < 4; k++) buf[k] = total >> (8 * k), buf[8 + k] = number >> (8 * k);
    buf[4] = 2;   /* data */
    pthread_mutex_lock(&mu);
    int n = card_read(&card, i, off, buf + HEADER, len);
    pthread_mutex_unlock(&mu);
    if (n == len) (*env)->SetByteArrayRegion(env, data, 0, total, (jbyte *) buf);
    free(buf);
    if (n != len) return fail(ERR_INVALID_IMAGE);
    set_long(env, thiz, "m_ReceiveDataSize", total);
    return 0;
}

/* A name after every name on the card: the last one's number plus one (IMG_0009.JPG gives
 * IMG_0010.JPG), or the last one with 0001 added; ext is the new file's extension. mu held. */
static void next_name(const char *last, const char *ext, char *out, size_t size) {
    const char *dot = strrchr(last, '.');
    size_t stem = dot ? (size_t) (dot - last) : strlen(last), digits = 0;
    while (digits < stem && last[stem - digits - 1] >= '0' && last[stem - digits - 1] <= '9') digits++;
    long long number = digits ? atoll(last + stem - digits) + 1 : 1;
    int width = digits ? (int) digits : 4;
    for (;;) {
        snprintf(out, size, "%.*s%0*lld%s", (int) (stem - digits), last, width, number, ext);
        if (card_index(out) < 0) return;
        number++;
    }
}

/* The shot: the picture in live view is written to the card as a new file. mu held. */
static int shoot(void) {
    int src = S.last_frame;
    for (int k = 0; k < card.count && (src < 0 || card.images[src].kind != KIND_JPEG || !card.images[src].valid); k++) src = k;
    if (src < 0 || src >= card.count || card.images[src].kind != KIND_JPEG) return fail(ERR_INVALID_IMAGE);
    char name[256], from[4400], to[4400];
    const char *ext = strrchr(card.images[src].name, '.');
    next_name(card.images[card.count - 1].name, ext ? ext : ".JPG", name, sizeof name);
    card_path(&card, card.images[src].name, from, sizeof from);
    card_path(&card, name, to, sizeof to);
    FILE *in = fopen(from, "rb"), *out = in ? fopen(to, "wb") : NULL;
    int ok = in && out;
    char buf[65536];
    size_t n;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, n, out) == n;
    if (in) fclose(in);
    if (out && fclose(out) != 0) ok = 0;
    if (!ok) {
        unlink(to);
        return fail(ERR_MEMFULL);
    }
    scan();
    int index = card_index(name);
    long off;
    int len;
    shots++;
    snprintf(S.captured, sizeof S.captured, "%s", name);
    logf_("captured %s (from %s)", name, card.images[src].name);
    event(30, 0, 0, NULL);
    event(31, index + 1, 0, NULL);
    event(32, fitting(index, 0x7FFFFFFF, &off, &len) == 0 ? len : 0, 0, NULL);
    return 0;
}

static void *self_timer(void *arg) {
    int gen = (int) (intptr_t) arg;
    pthread_mutex_lock(&mu);
    struct prop *t = prop_find(P_SELF_TIMER);
    long ms = t->cur == 1 ? 1000 : t->cur == 2 ? 2000 : t->cur == 3 ? 5000 : 10000;
    pthread_mutex_unlock(&mu);
    sleep_ms(ms);
    pthread_mutex_lock(&mu);
    if (S.gen == gen && S.capture_pending && !S.capture_cancel) shoot();
    S.capture_pending = 0;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&mu);
    return NULL;
}

JNIEXPORT jint JNICALL JNI(InitiateCapture)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && !S.capture) r = fail(ERR_SEQUENCE);
    if (!r && (S.recording || S.capture_pending)) r = fail(ERR_BUSY);
    if (!r) {
        if (prop_find(P_SELF_TIMER)->cur == 0) {
            r = shoot();
        } else {
            S.capture_pending = 1;
            S.capture_cancel = 0;
            pthread_t t;
            pthread_create(&t, NULL, self_timer, (void *) (intptr_t) S.gen);
            pthread_detach(t);
        }
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(CancelInitiateCapture)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && !S.capture_pending) r = fail(ERR_SEQUENCE);
    if (!r) S.capture_cancel = 1;
    pthread_mutex_unlock(&mu);
    return r;
}

/* The latest shot, as much as fits: the whole JPEG, else its thumbnail. */
JNIEXPORT jint JNICALL JNI(GetPostview)(JNIEnv *env, jobject thiz, jlong h, jbyteArray data, jlong size) {
    pthread_mutex_lock(&mu);
    int r = check(h);
    while (!r && S.capture_pending) pthread_cond_wait(&cond, &mu);
    int i = r ? -1 : card_index(S.captured), len = 0, cap = data ? (*env)->GetArrayLength(env, data) : 0;
    long off = 0;
    if (size < cap) cap = (int) size;
    if (!r && i < 0) r = fail(ERR_SEQUENCE);
    if (!r && fitting(i, cap, &off, &len) < 0) r = fail(ERR_MEMFULL);
    pthread_mutex_unlock(&mu);
    if (r) return r;
    if (copy_out(env, data, 0, i, off, len) < 0) return fail(ERR_INVALID_IMAGE);
    set_long(env, thiz, "m_GetPostImageSize", len);
    return 0;
}

JNIEXPORT jint JNICALL JNI(LockS1Lock)(JNIEnv *env, jobject thiz, jlong h, jlong lock) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    struct prop *f = prop_find(P_FOCUS_POINT);
    int col = (int) (lock >> 8 & 0xFF), row = (int) (lock & 0xFF);
    if (!r && !S.capture) r = fail(ERR_SEQUENCE);
    /* the AF cell, 1-based, in the grid of the picture's aspect */
    if (!r && ((lock & 0xFFFF0000LL) != (f->cur & 0xFFFF0000LL) || col < 1 || col > AF_COLUMNS || row < 1 || row > AF_ROWS))
        r = fail(ERR_PARAM);
    if (!r) {
        s1_locks++;
        if (f->cur != (lock & 0xFFFFFFFFLL)) {
            f->cur = lock & 0xFFFFFFFFLL;
            poll_prop(f);
        }
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(UnlockS1Lock)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && !S.capture) r = fail(ERR_SEQUENCE);
    if (!r) {
        struct prop *f = prop_find(P_FOCUS_POINT);
        if (f->cur & 0xFFFF) {
            f->cur &= 0xFFFF0000LL;
            poll_prop(f);
        }
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(InitiateMovieCapture)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && (!S.capture || prop_find(P_MOVIE_BUTTON)->cur != 1)) r = fail(ERR_SEQUENCE);
    if (!r && (S.recording || S.capture_pending)) r = fail(ERR_BUSY);
    if (!r) {
        S.recording = 1;
        rec_start = now_ms();
    }
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL JNI(TerminateMovieCapture)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && !S.recording) r = fail(ERR_SEQUENCE);
    if (!r) {
        S.recording = 0;
        rec_seconds += (now_ms() - rec_start) / 1000;
    }
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------------------------------------------------------------- natives: location, firmware, log */

/* The phone's position: kept, and one line added to gps.log on the card. */
JNIEXPORT jint JNICALL JNI(SetGPSInfo)(JNIEnv *env, jobject thiz, jlong h, jstring lat, jstring lon, jstring alt,
                                       jstring speed, jstring date, jstring tim) {
    (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    pthread_mutex_unlock(&mu);
    if (r) return r;
    jstring in[6] = { lat, lon, alt, speed, date, tim };
    char line[512] = "";
    int empty = 0;
    for (int k = 0; k < 6; k++) {
        const char *c = in[k] ? (*env)->GetStringUTFChars(env, in[k], NULL) : NULL;
        if (k < 2 && (!c || !c[0])) empty = 1;
        size_t l = strlen(line);
        snprintf(line + l, sizeof line - l, "%s%s", k ? "\t" : "", c ? c : "");
        if (c) (*env)->ReleaseStringUTFChars(env, in[k], c);
    }
    if (empty) return 0;   /* no position to set */
    pthread_mutex_lock(&mu);
    snprintf(gps_last, sizeof gps_last, "%s", line);
    gps_sets++;
    if (images_dir[0]) {
        char path[4400];
        snprintf(path, sizeof path, "%s/gps.log", images_dir);
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
    }
    logf_("position set: %s", line);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL JNI(FmSendObjectInfo)(JNIEnv *env, jobject thiz, jlong h, jstring info, jint length) {
    (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r && S.mode != MODE_FIRMWARE) r = fail(ERR_SEQUENCE);
    if (!r && (!info || length <= 0 || !images_dir[0])) r = fail(ERR_PARAM);
    pthread_mutex_unlock(&mu);
    if (r) return r;
    const char *name = (*env)->GetStringUTFChars(env, info, NULL);
    pthread_mutex_lock(&mu);
    if (!name[0] || strchr(name, '/') || !strcmp(name, ".") || !strcmp(name, "..")) {
        r = fail(ERR_PARAM);
    } else {
        fw_abort();
        snprintf(S.fw_path, sizeof S.fw_path, "%s/%s", images_dir, name);
        S.fw = fopen(S.fw_path, "wb");
        S.fw_size = length;
        S.fw_got = 0;
        S.fw_tries = 0;
        S.fw_started = 0;
        if (!S.fw) r = fail(ERR_MEMFULL);
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, info, name);
    return r;
}

/* mu held */
static int fw_write(JNIEnv *env, jbyteArray data, int length) {
    if (!S.fw) return fail(ERR_SEQUENCE);
    if (!data || length < 0 || length > (*env)->GetArrayLength(env, data) || S.fw_got + length > S.fw_size) return fail(ERR_PARAM);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = fwrite(b, 1, length, S.fw) == (size_t) length;
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    if (!ok) return fail(ERR_MEMFULL);
    S.fw_got += length;
    return 0;
}

/* mu held: the file is complete, or the next part is asked for with event 49 */
static void fw_next(void) {
    if (S.fw_got >= S.fw_size) {
        fclose(S.fw);
        S.fw = NULL;
        logf_("firmware file %s received (%lld bytes)", S.fw_path, S.fw_got);
        event(50, 0, 0, NULL);
    } else {
        event(49, (int) S.fw_got, 0, NULL);
    }
}

JNIEXPORT jint JNICALL JNI(FmSendPartialObject)(JNIEnv *env, jobject thiz, jlong h, jbyteArray data, jint length) {
    (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) r = fw_write(env, data, length);
    if (!r) {
        if (!S.fw_started) {
            S.fw_started = 1;
            event(48, (int) S.fw_size, 0, NULL);
        }
        fw_next();
    }
    pthread_mutex_unlock(&mu);
    return r;
}

/* The part the application hands over while event 49 is being handled. */
JNIEXPORT jint JNICALL JNI(SetFmPartialObject)(JNIEnv *env, jobject thiz, jlong h, jbyteArray data, jint length) {
    (void) thiz;
    pthread_mutex_lock(&mu);
    int r = check(h);
    if (!r) r = fw_write(env, data, length);
    pthread_mutex_unlock(&mu);
    return r;
}

/* Reader thread: event 49 asks for the next part; its return is -1 to cancel. */
static void fw_step(JNIEnv *env, int gen, const struct ev *e) {
    pthread_mutex_lock(&mu);
    long long before = S.fw_got;
    pthread_mutex_unlock(&mu);
    int ret = deliver(env, e);
    pthread_mutex_lock(&mu);
    if (S.gen == gen && S.open && S.fw) {
        if (ret < 0) {
            logf_("firmware transfer cancelled");
            fw_abort();
            event(50, 1, 0, NULL);
        } else if (S.fw_got == before && ++S.fw_tries >= 3) {
            fw_abort();
            last_error = ERR_TIMEOUT;
            event(-1, ERR_TIMEOUT, 0, NULL);
        } else {
            if (S.fw_got != before) S.fw_tries = 0;
            fw_next();
        }
    }
    pthread_mutex_unlock(&mu);
}

/* The camera's usage counters, from this card and the calls made in this process. */
JNIEXPORT jint JNICALL JNI(ReadCounterLogInfo)(JNIEnv *env, jobject thiz, jlong h) {
    pthread_mutex_lock(&mu);
    int r = check(h);
    time_t oldest = 0;
    int stills = 0;
    for (int i = 0; i < card.count; i++) {
        if (card.images[i].kind == KIND_JPEG) stills++;
        if (!oldest || card.images[i].mtime < oldest) oldest = card.images[i].mtime;
    }
    if (!oldest) oldest = first_open;
    struct tm tm;
    localtime_r(&oldest, &tm);
    int v[] = { stills, tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, sessions, stills + shots,
                (int) (time(NULL) - first_open), (int) rec_seconds, s1_locks, zoom_steps, gps_sets, shots };
    pthread_mutex_unlock(&mu);
    if (r) return r;
    static const char *names[] = { "m_sequentialCounter", "m_initLaunchDateYY", "m_initLaunchDateMM", "m_initLaunchDateDD",
                                   "m_initLaunchDateHour", "m_initLaunchDateMin", "m_powerOnCnt", "m_totalShotCnt",
                                   "m_totalTime", "m_recModeTime", "m_keyS1Cnt", "m_zoomStepCnt", "m_gpsTime",
                                   "m_shutterShot1Cnt" };
    int sum = 0;
    for (int k = 0; k < (int) (sizeof v / sizeof v[0]); k++) {
        set_int(env, thiz, names[k], v[k]);
        sum += v[k];
    }
    set_int(env, thiz, "m_checksum", sum);
    return 0;
}
