/*
 * One tab-bar cell inflated from a layout holding an icon, label, badge and dot. bind stores the
 * TabItemInfo, applies top or bottom styling, and shows the icon only when the info has an icon
 * path. setSelected then picks the normal or selected color and icon from the info, converts rgb()
 * and rgba() colors to hex, and loads the icon asynchronously, posting the bitmap back through
 * ImageLoadRunnable.
 */
package app.chat.tabbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.CommonUtilsKt;
import app.image.BitmapLoadCallback;
import app.image.ImageLoader;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.widget.BadgeView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabItem extends LinearLayout {

    public boolean top;
    public ImageView iconView;
    public TextView nameView;
    public BadgeView badgeView;
    public View dotView;
    public TabItemInfo info;
    public String iconBasePath;

    public TabItem(Context context, String iconBasePath) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        inflate(context, R.layout.fin_applet_tab_item, this);

        iconView = findViewById(R.id.item_icon);
        nameView = findViewById(R.id.item_name);
        badgeView = findViewById(R.id.item_badge);
        dotView = findViewById(R.id.dot);

        this.iconBasePath = iconBasePath;
    }

    /**
     * Static accessor used by ImageLoadRunnable and the icon load callback.
     */
    public static ImageView getIconView(TabItem tabItem) {
        return tabItem.iconView;
    }

    public TabItemInfo getInfo() {
        return info;
    }

    /**
     * Returns an empty string before bind, so TabBarView.selectTab compares against "" rather than
     * null.
     */
    public String getPagePath() {
        return info != null ? info.pagePath : "";
    }

    public void setBadge(String text) {
        badgeView.setText(text);
    }

    public void setDot(boolean hasDot) {
        dotView.setVisibility(hasDot ? VISIBLE : GONE);
    }

    public boolean isTop() {
        return top;
    }

    /**
     * Top tabs hide the icon and use the larger text size; both variants use the same vertical
     * padding, and the text size is applied in pixels because the dimension is read as pixels.
     */
    private void setTop(boolean top) {
        this.top = top;

        int padding;
        int nameSize;
        if (top) {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_s);
            nameSize = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_l);
            iconView.setVisibility(GONE);
        } else {
            padding = getResources().getDimensionPixelSize(R.dimen.tab_bar_padding_s);
            nameSize = getResources().getDimensionPixelSize(R.dimen.tab_bar_text_size_s);
            iconView.setVisibility(VISIBLE);
        }

        setPadding(0, padding, 0, padding);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Before bind there is no info, so only the view's selected state changes.
        if (info == null) return;
        String color;
        String path;
        if (selected) {
            color = info.selectedColor;
            path = info.selectedIconPath;
        } else {
            color = info.color;
            path = info.iconPath;
        }
        // E.g. "rgba(255, 0, 0, 128)" becomes "#ff000080"; only whole-number components match, so
        // "rgba(0,0,0,0.5)" falls back to #f8f8f8.
        if (color.startsWith("rgba")) {
            Pattern pattern = Pattern.compile("rgba *\\( *([0-9]+), *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
            Matcher matcher  = pattern.matcher(color);
            if (matcher.matches()) {
                color = String.format("#%02x%02x%02x%02x", Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
            } else {
                color = "#f8f8f8";
            }
        } else if (color.startsWith("rgb")) {
            Pattern pattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
            Matcher matcher  = pattern.matcher(color);
            if (matcher.matches()) {
                color = String.format("#%02x%02x%02x", Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
            } else {
                color = "#f8f8f8";
            }
        }
        // An empty color falls back to #676767.
        if (TextUtils.isEmpty(color)) {
            color = "#676767";
        }
        nameView.setTextColor(CommonUtilsKt.parseColor(color));
        nameView.setText(info.text);
        // The icon is only set while it is visible, which bind decides from the info's icon paths.
        if (iconView.getVisibility() == VISIBLE) {
            // This path selects a built-in drawable instead of loading a file.
            if ("fin_applet_default_icon_path".equals(path)) {
                iconView.setImageResource(R.drawable.fin_applet_more_menu_item_back_to_home);
            } else {
                // The icon path is appended to iconBasePath, and the loaded bitmap is applied
                // through post on the icon view; on failure the icon is left unchanged.
                ImageLoader.Companion.with(this.getContext()).load(iconBasePath + path, new BitmapLoadCallback() {
                    @Override
                    public void onLoadSuccess(Bitmap data) {
                        TabItem.getIconView(TabItem.this).post(new ImageLoadRunnable(TabItem.this, data));
                    }

                    @Override
                    public void onLoadFailure() {

                    }
                });
            }
        }
    }

    /**
     * bind sets no colors and loads no icons, since both happen in setSelected, so setSelected
     * must run after bind before they appear. The icon visibility chosen here overrides the one
     * setTop set, so a top tab with an icon path still shows its icon.
     */
    public void bind(boolean top, TabItemInfo info) {
        setTop(top);
        this.info = info;
        nameView.setText(this.info.text);

        // This cast requires the label's parent in the inflated layout to be a RelativeLayout.
        RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();

        // Without any icon path the label gets 10dp margins above and below; otherwise it gets 5dp
        // above and none below.
        if (TextUtils.isEmpty(this.info.iconPath) && TextUtils.isEmpty(this.info.selectedIconPath)) {
            iconView.setVisibility(GONE);
            textLayoutParams.topMargin = CommonUtilsKt.viewDipToPx(this, 10);
            textLayoutParams.bottomMargin = CommonUtilsKt.viewDipToPx(this, 10);
        } else {
            iconView.setVisibility(VISIBLE);
            textLayoutParams.topMargin = CommonUtilsKt.viewDipToPx(this, 5);
            textLayoutParams.bottomMargin = CommonUtilsKt.viewDipToPx(this, 0);
        }
    }
}
