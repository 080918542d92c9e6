package com.syvonix.lib.applet.rest.model

/**
 * 请求的混淆信息
 */
class Exp
