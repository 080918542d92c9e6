/*
 * Builds a tab bar from a one-pixel top border, a horizontal row of TabItem views sharing the
 * float window width equally, and, for top tab bars, a one-pixel bottom border. Clicking an item
 * reports its index and info to the optional TabBarListener. The update methods rewrite an item's
 * TabItemInfo and rebind it, and selectTab marks the item whose page path matches. When the config
 * asks for a custom tab bar, this view is still built but hidden.
 */
package app.chat.tabbar;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.util.CommonUtilsKt;
import app.applet.load.FinAppState;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.model.TabItemInfo;

import java.util.List;

public class TabBarView extends LinearLayout {
    /**
     * Item marked by the last matching selectTab; null until a page path matches.
     */
    public TabItem currentTabItemView;
    public TabBarListener tabBarListener;
    public LinearLayout itemContainer;

    public TabBarView(Context context, AppConfig appConfig) {
        super(context);
        setup(context, appConfig.isTopTabBar(), appConfig.getTabBarBorderStyle(),
                appConfig.getTabBarBackgroundColor(), appConfig.getTabItemList(),
                appConfig.getMiniAppSourcePath(context));

        // custom tabbar 为true 时隐藏默认tabbar
        if (appConfig.isCustomTabBar()) {
            setVisibility(View.GONE);
        }
    }

    public TabItem getCurrentTabItemView() {
        return currentTabItemView;
    }

    public void setTabBarListener(TabBarListener listener) {
        tabBarListener = listener;
    }

    /**
     * The flag named selected is passed to each TabItem.bind as its top flag and also adds the
     * bottom border line.
     */
    public TabBarView(Context context, boolean selected, String borderStyle, String backgroundColor,
                      List<TabItemInfo> items, String iconBasePath) {
        super(context);
        setup(context, selected, borderStyle, backgroundColor, items, iconBasePath);
    }

    public final void setup(Context context, boolean selected, String borderStyle, String backgroundColor,
                       List<TabItemInfo> items, String iconBasePath) {
        setOrientation(VERTICAL);

        // black and white map to hex, while null or any value not starting with # falls back to
        // #f8f8f8; e.g. "red" becomes "#f8f8f8", and values starting with # pass through
        // unchanged.
        if (backgroundColor == null) {
            backgroundColor = "#f8f8f8";
        } else {
            if ("black".equals(backgroundColor)) {
                backgroundColor = "#000000";
            } else if ("white".equals(backgroundColor)) {
                backgroundColor = "#ffffff";
            } else if (!backgroundColor.startsWith("#")) {
                backgroundColor = "#f8f8f8";
            }
        }

        // With no items, only the orientation is set: no background, borders or itemContainer are
        // created, so itemContainer stays null, which the update methods check.
        if (items == null || items.isEmpty()) {
            return;
        }

        setBackgroundColor(CommonUtilsKt.parseColor(backgroundColor));

        View borderView = new View(context);
        borderView.setBackgroundColor(CommonUtilsKt.parseColor(borderStyle));
        // The border id lets updateStyle find this line again later.
        borderView.setId(R.id.border);
        addView(borderView, new LayoutParams(LayoutParams.MATCH_PARENT, 1));

        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(HORIZONTAL);

        int len = items.size();
        // E.g. a width of 1080 with 7 items gives 154 px each and a remainder of 2, so 1 px of
        // padding on each side centres the row.
        int itemWidth = CommonUtilsKt.getFloatWindowWidth(context) / len;
        int last = CommonUtilsKt.getFloatWindowWidth(context) % len;
        itemContainer.setPadding(last / 2, 0, last / 2, 0);
        addView(itemContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < len; i++) {
            TabItemInfo item = items.get(i);
            TabItem tabItem = new TabItem(context, iconBasePath);
            tabItem.bind(selected, item);

            // The loop index is copied into a final local so the click listener keeps this item's
            // position.
            final int index = i;
            tabItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabItem tabItemView = (TabItem) v;
                    tabItemView.getPagePath();

                    if (tabBarListener != null) {
                        tabBarListener.onTabSelected(index, item);
                    }
                }
            });

            itemContainer.addView(tabItem, new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
        }

        // Top tab bars get a second border line below the items, in the same border color.
        if (selected) {
            View view = new View(context);
            view.setBackgroundColor(CommonUtilsKt.parseColor(borderStyle));
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
    }


    /**
     * Each argument applies only when non-null and non-empty; colors are written into each item's
     * TabItemInfo, and rebinding keeps the item's existing top flag.
     */
    public void updateStyle(String color, String selectedColor, String backgroundColor, String borderStyle) {
        if (backgroundColor != null && !backgroundColor.isEmpty()) {
            setBackgroundColor(CommonUtilsKt.parseColor(backgroundColor));
        }

        if (borderStyle != null && !borderStyle.isEmpty()) {
            View border = findViewById(R.id.border);
            border.setBackgroundColor(CommonUtilsKt.parseColor(borderStyle));
        }

        if (itemContainer == null) return;

        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            TabItem tabItem = (TabItem) itemContainer.getChildAt(i);
            TabItemInfo itemInfo = tabItem.getInfo();
            if (color != null && !color.isEmpty()) {
                itemInfo.color = color;
            }
            if (selectedColor != null && !selectedColor.isEmpty()) {
                itemInfo.selectedColor = selectedColor;
            }
            tabItem.bind(tabItem.isTop(), itemInfo);
        }
    }

    /**
     * name applies whenever it is non-null, so an empty string clears the label, while icon paths
     * must also be non-empty; index must be an existing child position.
     */
    public void updateTabItem(int index, String name, String iconPath, String selectedIconPath) {
        if (itemContainer == null) return;

        TabItem tabItem = (TabItem) itemContainer.getChildAt(index);
        TabItemInfo itemInfo = tabItem.getInfo();
        if (name != null) {
            itemInfo.text = name;
        }
        if (iconPath != null && !iconPath.isEmpty()) {
            itemInfo.iconPath = iconPath;
        }
        if (selectedIconPath != null && !selectedIconPath.isEmpty()) {
            itemInfo.selectedIconPath = selectedIconPath;
        }
        tabItem.bind(tabItem.isTop(), itemInfo);
    }

    public void setTabItemDot(int index, boolean hasDot) {
        if (itemContainer == null) return;

        TabItem tabItem = (TabItem) itemContainer.getChildAt(index);
        tabItem.setDot(hasDot);
    }

    /**
     * Returns quietly when getChildAt finds no child at the index.
     */
    public void setTabItemBadge(int index, String text) {
        if (itemContainer == null) return;

        TabItem tabItem = (TabItem) itemContainer.getChildAt(index);
        if (tabItem == null) return;

        tabItem.setBadge(text);
    }

    /**
     * Selects every item whose page path equals pagePath and deselects the rest; if several match,
     * the last one becomes current, and currentTabItemView is unchanged when none match.
     */
    public void selectTab(String pagePath) {
        int c = itemContainer.getChildCount();
        for (int i = 0; i < c; i++) {
            TabItem tabItem = (TabItem) itemContainer.getChildAt(i);
            if (TextUtils.equals(pagePath, tabItem.getPagePath())) {
                tabItem.setSelected(true);
                currentTabItemView = tabItem;
            } else {
                tabItem.setSelected(false);
            }
        }
    }

    public void updateItemWidths(int orientation) {
        int count = itemContainer.getChildCount();
        int width;
        boolean floatModel = FinAppState.finAppConfig.isFloatModel();
        // In landscape, unless the app is in float mode, the status bar height is added to the
        // width that gets split.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && !floatModel) {
            width = CommonUtilsKt.getFloatWindowWidth(getContext()) + CommonUtilsKt.getStatusBarHeight(getContext());
        } else {
            width = CommonUtilsKt.getFloatWindowWidth(getContext());
        }
        // Same split as setup: an equal share per item, with the remainder divided as side
        // padding.
        int itemWidth = width / count;
        int last = width % count;
        itemContainer.setPadding(last / 2, 0, last / 2, 0);

        for (int i = 0; i < count; i++) {
            TabItem item = (TabItem) itemContainer.getChildAt(i);
            LayoutParams params = (LayoutParams) item.getLayoutParams();
            // New widths are written into each item's existing layout params object.
            params.width = itemWidth;
        }
    }


    public interface TabBarListener {
        void onTabSelected(int position, TabItemInfo itemInfo);
    }
}
