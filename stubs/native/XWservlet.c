/*
 * Stand-in for the native library XWservlet, which can't be had: each JNI function only hands its
 * arguments, the calling ZaldenorLib object first, to the static Java method of the same name in stubs/java.
 */
#include <jni.h>

/* Finds the static stand-in method; when it is missing, a Java exception is pending and -1 or NULL returns. */
static jmethodID stub(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *c)
{
    *c = (*env)->FindClass(env, cls);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

/* stubs.xwservlet.XWservlet */
JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_init_1jni_1log(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "init_jni_log", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI)V", &c);
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_check_1license(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "check_license", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1SetServerKeyPWD(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "set_SetServerKeyPWD", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[BI)V", &c);
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1SetServerKeyPWD_1HSM(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jint a3, jbyteArray a4, jbyteArray a5, jint a6)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "set_SetServerKeyPWD_HSM", "(Lzaldenor/crypto/jni/ZaldenorLib;I[BII[B[BI)V", &c);
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1TSACertificate(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "set_TSACertificate", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B[B[B)V", &c);
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1acc_1dn_1list(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "set_acc_dn_list", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)V", &c);
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1SetAuthorityCode(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "set_SetAuthorityCode", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI)V", &c);
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_set_1SetUseRmpAgent(JNIEnv *env, jobject self, jint a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "set_SetUseRmpAgent", "(Lzaldenor/crypto/jni/ZaldenorLib;I)V", &c);
    if (m != NULL)
        (*env)->CallStaticVoidMethod(env, c, m, self, a0);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_setSocketTimeOut_1SFRA(JNIEnv *env, jobject self, jint a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "setSocketTimeOut_SFRA", "(Lzaldenor/crypto/jni/ZaldenorLib;I)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_setSocketTimeOut_1ZaldenorCA(JNIEnv *env, jobject self, jint a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "setSocketTimeOut_ZaldenorCA", "(Lzaldenor/crypto/jni/ZaldenorLib;I)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_setSocketTimeOut_1LDAP(JNIEnv *env, jobject self, jint a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "setSocketTimeOut_LDAP", "(Lzaldenor/crypto/jni/ZaldenorLib;I)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_urlEnc(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "urlEnc", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_urlDec(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "urlDec", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_hexDec(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "hexDec", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_base64Enc(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "base64Enc", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_base64Dec(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "base64Dec", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_getHash(JNIEnv *env, jobject self, jint a0, jbyteArray a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "getHash", "(Lzaldenor/crypto/jni/ZaldenorLib;I[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_getRamdomMessage(JNIEnv *env, jobject self, jint a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "getRamdomMessage", "(Lzaldenor/crypto/jni/ZaldenorLib;I)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jlong JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_UTCTime(JNIEnv *env, jobject self)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "UTCTime", "(Lzaldenor/crypto/jni/ZaldenorLib;)J", &c);
    return m == NULL ? -1 : (*env)->CallStaticLongMethod(env, c, m, self);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_getServerCertPem(JNIEnv *env, jobject self)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "getServerCertPem", "(Lzaldenor/crypto/jni/ZaldenorLib;)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockEnc(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "blockEnc", "(Lzaldenor/crypto/jni/ZaldenorLib;II[B[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockEnc2(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "blockEnc2", "(Lzaldenor/crypto/jni/ZaldenorLib;II[B[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockDec(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "blockDec", "(Lzaldenor/crypto/jni/ZaldenorLib;II[B[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockDec2(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "blockDec2", "(Lzaldenor/crypto/jni/ZaldenorLib;II[B[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockEncFile(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "blockEncFile", "(Lzaldenor/crypto/jni/ZaldenorLib;II[B[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_blockDecFile(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/XWservlet", "blockDecFile", "(Lzaldenor/crypto/jni/ZaldenorLib;II[B[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

/* stubs.xwservlet.Envelope */
JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_extractCertInfo(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "extractCertInfo", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_VerifyCertificate(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jbyteArray a4, jbyteArray a5, jint a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "VerifyCertificate", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[BI[B[BI[B[B[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "envelopeData", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeDataCMS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "envelopeDataCMS", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_multiCertsEnvDataCMS(JNIEnv *env, jobject self, jobjectArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "multiCertsEnvDataCMS", "(Lzaldenor/crypto/jni/ZaldenorLib;[[B[BI)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "keKeyEnvelopeData", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeDataCMS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "keKeyEnvelopeDataCMS", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyDeEnvelopeData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "keKeyDeEnvelopeData", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyEnvelopeDataEx(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jboolean a3)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "keKeyEnvelopeDataEx", "(Lzaldenor/crypto/jni/ZaldenorLib;[BI[BZ)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_keKeyDeEnvelopeDataEx(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "keKeyDeEnvelopeDataEx", "(Lzaldenor/crypto/jni/ZaldenorLib;[BI[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_deEnvelopeData(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "deEnvelopeData", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeFile_1stream(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jboolean a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Envelope", "envelopeFile_stream", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BZ)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2);
}

/* stubs.xwservlet.Signing */
JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_genSignature(JNIEnv *env, jobject self, jbyteArray a0, jint a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "genSignature", "(Lzaldenor/crypto/jni/ZaldenorLib;[BI)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifySignature(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jbyteArray a3)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "verifySignature", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2, jint a3, jint a4)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "signFile", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BIII)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signFileMulti(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jint a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "signFileMulti", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[BI)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_signFileMultiWithKey(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jint a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "signFileMultiWithKey", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B[B[BI)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_detachedFileSignCombine(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "detachedFileSignCombine", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_addFileTimeStampMsg(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jint a4, jint a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "addFileTimeStampMsg", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[BIII)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_getSignedDataFromFile(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "getSignedDataFromFile", "(Lzaldenor/crypto/jni/ZaldenorLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyFile(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4, jbyteArray a5, jbyteArray a6, jint a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jint a13, jint a14)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "verifyFile", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B[BI[B[BI[B[B[B[B[BII)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyFileMulti(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "verifyFileMulti", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyFileMultiS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "verifyFileMultiS", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyMessage(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4, jbyteArray a5, jbyteArray a6, jint a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jint a13, jint a14)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "verifyMessage", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B[BI[B[BI[B[B[B[B[BII)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyMessageM(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "verifyMessageM", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_verifyMultiSignMessage(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jint a3, jbyteArray a4, jbyteArray a5, jint a6, jbyteArray a7)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "verifyMultiSignMessage", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[BI[B[BI[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_AnySignIntegrity(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "AnySignIntegrity", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_mergeSignedFileData(JNIEnv *env, jobject self, jbyteArray a0, jobjectArray a1, jobjectArray a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "mergeSignedFileData", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[[B[[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_virtualIDVerify(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "virtualIDVerify", "(Lzaldenor/crypto/jni/ZaldenorLib;[BI[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_virtualIDVerifyS(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "virtualIDVerifyS", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_virtualIDVerifyEx(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2, jbyteArray a3, jint a4)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/Signing", "virtualIDVerifyEx", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B[B[BI)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4);
}

/* stubs.xwfiletool.XWfileTool */
JNIEXPORT jbyteArray JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_envelopeBinData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwfiletool/XWfileTool", "envelopeBinData", "(Lzaldenor/crypto/jni/ZaldenorLib;[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1);
}

/* stubs.xwservlet.RA */
JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerNewUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, jbyteArray a19)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "registerNewUser", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerRenewUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, jbyteArray a19)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "registerRenewUser", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerUpdateUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10, jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14, jbyteArray a15, jbyteArray a16, jbyteArray a17, jbyteArray a18, jbyteArray a19)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "registerUpdateUser", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17, a18, a19);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_registerNlNewUser(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "registerNlNewUser", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_modifyCertStatus(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jint a7, jint a8)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "modifyCertStatus", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[BII)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewCertificate(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jint a7, jint a8, jint a9, jint a10)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "viewCertificate", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[BIIII)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewCertificateNew(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jint a7, jint a8, jint a9, jint a10)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "viewCertificateNew", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[BIIII)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewRegisterUserResult(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "viewRegisterUserResult", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_changeUserID(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "changeUserID", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_forceRevokeCertificate(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jint a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "forceRevokeCertificate", "(Lzaldenor/crypto/jni/ZaldenorLib;[BI[B[B[BI)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_authDataView(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "authDataView", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_certIssueConfirm(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "certIssueConfirm", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_viewUserStatus(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jint a5, jint a6)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "viewUserStatus", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[BII)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_zaldenor_crypto_jni_ZaldenorLib_offLimitsIssued(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwservlet/RA", "offLimitsIssued", "(Lzaldenor/crypto/jni/ZaldenorLib;[BII[B[B)I", &c);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, c, m, self, a0, a1, a2, a3, a4);
}
