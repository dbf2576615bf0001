/*
 * Native part of RawNativeAES and NativeAESAddon on OpenSSL's libcrypto (EVP, padding off).
 * w holds the raw key and roundKeys the chaining value (IV or counter), both as little-endian
 * ints; CBC and CTR write their next chaining value back to roundKeys.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#if defined(__aarch64__)
#include <sys/auxv.h>
#include <asm/hwcap.h>
#endif

/* little-endian ints to bytes, and back */
static void ints_to_bytes(const jint *in, unsigned char *out, int n)
{
  for (int k = 0; k < 4 * n; k++) {
    out[k] = (unsigned char) ((unsigned int) in[k / 4] >> (8 * (k % 4)));
  }
}

static void bytes_to_ints(const unsigned char *in, jint *out, int n)
{
  for (int k = 0; k < n; k++) {
    out[k] = (jint) (in[4 * k] | in[4 * k + 1] << 8 | in[4 * k + 2] << 16
        | (unsigned int) in[4 * k + 3] << 24);
  }
}

/*
 * Runs inLen bytes of in through the cipher into out. CBC keeps the last ciphertext block,
 * CTR adds the blocks used (a partial one counts) to the 128-bit big-endian counter.
 */
static void run(JNIEnv *env, const EVP_CIPHER *cipher, int enc, jbyteArray in, jint inOff,
                jint inLen, jbyteArray out, jint outOff, jintArray w, jintArray roundKeys)
{
  unsigned char key[32], iv[16], last[16];
  jint ints[8];
  int keyLen = EVP_CIPHER_key_length(cipher), mode = EVP_CIPHER_mode(cipher), outLen;

  if (inLen <= 0) {
    return;
  }
  (*env)->GetIntArrayRegion(env, w, 0, keyLen / 4, ints);
  ints_to_bytes(ints, key, keyLen / 4);
  if (roundKeys != NULL) {
    (*env)->GetIntArrayRegion(env, roundKeys, 0, 4, ints);
    ints_to_bytes(ints, iv, 4);
  }
  unsigned char *buf = malloc(inLen);
  (*env)->GetByteArrayRegion(env, in, inOff, inLen, (jbyte *) buf);
  if (mode == EVP_CIPH_CBC_MODE) {
    memcpy(last, buf + inLen - 16, 16);
  }

  EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
  EVP_CipherInit_ex(ctx, cipher, NULL, key, (roundKeys != NULL) ? iv : NULL, enc);
  EVP_CIPHER_CTX_set_padding(ctx, 0);
  EVP_CipherUpdate(ctx, buf, &outLen, buf, inLen);
  EVP_CIPHER_CTX_free(ctx);

  if (mode == EVP_CIPH_CBC_MODE) {
    memcpy(iv, enc ? buf + inLen - 16 : last, 16);
  } else if (mode == EVP_CIPH_CTR_MODE) {
    unsigned int carry = (inLen + 15) / 16;
    for (int k = 15; k >= 0; k--, carry >>= 8) {
      carry += iv[k];
      iv[k] = (unsigned char) carry;
    }
  }
  if (roundKeys != NULL) {
    bytes_to_ints(iv, ints, 4);
    (*env)->SetIntArrayRegion(env, roundKeys, 0, 4, ints);
  }
  (*env)->SetByteArrayRegion(env, out, outOff, inLen, (jbyte *) buf);
  OPENSSL_cleanse(key, sizeof(key));
  free(buf);
}

#define ECB(name, cipher, enc) \
  JNIEXPORT void JNICALL Java_iaik_security_cipher_RawNativeAES_##name(JNIEnv *env, jobject self, \
      jbyteArray in, jint inOff, jint inLen, jbyteArray out, jint outOff, jintArray w) \
  { \
    run(env, cipher(), enc, in, inOff, inLen, out, outOff, w, NULL); \
  }

#define CHAINED(name, cipher, enc) \
  JNIEXPORT void JNICALL Java_iaik_security_cipher_RawNativeAES_##name(JNIEnv *env, jobject self, \
      jbyteArray in, jint inOff, jint inLen, jbyteArray out, jint outOff, jintArray w, \
      jintArray roundKeys) \
  { \
    run(env, cipher(), enc, in, inOff, inLen, out, outOff, w, roundKeys); \
  }

ECB(nativelyEncryptECB128, EVP_aes_128_ecb, 1)
ECB(nativelyEncryptECB192, EVP_aes_192_ecb, 1)
ECB(nativelyEncryptECB256, EVP_aes_256_ecb, 1)
ECB(nativelyDecryptECB128, EVP_aes_128_ecb, 0)
ECB(nativelyDecryptECB192, EVP_aes_192_ecb, 0)
ECB(nativelyDecryptECB256, EVP_aes_256_ecb, 0)
CHAINED(nativelyEncryptCBC128, EVP_aes_128_cbc, 1)
CHAINED(nativelyEncryptCBC192, EVP_aes_192_cbc, 1)
CHAINED(nativelyEncryptCBC256, EVP_aes_256_cbc, 1)
CHAINED(nativelyDecryptCBC128, EVP_aes_128_cbc, 0)
CHAINED(nativelyDecryptCBC192, EVP_aes_192_cbc, 0)
CHAINED(nativelyDecryptCBC256, EVP_aes_256_cbc, 0)
CHAINED(nativelyEncryptDecryptCTR128, EVP_aes_128_ctr, 1)
CHAINED(nativelyEncryptDecryptCTR192, EVP_aes_192_ctr, 1)
CHAINED(nativelyEncryptDecryptCTR256, EVP_aes_256_ctr, 1)

/* whether the CPU has AES instructions */
JNIEXPORT jboolean JNICALL Java_iaik_security_provider_NativeAESAddon_hasAESInstruction(
    JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
  return (getauxval(AT_HWCAP) & HWCAP_AES) ? JNI_TRUE : JNI_FALSE;
#elif defined(__x86_64__) || defined(__i386__)
  return __builtin_cpu_supports("aes") ? JNI_TRUE : JNI_FALSE;
#else
  return JNI_FALSE;
#endif
}
