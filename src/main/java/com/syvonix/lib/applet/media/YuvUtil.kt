package com.syvonix.lib.applet.media

/**
 * Thin Kotlin bindings to native YUV routines, where callers allocate dst. For I420 that is
 * width*height*3/2 bytes, so 640x480 needs 460800.
 */
internal object YuvUtil{

    /**
     *
    这个函数是用于对I420格式的视频图像进行裁剪操作。它接受以下参数：

    src: 输入的源图像数据（字节数组格式）。
    srcWidth: 源图像的宽度（以像素为单位）。
    srcHeight: 源图像的高度（以像素为单位）。
    dst: 输出的目标图像缓冲区，用于存储裁剪后的结果（字节数组格式）。
    dstWidth: 裁剪后的目标图像的宽度（以像素为单位）。
    dstHeight: 裁剪后的目标图像的高度（以像素为单位）。
    left: 裁剪区域的左上角的 X 坐标（以像素为单位）。
    top: 裁剪区域的左上角的 Y 坐标（以像素为单位）。
     */
    external fun yuvCropI420(
        src: ByteArray?,
        srcWidth: Int,
        srcHeight: Int,
        dst: ByteArray?,
        dstWidth: Int,
        dstHeight: Int,
        left: Int,
        top: Int
    )

    /**
     *
     * 这个函数用于将 I420 格式的视频图像转换为 NV21 格式。它接受以下参数：

     src: 输入的源图像数据（字节数组格式）。
     width: 源图像的宽度（以像素为单位）。
     height: 源图像的高度（以像素为单位）。
     dst: 输出的目标图像缓冲区，用于存储 NV21 格式的结果（字节数组格式）。
     */
    external fun yuvI420ToNV21(src: ByteArray?, width: Int, height: Int, dst: ByteArray?)

    /**
     *
     * 这个函数用于将 I420 格式的视频图像进行左右镜像翻转。它接受以下参数：

     src: 输入的源图像数据（字节数组格式）。
     width: 源图像的宽度（以像素为单位）。
     height: 源图像的高度（以像素为单位）。
     dst: 输出的目标图像缓冲区，用于存储左右镜像翻转后的结果（字节数组格式）。
     */
    external fun yuvMirrorI420LeftRight(src: ByteArray?, width: Int, height: Int, dst: ByteArray?)

    /**
     *
     * 这个函数用于将 NV12 格式的视频图像转换为 I420 格式。它接受以下参数：

     src: 输入的源图像数据（字节数组格式）。
     width: 源图像的宽度（以像素为单位）。
     height: 源图像的高度（以像素为单位）。
     dst: 输出的目标图像缓冲区，用于存储转换后的结果（字节数组格式）。
     */
    external fun yuvNV12ToI420(src: ByteArray?, width: Int, height: Int, dst: ByteArray?)

    /**
     *
     * 这个函数用于对 I420 格式的视频图像进行旋转操作。它接受以下参数：

     src: 输入的源图像数据（字节数组格式）。
     width: 源图像的宽度（以像素为单位）。
     height: 源图像的高度（以像素为单位）。
     dst: 输出的目标图像缓冲区，用于存储旋转后的结果（字节数组格式）。
     degrees: 旋转的角度（以度为单位）。
     */
    external fun yuvRotateI420(
        src: ByteArray?,
        width: Int,
        height: Int,
        dst: ByteArray?,
        degrees: Int
    )

    /**
     * 这个函数是用于对I420格式的视频图像进行缩放操作。它接受以下参数：

    src: 输入的源图像数据（字节数组格式）。
    width: 源图像的宽度（以像素为单位）。
    height: 源图像的高度（以像素为单位）。
    dst: 输出的目标图像缓冲区，用于存储缩放后的结果（字节数组格式）。
    dstWidth: 缩放后的目标图像的宽度（以像素为单位）。
    dstHeight: 缩放后的目标图像的高度（以像素为单位）。
    mode: 缩放模式，用于指定缩放的方式。
     */
    external fun yuvScaleI420(
        src: ByteArray?,
        width: Int,
        height: Int,
        dst: ByteArray?,
        dstWidth: Int,
        dstHeight: Int,
        mode: Int
    )

    /**
     * The native library must load before any external function here is called, and an object's
     * init runs on its first access.
     */
    init {
        // If the library is missing, loadLibrary throws UnsatisfiedLinkError, so the first access
        // to YuvUtil fails.
        System.loadLibrary("fin-yuvutil")
    }
}
