/*
 * Describes one item for a media viewer: a type matching one of the two constants, a url, an
 * optional poster and a menu flag. It implements Parcelable so it can travel inside an Intent or
 * Bundle. writeToParcel and the Parcel constructor must handle the four fields in the same order,
 * and CREATOR rebuilds instances through that constructor.
 */
package com.syvonix.lib.applet.modules.mediaviewer;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaViewerData implements Parcelable {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * The type is never checked against the two constants, so any int survives parceling
     * unchanged.
     */
    public int type;
    public String url;
    public String poster;
    public boolean showMenu;

    /**
     * poster stays null and showMenu stays false with this constructor.
     */
    public MediaViewerData(int type, String url) {
        this.type = type;
        this.url = url;
    }

    public MediaViewerData(int type, String url, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.showMenu = showMenu;
    }

    public MediaViewerData(int type, String url, String poster, boolean showMenu) {
        this.type = type;
        this.url = url;
        this.poster = poster;
        this.showMenu = showMenu;
    }

    public String getPoster() {
        return poster;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isShowMenu() {
        return showMenu;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeString(this.url);
        dest.writeString(this.poster);
        // The flag is stored as a single byte of 1 or 0 and read back as true for any non-zero
        // byte.
        dest.writeByte(this.showMenu ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the int, the two strings and the byte in the exact order writeToParcel wrote them;
     * changing the order on either side would shift every later value.
     */
    public MediaViewerData(Parcel in) {
        this.type = in.readInt();
        this.url = in.readString();
        this.poster = in.readString();
        this.showMenu = in.readByte() != 0;
    }

    /**
     * Android finds this static field by the name CREATOR when unparceling; newArray returns an
     * array of the requested size holding only nulls.
     */
    public static final Parcelable.Creator<MediaViewerData> CREATOR = new Parcelable.Creator<MediaViewerData>() {
        @Override
        public MediaViewerData createFromParcel(Parcel source) {
            return new MediaViewerData(source);
        }

        @Override
        public MediaViewerData[] newArray(int size) {
            return new MediaViewerData[size];
        }
    };
}
