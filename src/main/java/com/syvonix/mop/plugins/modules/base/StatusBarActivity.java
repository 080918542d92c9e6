/*
 * Paints the status bar with the primary colour and picks the icon style from that colour's
 * brightness: dark icons on a light bar. The toolbar's home button acts as back.
 */
package com.syvonix.mop.plugins.modules.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.syvonix.mop.plugins.R;

public class StatusBarActivity extends AppCompatActivity {

    private boolean isLightColor(final int color) {
        // Weights red, green and blue by 0.299, 0.587 and 0.114; white gives darkness 0 and counts
        // as light, while pure red gives 0.701 and counts as dark.
        final double darkness = 1 - ((0.299 * Color.red(color)) + (0.587 * Color.green(color)) + (0.114 * Color.blue(color))) / 255;
        return (darkness < 0.5);
    }

    /**
     * Subclasses can override this to change both the bar colour and the icon choice.
     */
    public int getPrimaryColor() {
        return ContextCompat.getColor(this, R.color.colorPrimary);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在Android5.0及以上版本, 可以修改状态栏的颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int primaryColor = getPrimaryColor();
            getWindow().setStatusBarColor(primaryColor);
            // 在Android6.0及以上版本, 可以修改状态栏的字体
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLightColor(primaryColor)) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    // Setting only LAYOUT_STABLE replaces every visibility flag, which clears
                    // LIGHT_STATUS_BAR on a dark bar.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
