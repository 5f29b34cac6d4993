/*
 * Holds one driver's vehicle record parsed from a dispatch-server JSON object, and connects it to
 * local storage and Android parcels. Instances are built from a database row (ids plus stored JSON
 * text), from a parcel, or from a JSONObject. Each of these paths ends in fromJson, which keeps
 * the raw object and fills every field through its setter. Lookups and writes go through the
 * VehicleStore singleton fetched from the application context. activate first demotes the driver's
 * current active vehicle and then saves this one as active.
 */
package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.database.VehicleStore;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;

import java.util.Date;

import org.json.JSONObject;

public final class VehicleData implements Parcelable {
	
	/**
	 * Both ids start at -1 until a database row or the caller sets them; insert refuses to run
	 * while localDriverId is still -1.
	 */
	private long localId = -1;
	private long localDriverId = -1;
	private String serverId; // the PK on the dispatch server
	private VehicleColor color;
	private String description;
	private int ownershipType = 0; // 0 = not set, 1 = driver, 2 = fleet
	private int maxPassengers;
	private int maxLuggage;
	private String registration;
	private int year;
	private String licenseNumber; // Vehicle licence number.
	private Date motExpiryDate;
	private Date insuranceExpiryDate;
	private double insurancePremium;
	private Date roadTaxExpiryDate;
	private Date licenseExpiryDate;
	
	/**
	 * Boxed, so setActive(null) is stored as given and isActive then returns null.
	 */
	private Boolean active = false;

	/**
	 * The raw server object that fromJson was given; writeToParcel serialises it so the receiving
	 * side can rebuild every field by parsing it again.
	 */
	private JSONObject json;
	
	private String typePk;
	private String modelPk;
	
	
	public VehicleData() { }
	
	// Populate vehicle data from a db row
	public VehicleData(Cursor row) {
		setLocalId(row.getLong(row.getColumnIndex("_id")));
		setLocalDriverId(row.getLong(row.getColumnIndex("local_driver_id")));
		
		loadFromJsonLogged(row.getString(row.getColumnIndex("json")));
	}
	
	/**
	 * Reads in the same order that writeToParcel writes, a long and then a string; localDriverId
	 * is not in the parcel, so it stays -1.
	 */
	private VehicleData(Parcel in) {
		setLocalId(in.readLong());
		fromJsonString(in.readString());	
	}
	
	public VehicleData(JSONObject json) {
		fromJson(json);
	}
	
    /**
     * Any exception from parsing or from fromJson is caught here and logged together with the
     * offending text, so a bad row still yields an object.
     */
    private void loadFromJsonLogged(String jsonString) {
		try {
			fromJson(new JSONObject(jsonString));
		} catch (Exception e) {
			Logger.logError("Failed to create Vehicle from JSON string: '" + jsonString + "'");
		}
    }

	public VehicleData setLocalId(Long localId) {
		this.localId = localId;
		return this;
	}
	
	public Long getLocalId() {
		return localId;
	}
	
	public VehicleData setLocalDriverId(Long localDriverId) {
		this.localDriverId = localDriverId;
		return this;
	}
	
	public Long getLocalDriverId() {
		return localDriverId;
	}

	public VehicleData setServerId(String serverId) {
		this.serverId = serverId;
		return this;
	}
	
	public String getServerId() {
		return serverId;
	}
	
	/**
	 * Each call wraps the string in a new VehicleColor, so getColor returns a different object
	 * after every fromJson.
	 */
	public VehicleData setColor(String color) {
		this.color = new VehicleColor(color);
		return this;
	}
	
	public VehicleColor getColor() {
		return color;
	}
	
	public VehicleData setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public String getDescription() {
		return description;
	}
	
	public VehicleData setMaxPassengers(int maxPassengers) {
		this.maxPassengers = maxPassengers;
		return this;
	}
	
	public int getMaxPassengers() {
		return maxPassengers;
	}
	
	public VehicleData setMaxLuggage(int maxLuggage) {
		this.maxLuggage = maxLuggage;
		return this;
	}
	
	public int getMaxLuggage() {
		return maxLuggage;
	}

	public VehicleData setRegistration(String registration) {
		this.registration = registration;
		return this;
	}
	
	public String getRegistration() {
		return registration;
	}

	public VehicleData setYear(int year) {
		this.year = year;
		return this;
	}
	
	public int getYear() {
		return year;
	}
	
	public VehicleData setLicenseNumber(String licenseNumber) {
		// A null argument is turned into "", so a license number set through this method is never
		// null.
		if (licenseNumber == null) {
			licenseNumber = "";
		}
		this.licenseNumber = licenseNumber;
		return this;
	}
	
	/**
	 * An empty string clears the date. Any other string is parsed as RFC 3339 and converted with
	 * toMillis(false), which honours daylight saving. The insurance, MOT and road tax setters
	 * below follow the same pattern.
	 */
	public VehicleData setLicenseExpiryDate(String dateString) {
		if ("".equals(dateString)) {
			licenseExpiryDate = null;
		} else {
			Time licenseExpiryTime = new Time();
			licenseExpiryTime.parse3339(dateString);
			licenseExpiryDate = new Date(licenseExpiryTime.toMillis(false));	
		}
		return this;
	}
	
	public VehicleData setInsurancePremium(double premium) {
		insurancePremium = premium;
		return this;
	}
	
	public VehicleData setInsuranceExpiryDate(String dateString) {
		if ("".equals(dateString)) {
			insuranceExpiryDate = null;
		} else {
			Time insuranceExpiryTime = new Time();
			insuranceExpiryTime.parse3339(dateString);
			insuranceExpiryDate = new Date(insuranceExpiryTime.toMillis(false));
		}
		return this;
	}
	
	public VehicleData setMotExpiryDate(String dateString) {
		if ("".equals(dateString)) {
			motExpiryDate = null;
		} else {
			Time motExpiryDateTime = new Time();
			motExpiryDateTime.parse3339(dateString);
			motExpiryDate = new Date(motExpiryDateTime.toMillis(false));		
		}
		return this;

	}
	
	public VehicleData setRoadTaxExpiryDate(String dateString) {
		if ("".equals(dateString)) {
			roadTaxExpiryDate = null;
		} else {
			Time expiryTime = new Time();
			expiryTime.parse3339(dateString);
			roadTaxExpiryDate = new Date(expiryTime.toMillis(false));
		}
		return this;
	}
	
	public VehicleData setTypePk(String typePk) {
		this.typePk = typePk;
		return this;
	}
	
	public String getTypePk() {
		return typePk;
	}
	
	public VehicleData setModelPk(String modelPk) {
		this.modelPk = modelPk;
		return this;
	}
	
	public String getModelPk() {
		return modelPk;
	}
	
	public VehicleData setActive(Boolean active) {
		this.active = active;
		return this;
	}
	
	public Boolean isActive() {
		return active;
	}
	
	/**
	 * Maps the server's text to the stored code: "fleet" gives 2, "driver" gives 1, and anything
	 * else, including null, gives 0.
	 */
	public VehicleData setOwnership(String ownership) {
		int ownershipType = 0;
		if ("fleet".equals(ownership)) {
			ownershipType = 2;
		} else if ("driver".equals(ownership)){ 
			ownershipType =  1;
		}
		return setOwnershipType(ownershipType);
	}
	
	public VehicleData setOwnershipType(int ownershipType) {
		this.ownershipType = ownershipType;
		return this;
	}
	
	public VehicleData setJson(JSONObject vehicleJson) {
		this.json = vehicleJson;
		return this;
	}
	
	public JSONObject getJson() {
		return json;
	}
    
	/**
	 * Unlike loadFromJsonLogged, a parse failure here is not logged; the object is returned with
	 * whatever field values it already had.
	 */
	public VehicleData fromJsonString(String jsonString) {
		try {
			fromJson(new JSONObject(jsonString));
		} catch (Exception e) {
		}
		return this;
	}

	
	/**
	 * Stores the object first and then copies each field from it. Logs the whole JSON at debug
	 * level. Year, max passengers, max luggage and is_active are read with fallbacks of 0, 3, 1
	 * and false passed to JsonUtils.
	 */
	public VehicleData fromJson(final JSONObject json) {
		setJson(json);
		
		Logger.logDebug("Vehicle data: " + json.toString());
		
		setServerId(JsonUtils.getString(json, "pk"));
		setDescription(JsonUtils.getString(json, "description"));
		setLicenseExpiryDate(JsonUtils.getString(json, "license_expiry_date"));
		
		setYear(JsonUtils.getInt(json, "year", 0));
		setRegistration(JsonUtils.getString(json, "registration"));
		setMaxPassengers(JsonUtils.getInt(json, "max_passengers", 3));
		setMaxLuggage(JsonUtils.getInt(json, "max_luggage", 1));
		setLicenseNumber(JsonUtils.getString(json, "license_number"));
		setRoadTaxExpiryDate(JsonUtils.getString(json, "road_tax_expiry"));
		setInsuranceExpiryDate(JsonUtils.getString(json, "insurance_expiry_date"));
		setMotExpiryDate(JsonUtils.getString(json, "mot_expiry_date"));
		setInsurancePremium(JsonUtils.getDoubleOrZero(json, "insurance_premium"));	
		setColor(JsonUtils.getString(json, "color"));
		setModelPk(JsonUtils.getString(json, "model_pk"));
		setTypePk(JsonUtils.getString(json, "type_pk"));
		setActive(JsonUtils.getBoolean(json, "is_active", false));
		
		setOwnership(JsonUtils.getString(json, "ownership"));
		
		return this;
	}
	
	/**
	 * Looks up a single vehicle by its local id through the shared store.
	 */
	public static VehicleData findVehicle(Long vehicleId) {
		return VehicleStore.getInstance(WebnetApplication
				.getContext()).getById(vehicleId);
	}

	public static DbCursor findDriverVehicles(long driverLocalId) {
		return VehicleStore.getInstance(WebnetApplication.getContext()).getAllForDriver(driverLocalId);
	}

	/**
	 * Returns the result of saving this vehicle. A failure to demote the previous active vehicle
	 * is only logged and does not stop this vehicle from being saved as active.
	 */
	public boolean activate(final long driverLocalId) {
		VehicleStore store = VehicleStore.getInstance(WebnetApplication.getContext());
		
		// Locking the store singleton serialises calls to activate, so the lookup of the old
		// active vehicle and the two saves are not interleaved with another activation.
		synchronized(store) {
			// if currently active vehicle is available, mark it as inactive
			final VehicleData activeVehicle = store.getActiveByDriverId(driverLocalId);
			if(activeVehicle != null) {
				// The demoted vehicle is a separate copy loaded from the store, so it is saved
				// before this one is marked active; if it is the same row, the later save leaves
				// it active.
				activeVehicle.setActive(false);
				if( activeVehicle.save() == false) {
					Logger.logError("marking previous active vehicle inactive failed");
				}
			}
			// finally update the state of this vehicle
			setActive(true);
			return this.save();
		}
	}
	
	/**
	 * Returns whatever id the store's insert reports for the new row.
	 */
	public long insert() {
		if (this.getLocalDriverId() == -1) {
			throw new RuntimeException("Cannot insert data that has a valid localId set.");
		}
		return VehicleStore.getInstance(WebnetApplication.getContext()).insert(this);
	}

	/**
	 * Delegates to the store's updateActive and returns its success flag, which activate passes
	 * back to its caller.
	 */
	public boolean save() {
		return VehicleStore.getInstance(WebnetApplication.getContext()).updateActive(this);
	}

	public static boolean deleteDriverVehicles(long driverLocalId) {
		return VehicleStore.getInstance(WebnetApplication.getContext()).deleteByDriver(driverLocalId);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel holds only the local id and the JSON. Without json (never set, or not
		// parsed) null is written and the unparceled vehicle keeps its defaults.
		out.writeLong(getLocalId());
		out.writeString(getJson() == null ? null : getJson().toString());
	}
	
	public static final Parcelable.Creator CREATOR = new VehicleDataCreator();

	/**
	 * Rebuilds a vehicle through the private parcel constructor, which re-parses the JSON string.
	 */
	static final class VehicleDataCreator implements Parcelable.Creator<VehicleData> {
		@Override
		public VehicleData createFromParcel(Parcel in) {
			return new VehicleData(in);
		}

		@Override
		public VehicleData[] newArray(int size) {
			return new VehicleData[size];
		}
	}
}
