/*
 * STAND-IN for the IBM i host: the native libraries JSMDTAQ, JSMMSGQ and
 * JSMUSRSPCE that com.obvavia.jsm.tool.DataQueue, MessageQueue and UserSpace
 * call, and the host objects behind them, which only an IBM i system has.
 * This one file is built under all three library names. The objects are files
 * under the folder of the system property jsm.ibmi (default: ibmi):
 *   LIB/              a library
 *   LIB/NAME.DTAQ/    a data queue, made by hand: its file "size" holds
 *                     "messageLength keyLength"; each entry is a file named by
 *                     its sequence number: the key (blank padded), then the message
 *   LIB/NAME.MSGQ     a message queue: each text sent is appended as a line
 *                     (*SYSOPR and the other special queues: NAME.MSGQ with
 *                     the * dropped, right under the folder; *USER: USER/NAME.MSGQ)
 *   LIB/NAME.USRSPC   a user space: a file of its created size
 * The job CCSID is the system property jsm.ibmi.ccsid (default 37); names and
 * texts are decoded with it. Every authority is granted.
 */
#include <jni.h>
#include <iconv.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <fcntl.h>
#include <unistd.h>
#include <time.h>
#include <sys/stat.h>

#define DQ(name) JNICALL Java_com_obvavia_jsm_tool_DataQueue_##name
#define MQ(name) JNICALL Java_com_obvavia_jsm_tool_MessageQueue_##name
#define US(name) JNICALL Java_com_obvavia_jsm_tool_UserSpace_##name

typedef struct { char lib[64], name[64], dir[2200], path[2300]; } Object;

static void setting(JNIEnv *env, const char *key, const char *dflt, char *buf, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
    const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : dflt;
    snprintf(buf, size, "%s", s);
    if (value) (*env)->ReleaseStringUTFChars(env, value, s);
}

static jint ccsid(JNIEnv *env)
{
    char buf[16];
    setting(env, "jsm.ibmi.ccsid", "37", buf, sizeof buf);
    return atoi(buf);
}

/* iconv charset of the job CCSID. */
static void charset(JNIEnv *env, char *buf, size_t size)
{
    jint c = ccsid(env);
    if (c == 1208) snprintf(buf, size, "UTF-8");
    else if (c == 819) snprintf(buf, size, "ISO-8859-1");
    else snprintf(buf, size, "IBM%03d", (int)c);
}

/* Converts len bytes into out (NUL ended); the byte count, or -1. */
static int convert(const char *to, const char *from, const char *in, size_t len, char *out, size_t size)
{
    iconv_t cd = iconv_open(to, from);
    char *ip = (char *)in, *op = out;
    size_t il = len, ol = size - 1, r;
    if (cd == (iconv_t)-1) return -1;
    r = iconv(cd, &ip, &il, &op, &ol);
    iconv_close(cd);
    if (r == (size_t)-1) return -1;
    *op = 0;
    return (int)(op - out);
}

/* Host bytes of the array, from offset for len, as UTF-8; trim drops the blanks at the end. */
static int decode(JNIEnv *env, jbyteArray array, jsize offset, jsize len, char *out, size_t size, int trim)
{
    char cs[32], *in = malloc(len + 1);
    int n;
    charset(env, cs, sizeof cs);
    (*env)->GetByteArrayRegion(env, array, offset, len, (jbyte *)in);
    n = convert("UTF-8", cs, in, len, out, size);
    free(in);
    while (trim && n > 0 && out[n - 1] == ' ') out[--n] = 0;
    return n;
}

static jbyteArray encode(JNIEnv *env, const char *text)
{
    char cs[32], out[512];
    jbyteArray array;
    int n;
    charset(env, cs, sizeof cs);
    if ((n = convert(cs, "UTF-8", text, strlen(text), out, sizeof out)) < 0) return NULL;
    array = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, array, 0, n, (jbyte *)out);
    return array;
}

/* Names and paths of LIB/NAME.TYPE; 0 when a name cannot be decoded. */
static int object(JNIEnv *env, jbyteArray lib, jbyteArray name, const char *type, Object *o)
{
    char root[2048];
    setting(env, "jsm.ibmi", "ibmi", root, sizeof root);
    if (decode(env, lib, 0, (*env)->GetArrayLength(env, lib), o->lib, sizeof o->lib, 1) < 0 ||
        decode(env, name, 0, (*env)->GetArrayLength(env, name), o->name, sizeof o->name, 1) < 0) return 0;
    snprintf(o->dir, sizeof o->dir, "%s/%s", root, o->lib);
    snprintf(o->path, sizeof o->path, "%s/%s.%s", o->dir, o->name, type);
    return 1;
}

/* Blank when the object exists, otherwise the host's message. */
static jbyteArray check(JNIEnv *env, jbyteArray lib, jbyteArray name, const char *type)
{
    Object o;
    char text[256];
    struct stat st;
    if (!object(env, lib, name, type, &o)) return NULL;
    if (stat(o.dir, &st) != 0) snprintf(text, sizeof text, "CPF9810 Library %s not found.", o.lib);
    else if (stat(o.path, &st) != 0)
        snprintf(text, sizeof text, "CPF9801 Object %s in library %s not found.", o.name, o.lib);
    else snprintf(text, sizeof text, "       ");
    return encode(env, text);
}

/* ------------------------------------------------------------ data queues */

static int queueSize(JNIEnv *env, jbyteArray lib, jbyteArray queue, Object *o, int *msgLen, int *keyLen)
{
    char file[4200];
    FILE *f;
    int n;
    if (!object(env, lib, queue, "DTAQ", o)) return 0;
    snprintf(file, sizeof file, "%s/size", o->path);
    if ((f = fopen(file, "r")) == NULL) return 0;
    n = fscanf(f, "%d %d", msgLen, keyLen);
    fclose(f);
    return n == 2;
}

/* The key padded with host blanks to keyLen (key NULL: all blanks). */
static char *padKey(JNIEnv *env, jbyteArray key, int keyLen, size_t extra)
{
    char cs[32], blank[8], *buf = malloc(keyLen + extra + 1);
    charset(env, cs, sizeof cs);
    convert(cs, "UTF-8", " ", 1, blank, sizeof blank);
    memset(buf, blank[0], keyLen);
    if (key) (*env)->GetByteArrayRegion(env, key, 0, (*env)->GetArrayLength(env, key), (jbyte *)buf);
    return buf;
}

/* The file's bytes (count in *size), or NULL. */
static char *readAll(const char *file, long *size)
{
    FILE *f = fopen(file, "rb");
    char *buf;
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    rewind(f);
    buf = malloc(*size + 1);
    if (fread(buf, 1, *size, f) != (size_t)*size) { free(buf); buf = NULL; }
    fclose(f);
    return buf;
}

/* The first entry whose key matches (key NULL: any), 0 when none; the last entry in *last. */
static unsigned long long scan(const char *dir, const char *key, int keyLen, unsigned long long *last)
{
    DIR *d = opendir(dir);
    struct dirent *e;
    unsigned long long first = 0, seq;
    char file[4400], *data;
    long size;
    *last = 0;
    if (d == NULL) return 0;
    while ((e = readdir(d)) != NULL) {
        if (e->d_name[0] == 0 || strspn(e->d_name, "0123456789") != strlen(e->d_name)) continue;
        seq = strtoull(e->d_name, NULL, 10);
        if (seq > *last) *last = seq;
        if (first != 0 && seq > first) continue;
        if (key == NULL) { first = seq; continue; }
        snprintf(file, sizeof file, "%s/%s", dir, e->d_name);
        if ((data = readAll(file, &size)) == NULL) continue;
        if (size >= keyLen && memcmp(data, key, keyLen) == 0) first = seq;
        free(data);
    }
    closedir(d);
    return first;
}

static jboolean send(JNIEnv *env, jbyteArray lib, jbyteArray queue, jbyteArray message, jbyteArray key)
{
    Object o;
    int msgLen, keyLen;
    jsize n = (*env)->GetArrayLength(env, message);
    unsigned long long last;
    char tmp[4200], entry[4200], *buf;
    FILE *f;
    if (!queueSize(env, lib, queue, &o, &msgLen, &keyLen)) return JNI_FALSE;
    if (n > msgLen || (key && (*env)->GetArrayLength(env, key) > keyLen)) return JNI_FALSE;
    buf = padKey(env, key, keyLen, n);
    (*env)->GetByteArrayRegion(env, message, 0, n, (jbyte *)buf + keyLen);
    scan(o.path, NULL, 0, &last);
    snprintf(tmp, sizeof tmp, "%s/new", o.path);
    snprintf(entry, sizeof entry, "%s/%020llu", o.path, last + 1);
    f = fopen(tmp, "wb");
    if (f == NULL || fwrite(buf, 1, keyLen + n, f) != (size_t)(keyLen + n)) n = -1;
    if (f != NULL) fclose(f);
    free(buf);
    return n >= 0 && rename(tmp, entry) == 0;
}

/* Takes the first matching entry, waiting up to wait seconds (-1: for ever); NULL on timeout. */
static jbyteArray receive(JNIEnv *env, jbyteArray lib, jbyteArray queue, jbyteArray key, jint wait)
{
    Object o;
    int msgLen, keyLen;
    unsigned long long seq, last;
    char entry[4200], *k = NULL, *data;
    long size;
    struct timespec start, now;
    jbyteArray result = NULL;
    if (!queueSize(env, lib, queue, &o, &msgLen, &keyLen)) return NULL;
    if (key) k = padKey(env, key, keyLen, 0);
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (;;) {
        if ((seq = scan(o.path, k, keyLen, &last)) != 0) {
            snprintf(entry, sizeof entry, "%s/%020llu", o.path, seq);
            if ((data = readAll(entry, &size)) != NULL && unlink(entry) == 0) {
                result = (*env)->NewByteArray(env, size - keyLen);
                (*env)->SetByteArrayRegion(env, result, 0, size - keyLen, (jbyte *)data + keyLen);
                free(data);
                break;
            }
            free(data);
        }
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (wait >= 0 && (now.tv_sec - start.tv_sec) + (now.tv_nsec - start.tv_nsec) / 1e9 >= wait) break;
        usleep(50000);
    }
    free(k);
    return result;
}

static jboolean clear(JNIEnv *env, jbyteArray lib, jbyteArray queue, jbyteArray key)
{
    Object o;
    int msgLen, keyLen;
    unsigned long long seq, last;
    char entry[4200], *k = NULL;
    if (!queueSize(env, lib, queue, &o, &msgLen, &keyLen)) return JNI_FALSE;
    if (key) k = padKey(env, key, keyLen, 0);
    while ((seq = scan(o.path, k, keyLen, &last)) != 0) {
        snprintf(entry, sizeof entry, "%s/%020llu", o.path, seq);
        unlink(entry);
    }
    free(k);
    return JNI_TRUE;
}

JNIEXPORT jint DQ(getCCSID)(JNIEnv *env, jobject self)
{
    return ccsid(env);
}

JNIEXPORT jbyteArray DQ(checkObject)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue, jbyteArray authority)
{
    return check(env, lib, queue, "DTAQ");
}

JNIEXPORT jint DQ(getKeyLength)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue)
{
    Object o;
    int msgLen, keyLen;
    return queueSize(env, lib, queue, &o, &msgLen, &keyLen) ? keyLen : -1;
}

JNIEXPORT jint DQ(getMessageLength)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue)
{
    Object o;
    int msgLen, keyLen;
    return queueSize(env, lib, queue, &o, &msgLen, &keyLen) ? msgLen : -1;
}

JNIEXPORT jboolean DQ(clearQueue)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue)
{
    return clear(env, lib, queue, NULL);
}

JNIEXPORT jboolean DQ(clearQueueKey)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue, jbyteArray key)
{
    return clear(env, lib, queue, key);
}

JNIEXPORT jboolean DQ(sendQueue)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue, jbyteArray message)
{
    return send(env, lib, queue, message, NULL);
}

JNIEXPORT jboolean DQ(sendQueueKey)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue,
                                    jbyteArray message, jbyteArray key)
{
    return send(env, lib, queue, message, key);
}

JNIEXPORT jbyteArray DQ(receiveQueue)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue, jint wait)
{
    return receive(env, lib, queue, NULL, wait);
}

JNIEXPORT jbyteArray DQ(receiveQueueKey)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray queue,
                                         jbyteArray key, jint wait)
{
    return receive(env, lib, queue, key, wait);
}

/* --------------------------------------------------------- message queues */

JNIEXPORT jint MQ(getCCSID)(JNIEnv *env, jobject self)
{
    return ccsid(env);
}

/* record: queue (10 bytes) then library (10 bytes), blank padded. */
JNIEXPORT jboolean MQ(sendMessage)(JNIEnv *env, jobject self, jbyteArray record, jbyteArray message)
{
    char root[2048], queue[64], lib[64], dir[2200], file[2300], *text;
    jsize n = (*env)->GetArrayLength(env, message);
    FILE *f = NULL;
    int ok;
    setting(env, "jsm.ibmi", "ibmi", root, sizeof root);
    if (decode(env, record, 0, 10, queue, sizeof queue, 1) < 0 ||
        decode(env, record, 10, 10, lib, sizeof lib, 1) < 0) return JNI_FALSE;
    snprintf(dir, sizeof dir, "%s%s%s", root, lib[0] ? "/" : "", lib[0] == '*' ? lib + 1 : lib);
    if (lib[0]) mkdir(dir, 0777);
    snprintf(file, sizeof file, "%s/%s.MSGQ", dir, queue[0] == '*' ? queue + 1 : queue);
    text = malloc(4 * n + 1);
    ok = decode(env, message, 0, n, text, 4 * n + 1, 0) >= 0 && (f = fopen(file, "a")) != NULL;
    if (ok) {
        fprintf(f, "%s\n", text);
        ok = fclose(f) == 0;
    }
    free(text);
    return ok;
}

/* ------------------------------------------------------------ user spaces */

JNIEXPORT jint US(getCCSID)(JNIEnv *env, jobject self)
{
    return ccsid(env);
}

JNIEXPORT jbyteArray US(checkObject)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray name, jbyteArray authority)
{
    return check(env, lib, name, "USRSPC");
}

/* Authority and description are taken and not kept. */
JNIEXPORT jboolean US(createSpace)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray name, jint size,
                                   jbyteArray authority, jbyteArray description)
{
    Object o;
    int fd, ok;
    if (!object(env, lib, name, "USRSPC", &o)) return JNI_FALSE;
    if ((fd = open(o.path, O_WRONLY | O_CREAT | O_EXCL, 0666)) < 0) return JNI_FALSE;
    ok = ftruncate(fd, size) == 0;
    close(fd);
    return ok;
}

JNIEXPORT jboolean US(deleteSpace)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray name)
{
    Object o;
    return object(env, lib, name, "USRSPC", &o) && unlink(o.path) == 0;
}

/* Opens the space; -1 when it is missing or [position, position + length) is not inside it. */
static int openSpace(JNIEnv *env, jbyteArray lib, jbyteArray name, int flags, jint position, jint length)
{
    Object o;
    struct stat st;
    int fd;
    if (!object(env, lib, name, "USRSPC", &o) || (fd = open(o.path, flags)) < 0) return -1;
    if (fstat(fd, &st) == 0 && position >= 1 && length >= 0 && position - 1LL + length <= st.st_size) return fd;
    close(fd);
    return -1;
}

JNIEXPORT jboolean US(writeSpace)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray name,
                                  jint position, jbyteArray data)
{
    jsize n = (*env)->GetArrayLength(env, data);
    int fd = openSpace(env, lib, name, O_WRONLY, position, n), ok;
    char *buf;
    if (fd < 0) return JNI_FALSE;
    buf = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
    ok = pwrite(fd, buf, n, position - 1) == n;
    free(buf);
    close(fd);
    return ok;
}

JNIEXPORT jbyteArray US(readSpace)(JNIEnv *env, jobject self, jbyteArray lib, jbyteArray name,
                                   jint position, jint length)
{
    int fd = openSpace(env, lib, name, O_RDONLY, position, length);
    char *buf;
    jbyteArray result = NULL;
    if (fd < 0) return NULL;
    buf = malloc(length + 1);
    if (pread(fd, buf, length, position - 1) == length) {
        result = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, result, 0, length, (jbyte *)buf);
    }
    free(buf);
    close(fd);
    return result;
}
