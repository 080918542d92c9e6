/*
 * An activity that only runs the base onCreate and sets no content.
 */
package com.syvonix.finosprite

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class BottomSheetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
