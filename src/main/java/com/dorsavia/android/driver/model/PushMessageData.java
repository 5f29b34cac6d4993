/*
 * Represents one logged push message: row id, user id, receive time, channel, status, JSON
 * payload, type and reference id. It is filled from a database row or a Parcel and stored through
 * the RawPushLogStore singleton. Each insert, each status save the store accepts, and each delete
 * by user is followed by a PushMessageDispatcher.dispatch call; the delete passes null instead of
 * a message.
 */
package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.async.PushMessageDispatcher;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.database.RawPushLogStore;

import java.util.Date;

import org.json.JSONObject;

public class PushMessageData implements Parcelable {

    /**
     * -1 until the message comes from a stored row.
     */
    protected Long id = -1L;
    /**
     * -1 makes insert throw; it must be set to 0 or more first.
     */
    protected Long userId = -1L;
    /**
     * Defaults to the time the object is created, so a message built in code without a date is
     * stamped with its construction time.
     */
    protected Date receiveDate = new Date();
    protected String channel = "???";
    protected String status = "new";
    protected JSONObject payload;
    protected String type;
    protected String refId;

    public PushMessageData() {
    }

    /**
     * Receive time is stored as epoch milliseconds and turned back into a Date.
     */
    public PushMessageData(Cursor c) {
        this.setId(c.getLong(c.getColumnIndex("_id")));
        this.setUserId(c.getLong(c.getColumnIndex("user_id")));
        this.setReceiveDateMillis(c.getLong(c.getColumnIndex("receive_date")));
        this.setChannel(c.getString(c.getColumnIndex("channel")));
        this.setStatus(c.getString(c.getColumnIndex("status")));
        this.setPayloadJson(c.getString(c.getColumnIndex("json_payload")));
        this.setType(c.getString(c.getColumnIndex("type")));
        this.setRefId(c.getString(c.getColumnIndex("ref_id")));
    }

    /**
     * Reads in the order writeToParcel writes: id, date, user id, then the five strings.
     */
    private PushMessageData(Parcel in) {
        this.setId(in.readLong());
        this.setReceiveDate((Date) in.readSerializable());
        this.setUserId(in.readLong());
        this.setChannel(in.readString());
        this.setStatus(in.readString());
        this.setPayloadJson(in.readString());
        this.setType(in.readString());
        this.setRefId(in.readString());
    }

    public PushMessageData setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getId() {
        return this.id;
    }

    public PushMessageData setUserId(Long driverLocalId) {
        this.userId = driverLocalId;
        return this;
    }

    public Long getUserId() {
        return this.userId;
    }

    public PushMessageData setReceiveDate(Date receiveDate) {
        this.receiveDate = receiveDate;
        return this;
    }

    public PushMessageData setReceiveDateMillis(Long millisSince1970) {
        this.receiveDate = new Date();
        this.receiveDate.setTime(millisSince1970);
        return this;
    }

    public Date getReceiveDate() {
        return this.receiveDate;
    }

    public PushMessageData setChannel(String value) {
        this.channel = value;
        return this;
    }

    public String getChannel() {
        return this.channel;
    }

    /**
     * Any exception while parsing leaves the payload as it was, so an unparsable row gives a null
     * payload, and a later bad call keeps the earlier payload.
     */
    public PushMessageData setPayloadJson(String jsonPayload) {
        try {
            this.payload = new JSONObject(jsonPayload);
        } catch (Exception e) {
            // error whilst trying to convert the string to JSON
        }
        return this;
    }

    public PushMessageData setPayload(JSONObject payload) {
        this.payload = payload;
        return this;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public PushMessageData setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return this.status;
    }

    public PushMessageData setType(String value) {
        this.type = value;
        return this;
    }

    public String getType() {
        return this.type;
    }

    public PushMessageData setRefId(String value) {
        this.refId = value;
        return this;
    }

    public String getRefId() {
        return this.refId;
    }

    public static DbCursor queryByUser(long userId) {
        return RawPushLogStore.getInstance(WebnetApplication.getApp()).getAllForUser(userId);
    }

    /**
     * Writes only the status through updateStatus. Dispatch happens only when the store reports
     * success, and that same flag is returned.
     */
    public boolean save() {
        boolean statusUpdated = RawPushLogStore.getInstance(WebnetApplication.getApp()).updateStatus(this);

        if (statusUpdated) {
            PushMessageDispatcher.getInstance(WebnetApplication.getApp()).dispatch(this);
        }

        return statusUpdated;
    }

    public static PushMessageData findByUserAndId(long userId, long id) {
        return RawPushLogStore.getInstance(WebnetApplication.getApp()).getByIdAndUser(userId, id);
    }

    /**
     * The dispatch runs after the insert whatever row id the store returns.
     */
    public long insert() {
        if (this.getUserId() < 0) {
            throw new RuntimeException("DriverLocalId must be set!");
        }

        long rowId = RawPushLogStore.getInstance(WebnetApplication.getApp()).insert(this.getUserId(), this);
        PushMessageDispatcher.getInstance(WebnetApplication.getApp()).dispatch(this);

        return rowId;
    }

    public static void deleteByUser(long userId) {
        RawPushLogStore.getInstance(WebnetApplication.getApp()).deleteByUser(userId);
        // Passing null dispatches no single message after all of the user's rows are removed.
        PushMessageDispatcher.getInstance(WebnetApplication.getApp()).dispatch(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        // The Date goes as a Serializable, and the Parcel constructor casts it back.
        dest.writeSerializable(this.getReceiveDate());
        dest.writeLong(this.getUserId());
        dest.writeString(this.getChannel());
        dest.writeString(this.getStatus());
        // A missing payload is written as null; setPayloadJson then fails to parse it and leaves
        // the payload null.
        dest.writeString(this.getPayload() == null ? null : this.getPayload().toString());
        dest.writeString(this.getType());
        dest.writeString(this.getRefId());
    }

    public static final Parcelable.Creator CREATOR = new PushMessageDataCreator();

    static final class PushMessageDataCreator implements Parcelable.Creator<PushMessageData> {
        @Override
        public PushMessageData createFromParcel(Parcel in) {
            return new PushMessageData(in);
        }

        @Override
        public PushMessageData[] newArray(int size) {
            return new PushMessageData[size];
        }
    }
}
