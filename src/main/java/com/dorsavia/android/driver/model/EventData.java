package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.database.EventLogDao;

import java.util.Date;

/**
 *  Wrapper & a single entry in a local event history
 */
public class EventData implements Parcelable
{
	/**
	 * Here follow all various attributes of an event
	 */
	protected long eventId = -1;
	/**
	 * -1 until a user is assigned; createAndSave sets it to the current driver.
	 */
	protected long userId = -1;
	/**
	 * Defaults to the time the object was created, so a new event is stamped without setDate.
	 */
	protected Date date = new Date();
	protected int type = 0;
	protected String referencePk = null;
	protected int status = 0;
	protected String event = null;

	/**
	 *  Creation
	 */
	public EventData()
	{
	}
	
	/**
	 *  Related creation from cursor
	 */
	public EventData(Cursor cursor) 
	{
		// Any exception is swallowed. Fields after the failing column keep their defaults, and
		// type and status are never read from the cursor, so they stay 0.
		try {
			setEventId(cursor.getLong (cursor.getColumnIndex("_id")));
			setUserId (cursor.getLong (cursor.getColumnIndex("user_id")));
			// The column holds epoch milliseconds.
			setDateMillis (cursor.getLong (cursor.getColumnIndex("date")));
			setReferencePk (cursor.getString (cursor.getColumnIndex("reference_pk")));
			setEvent (cursor.getString (cursor.getColumnIndex("event")));
		} catch(Exception e) {
		}
	}
	
	/**
	 * Setter for the eventId attribute 
	 * @param eventId
	 */
	public EventData setEventId(long eventId) 
	{
		this.eventId = eventId;
		return this;
	}
	
	/**
	 * Returns the eventId attribute 
	 */
	public long getEventId() 
	{
		return eventId;
	}
	
	/**
	 * Setter for the userId attribute 
	 * @param userId
	 */
	public EventData setUserId(long userId) 
	{
		this.userId = userId;
		return this;
	}

	/**
	 * Returns the userId attribute 
	 */
	public long getUserId() 
	{
		return userId;
	}

	/**
	 * Setter for the type attribute 
	 * @param type
	 */
	public EventData setType(int type) 
	{
		this.type = type;
		return this;
	}
	
	/**
	 * Returns the type attribute 
	 */
	public int getType() 
	{
		return type;
	}
	
	/**
	 * Setter for the referencePk attribute 
	 * @param referencePk
	 */
	public EventData setReferencePk(String referencePk) 
	{
		this.referencePk = referencePk;
		return this;
	}
	
	/**
	 * Returns the referencePk attribute 
	 */
	public String getReferencePk() 
	{
		return referencePk;
	}

	/**
	 * Setter for the date attribute 
	 * @param date
	 */
	public EventData setDateMillis(Long date) 
	{
		// The Long is unboxed, so null is not accepted here.
		this.date = new Date (date);
		return this;
	}
	
	/**
	 * Setter for the date attribute 
	 * @param date
	 */
	public EventData setDate(Date date) 
	{
		this.date = date;
		return this;
	}
	
	/**
	 * Returns the date attribute 
	 */
	public Date getDate() 
	{
		return this.date;
	}

	/**
	 * Setter for the status attribute 
	 * @param status
	 */
	public EventData setStatus(int status) 
	{
		this.status = status;
		return this;
	}
	
	/**
	 * returns the status attribute 
	 */
	public int getStatus() 
	{
		return status;
	}
	
	/**
	 * Setter for the event attribute 
	 * @param event
	 */
	public EventData setEvent(String event) 
	{
		this.event = event;
		return this;
	}
	
	/**
	 * returns the event attribute 
	 */
	public String getEvent() 
	{
		return event;
	}

	/**
	 * Stores this event in the database
	 */
	public long save()
	{
		return EventLogDao.getInstance(WebnetApplication.getInstance()).insert(this);
	}
	
	/**
	 * Fetches a requested entry from the database
	 */
	public static EventData load(long userId, long eventId)
	{
		return EventLogDao.getInstance(WebnetApplication.getInstance()).findById(userId, eventId);
	}
	
	/**
	 * Fetches all events for given user
	 */
	public static DbCursor loadCursor(long userId)
	{
		return EventLogDao.getInstance(WebnetApplication.getInstance()).queryByUser(userId);
	}
	
	/**
	 * Creates and saves an event with the given string resource as its text
	 * @param resourceId	text resource ID
	 */
	public static long createAndSaveFromResource(int resourceId)
	{
		// Looks the text up in the application's resources and saves it as a new event for the
		// current driver.
		return createAndSave(WebnetApplication.getInstance().getResources().getString(resourceId));
	}
	
	/**
	 * Will create a new EventData entry and save it
	 * @param text
	 * @return event id
	 */
	public static long createAndSave(String text)
	{
		EventData event = new EventData();
		
		// Attributes the event to whatever driver DriverStateManager reports at call time.
		event.setUserId(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId());
		event.setEvent(text);
		
		return event.save();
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
		// Field order is the parcel format and must match the parcel constructor. userId occupies
		// two slots, and the reader consumes both in the same positions, so any change must be
		// made on both sides.
		out.writeLong(getEventId());
		out.writeLong(getUserId());
		out.writeInt (getType());
		out.writeString (getReferencePk());
		out.writeLong (getUserId());
		// Written as a Serializable and cast back to Date on read; a null date round-trips as
		// null.
		out.writeSerializable (getDate());
		out.writeInt (getStatus());
		out.writeString (getEvent());
	}
	
	/**
	 * @see android.os.Parcelable.Creator
	 */
    public static final Parcelable.Creator CREATOR = new EventDataCreator();

    static final class EventDataCreator implements Parcelable.Creator<EventData> {
        @Override
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        @Override
        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    }
  
    /**
     * Initialize itself from parcel
     */
    private EventData(Parcel in) 
	{
		setEventId(in.readLong());
		setUserId(in.readLong());
		setType(in.readInt());
		setReferencePk (in.readString());
		// Second userId slot; it overwrites the value read above with the same number written by
		// writeToParcel.
		setUserId(in.readLong());
		setDate((Date) in.readSerializable());
		setStatus(in.readInt());
		setEvent(in.readString());
	}
}
