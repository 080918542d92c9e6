/*
 * Carries an organId, domain, crt string and expired flag between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor form a pair that must keep the same field
 * order, and CREATOR is the hook the framework calls to rebuild instances.
 */
package com.syvonix.lib.applet.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DomainCrt implements Parcelable {

    public String organId;
    public String domain;
    public String crt;
    public boolean expired;

    /**
     * Builds a new instance from the current field values; String is immutable, so later setter
     * calls on either object never change the other.
     */
    public DomainCrt deepCopy() {
        return new DomainCrt(organId, domain, crt, expired);
    }

    public String getCrt() {
        return crt;
    }

    public String getDomain() {
        return domain;
    }

    public boolean getExpired() {
        return expired;
    }

    public String getOrganId() {
        return organId;
    }

    public void setCrt(String crt) {
        this.crt = crt;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }

    @Override
    public String toString() {
        return "DomainCrt{" +
                "organId='" + organId + '\'' +
                ", domain='" + domain + '\'' +
                ", crt='" + crt + '\'' +
                ", expired=" + expired +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero flags no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.organId);
        dest.writeString(this.domain);
        dest.writeString(this.crt);
        // Stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.expired ? 1 : 0));
    }

    public DomainCrt(String organId, String domain, String crt, boolean expired) {
        this.organId = organId;
        this.domain = domain;
        this.crt = crt;
        this.expired = expired;
    }

    public DomainCrt() {
    }

    public DomainCrt(Parcel in) {
        // Reads in exactly the order writeToParcel writes; reordering either side would shift
        // values into the wrong fields.
        this.organId = in.readString();
        this.domain = in.readString();
        this.crt = in.readString();
        // Any nonzero byte becomes true.
        this.expired = in.readByte() != 0;
    }

    public static final Parcelable.Creator<DomainCrt> CREATOR = new Parcelable.Creator<DomainCrt>() {
        @Override
        public DomainCrt createFromParcel(Parcel source) {
            return new DomainCrt(source);
        }

        @Override
        public DomainCrt[] newArray(int size) {
            return new DomainCrt[size];
        }
    };
}
