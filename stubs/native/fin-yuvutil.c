/*
 * Stand-in for the native YUV library "fin-yuvutil" that com.syvonix.lib.applet.media.YuvUtil loads:
 * one JNI function for each of YuvUtil's external funs (called members only), handing the work on to
 * libyuv. Frames are tightly packed I420 (Y, then U, then V; chroma planes (w+1)/2 x (h+1)/2), NV12
 * (Y, then interleaved UV) or NV21 (Y, then interleaved VU).
 */
// LIBS: -lyuv
#include <jni.h>
#include <stdint.h>
#include <libyuv/convert.h>
#include <libyuv/convert_from.h>
#include <libyuv/planar_functions.h>
#include <libyuv/rotate.h>
#include <libyuv/scale.h>

static int i420_size(int width, int height) {
    return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
}

static int throw_illegal(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
    return 0;
}

/* Both arrays must be present and hold at least the given byte counts. */
static int check(JNIEnv *env, jbyteArray src, int src_len, jbyteArray dst, int dst_len) {
    if (src == NULL || dst == NULL) return throw_illegal(env, "src and dst must not be null");
    if (src_len <= 0 || dst_len <= 0) return throw_illegal(env, "width and height must be positive");
    if ((*env)->GetArrayLength(env, src) < src_len) return throw_illegal(env, "src is too small for its size");
    if ((*env)->GetArrayLength(env, dst) < dst_len) return throw_illegal(env, "dst is too small for its size");
    return 1;
}

/* The plane pointers of a packed I420 frame. */
typedef struct {
    uint8_t *y, *u, *v;
    int stride_y, stride_uv;
} I420;

static I420 planes(uint8_t *base, int width, int height) {
    I420 p;
    p.stride_y = width;
    p.stride_uv = (width + 1) / 2;
    p.y = base;
    p.u = base + width * height;
    p.v = p.u + p.stride_uv * ((height + 1) / 2);
    return p;
}

/*
 * Arguments in the order YuvUtil declares them and CenterCrop passes them: the size of the cut, then the offset of
 * its top-left corner in the source (both even, so the chroma planes line up).
 */
JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvCropI420(
        JNIEnv *env, jobject thiz, jbyteArray src, jint srcWidth, jint srcHeight, jbyteArray dst,
        jint dstWidth, jint dstHeight, jint left, jint top) {
    if (!check(env, src, i420_size(srcWidth, srcHeight), dst, i420_size(dstWidth, dstHeight))) return;
    if (left < 0 || top < 0 || left + dstWidth > srcWidth || top + dstHeight > srcHeight) {
        throw_illegal(env, "crop region lies outside the source");
        return;
    }
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    I420 sp = planes((uint8_t *) s, srcWidth, srcHeight);
    I420 dp = planes((uint8_t *) d, dstWidth, dstHeight);
    I420Copy(sp.y + top * sp.stride_y + left, sp.stride_y,
             sp.u + (top / 2) * sp.stride_uv + left / 2, sp.stride_uv,
             sp.v + (top / 2) * sp.stride_uv + left / 2, sp.stride_uv,
             dp.y, dp.stride_y, dp.u, dp.stride_uv, dp.v, dp.stride_uv,
             dstWidth, dstHeight);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvI420ToNV21(
        JNIEnv *env, jobject thiz, jbyteArray src, jint width, jint height, jbyteArray dst) {
    if (!check(env, src, i420_size(width, height), dst, i420_size(width, height))) return;
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    I420 sp = planes((uint8_t *) s, width, height);
    I420ToNV21(sp.y, sp.stride_y, sp.u, sp.stride_uv, sp.v, sp.stride_uv,
               (uint8_t *) d, width, (uint8_t *) d + width * height, 2 * ((width + 1) / 2),
               width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvMirrorI420LeftRight(
        JNIEnv *env, jobject thiz, jbyteArray src, jint width, jint height, jbyteArray dst) {
    if (!check(env, src, i420_size(width, height), dst, i420_size(width, height))) return;
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    I420 sp = planes((uint8_t *) s, width, height);
    I420 dp = planes((uint8_t *) d, width, height);
    I420Mirror(sp.y, sp.stride_y, sp.u, sp.stride_uv, sp.v, sp.stride_uv,
               dp.y, dp.stride_y, dp.u, dp.stride_uv, dp.v, dp.stride_uv, width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvNV12ToI420(
        JNIEnv *env, jobject thiz, jbyteArray src, jint width, jint height, jbyteArray dst) {
    if (!check(env, src, i420_size(width, height), dst, i420_size(width, height))) return;
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    I420 dp = planes((uint8_t *) d, width, height);
    NV12ToI420((uint8_t *) s, width, (uint8_t *) s + width * height, 2 * ((width + 1) / 2),
               dp.y, dp.stride_y, dp.u, dp.stride_uv, dp.v, dp.stride_uv, width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

/*
 * degrees is clockwise and any multiple of 90 (negative too); libyuv's RotationMode values are the
 * degrees themselves (kRotate0/90/180/270). For 90 and 270 the result is height x width.
 */
JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvRotateI420(
        JNIEnv *env, jobject thiz, jbyteArray src, jint width, jint height, jbyteArray dst, jint degrees) {
    if (!check(env, src, i420_size(width, height), dst, i420_size(width, height))) return;
    int mode = ((degrees % 360) + 360) % 360;
    if (mode % 90 != 0) {
        throw_illegal(env, "degrees must be a multiple of 90");
        return;
    }
    int dst_width = (mode == kRotate90 || mode == kRotate270) ? height : width;
    int dst_height = (mode == kRotate90 || mode == kRotate270) ? width : height;
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    I420 sp = planes((uint8_t *) s, width, height);
    I420 dp = planes((uint8_t *) d, dst_width, dst_height);
    I420Rotate(sp.y, sp.stride_y, sp.u, sp.stride_uv, sp.v, sp.stride_uv,
               dp.y, dp.stride_y, dp.u, dp.stride_uv, dp.v, dp.stride_uv,
               width, height, (enum RotationMode) mode);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

/*
 * mode is libyuv's FilterMode: 0 nearest (kFilterNone), 1 horizontal linear (kFilterLinear),
 * 2 bilinear (kFilterBilinear), 3 box (kFilterBox).
 */
JNIEXPORT void JNICALL Java_com_syvonix_lib_applet_media_YuvUtil_yuvScaleI420(
        JNIEnv *env, jobject thiz, jbyteArray src, jint width, jint height, jbyteArray dst,
        jint dstWidth, jint dstHeight, jint mode) {
    if (!check(env, src, i420_size(width, height), dst, i420_size(dstWidth, dstHeight))) return;
    if (mode < kFilterNone || mode > kFilterBox) {
        throw_illegal(env, "mode must be 0 (none), 1 (linear), 2 (bilinear) or 3 (box)");
        return;
    }
    jbyte *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    jbyte *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    I420 sp = planes((uint8_t *) s, width, height);
    I420 dp = planes((uint8_t *) d, dstWidth, dstHeight);
    I420Scale(sp.y, sp.stride_y, sp.u, sp.stride_uv, sp.v, sp.stride_uv, width, height,
              dp.y, dp.stride_y, dp.u, dp.stride_uv, dp.v, dp.stride_uv, dstWidth, dstHeight,
              (enum FilterMode) mode);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}
