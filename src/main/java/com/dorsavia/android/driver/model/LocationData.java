package com.dorsavia.android.driver.model;

import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.cylavik.util.JsonUtils;

import org.json.JSONObject;

/**
 * Address, postcode and coordinates of a place, parsed from json and passed between components as
 * a Parcelable.
 */
public class LocationData implements Parcelable 
{
	/**
	 * components
	 */
	private String address;
	private String postcode;
	/**
	 * Coordinates stay 0.0 until set.
	 */
	private double latitude;
	private double longitude;

	/**
	 * creation 
	 */
	public LocationData()
	{
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param json
	 */
	public LocationData(JSONObject json)
	{
		fromJson(json);
	}

	/**
	 * Setter for the address attribute 
	 * @param address
	 */
	public LocationData setAddress(String address) 
	{
		this.address = address;
		return this;
	}
	
	/**
	 * Returns the address attribute 
	 */
	public String getAddress() 
	{
		return address;
	}
	
	/**
	 * Setter for the postCode attribute 
	 * @param postcode
	 */
	public LocationData setPostcode(String postcode) 
	{
		this.postcode = postcode;
		return this;
	}
	
	/**
	 * Returns the postCode attribute 
	 */
	public String getPostcode() 
	{
		return postcode;
	}
	
	/**
	 * Setter for the latitude attribute 
	 * @param latitude
	 */
	public LocationData setLatitude(double latitude) 
	{
		this.latitude = latitude;
		return this;
	}
	
	/**
	 * Returns the latitude attribute 
	 */
	public double getLatitude() 
	{
		return latitude;
	}
	
	/**
	 * Setter for the longitude attribute 
	 * @param longitude
	 */
	public LocationData setLongitude(double longitude) 
	{
		this.longitude = longitude;
		return this;
	}
	
	/**
	 * Returns the longitude attribute 
	 */
	public double getLongitude() 
	{
		return longitude;
	}
	
	/**
	 * initialize itself from json callResult
	 * @param json
	 */
	public LocationData fromJson(JSONObject json)
	{
		setAddress (JsonUtils.getString(json, "address"));
		setPostcode (JsonUtils.getString(json, "postcode"));

		// Expected shape: {"address": ..., "postcode": ..., "location": {"lat": ..., "lng": ...}}.
		JSONObject loc = JsonUtils.getJsonObject(json, "location");
		
		setLatitude (JsonUtils.getDoubleOrZero(loc, "lat").doubleValue());
		setLongitude (JsonUtils.getDoubleOrZero(loc, "lng").doubleValue());
		
		return this;
	}

	/**
	 * will convert itself and return Google Maps LatLng values
	 */
	public LatLng toLatLng()
	{
		return new LatLng(getLatitude(), getLongitude());
	}
	
	/**
	 * Will convert itself to location
	 */
	public Location toLocation() 
	{
		// Always labelled with the GPS provider, whatever the source. Only latitude and longitude
		// are set, with no time or accuracy.
		Location location = new Location (LocationManager.GPS_PROVIDER);
		
		location.setLatitude(getLatitude());
		location.setLongitude(getLongitude());
		
		return location;
	}

	/**
	 * Parcelable implementation
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match the parcel constructor.
		out.writeString(getAddress());
		out.writeString(getPostcode());
		out.writeDouble(getLatitude());
		out.writeDouble(getLongitude());
	}
	
	/**
	 * @see android.os.Parcelable.Creator
	 */
    public static final Parcelable.Creator CREATOR = new LocationDataCreator();

    static final class LocationDataCreator implements Parcelable.Creator<LocationData> {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    }
    
    /**
     * Initialize itself from parcel
     */
 	private LocationData(Parcel in) 
	{
		setAddress (in.readString());
		setPostcode (in.readString());
		setLatitude (in.readDouble());
		setLongitude (in.readDouble());
	}
}
