/*
 * Report request that inherits BaseReq.generateSign, so its sign covers only timestamp and uuid.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.CommonReportRecord

data class CommonReportReq(
    val data: CommonReportRecord,
    val exp: CommonReportExp = CommonReportExp()
) : BaseReq()
