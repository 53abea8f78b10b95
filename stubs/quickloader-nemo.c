/*
 * Stand-in for the native library libquickloader-nemo and the USB fingerprint devices it talks to.
 * Neither can be had here: this small JNI library holds the devices in memory by serial number and
 * "upgrades" one by reading the firmware file and sending it in fixed-size blocks, reporting
 * through QuickLoaderNemo.notifyObservers(int, String, int, int, int) as the real library does.
 * Callback types: 0 log, 1 progress (400 sets the maximum, 401 steps, 0 ends the run), 2 error,
 * 3 warning that asks whether to go on, 4 message.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <string.h>

#define MAX_DEVICES 16
#define BLOCK_SIZE 256

#define CMD_FIRMWARE_VERSION 116
#define CMD_SOFTWARE_TYPE 182
#define CMD_PRODUCT_NAME 184

struct device {
    char sn[64];
    char product_name[32];
    char software_type[32];
    char firmware_version[32];
};

static struct device devices[MAX_DEVICES];
static int device_count;

/* The device of that serial, added at its first use at firmware 1.0.0; NULL for an empty serial. */
static struct device *find_device(JNIEnv *env, jstring jsn)
{
    const char *sn = jsn ? (*env)->GetStringUTFChars(env, jsn, NULL) : NULL;
    struct device *found = NULL;
    if (sn && sn[0]) {
        for (int i = 0; i < device_count && !found; i++)
            if (strcmp(devices[i].sn, sn) == 0)
                found = &devices[i];
        if (!found && device_count < MAX_DEVICES) {
            found = &devices[device_count++];
            snprintf(found->sn, sizeof found->sn, "%s", sn);
            strcpy(found->product_name, "CBM-E3");
            strcpy(found->software_type, "MSO");
            strcpy(found->firmware_version, "1.0.0");
        }
    }
    if (sn)
        (*env)->ReleaseStringUTFChars(env, jsn, sn);
    return found;
}

/* Calls QuickLoaderNemo.notifyObservers; -1 when it threw (the exception stays pending). */
static int notify(JNIEnv *env, jobject self, int type, const char *msg, int progress, int min, int max)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, cls, "notifyObservers", "(ILjava/lang/String;III)I");
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    int ret = (*env)->CallIntMethod(env, self, method, type, jmsg, progress, min, max);
    (*env)->DeleteLocalRef(env, jmsg);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env) ? -1 : ret;
}

/* The text between the first "_v" and the next "-" of the file's name, lowercased. */
static void version_of(const char *path, char *version, size_t size)
{
    const char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
    char lower[256];
    size_t i;
    for (i = 0; name[i] && i < sizeof lower - 1; i++)
        lower[i] = (char) tolower((unsigned char) name[i]);
    lower[i] = '\0';
    const char *start = strstr(lower, "_v");
    version[0] = '\0';
    if (start)
        snprintf(version, size, "%.*s", (int) strcspn(start + 2, "-"), start + 2);
}

JNIEXPORT jstring JNICALL
Java_com_dramevik_quickloader_nemo_QuickLoaderNemo_get_1Descriptor(JNIEnv *env, jobject self, jstring sn, jint cmd)
{
    struct device *device = find_device(env, sn);
    if (!device)
        return NULL;
    switch (cmd) {
    case CMD_PRODUCT_NAME: return (*env)->NewStringUTF(env, device->product_name);
    case CMD_SOFTWARE_TYPE: return (*env)->NewStringUTF(env, device->software_type);
    case CMD_FIRMWARE_VERSION: return (*env)->NewStringUTF(env, device->firmware_version);
    default: return NULL;
    }
}

JNIEXPORT jint JNICALL
Java_com_dramevik_quickloader_nemo_QuickLoaderNemo_open_1native(JNIEnv *env, jobject self, jstring sn, jint timeout)
{
    return find_device(env, sn) ? 0 : -1;
}

/* Sends the file to the device; 0 on success, a negative code otherwise. */
static int upgrade(JNIEnv *env, jobject self, struct device *device, const char *path, const char *version)
{
    char msg[512];
    if (!device) {
        notify(env, self, 2, "No device: the serial number is empty", 0, 0, 0);
        return -1;
    }
    FILE *file = fopen(path, "rb");
    if (!file) {
        snprintf(msg, sizeof msg, "Cannot read the firmware file %s", path);
        notify(env, self, 2, msg, 0, 0, 0);
        return -2;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    int blocks = (int) ((size + BLOCK_SIZE - 1) / BLOCK_SIZE);
    int ret = 0;

    snprintf(msg, sizeof msg, "Device %s runs firmware %s", device->sn, device->firmware_version);
    if (notify(env, self, 0, msg, 0, 0, 0) < 0)
        ret = -4;
    if (!ret && strcmp(device->firmware_version, version) == 0) {
        snprintf(msg, sizeof msg, "The device already runs firmware %s. Upgrade it again?", version);
        int answer = notify(env, self, 3, msg, 0, 0, 0);
        ret = answer < 0 ? -4 : answer == 1 ? 0 : -3;
        if (ret == -3)
            notify(env, self, 0, "Upgrade aborted by the user", 0, 0, 0);
    }
    if (!ret) {
        snprintf(msg, sizeof msg, "Sending firmware %s: %ld bytes in %d blocks", version, size, blocks);
        if (notify(env, self, 4, msg, 0, 0, 0) < 0 || notify(env, self, 1, "", 400, 0, blocks) < 0)
            ret = -4;
    }
    unsigned char block[BLOCK_SIZE];
    unsigned int checksum = 0;
    for (int i = 0; !ret && i < blocks; i++) {
        size_t read = fread(block, 1, BLOCK_SIZE, file);
        if (read == 0) {
            notify(env, self, 2, "Cannot read the firmware file", 0, 0, 0);
            ret = -2;
            break;
        }
        for (size_t j = 0; j < read; j++)
            checksum = checksum * 31 + block[j];
        if (notify(env, self, 1, "", 401, 0, blocks) < 0)
            ret = -4;
    }
    fclose(file);
    if (!ret) {
        snprintf(msg, sizeof msg, "Firmware sent, checksum %08x; the device reboots", checksum);
        snprintf(device->firmware_version, sizeof device->firmware_version, "%s", version);
        if (notify(env, self, 4, msg, 0, 0, 0) < 0)
            ret = -4;
    }
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_dramevik_quickloader_nemo_QuickLoaderNemo_start_1upgrade(JNIEnv *env, jobject self, jstring sn, jstring filename)
{
    struct device *device = find_device(env, sn);
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    char version[64];
    version_of(path, version, sizeof version);
    int ret = upgrade(env, self, device, path, version);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (ret != -4) {
        int coherent = device && strcmp(device->firmware_version, version) == 0;
        notify(env, self, 1, "", 0, ret == 0, coherent);
    }
    return ret;
}
