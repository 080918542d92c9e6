package com.syvonix.lib.applet.rest.model

import f.e.c.o
import f.e.c.x.c

data class CustomData(
    @c("detailDescription") val detailDescription: String?,
    @c("sourceFile") val sourceFile: List<SourceFile>?,
    @c("versionDescription") val versionDescription: String?,
    @c("appRuntimeDomain") val appRuntimeDomain: AppRuntimeDomain?,
    @c("menuInfo") val menuInfo: MenuInfo?,
    @c("apiInfo") val apiInfo: List<Api>?,
    @c("extConfig") val extConfig: o?
)
