package com.syvonix.lib.applet.rest.model

/**
 * 通用上报请求的扩展信息
 */
class CommonReportExp
