package com.syvonix.lib.applet.modules.report.model

/**
 * 通用上报记录的扩展信息
 */
class ExtendInfo
