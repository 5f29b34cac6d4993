package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;

import java.util.Date;

import org.json.JSONObject;

/**
 * A ping message from the driver JSON with fields "driver_pk", "creation" and "ping". creationDate
 * is always derived from creation.
 */
public class PingData implements Parcelable {

    protected String driverPk;
    protected String creation;
    protected Date creationDate;
    protected String ping;
    protected JSONObject json;

    /**
     * Constructor for the PingData object
     */
    public PingData() {
    }

    /**
     * Constructor for the PingData, which takes a json payload
     * in form of string as a parameter
     *
     * @param jsonPayload Json string
     */
    public PingData(String jsonPayload) {
        try {
            this.loadFromJson(new JSONObject(jsonPayload));
        } catch (Exception ex) {
            Logger.logError("Failed to create PingData from JSON "
                    + "string: '" + jsonPayload + "'");
        }
    }

    /**
     * Setter for driverPk
     *
     * @param driverPk Driver pk
     */
    public PingData setDriverPk(String driverPk) {
        this.driverPk = driverPk;
        return this;
    }

    /**
     * Getter for driverPk
     *
     * @return driver's pk
     */
    public String getDriverPk() {
        return this.driverPk;
    }

    /**
     * Setter for creation
     *
     * @param creation Creation date in RFC 3339 format
     */
    public PingData setCreation(String creation) {

        // Parsing comes first, so a bad RFC 3339 string throws before either field changes.
        Time t = new Time();
        t.parse3339(creation);
        this.creation = creation;
        this.creationDate = new Date(t.toMillis(false));
        return this;
    }

    /**
     * Getter for creation
     *
     * @return creation string
     */
    public String getCreation() {
        return this.creation;
    }

    /**
     * Setter for ping
     *
     * @param ping Ping, which was sent
     */
    public PingData setPing(String ping) {
        this.ping = ping;
        return this;
    }

    /**
     * Getter for ping
     *
     * @return ping
     */
    public String getPing() {
        return this.ping;
    }

    /**
     * Load data from Json
     *
     * @param jsonData Json object
     * @return PingData instance (itself)
     */
    public PingData loadFromJson(JSONObject jsonData) {
        // JSON is stored first, so it is kept even if the creation date fails to parse. In that
        // case ping is left unset.
        this.setJson(jsonData);
        this.setDriverPk(JsonUtils.getString(jsonData, "driver_pk"));
        this.setCreation(JsonUtils.getString(jsonData, "creation"));
        this.setPing(JsonUtils.getString(jsonData, "ping"));
        return this;
    }

    /**
     * An unparseable string is ignored silently and the previous JSON stays.
     */
    public PingData setJsonString(String jsonString) {
        try {
            this.json = new JSONObject(jsonString);
        } catch (Exception e) {
            // error whilst trying to convert the string to JSON
        }
        return this;
    }

    public PingData setJson(JSONObject jsonData) {
        this.json = jsonData;
        return this;
    }

    public JSONObject getJson() {
        return this.json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getDriverPk());
        dest.writeString(this.getCreation());
        dest.writeString(this.getPing());
        dest.writeString(this.getJson() == null ? null : this.getJson().toString());
    }

    /**
     * Reads in the write order: driver pk, creation, ping, JSON. setCreation parses the date again
     * here, unless no creation was written.
     */
    private PingData(Parcel in) {
        this.setDriverPk(in.readString());
        String creation = in.readString();
        if (creation != null) {
            this.setCreation(creation);
        }
        this.setPing(in.readString());
        this.setJsonString(in.readString());
    }

    public static final Parcelable.Creator CREATOR = new PingDataCreator();

    static final class PingDataCreator implements Parcelable.Creator<PingData> {
        @Override
        public PingData createFromParcel(Parcel in) {
            return new PingData(in);
        }

        @Override
        public PingData[] newArray(int size) {
            return new PingData[size];
        }
    }

}
