/*
 * Stand-in for the vendor's native signature library "qxsignature"
 * (com.qx.wz.wznativeglue.WzNativeGlueUtil.nativeUnknow0/nativeUnknow1). Not the vendor's scheme:
 * a 64-bit FNV-1a digest of "secret\nmethod\nparams\nhex(extra)\nnonce", keyed once more by the
 * secret, returned as 16 lowercase hex digits (URL-safe, appended raw as "_sign").
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define FNV_OFFSET 14695981039346656037ULL
#define FNV_PRIME 1099511628211ULL

static uint64_t fnv_bytes(uint64_t h, const unsigned char *data, size_t len) {
    for (size_t i = 0; i < len; i++) {
        h ^= data[i];
        h *= FNV_PRIME;
    }
    return h;
}

static uint64_t fnv_string(JNIEnv *env, uint64_t h, jstring s) {
    if (s != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, s, NULL);
        if (text != NULL) {
            h = fnv_bytes(h, (const unsigned char *) text, strlen(text));
            (*env)->ReleaseStringUTFChars(env, s, text);
        }
    }
    return fnv_bytes(h, (const unsigned char *) "\n", 1);
}

static jstring sign(JNIEnv *env, jstring secret, jstring method, jstring params, jbyteArray extra, jstring nonce) {
    static const char hex[] = "0123456789abcdef";
    uint64_t h = FNV_OFFSET;
    h = fnv_string(env, h, secret);
    h = fnv_string(env, h, method);
    h = fnv_string(env, h, params);
    if (extra != NULL) {
        jsize len = (*env)->GetArrayLength(env, extra);
        jbyte *bytes = (*env)->GetByteArrayElements(env, extra, NULL);
        if (bytes != NULL) {
            for (jsize i = 0; i < len; i++) {
                unsigned char b = (unsigned char) bytes[i];
                unsigned char pair[2] = {(unsigned char) hex[b >> 4], (unsigned char) hex[b & 15]};
                h = fnv_bytes(h, pair, 2);
            }
            (*env)->ReleaseByteArrayElements(env, extra, bytes, JNI_ABORT);
        }
    }
    h = fnv_bytes(h, (const unsigned char *) "\n", 1);
    h = fnv_string(env, h, nonce);
    /* second pass over the secret so the digest cannot be extended without it */
    h = fnv_string(env, h, secret);

    char out[17];
    for (int i = 15; i >= 0; i--) {
        out[i] = hex[h & 15];
        h >>= 4;
    }
    out[16] = '\0';
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_qx_wz_wznativeglue_WzNativeGlueUtil_nativeUnknow0
        (JNIEnv *env, jclass cls, jstring secret, jstring method, jstring params, jbyteArray extra, jstring nonce) {
    return sign(env, secret, method, params, extra, nonce);
}

/* params is the whole Map: its toString() is signed */
JNIEXPORT jstring JNICALL Java_com_qx_wz_wznativeglue_WzNativeGlueUtil_nativeUnknow1
        (JNIEnv *env, jclass cls, jstring secret, jstring method, jobject params, jbyteArray extra, jstring nonce) {
    jstring text = NULL;
    if (params != NULL) {
        jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
        jmethodID toString = (*env)->GetMethodID(env, objectClass, "toString", "()Ljava/lang/String;");
        text = (jstring) (*env)->CallObjectMethod(env, params, toString);
        if ((*env)->ExceptionCheck(env)) {
            return NULL;
        }
    }
    return sign(env, secret, method, text, extra, nonce);
}
