package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylavik.util.JsonUtils;

import org.json.JSONObject;

/**
 *  Wrapper for accessibilities data of a booking
 */
public class BookingAccesibilitiesData implements Parcelable
{
	/**
	 * Flags are boxed and start as null; fromJson and the parcel constructor always set all four.
	 */
	protected Boolean infant;
	protected Boolean babyChair;
	protected Boolean wheelchair;
	protected Boolean guideDog;
	
	/**
	 * Creation
	 */
	public BookingAccesibilitiesData ()
	{
	}
	
	/**
	 *  Constructor
	 */
	public BookingAccesibilitiesData(JSONObject json)
	{
		// Same as calling fromJson on an empty instance; keys absent from json become false.
		fromJson (json);
	}

	/**
	 * Setter for the infant attribute
	 */
	public BookingAccesibilitiesData setInfant(Boolean value) {
		this.infant = value;
		return this;
	}

	/**
	 * Returns the infant attribute
	 */
	public Boolean getInfant() {
		return this.infant;
	}

	/**
	 * Setter for the babyChair attribute
	 */
	public BookingAccesibilitiesData setBabyChair(Boolean value) {
		this.babyChair = value;
		return this;
	}

	/**
	 * Returns the babyChair attribute
	 */
	public Boolean getBabyChair() {
		return this.babyChair;
	}

	/**
	 * Setter for the wheelchair attribute
	 */
	public BookingAccesibilitiesData setWheelchair(Boolean value) {
		this.wheelchair = value;
		return this;
	}

	/**
	 * Returns the wheelchair attribute
	 */
	public Boolean getWheelchair() {
		return this.wheelchair;
	}

	/**
	 * Setter for the guideDog attribute
	 */
	public BookingAccesibilitiesData setGuideDog(Boolean value) {
		this.guideDog = value;
		return this;
	}

	/**
	 * Returns the guideDog attribute
	 */
	public Boolean getGuideDog() {
		return this.guideDog;
	}
	
	/**
	 * Check whether this booking has any of accessibility parameter set
	 */
	public Boolean hasAnyAccessibility()
	{
		// Each getter is unboxed, so all four flags must be non-null before this is called, as
		// after fromJson or unparcelling.
		int count = 0;
		
		if (getInfant()) count++;
		if (getBabyChair()) count++;
		if (getWheelchair()) count++;
		if (getGuideDog()) count++;
		
		return (count > 0);
	}
	
	/**
	 * Init itself from JSON response
	 */
	public BookingAccesibilitiesData fromJson (JSONObject json)
	{
		// The default false for each missing key means no flag is left null after this call.
		setInfant (JsonUtils.getBoolean(json, "infant", false));
		setBabyChair (JsonUtils.getBoolean(json, "baby-chair", false));
		setWheelchair (JsonUtils.getBoolean(json, "wheelchair", false));
		setGuideDog (JsonUtils.getBoolean(json, "guide-dog", false));
		
		return this;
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
		// One byte per flag, 1 for true and 0 for false. The order must match the parcel
		// constructor below.
		out.writeByte((byte) (getInfant() ? 1 : 0));
		out.writeByte((byte) (getBabyChair() ? 1 : 0));
		out.writeByte((byte) (getWheelchair() ? 1 : 0));
		out.writeByte((byte) (getGuideDog() ? 1 : 0));
	}
	
	/**
	 * @see android.os.Parcelable.Creator
	 */
	public static final Parcelable.Creator CREATOR = new BookingAccesibilitiesDataCreator();

	static final class BookingAccesibilitiesDataCreator implements Parcelable.Creator<BookingAccesibilitiesData> {
		@Override
		public BookingAccesibilitiesData createFromParcel(Parcel in) {
			return new BookingAccesibilitiesData(in);
		}

		@Override
		public BookingAccesibilitiesData[] newArray(int size) {
			return new BookingAccesibilitiesData[size];
		}
	}

	/**
	 * Initialize itself from parcel
	 */
	private BookingAccesibilitiesData(Parcel in) 
	{
		// Only a byte of exactly 1 counts as true; any other value reads as false.
		setInfant (in.readByte() == 1);
		setBabyChair (in.readByte() == 1 );
		setWheelchair (in.readByte() == 1 );
		setGuideDog (in.readByte() == 1 );
	}
}
