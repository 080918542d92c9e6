/*
 * Shows a bottom-sheet dialog built from fino_bottom_sheet_dialog on the given activity. Cancel
 * only closes it. The WeChat button closes it and broadcasts FINO_SHARE_TO_WECHAT inside this
 * package, and MainActivity turns that into a shareApi:doShare call to Flutter.
 */
package com.syvonix.finosprite

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialog

object BottomSheetModel {
    fun showBottomSheet(activity: Activity) {
        val dialog = BottomSheetDialog(activity)

        val dialogView = activity.layoutInflater.inflate(R.layout.fino_bottom_sheet_dialog, null)

        dialogView.findViewById<View>(R.id.finoCancel).setOnClickListener { dialog.dismiss() }
        dialog
            .findViewById<FrameLayout>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.finoWechat).setOnClickListener {
            dialog.dismiss()
            //发送到Flutter
            val intent = Intent()
            intent.action = FINO_SHARE_TO_WECHAT
            // Setting the package limits delivery to this app's own receivers, which also matches
            // MainActivity's non-exported receiver.
            intent.setPackage(activity.packageName)
            activity.sendBroadcast(intent)
        }

        dialog.setContentView(dialogView)
        dialog.show()
    }
}
