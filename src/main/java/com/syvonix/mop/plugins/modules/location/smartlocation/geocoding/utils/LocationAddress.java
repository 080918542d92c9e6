/*
 * Wraps an Address together with a Location holding the same latitude and longitude, so both can
 * pass through a Parcel. The Location is built with this class's canonical name as its provider.
 * writeToParcel writes the location and then the address. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.syvonix.mop.plugins.modules.location.smartlocation.geocoding.utils;

import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class LocationAddress implements Parcelable
{
    private Location location;
    private Address address;

    public LocationAddress(Address address)
    {
        this.address = address;

        this.location = new Location(LocationAddress.class.getCanonicalName());
        this.location.setLatitude(address.getLatitude());
        this.location.setLongitude(address.getLongitude());
    }

    public LocationAddress(Parcel in)
    {
        // These reads must follow the write order in writeToParcel, since swapping them would
        // unmarshal each value as the wrong type.
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.address = in.readParcelable(Address.class.getClassLoader());
    }


    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.address, flags);
    }

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public LocationAddress createFromParcel(Parcel source)
        {
            return new LocationAddress(source);
        }

        @Override
        public LocationAddress[] newArray(int size)
        {
            return new LocationAddress[size];
        }
    };
}
