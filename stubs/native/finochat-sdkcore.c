/*
 * Stand-in for the native library behind com.syvonix.finochat.sdkcore.services.FinoLicenseServiceImpl
 * (called members only). The licence decoders (decode, decodeBySMx) and the SDK key getters refuse:
 * they return null. The content pairs do reversible work with libcrypto: AES-128-CBC and SM4-CBC,
 * a random IV before the cipher text, all in Base64 on one line; messageDigest is SM3 in hex.
 */
// LIBS: -lcrypto
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define IV_LEN 16

static void content_key(unsigned char out[32]) {
    static const char label[] = "com.syvonix.finochat.sdkcore content";
    unsigned int n = 0;
    EVP_Digest(label, sizeof(label) - 1, out, &n, EVP_sha256(), NULL);
}

static jstring encrypt_content(JNIEnv *env, jstring content, const EVP_CIPHER *cipher, int key_off) {
    if (content == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, content, NULL);
    int in_len = (int) strlen(in);
    unsigned char key[32];
    content_key(key);
    unsigned char *buf = malloc(IV_LEN + in_len + 32);
    int len = 0, fin = 0, ok = RAND_bytes(buf, IV_LEN) == 1;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    ok = ok && EVP_EncryptInit_ex(ctx, cipher, NULL, key + key_off, buf) == 1
         && EVP_EncryptUpdate(ctx, buf + IV_LEN, &len, (const unsigned char *) in, in_len) == 1
         && EVP_EncryptFinal_ex(ctx, buf + IV_LEN + len, &fin) == 1;
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseStringUTFChars(env, content, in);
    jstring result = NULL;
    if (ok) {
        int total = IV_LEN + len + fin;
        char *b64 = malloc(4 * ((total + 2) / 3) + 1);
        EVP_EncodeBlock((unsigned char *) b64, buf, total);
        result = (*env)->NewStringUTF(env, b64);
        free(b64);
    }
    free(buf);
    return result;
}

static jstring decrypt_content(JNIEnv *env, jstring content, const EVP_CIPHER *cipher, int key_off) {
    if (content == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, content, NULL);
    int in_len = (int) strlen(in);
    unsigned char *raw = malloc(3 * (in_len / 4) + 3);
    int raw_len = in_len % 4 == 0 ? EVP_DecodeBlock(raw, (const unsigned char *) in, in_len) : -1;
    if (raw_len > 0) {
        /* EVP_DecodeBlock counts the padding bytes too */
        if (in[in_len - 1] == '=') raw_len--;
        if (in[in_len - 2] == '=') raw_len--;
    }
    (*env)->ReleaseStringUTFChars(env, content, in);
    jstring result = NULL;
    if (raw_len > IV_LEN) {
        unsigned char key[32];
        content_key(key);
        unsigned char *out = malloc(raw_len + 32);
        int len = 0, fin = 0;
        EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
        int ok = EVP_DecryptInit_ex(ctx, cipher, NULL, key + key_off, raw) == 1
                 && EVP_DecryptUpdate(ctx, out, &len, raw + IV_LEN, raw_len - IV_LEN) == 1
                 && EVP_DecryptFinal_ex(ctx, out + len, &fin) == 1;
        EVP_CIPHER_CTX_free(ctx);
        if (ok) {
            out[len + fin] = 0;
            result = (*env)->NewStringUTF(env, (char *) out);
        }
        free(out);
    }
    free(raw);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_getSDKKeyInfo(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_getSDKKeyInfoBySMx(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_decode(JNIEnv *env, jobject self, jstring content) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_decodeBySMx(JNIEnv *env, jobject self, jstring content) {
    return NULL;
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_encodeAESContent(JNIEnv *env, jobject self, jstring content) {
    return encrypt_content(env, content, EVP_aes_128_cbc(), 0);
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_decodeAESContent(JNIEnv *env, jobject self, jstring content) {
    return decrypt_content(env, content, EVP_aes_128_cbc(), 0);
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_encodeSMContent(JNIEnv *env, jobject self, jstring content) {
    return encrypt_content(env, content, EVP_sm4_cbc(), 16);
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_decodeSMContent(JNIEnv *env, jobject self, jstring content) {
    return decrypt_content(env, content, EVP_sm4_cbc(), 16);
}

JNIEXPORT jstring JNICALL
Java_com_syvonix_finochat_sdkcore_services_FinoLicenseServiceImpl_messageDigest(JNIEnv *env, jobject self, jstring data) {
    if (data == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, data, NULL);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int n = 0;
    int ok = EVP_Digest(in, strlen(in), md, &n, EVP_sm3(), NULL) == 1;
    (*env)->ReleaseStringUTFChars(env, data, in);
    if (!ok) return NULL;
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    for (unsigned int i = 0; i < n; i++) sprintf(hex + 2 * i, "%02x", md[i]);
    hex[2 * n] = 0;
    return (*env)->NewStringUTF(env, hex);
}
