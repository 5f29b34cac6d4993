package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.database.UserDao;
import com.dorsavia.android.driver.domain.ApiHosts;
import com.cylavik.util.JsonUtils;

import org.json.JSONObject;

/**
 * Wrapper for database profile data
 * 
 */
public class DriverProfileData implements Parcelable
{
	protected long id = -1;
	protected String pk = "";
	protected String login = "";
	protected String email = "";
	protected String name = "";
	protected String refreshToken = "";
	protected String accessToken = "";
	protected String trackingEntityId = "";
	/**
	 * Defaults to the API host from ApiHosts rather than an empty string.
	 */
	protected String baseDomain = ApiHosts.getDefaultApiHost();
	protected int trackingProvider = 0;
	protected int distanceUnit = 20;
	/**
	 * 0 means "not set": getEffectiveTrackingInterval then derives a value from trackingFrequency.
	 */
	protected int trackingInterval = 0;
	/**
	 * Kept at or above TRACKING_FREQUENCY_MINIMUM by setTrackingFrequency.
	 */
	protected int trackingFrequency = 10;
	protected String pin = "";
	protected int status = 1;
	protected Boolean acceptsNotifications = false;

	/**
	 * 	Creation
	 */
	public DriverProfileData()
	{
		// just create it
	}

	/**
	 * 	Constructor
	 */
	public DriverProfileData(Cursor data)
	{
		fromCursor(data);
	}

	/**
	 * 	Constructor
	 */
	public DriverProfileData(JSONObject json)
	{
		fromJson(json);
	}

	/**
	 * Setter for the id attribute
	 * 
	 * @param id
	 */
	public DriverProfileData setId(long id)
	{
		this.id = id;
		return this;
	}

	/**
	 * Returns the id attribute
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Setter for the pk attribute
	 * 
	 * @param pk
	 */
	public DriverProfileData setPk(String pk)
	{
		this.pk = pk;
		return this;
	}

	/**
	 * @return the pk attribute
	 */
	public String getPk()
	{
		return pk;
	}

	/**
	 * Setter for the login attribute
	 * 
	 * @param login
	 */
	public DriverProfileData setLogin(String login)
	{
		this.login = login;
		return this;
	}

	/**
	 * @return the login attribute
	 */
	public String getLogin()
	{
		return login;
	}

	/**
	 * Setter for the name attribute
	 * 
	 * @param name
	 */
	public DriverProfileData setName(String name)
	{
		this.name = name;
		return this;
	}

	/**
	 * @return the name attribute
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Setter for the email attribute
	 * 
	 * @param email
	 */
	public DriverProfileData setEmail(String email)
	{
		this.email = email;
		return this;
	}

	/**
	 * @return the email attribute
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * Returns the refreshToken attribute
	 */
	public String getRefreshToken()
	{
		return this.refreshToken;
	}

	/**
	 * Setter for the refreshToken attribute
	 * 
	 * @param refreshToken
	 */
	public DriverProfileData setRefreshToken(String refreshToken)
	{
		this.refreshToken = refreshToken;
		return this;
	}

	/**
	 * @return the accessToken attribute
	 */
	public String getAccessToken()
	{
		return accessToken;
	}

	/**
	 * Setter for the accessToken attribute
	 * 
	 * @param accessToken
	 */
	public DriverProfileData setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
		return this;
	}

	/**
	 * Setter for the pin attribute
	 * 
	 * @param pin
	 */
	public DriverProfileData setPin(String pin)
	{
		this.pin = pin;
		return this;
	}

	/**
	 * Returns the pin code in string format
	 * 
	 * @return pin attribute
	 */
	public String getPin()
	{
		return pin;
	}

	/**
	 * Returns whether there is no PIN code defined
	 * 
	 * @return true if no pin is defined
	 */
	public Boolean isPinNone()
	{
		// Only the exact literal "NONE" counts; a null pin gives false rather than throwing.
		return "NONE".equals(pin);
	}

	/**
	 * Setter for the trackingEntityId attribute
	 * 
	 * @param id
	 */
	public DriverProfileData setTrackingEntityId(String id)
	{
		this.trackingEntityId = id;
		return this;
	}

	/**
	 * @return the trackingEntityId attribute
	 */
	public String getTrackingEntityId()
	{
		return trackingEntityId;
	}

	/**
	 * Setter for the baseDomain attribute
	 * 
	 * @param baseDomain
	 */
	public DriverProfileData setBaseDomain(String baseDomain)
	{
		this.baseDomain = baseDomain;
		return this;
	}

	/**
	 * @return the baseDomain attribute
	 */
	public String getBaseDomain()
	{
		return baseDomain;
	}

	/**
	 * Conver & set a trackingProvider parameter from name to id
	 * 
	 * @param providerName
	 */
	public DriverProfileData setTrackingProviderName(String providerName)
	{
		// "api" maps to 0 and "google-tracks" to 1; null or any other name leaves the current
		// value unchanged.
		if ("api".equals(providerName))
			trackingProvider = 0;
		else if("google-tracks".equals(providerName))
			trackingProvider = 1;
		
		return this;
	}

	/**
	 * Setter for the trackingProvider attribute
	 * 
	 * @param provider
	 */
	public DriverProfileData setTrackingProvider(int provider)
	{
		trackingProvider = provider;
		return this;
	}

	/**
	 * @return the trackingProvider parameter
	 */
	public int getTrackingProvider()
	{
		return trackingProvider;
	}

	/**
	 * Setter for the trackingFrequency attribute
	 */
	public DriverProfileData setTrackingFrequency(int frequency)
	{
		// Clamped to the minimum: 3 becomes 5, 12 stays 12. A 0 read from the database also
		// becomes 5.
		trackingFrequency = (frequency < TRACKING_FREQUENCY_MINIMUM ? TRACKING_FREQUENCY_MINIMUM : frequency);
		return this;
	}

	/**
	 * @return the trackingFrequency attribute
	 */
	public int getTrackingFrequency()
	{
		return trackingFrequency;
	}

	/**
	 * Setter for the trackingInterval attribute
	 */
	public DriverProfileData setTrackingInterval(int interval)
	{
		trackingInterval = interval;
		return this;
	}

	/**
	 * @return effective value of trackingInterval
	 */
	public int getEffectiveTrackingInterval()
	{
		// With interval 0 and frequency 10 this gives min(60, 40) = 40; with frequency 20, min(60,
		// 80) = 60. A non-zero interval is returned as is and is not capped.
		return trackingInterval == 0 ? Math.min(TRACKING_INTERVAL_MAXIMUM, 4 * trackingFrequency) : trackingInterval;
	}

	/**
	 * Conver & set a distanceUnit parameter from name to id
	 * 
	 * @param distanceUnitName
	 */
	public DriverProfileData setDistanceUnitName(String distanceUnitName)
	{
		// "meters" maps to 0 and "seconds" to 1; null or any other name keeps the current unit.
		if ("meters".equals(distanceUnitName))
			distanceUnit = 0;
		else if("seconds".equals(distanceUnitName))
			distanceUnit = 1;

		return this;
	}

	/**
	 * Setter for the distanceUnit attribute
	 * 
	 * @param unit
	 */
	public DriverProfileData setDistanceUnit(int unit)
	{
		distanceUnit = unit;
		return this;
	}

	/**
	 * @return the distanceUnit parameter
	 */
	public int getDistanceUnit()
	{
		return distanceUnit;
	}

	/**
	 * Returns whether given string is equal to the current pin
	 * 
	 * @param enteredPin
	 */
	public Boolean isPinEqual(String enteredPin)
	{
		return pin.equals(enteredPin);
	}

	/**
	 * Setter for the acceptsNotifications attribute
	 */
	public DriverProfileData setAcceptsNotifications(boolean value)
	{
		acceptsNotifications = value;
		return this;
	}

	/**
	 * @return the acceptsNotifications attribute
	 */
	public Boolean getAcceptsNotifications()
	{
		return acceptsNotifications;
	}

	/**
	 * Returns what name should be displayed
	 */
	public String getDisplayName()
	{
		// Uses the name if it is non-null and non-empty, otherwise the login. Name "" with login
		// "drv1" gives "drv1".
		String login = getLogin();

		if (name != null && name.length() > 0)
			login = name;

		return login;
	}

	/**
	 * Init itself from database entry
	 */
	public DriverProfileData fromCursor(Cursor cursor)
	{
		// getColumnIndex returns -1 for a column absent from the cursor, so every column named
		// here must be in the query. Fields not read here, such as baseDomain and trackingProvider, keep
		// their current values.
		final int columnId = cursor.getColumnIndex("_id");
		final int columnLogin = cursor.getColumnIndex("login");
		final int columnName = cursor.getColumnIndex("name");
		final int columnPin = cursor.getColumnIndex("pin");
		final int columnAccess = cursor.getColumnIndex("access_token");
		final int columnRefresh = cursor.getColumnIndex("refresh_token");
		final int columnPk = cursor.getColumnIndex("pk");
		final int columnFrequency = cursor.getColumnIndex("tracking_frequency");
		final int columnEmail = cursor.getColumnIndex("email");
		final int columnStatus = cursor.getColumnIndex("status");

		setId(cursor.getLong(columnId));
		setLogin(cursor.getString(columnLogin));
		setName(cursor.getString(columnName));
		setPin(cursor.getString(columnPin));
		setAccessToken(cursor.getString(columnAccess));
		setRefreshToken(cursor.getString(columnRefresh));
		setPk(cursor.getString(columnPk));
		setTrackingFrequency(cursor.getInt(columnFrequency));
		setEmail(cursor.getString(columnEmail));
		setStatus(cursor.getInt(columnStatus));

		return this;
	}

	/**
	 * Init itself from JSON
	 */
	public DriverProfileData fromJson(JSONObject json)
	{
		// Only these five fields are taken from json; id, tokens, pin, status and tracking
		// settings are left unchanged.
		setPk(JsonUtils.getString(json, "pk"));
		setLogin(JsonUtils.getString(json, "username"));
		setName(JsonUtils.getString(json, "name"));
		setEmail(JsonUtils.getString(json, "email"));
		setTrackingEntityId(JsonUtils.getString(json, "tracking_entity_id"));

		return this;
	}

	/**
	 * Will just overwrite non-sensitive data from some given profile data info
	 */
	public DriverProfileData copyFrom(DriverProfileData source)
	{
		// Copies only these fields. Identity, tokens, pin, baseDomain and status stay those of this
		// profile. The frequency is clamped again by its setter.
		setName(source.getName());
		setTrackingEntityId(source.getTrackingEntityId());
		setEmail(source.getEmail());
		setTrackingProvider(source.getTrackingProvider());
		setTrackingFrequency(source.getTrackingFrequency());
		setDistanceUnit(source.getDistanceUnit());

		return this;
	}

	/**
	 * Setter for the status attribute
	 * 
	 * @param status
	 */
	public DriverProfileData setStatus(int status)
	{
		this.status = status;
		return this;
	}

	/**
	 * returns the status attribute on this state
	 */
	public int getStatus()
	{
		return status;
	}

	/**
	 * loads a profile with given id from database
	 */
	public static DriverProfileData load(long id)
	{
		return UserDao.getInstance(WebnetApplication.getInstance()).findById(id);
	}

	/**
	 * returns a cursor over all stored profiles
	 */
	public static DbCursor findAll()
	{
		return UserDao.getInstance(WebnetApplication.getInstance()).findAll();
	}

	/**
	 * Saves current profile into database
	 */
	public boolean saveToDatabase()
	{
		return UserDao.getInstance(WebnetApplication.getInstance()).replaceProfile(this);
	}

	/**
	 * Deletes current profile from database
	 */
	public boolean deleteFromDatabase()
	{
		return UserDao.getInstance(WebnetApplication.getInstance()).deleteProfile(this);
	}

	/**
	 * Stores the changed fields of current profile into database
	 */
	public boolean updateInDatabase()
	{
		return UserDao.getInstance(WebnetApplication.getInstance()).update(this);
	}

	/**
	 * Parcelable implementation
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Field order is the parcel format and must match the parcel constructor exactly.
		out.writeLong(getId());
		out.writeString(getPk());
		out.writeString(getLogin());
		out.writeString(getEmail());
		out.writeString(getName());
		out.writeString(getAccessToken());
		out.writeString(getRefreshToken());
		out.writeString(getPin());
		out.writeInt(getStatus());
		out.writeString(getTrackingEntityId());
		out.writeInt(getTrackingProvider());
		out.writeInt(getTrackingFrequency());
		// Writes the raw field, so an unset interval (0) stays derived from the frequency in the copy.
		out.writeInt(trackingInterval);
		out.writeInt(getDistanceUnit());
		out.writeString(getBaseDomain());
		// setAcceptsNotifications takes a primitive, so this field is never null and unboxing here
		// cannot throw.
		out.writeByte((byte) (getAcceptsNotifications() ? 1 : 0));
	}

	/**
	 * @see android.os.Parcelable.Creator
	 */
	public static final Parcelable.Creator CREATOR = new DriverProfileDataCreator();

	static final class DriverProfileDataCreator implements Parcelable.Creator<DriverProfileData> {
		@Override
		public DriverProfileData createFromParcel(Parcel in) {
			return new DriverProfileData(in);
		}

		@Override
		public DriverProfileData[] newArray(int size) {
			return new DriverProfileData[size];
		}
	}

	/**
	 * Initialize itself from parcel
	 */
	private DriverProfileData(Parcel in)
	{
		setId(in.readLong());
		setPk(in.readString());
		setLogin(in.readString());
		setEmail(in.readString());
		setName(in.readString());
		setAccessToken(in.readString());
		setRefreshToken(in.readString());
		setPin(in.readString());
		setStatus(in.readInt());
		setTrackingEntityId(in.readString());
		setTrackingProvider(in.readInt());
		// Goes through the setter, so a value below the minimum is raised to it on read.
		setTrackingFrequency(in.readInt());
		setTrackingInterval(in.readInt());
		setDistanceUnit(in.readInt());
		setBaseDomain(in.readString());

		setAcceptsNotifications(in.readByte() == 1);
	}

	/**
	 * Various static constants here
	 */
	public static final int TRACKING_INTERVAL_MAXIMUM = 60;
	/**
	 * Lower bound for trackingFrequency. TRACKING_INTERVAL_MAXIMUM caps only the derived interval,
	 * not one set explicitly.
	 */
	public static final int TRACKING_FREQUENCY_MINIMUM = 5;
}
