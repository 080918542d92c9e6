/*
 * Holds one tab's page path, label, colours and icon paths, plus two marker strings for a default
 * page path and a default icon path.
 */
package com.syvonix.lib.applet.model;

public class TabItemInfo {
    public String pagePath;
    public String text;
    public String color;
    public String selectedColor;
    public String iconPath;
    public String selectedIconPath;

    public static final String DEFAULT_PAGE_PATH = "fin_applet_default_page_path";
    public static final String DEFAULT_ICON_PATH = "fin_applet_default_icon_path";
}
