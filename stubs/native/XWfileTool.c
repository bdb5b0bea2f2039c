/*
 * Stand-in for the native library XWfileTool, which can't be had: each JNI function only hands its
 * arguments, the calling ZaldenorToolLib object first, to the static Java method of the same name in stubs/java.
 */
#include <jni.h>

/* Finds the static stand-in method; when it is missing, a Java exception is pending and -1 or NULL returns. */
static jmethodID stub(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *c)
{
    *c = (*env)->FindClass(env, cls);
    return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

/* stubs.xwfiletool.XWfileTool */
JNIEXPORT jbyteArray JNICALL Java_zaldenor_file_tool_jni_ZaldenorToolLib_readBinaryData(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwfiletool/XWfileTool", "readBinaryData", "(Lzaldenor/file/tool/jni/ZaldenorToolLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_file_tool_jni_ZaldenorToolLib_decryptPassword(JNIEnv *env, jobject self, jbyteArray a0)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwfiletool/XWfileTool", "decryptPassword", "(Lzaldenor/file/tool/jni/ZaldenorToolLib;[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_file_tool_jni_ZaldenorToolLib_decodePasswordKey(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwfiletool/XWfileTool", "decodePasswordKey", "(Lzaldenor/file/tool/jni/ZaldenorToolLib;[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_file_tool_jni_ZaldenorToolLib_deEnvelopeBinData(JNIEnv *env, jobject self, jbyteArray a0, jbyteArray a1, jbyteArray a2)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwfiletool/XWfileTool", "deEnvelopeBinData", "(Lzaldenor/file/tool/jni/ZaldenorToolLib;[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_file_tool_jni_ZaldenorToolLib_blockDec(JNIEnv *env, jobject self, jint a0, jint a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5)
{
    jclass c;
    jmethodID m = stub(env, "stubs/xwfiletool/XWfileTool", "blockDec", "(Lzaldenor/file/tool/jni/ZaldenorToolLib;II[B[B[B[B)[B", &c);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, a0, a1, a2, a3, a4, a5);
}
