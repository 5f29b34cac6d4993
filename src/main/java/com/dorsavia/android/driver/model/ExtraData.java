package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylavik.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One extra of a booking or an office (e.g. a child seat): its name, amount and whether the driver
 * may change the amount or add it more than once. toJson writes the keys the constructor reads, so
 * a booking's extras travel back to the server unchanged.
 */
public class ExtraData implements Parcelable {
	public static final String TAG_PK = "pk";
	public static final String TAG_NAME = "name";
	public static final String TAG_PRICE = "price";
	public static final String TAG_PRICE_EDITABLE = "price_editable";
	public static final String TAG_MULTIPLE_ALLOWED = "multiple_allowed";

	/**
	 * pk of the booking or office the extra was read from
	 */
	protected String ownerPk;
	protected String pk;
	protected String name;
	protected Double value;
	protected boolean valueEditable;
	protected boolean multipleAllowed;

	protected ExtraData() {
	}

	public ExtraData(String ownerPk, JSONObject json) {
		this.ownerPk = ownerPk;
		this.pk = JsonUtils.getString(json, TAG_PK);
		this.name = JsonUtils.getString(json, TAG_NAME);
		this.value = JsonUtils.getDouble(json, TAG_PRICE, null);
		this.valueEditable = JsonUtils.getBoolean(json, TAG_PRICE_EDITABLE, false);
		this.multipleAllowed = JsonUtils.getBoolean(json, TAG_MULTIPLE_ALLOWED, false);
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(TAG_PK, this.pk);
		json.put(TAG_NAME, this.name);
		json.put(TAG_PRICE, this.value);
		json.put(TAG_PRICE_EDITABLE, this.valueEditable);
		json.put(TAG_MULTIPLE_ALLOWED, this.multipleAllowed);
		return json;
	}

	public String getPk() {
		return this.pk;
	}

	public String getName() {
		return this.name;
	}

	public Double getValue() {
		return this.value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public boolean isValueEditable() {
		return this.valueEditable;
	}

	public boolean isMultipleAllowed() {
		return this.multipleAllowed;
	}

	/**
	 * A separate extra with the same fields, so a changed value stays with one list entry.
	 */
	public ExtraData copy() {
		ExtraData copy = new ExtraData();
		copy.ownerPk = this.ownerPk;
		copy.pk = this.pk;
		copy.name = this.name;
		copy.value = this.value;
		copy.valueEditable = this.valueEditable;
		copy.multipleAllowed = this.multipleAllowed;
		return copy;
	}

	// Parcelable

	public static final Parcelable.Creator CREATOR = new ExtraDataCreator();

	static final class ExtraDataCreator implements Parcelable.Creator<ExtraData> {
		@Override
		public ExtraData createFromParcel(Parcel in) {
			return new ExtraData(in);
		}

		@Override
		public ExtraData[] newArray(int size) {
			return new ExtraData[size];
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Read back in the same order by the Parcel constructor.
		dest.writeString(this.ownerPk);
		dest.writeString(this.pk);
		dest.writeString(this.name);
		dest.writeValue(this.value);
		dest.writeInt(this.valueEditable ? 1 : 0);
		dest.writeInt(this.multipleAllowed ? 1 : 0);
	}

	private ExtraData(Parcel in) {
		this.ownerPk = in.readString();
		this.pk = in.readString();
		this.name = in.readString();
		this.value = (Double) in.readValue(Double.class.getClassLoader());
		this.valueEditable = in.readInt() != 0;
		this.multipleAllowed = in.readInt() != 0;
	}
}
