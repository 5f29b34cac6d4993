/*
 * Parcelable base holder for a request's pk and raw JSON object. The string constructor and
 * loadFromJson parse the JSON and copy its "pk" value, while the parcel path writes pk and then
 * the JSON text, and reads them back in that order.
 */
package com.dorsavia.android.driver.model.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;

import org.json.JSONObject;

public class BookingOfficeActionRequestBaseData implements Parcelable {
	protected String pk;
	protected JSONObject json;
	protected long sequence;
	
	public BookingOfficeActionRequestBaseData() {
	}

	/**
	 * If parsing fails the error is logged and pk and json stay null.
	 */
	public BookingOfficeActionRequestBaseData(String json) {
		try {
			this.loadFromJson(new JSONObject(json));
		}
		catch (Exception e) {
			Logger.logError("Failed to create BookingCancelData from JSON string: '" + json + "'");
		}
	}
	
	/**
	 * Setters return this so that calls can be chained.
	 */
	public BookingOfficeActionRequestBaseData setPk(String pk) {
		this.pk = pk;
		return this;
	}
	
	public String getPk() {
		return this.pk;
	}
	
	public BookingOfficeActionRequestBaseData setSequence(long sequence) {
		this.sequence = sequence;
		return this;
	}
	
	/**
	 * pk becomes null when "pk" is missing or JSON null.
	 */
	public void loadFromJson(JSONObject src) {
		this.setJson(src);
		this.setPk(JsonUtils.getString(src, "pk"));
	}
	
	/**
	 * Unlike loadFromJson, pk is left alone; invalid text leaves json unchanged and nothing is
	 * logged.
	 */
	public void parseJson(String json) {
		try {
			setJson(new JSONObject(json));
		}
		catch (Exception e) {
		}		
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJson() {
		return this.json;
	}	

	
	// Parcelable
	
	public static final Parcelable.Creator CREATOR = new BookingOfficeActionRequestBaseDataCreator();

	static final class BookingOfficeActionRequestBaseDataCreator implements Parcelable.Creator<BookingOfficeActionRequestBaseData> {
		@Override
		public BookingOfficeActionRequestBaseData createFromParcel(Parcel in) {
			return new BookingOfficeActionRequestBaseData(in);
		}

		@Override
		public BookingOfficeActionRequestBaseData[] newArray(int size) {
			return new BookingOfficeActionRequestBaseData[size];
		}
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getPk());
		dest.writeString(this.getJson().toString());
	}
	
	/**
	 * Must read in the same order that writeToParcel writes: pk first, then the JSON text.
	 */
	private BookingOfficeActionRequestBaseData(Parcel src) {
		this.setPk(src.readString());
		this.parseJson(src.readString());
	}
}
