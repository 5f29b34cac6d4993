package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.MessageStore;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Message data - a single chat message
 */
public final class MessageData implements Parcelable
{
	/**
	 * Defines a list of various attributes of a local message
	 */
	private long id = -1;
	private String pk;
	private String context;
	private int senderType;
	private String senderName;
	private String senderPk;
	private String text;
	private String driverPkValue;
	private Date date;
	private String when;
	private Boolean read;
	/**
	 * The object this message was parsed from; toJson builds a new object rather than returning
	 * this one.
	 */
	private JSONObject json;
	private String bookingPk;
	
	/**
	 *  Creation
	 */
	public MessageData()
	{
	}

	/**
	 *  Related creation from cursor
	 */
	public MessageData(Cursor cursor)
	{
		try {
			// Column 1 of the cursor holds the message as a JSON string. On any failure the object
			// is left partly or entirely unfilled, without logging.
			fromJson (new JSONObject (cursor.getString(1)));
		} catch (Exception e) {
		}
	}

	/**
	 *  Create a new message from recevied JSON string
	 */
	public MessageData(String source)
	{
		try
		{
			fromJson (new JSONObject (source));
		} 
		catch (Exception e)
		{
			// Fields not reached before the failure stay at their defaults: id -1, the rest null.
			Logger.logError ("Failed to create Message from JSON string: '" + source + "'");
		}
	}

	/**
	 * Getter for the id attribute 
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Setter for the pk attribute 
	 */
	public MessageData setPk (String value)
	{
		pk = value;
		return this;
	}

	/**
	 * Returns the pk attribute 
	 */
	public String getPk()
	{
		return pk;
	}

	/**
	 * Setter for the context attribute 
	 */
	public MessageData setContext (String value)
	{
		context = value;
		return this;
	}

	/**
	 * Returns the context attribute 
	 */
	public String getContext()
	{
		return context;
	}

	/**
	 * converts the mdoe name and set for the senderType to be number
	 */
	public MessageData setSenderTypeName (String value)
	{
		// Unknown or null type names give 0, which getSenderTypeName reports as "???". So an
		// unrecognised type does not survive a toJson round trip.
		int mode = 0;
		
		if (value != null)
		{
			if (value.equals("driver/passenger"))
				mode = 2;
			else if (value.equals("operator/driver"))
				mode = 1;
			else if (value.equals("system"))
				mode = 3;
		}
		
		setSenderType (mode);
		
		return this;
	}
	
	/**
	 * Setter for the sender type attribute 
	 */
	public MessageData setSenderType (int value)
	{
		senderType = value;
		return this;
	}

	/**
	 * Returns the sender type attribute 
	 */
	public int getSenderType()
	{
		return senderType;
	}

	/**
	 * Returns the sender type name attribute 
	 */
	public String getSenderTypeName()
	{
		// Inverse of setSenderTypeName for 1 to 3; any other value yields "???".
		String name = "???";
		
		switch (senderType)
		{
			case 1:		name = "operator/driver";	break;
			case 2:		name = "driver/passenger";	break;
			case 3:		name = "system";	break;
		}
		
		return name;
	}

	/**
	 * Setter for the senderName attribute 
	 */
	public MessageData setSenderName (String value)
	{
		senderName = value;
		return this;
	}

	/**
	 * Returns the senderName attribute 
	 */
	public String getSenderName()
	{
		return senderName;
	}

	/**
	 * Setter for the senderPk attribute 
	 */
	public MessageData setSenderPk (String value)
	{
		senderPk = value;
		return this;
	}

	/**
	 * Returns the senderPk attribute 
	 */
	public String getSenderPk()
	{
		return senderPk;
	}

	/**
	 * Setter for the text attribute 
	 */
	public MessageData setText (String value)
	{
		text = value;
		return this;
	}

	/**
	 * Returns the text attribute 
	 */
	public String getText()
	{
		return text;
	}
	
	/**
	 * Sets the date attribute 
	 */
	public MessageData setDate (Date value)
	{
		// value must be non-null. when is recomputed here so date and when always describe the
		// same instant.
		date = value;
		
		Time time = new Time();
		time.set (date.getTime());
		when = time.format3339(false);
		
		return this;
	}
	
	/**
	 * Sets the same date value as custom string (to be converted)
	 */
	public MessageData setWhen (String value)
	{
		// Parses an RFC 3339 string and derives date from it. A string parse3339 cannot read
		// throws, so in fromJson the setters after this one are skipped.
		when = value;
		
		Time time = new Time();
		time.parse3339(when);
		// toMillis(false) honours the parsed time's DST flag rather than ignoring it.
		date = new Date (time.toMillis(false));
		
		return this;
	}

	/**
	 * Returns the date attribute 
	 */
	public Date getDate()
	{
		return date;
	}
	/**
	 * Returns the date attribute 
	 */
	public String getWhen()
	{
		return when;
	}

	/**
	 * Sets the read attribute 
	 */
	public MessageData setRead (Boolean value)
	{
		read = value;
		return this;
	}

	/**
	 * Returns the read attribute 
	 */
	public Boolean getRead()
	{
		return read;
	}

	/**
	 * Sets the driverPkValue attribute 
	 */
	public MessageData setDriverPkValue (String value)
	{
		driverPkValue = value;
		return this;
	}
	
	/**
	 * Returns the driverPkValue attribute 
	 */
	public String getDriverPkValue()
	{
		return driverPkValue;
	}

	/**
	 * Sets the bookingPk attribute 
	 */
	public MessageData setBookingPk (String value)
	{
		bookingPk = value;
		return this;
	}
	
	/**
	 * Returns the bookingPk attribute 
	 */
	public String getBookingPk()
	{
		return bookingPk;
	}
	
	/**
	 * initialize itself from a server response - json callResult
	 */
	public MessageData fromJson (JSONObject response)
	{
		// Stored first, so getJson returns the source even if a later step throws.
		setJson (response);
		
		JSONObject sender = JsonUtils.getJsonObject (response, "sender");
		
		// A missing sender pk becomes "0", and a missing name or text becomes "???".
		setSenderPk (JsonUtils.getStringOrDefault (sender, "pk", "0"));
		setSenderName (JsonUtils.getStringOrDefault (sender, "name", "???"));
		setRead (JsonUtils.getBoolean (response, "read", false));
		setText (JsonUtils.getStringOrDefault (response, "text", "???"));
		setSenderTypeName (JsonUtils.getString (response, "type"));
		setContext (JsonUtils.getString (response, "context"));
		setPk (JsonUtils.getString (response, "pk"));
		setWhen (JsonUtils.getString (response, "when"));
		setDriverPkValue (JsonUtils.getString (response, "driver_pk"));
		setBookingPk (JsonUtils.getString (response, "booking_pk"));
		
		return this;
	}
	
	/**
	 * Setter for the json attribute - string as source
	 */
	public MessageData setJsonString (String value)
	{
		try
		{
			// An unparseable string leaves json at its previous value; in the parcel constructor
			// that is null.
			json = new JSONObject (value);
		}
		catch (Exception e)
		{
		}
		
		return this;
	}
	
	/**
	 * Setter for the json attribute 
	 */
	public MessageData setJson (JSONObject value)
	{
		json = value;
		return this;
	}
	
	/**
	 * Returns the json on which this was built
	 */
	public JSONObject getJson()
	{
		return json;
	}
	
	/**
	 * Will dump itself as JSON object to be saved localy
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		
		try
		{
			JSONObject sender = new JSONObject();
			
			sender.put("pk", getSenderPk());
			sender.put("name", getSenderName());
			
			json.put("sender", sender);
			// JSONObject.put with a null value removes the key, so null fields are omitted rather
			// than written as null.
			json.put("read", getRead());
			json.put("text", getText());
			// Stored as the type name, so it can be read back by setSenderTypeName.
			json.put("type", getSenderTypeName());
			json.put("context", getContext());
			json.put("pk", getPk());
			json.put("when", getWhen());
			json.put("driver_pk", getDriverPkValue());
			json.put("booking_pk", getBookingPk());
		}
		catch (Exception e)
		{
		}
		
		return json;
	}
	
	/**
	 * Will set date to the current time
	 */
	public MessageData setDateToNow()
	{
		return setDate (new Date (System.currentTimeMillis()));
	}
	
	/**
	 * loads all messages for a given driver
	 */
	public static ArrayList loadAll (long userId)
	{
		return MessageStore.getInstance(WebnetApplication.getInstance()).getAllForUser (userId);
	}
	
	/**
	 * loads all messages for a given driver and context
	 */
	public static ArrayList loadByContext (long userId, String context)
	{
		return MessageStore.getInstance(WebnetApplication.getInstance()).getAllForUserAndContext (userId, context);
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
		// Order must match the parcel constructor. id and date are not written: id comes back as
		// -1, and date is rebuilt from when.
		out.writeString (getPk());
		out.writeInt (getSenderType());
		out.writeString (getSenderName());
		out.writeString (getSenderPk());
		out.writeString (getText());
		out.writeString (getWhen());
		out.writeString (getContext());
		// read is unboxed, so it must be non-null; fromJson always sets it.
		out.writeByte ((byte) (getRead() ? 1 : 0));
		// json must be non-null here, as after fromJson or setJson with an object.
		out.writeString (json.toString());
		out.writeString (getDriverPkValue());
		out.writeString (getBookingPk());
	}
	
	/**
	 * @see android.os.Parcelable.Creator
	 */
    public static final Parcelable.Creator CREATOR = new MessageDataCreator();

    static final class MessageDataCreator implements Parcelable.Creator<MessageData> {
        @Override
        public MessageData createFromParcel(Parcel in) {
            return new MessageData(in);
        }

        @Override
        public MessageData[] newArray(int size) {
            return new MessageData[size];
        }
    }

    /**
     * Initialize itself from parcel
     */
	private MessageData(Parcel in) 
	{
		setPk (in.readString());
		setSenderType (in.readInt());
		setSenderName (in.readString());
		setSenderPk (in.readString());
		setText (in.readString());
		// Rebuilds date from the when string written above.
		setWhen (in.readString());
		setContext (in.readString());
		setRead (in.readByte() == 1);
		setJsonString (in.readString());
		setDriverPkValue (in.readString());
		setBookingPk (in.readString());
	}
}
