/*
 * Stand-in for the label-printer SDK's native library libLWPrint (outside code). Each native
 * method of CommandFilter, BarcodeGenerator and BarcodeGeneratorCODE128 hands its work to the
 * static methods of lwprint.stub.CommandFilterNative and lwprint.stub.BarcodeNative (stubs/java),
 * which build the printer commands and the bar patterns.
 */
#include <jni.h>
#include <string.h>

#define FILTER "lwprint/stub/CommandFilterNative"
#define BARCODE "lwprint/stub/BarcodeNative"

static jmethodID method(JNIEnv *env, jclass *cls, const char *className, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, className);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static jlong handle(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetLongField(env, thiz, (*env)->GetFieldID(env, cls, "mNativeObject", "J"));
}

/* CommandFilter */

JNIEXPORT void JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeInit(JNIEnv *env, jobject thiz) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "init", "()J");
    if (m == NULL) return;
    jlong h = (*env)->CallStaticLongMethod(env, cls, m);
    jclass own = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, own, "mNativeObject", "J"), h);
}

JNIEXPORT void JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeTerm(JNIEnv *env, jobject thiz) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "term", "(J)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, handle(env, thiz));
}

JNIEXPORT void JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeSetPrintParameter(JNIEnv *env, jobject thiz, jobject map) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "setPrintParameter", "(JLjava/util/Map;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, handle(env, thiz), map);
}

JNIEXPORT void JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeSetLWStatus(JNIEnv *env, jobject thiz, jobject map) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "setLWStatus", "(JLjava/util/Map;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, handle(env, thiz), map);
}

JNIEXPORT jint JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeMakeJobEnvironmentCommand(JNIEnv *env, jobject thiz, jbyteArray command) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "makeJobEnvironmentCommand", "(J[B)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, handle(env, thiz), command);
}

JNIEXPORT jint JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeMakePageEnvironmentCommand(JNIEnv *env, jobject thiz,
        jbyteArray command, jint rasterHeight, jint rasterWidth, jint topMargin, jint commandLevel) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "makePageEnvironmentCommand", "(J[BIIII)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, handle(env, thiz), command, rasterHeight, rasterWidth, topMargin, commandLevel);
}

JNIEXPORT jint JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeMakePacket(JNIEnv *env, jobject thiz,
        jint cmd, jbyteArray packet, jbyteArray temp, jbyteArray infoId, jboolean accessing, jbyteArray localIp) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "makePacket", "(I[B[B[BZ[B)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, cmd, packet, temp, infoId, accessing, localIp);
}

JNIEXPORT jint JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeOperationFromStatus(JNIEnv *env, jobject thiz,
        jint demand, jint phase, jint status, jint error, jint model) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "operationFromStatus", "(JIIIII)I");
    return m == NULL ? 255 : (*env)->CallStaticIntMethod(env, cls, m, handle(env, thiz), demand, phase, status, error, model);
}

JNIEXPORT jint JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeTapeWidthFromLWStatusTWCode(JNIEnv *env, jobject thiz, jint code) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "tapeWidthFromTWCode", "(I)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, code);
}

JNIEXPORT jint JNICALL Java_com_epson_lwprint_sdk_core_command_CommandFilter_nativeBitmapToRaster(JNIEnv *env, jobject thiz,
        jint width, jint height, jbyteArray pixels, jbyteArray output) {
    jclass cls;
    jmethodID m = method(env, &cls, FILTER, "bitmapToRaster", "(II[B[B)I");
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, width, height, pixels, output);
}

/* Barcodes: the Java side answers the bit count in the first four bytes (big-endian), which the
 * library keeps in the generator's mBarcodeSize, followed by the bit plane it returns. */

static jbyteArray barcodeResult(JNIEnv *env, jobject thiz, jbyteArray answer) {
    if (answer == NULL) return NULL;
    jsize length = (*env)->GetArrayLength(env, answer);
    if (length < 4) return NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, answer, NULL);
    jint bits = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    jbyteArray data = (*env)->NewByteArray(env, length - 4);
    (*env)->SetByteArrayRegion(env, data, 0, length - 4, bytes + 4);
    (*env)->ReleaseByteArrayElements(env, answer, bytes, JNI_ABORT);
    jclass generator = (*env)->FindClass(env, "com/epson/lwprint/sdk/barcode/BarcodeGenerator");
    (*env)->SetIntField(env, thiz, (*env)->GetFieldID(env, generator, "mBarcodeSize", "I"), bits);
    return data;
}

JNIEXPORT jbyteArray JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGenerator_nativeGetBarcodeData(JNIEnv *env, jobject thiz,
        jbyteArray code, jint type, jint ratio, jboolean checkDigit) {
    jclass cls;
    jmethodID m = method(env, &cls, BARCODE, "barcodeData", "([BIIZ)[B");
    if (m == NULL) return NULL;
    jbyteArray answer = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, code, type, ratio, checkDigit);
    return barcodeResult(env, thiz, answer);
}

JNIEXPORT jbyte JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGenerator_nativeGetCheckDigit(JNIEnv *env, jobject thiz, jbyteArray code, jint type) {
    jclass cls;
    jmethodID m = method(env, &cls, BARCODE, "checkDigit", "([BI)B");
    return m == NULL ? 0 : (*env)->CallStaticByteMethod(env, cls, m, code, type);
}

JNIEXPORT jbyte JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGeneratorCODE128_nativeGetCheckDigitCode128(JNIEnv *env, jobject thiz, jbyteArray code) {
    jclass cls;
    jmethodID m = method(env, &cls, BARCODE, "checkDigitCode128", "([B)B");
    return m == NULL ? 0 : (*env)->CallStaticByteMethod(env, cls, m, code);
}

JNIEXPORT jbyteArray JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGeneratorCODE128_nativeGetBarcodeDataCode128(JNIEnv *env, jobject thiz,
        jbyteArray code, jint ratio, jint dot) {
    jclass cls;
    jmethodID m = method(env, &cls, BARCODE, "barcodeDataCode128", "([BII)[B");
    if (m == NULL) return NULL;
    jbyteArray answer = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, m, code, ratio, dot);
    return barcodeResult(env, thiz, answer);
}
