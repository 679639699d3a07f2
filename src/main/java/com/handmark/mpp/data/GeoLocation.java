/*
 * Holds a latitude and longitude as doubles, both 0.0 until set, and returns them as text by
 * string concatenation. So (12.5, -3.0) gives "12.5" and "-3.0" from the getters and "12.5,-3.0"
 * from toString.
 */
package com.handmark.mpp.data;

public class GeoLocation
{
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;

    public GeoLocation()
    {
    }
    
    public GeoLocation(double latitude, double longitude)
    {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public String toString()
    {
        return mLatitude+","+mLongitude;
    }

    public void setLatLong(double latitude, double longitude)
    {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public String getLatitude()
    {
        return mLatitude+"";
    }

    public String getLongitude()
    {
        return mLongitude+"";
    }
}
