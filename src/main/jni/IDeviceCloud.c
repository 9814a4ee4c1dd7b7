/*
 * IDeviceCloud: the native part of the iCloud client.
 *  - Varints: protobuf wire format. A Varints is one field: type = field number, flag = wire type,
 *    value = the raw varint bytes (wire type 0), the payload (2) or the fixed bytes (1, 5).
 *  - iCloudConfig: every service URL, built from the setting IDEVICECLOUD_SERVER.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG "com/quanonix/idevicecloud/icloud/"

static int read_varint(const unsigned char *buf, size_t size, size_t *pos, unsigned long long *out)
{
    unsigned long long v = 0;
    int shift = 0;
    while (*pos < size && shift < 64) {
        unsigned char b = buf[(*pos)++];
        v |= (unsigned long long)(b & 0x7f) << shift;
        if (!(b & 0x80)) {
            *out = v;
            return 1;
        }
        shift += 7;
    }
    return 0;
}

static jobject new_list(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void list_add(JNIEnv *env, jobject list, jobject item)
{
    jclass cls = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->DeleteLocalRef(env, item);
}

static jobject byte_list(JNIEnv *env, const unsigned char *data, size_t size)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Byte");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(B)Ljava/lang/Byte;");
    jobject list = new_list(env);
    for (size_t i = 0; i < size; i++)
        list_add(env, list, (*env)->CallStaticObjectMethod(env, cls, valueOf, (jbyte)data[i]));
    return list;
}

static void add_varints(JNIEnv *env, jobject list, int type, int flag, const unsigned char *data, size_t size)
{
    jclass cls = (*env)->FindClass(env, PKG "Varints");
    jobject v = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetByteField(env, v, (*env)->GetFieldID(env, cls, "type", "B"), (jbyte)type);
    (*env)->SetByteField(env, v, (*env)->GetFieldID(env, cls, "flag", "B"), (jbyte)flag);
    jobject value = byte_list(env, data, size);
    (*env)->CallVoidMethod(env, v, (*env)->GetMethodID(env, cls, "setValue", "(Ljava/util/ArrayList;)V"), value);
    (*env)->DeleteLocalRef(env, value);
    list_add(env, list, v);
}

/* Calls found(field, wire type, value) for each field of one message; 0 when it is malformed. */
typedef void (*field_fn)(JNIEnv *, jobject, int, int, const unsigned char *, size_t);

static int parse_message(JNIEnv *env, jobject list, const unsigned char *buf, size_t size, field_fn found)
{
    size_t pos = 0;
    while (pos < size) {
        unsigned long long key, len;
        size_t start;
        if (!read_varint(buf, size, &pos, &key))
            return 0;
        int type = (int)(key >> 3), flag = (int)(key & 7);
        switch (flag) {
        case 0:
            start = pos;
            if (!read_varint(buf, size, &pos, &len))
                return 0;
            found(env, list, type, flag, buf + start, pos - start);
            break;
        case 1:
        case 5:
            len = flag == 1 ? 8 : 4;
            if (size - pos < len)
                return 0;
            found(env, list, type, flag, buf + pos, len);
            pos += len;
            break;
        case 2:
            if (!read_varint(buf, size, &pos, &len) || size - pos < len)
                return 0;
            found(env, list, type, flag, buf + pos, len);
            pos += len;
            break;
        default:
            return 0;
        }
    }
    return 1;
}

/* A stream of length-delimited messages: one Varints (flag 2) per message. */
static int parse_stream(JNIEnv *env, jobject list, const unsigned char *buf, size_t size)
{
    size_t pos = 0;
    while (pos < size) {
        unsigned long long len;
        if (!read_varint(buf, size, &pos, &len) || size - pos < len)
            return 0;
        add_varints(env, list, 0, 2, buf + pos, len);
        pos += len;
    }
    return 1;
}

static jobject parse_array(JNIEnv *env, jbyteArray array, jint size, int stream)
{
    if (array == NULL || size > (*env)->GetArrayLength(env, array))
        return NULL;
    jbyte *buf = (*env)->GetByteArrayElements(env, array, NULL);
    jobject list = new_list(env);
    int ok = stream ? parse_stream(env, list, (unsigned char *)buf, size)
                    : parse_message(env, list, (unsigned char *)buf, size, add_varints);
    (*env)->ReleaseByteArrayElements(env, array, buf, JNI_ABORT);
    return ok ? list : NULL;
}

static jobject parse_file(JNIEnv *env, jstring path, int stream)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL)
        return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *buf = malloc(size > 0 ? size : 1);
    jobject list = NULL;
    if (buf != NULL && fread(buf, 1, size, f) == (size_t)size) {
        list = new_list(env);
        if (!(stream ? parse_stream(env, list, buf, size) : parse_message(env, list, buf, size, add_varints)))
            list = NULL;
    }
    free(buf);
    fclose(f);
    return list;
}

JNIEXPORT jobject JNICALL Java_com_quanonix_idevicecloud_icloud_Varints_GetVarintItemList(JNIEnv *env, jclass c, jbyteArray buf, jint size)
{
    return parse_array(env, buf, size, 0);
}

JNIEXPORT jobject JNICALL Java_com_quanonix_idevicecloud_icloud_Varints_GetVarintListNDK(JNIEnv *env, jclass c, jbyteArray buf, jint size)
{
    return parse_array(env, buf, size, 1);
}

JNIEXPORT jobject JNICALL Java_com_quanonix_idevicecloud_icloud_Varints_GetVarintItemListS(JNIEnv *env, jclass c, jstring path)
{
    return parse_file(env, path, 0);
}

JNIEXPORT jobject JNICALL Java_com_quanonix_idevicecloud_icloud_Varints_GetVarintListSNDK(JNIEnv *env, jclass c, jstring path)
{
    return parse_file(env, path, 1);
}

/* The account's backup list: field 3 repeats the UDIDs, each as lowercase hex. */
#define UDID_FIELD 3

static void add_udid(JNIEnv *env, jobject list, int type, int flag, const unsigned char *data, size_t size)
{
    if (type != UDID_FIELD || flag != 2)
        return;
    char *hex = malloc(size * 2 + 1);
    for (size_t i = 0; i < size; i++)
        sprintf(hex + i * 2, "%02x", data[i]);
    hex[size * 2] = 0;
    list_add(env, list, (*env)->NewStringUTF(env, hex));
    free(hex);
}

JNIEXPORT jobject JNICALL Java_com_quanonix_idevicecloud_icloud_Varints_GetUdidListNDK(JNIEnv *env, jclass c, jbyteArray array, jint size)
{
    if (array == NULL || size > (*env)->GetArrayLength(env, array))
        return NULL;
    jbyte *buf = (*env)->GetByteArrayElements(env, array, NULL);
    jobject list = new_list(env);
    int ok = parse_message(env, list, (unsigned char *)buf, size, add_udid);
    (*env)->ReleaseByteArrayElements(env, array, buf, JNI_ABORT);
    return ok ? list : NULL;
}

static size_t write_varint(unsigned char *out, unsigned long long v)
{
    size_t n = 0;
    do {
        out[n] = v & 0x7f;
        v >>= 7;
        if (v)
            out[n] |= 0x80;
        n++;
    } while (v);
    return n;
}

/* varint(type << 3 | flag), for flag 2 varint(size), then the data as given. */
JNIEXPORT jobject JNICALL Java_com_quanonix_idevicecloud_icloud_Varints_ToVarintsFieldNDK(JNIEnv *env, jclass c, jint type, jint flag, jbyteArray data, jint size)
{
    unsigned char *out = malloc(size + 20);
    size_t n = write_varint(out, ((unsigned long long)type << 3) | (flag & 7));
    if (flag == 2)
        n += write_varint(out + n, size);
    if (size > 0)
        (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)out + n);
    jobject list = byte_list(env, out, n + size);
    free(out);
    return list;
}

/* ---- iCloudConfig ---- */

/* Builds base + the formatted rest, or null when IDEVICECLOUD_SERVER is not set. */
static jstring url(JNIEnv *env, const char *fmt, ...)
{
    const char *base = getenv("IDEVICECLOUD_SERVER");
    if (base == NULL || *base == 0)
        return NULL;
    char rest[2048];
    va_list args;
    va_start(args, fmt);
    vsnprintf(rest, sizeof rest, fmt, args);
    va_end(args);
    size_t len = strlen(base);
    char *full = malloc(len + strlen(rest) + 1);
    strcpy(full, base);
    if (len > 0 && full[len - 1] == '/')
        full[len - 1] = 0;
    strcat(full, rest);
    jstring s = (*env)->NewStringUTF(env, full);
    free(full);
    return s;
}

/* A query value, percent-encoded; the caller frees it. */
static char *arg(JNIEnv *env, jstring value)
{
    const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    char *out = malloc(strlen(s) * 3 + 1), *p = out;
    for (const unsigned char *q = (const unsigned char *)s; *q; q++) {
        if ((*q >= 'a' && *q <= 'z') || (*q >= 'A' && *q <= 'Z') || (*q >= '0' && *q <= '9') || strchr("-_.~", *q))
            *p++ = *q;
        else
            p += sprintf(p, "%%%02X", *q);
    }
    *p = 0;
    if (value)
        (*env)->ReleaseStringUTFChars(env, value, s);
    return out;
}

#define CFG(name) JNICALL Java_com_quanonix_idevicecloud_icloud_iCloudConfig_##name

JNIEXPORT jstring CFG(getConfigurationsInitUrl)(JNIEnv *env, jclass c, jint n)
{
    return url(env, "/configurations/init/%d", n);
}

JNIEXPORT jstring CFG(getMobilebackupConfigurationsUrl)(JNIEnv *env, jclass c)
{
    return url(env, "/mobilebackup/configurations");
}

JNIEXPORT jstring CFG(getiCloudWSLoginUrl)(JNIEnv *env, jclass c, jstring appleId)
{
    char *id = arg(env, appleId);
    jstring s = url(env, "/ws/login?appleId=%s", id);
    free(id);
    return s;
}

JNIEXPORT jstring CFG(getiCloudWSValidateUrl)(JNIEnv *env, jclass c)
{
    return url(env, "/ws/validate");
}

JNIEXPORT jstring CFG(getiCloudWSValidateHost)(JNIEnv *env, jclass c)
{
    const char *base = getenv("IDEVICECLOUD_SERVER");
    if (base == NULL || *base == 0)
        return NULL;
    const char *host = strstr(base, "://");
    host = host ? host + 3 : base;
    char buf[256];
    snprintf(buf, sizeof buf, "%.*s", (int)strcspn(host, "/"), host);
    return (*env)->NewStringUTF(env, buf);
}

/* /ws/<what>?dsid=..&token=..[&prefToken=..&syncToken=..][&startTime=..] */
static jstring ws(JNIEnv *env, const char *what, jstring dsid, jstring token, jstring pref, jstring sync, jstring start)
{
    char *a = arg(env, dsid), *b = arg(env, token), *p = arg(env, pref), *q = arg(env, sync), *t = arg(env, start);
    jstring s = url(env, "/ws/%s?dsid=%s&token=%s&prefToken=%s&syncToken=%s&startTime=%s", what, a, b, p, q, t);
    free(a); free(b); free(p); free(q); free(t);
    return s;
}

JNIEXPORT jstring CFG(getiCloudWSStartupContactListUrl)(JNIEnv *env, jclass c, jstring dsid, jstring token)
{
    return ws(env, "contacts/startup", dsid, token, NULL, NULL, NULL);
}

JNIEXPORT jstring CFG(getiCloudWSAllContactListUrl)(JNIEnv *env, jclass c, jstring dsid, jstring token, jstring pref, jstring sync)
{
    return ws(env, "contacts/all", dsid, token, pref, sync, NULL);
}

JNIEXPORT jstring CFG(getiCloudWSStartupCalendarListUrl)(JNIEnv *env, jclass c, jstring dsid, jstring token, jstring pref, jstring sync, jstring start)
{
    return ws(env, "calendar/startup", dsid, token, pref, sync, start);
}

JNIEXPORT jstring CFG(getiCloudWSCalendarDetailUrl)(JNIEnv *env, jclass c, jstring dsid, jstring token, jstring pref, jstring sync)
{
    return ws(env, "calendar/event", dsid, token, pref, sync, NULL);
}

JNIEXPORT jstring CFG(getiCloudWSTimeZoneUrl)(JNIEnv *env, jclass c, jstring dsid, jstring token)
{
    return ws(env, "timezone", dsid, token, NULL, NULL, NULL);
}

JNIEXPORT jstring CFG(getiCloudWSStartupMediaListUrl)(JNIEnv *env, jclass c)
{
    return url(env, "/ws/media/startup");
}

JNIEXPORT jstring CFG(getiCloudWSAllMediaListUrl)(JNIEnv *env, jclass c, jstring dsid)
{
    return ws(env, "media/list", dsid, NULL, NULL, NULL, NULL);
}

JNIEXPORT jstring CFG(getiCloudWSMediaAssetsUrl)(JNIEnv *env, jclass c)
{
    return url(env, "/ws/media/assets");
}
