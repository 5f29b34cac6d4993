/*
 * Models one office of a driver in three forms that convert into each other: a database row read
 * through a Cursor, a server JSON object, and an Android Parcel. loadFromJson takes pk, name and
 * stage out of the JSON and keeps the whole object, so extras and settings are built from it only
 * when asked for. save, update and the static helpers all go through the OfficeStore singleton
 * taken from the application object. writeToParcel and the private Parcel constructor must keep
 * the same field order.
 */
package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.database.OfficeStore;
import com.dorsavia.android.driver.provider.OfficeStageParser;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfficeData implements Parcelable {

    private String pk;
    /**
     * -1 marks a record not yet inserted; save refuses any value of 0 or more.
     */
    private long id = -1;
    /**
     * Must be set to 0 or more before save, or save throws.
     */
    private long driverLocalId = -1;
    private String name;
    private int driverStage = 0;
    /**
     * Stays null until a JSON object is loaded; getExtras and getSettings then return empty
     * results.
     */
    private JSONObject json = null;

    /**
     * Reads one row of the office table. When the stored JSON parses, setJson reloads pk and name
     * from it, so the JSON wins over those columns; the stage is read from its column after that,
     * because local stage changes write only the column. On a parse error the column values stay
     * and json stays null.
     */
    public OfficeData(Cursor c) {
        this.setId(c.getLong(c.getColumnIndex("_id")));
        this.setDriverLocalId(c.getLong(c.getColumnIndex(
                "local_driver_id")));
        this.setPk(c.getString(c.getColumnIndex("pk")));
        this.setName(c.getString(c.getColumnIndex("name")));
        String jsonString = c.getString(c.getColumnIndex("json"));
        try {
            this.setJson(new JSONObject(jsonString));
        } catch (JSONException e) {
            Logger.logError("failed to restore json from the db, officePk = " + this.getPk());
        }
        this.setDriverStage(c.getInt(c.getColumnIndex("driver_stage")));
    }

    /**
     * Reads in the order writeToParcel writes. setJson runs last, so when the JSON parses, pk,
     * name and stage are taken from it and replace the values just read from the parcel.
     */
    private OfficeData(Parcel in) {
        this.setPk(in.readString());
        this.setName(in.readString());
        this.setDriverStage(in.readInt());
        this.setId(in.readLong());
        this.setDriverLocalId(in.readLong());
        String jsonString = in.readString();
        // A null or empty string means no JSON was written; json stays null and the parcel values
        // stand.
        if (jsonString != null && jsonString.length() > 0) {
            try {
                this.setJson(new JSONObject(jsonString));
            } catch (JSONException e) {
                Logger.logError("failed to create json from the parcel, officePk = " + this.getPk());
            }
        }
    }

    /**
     * id and driverLocalId stay -1 here, so setDriverLocalId must be called before save.
     */
    public OfficeData(JSONObject objectData) {
        loadFromJson(objectData);
    }

    /**
     * Setter for pk
     *
     * @param pk Value
     */
    public OfficeData setPk(String pk) {
        this.pk = pk;
        return this;
    }

    /**
     * Getter for pk
     *
     * @return pk value
     */
    public String getPk() {
        return this.pk;
    }

    /**
     * Also overwrites pk, name and driver stage from the given object, not only the stored JSON.
     */
    public OfficeData setJson(JSONObject json) {
        loadFromJson(json);
        return this;
    }

    public JSONObject getJson() {
        return this.json;
    }

    /**
     * Setter for name
     *
     * @param name Value
     */
    public OfficeData setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Getter for name
     *
     * @return name string
     */
    public String getName() {
        return this.name;
    }

    public OfficeData setId(Long officeId) {
        this.id = officeId;
        return this;
    }

    public long getId() {
        return this.id;
    }

    public OfficeData setDriverLocalId(Long driverLocalId) {
        this.driverLocalId = driverLocalId;
        return this;
    }

    public long getDriverLocalId() {
        return this.driverLocalId;
    }

    /**
     * The stage name is turned into a stage number by OfficeStageParser.parseStage.
     */
    public OfficeData setDriverStageName(String stageName) {
        return setDriverStage(OfficeStageParser.parseStage(stageName));
    }

    public OfficeData setDriverStage(Integer driverStage) {
        this.driverStage = driverStage;
        return this;
    }

    public Integer getDriverStage() {
        return this.driverStage;
    }

    /**
     * Returns a raw list of ExtraData, each tied to this office's pk. An absent json or "extras"
     * key gives an empty list. On a JSONException the items added before the failure are kept and
     * the rest are dropped.
     */
    public ArrayList getExtras() {
        ArrayList extras = new ArrayList();
        if (this.json != null && this.json.has("extras")) {
            try {
                JSONArray arr = this.json.getJSONArray("extras");
                for (int i = 0; i < arr.length(); i++) {
                    extras.add(new ExtraData(this.pk, arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                Logger.logError("error in reading extras");
            }
        }

        return extras;
    }

    /**
     * Returns null when there is no json, no "settings" key, or the value is not a JSON object.
     */
    public OfficeSettingsData getSettings() {
        if (this.json != null && this.json.has("settings")) {
            try {
                JSONObject object = this.json.getJSONObject("settings");
                return new OfficeSettingsData(this.pk, object);
            } catch (JSONException e) {
                Logger.logError("error in reading settings");
            }
        }

        return null;
    }

    private void loadFromJson(JSONObject objectData) {
        this.setPk(JsonUtils.getString(objectData, "pk"));
        this.setName(JsonUtils.getString(objectData, "name"));
        this.setDriverStageName(JsonUtils.getString(objectData, "driver_stage"));
        // The object is stored after the fields are set, so getJson returns the same instance that
        // was passed in.
        this.json = objectData;
    }

    public static OfficeData findByIds(long driverLocalId, long officeLocalId) {
        return OfficeStore.getInstance(WebnetApplication.getApp())
                .getByDriverIdAndId(driverLocalId, officeLocalId);
    }

    public static OfficeData findByDriverAndPk(long driverLocalId, String officePk) {
        return OfficeStore.getInstance(WebnetApplication.getApp())
                .getByDriverIdAndPk(driverLocalId, officePk);
    }

    /**
     * The caller owns the returned DbCursor and must close it, as countByStage does.
     */
    public static DbCursor queryOffices(long driverLocalId, Integer driverStage) {
        return OfficeStore.getInstance(WebnetApplication.getApp())
                .getCursorByDriverIdAndStage(driverLocalId, driverStage);
    }

    /**
     * Only for new records; existing rows go through update. Returns whatever OfficeStore.insert
     * returns.
     */
    public long save() {
        // An id of 0 or more means the row came from the database.
        if (this.getId() >= 0) {
            throw new RuntimeException("Record already in database, use update instead");
        }
        if (this.getDriverLocalId() < 0) {
            throw new RuntimeException("DriverLocalId must be set!");
        }

        return OfficeStore.getInstance(WebnetApplication.getApp()).insert(this);
    }

    public boolean update() {
        return OfficeStore.getInstance(WebnetApplication.getApp()).update(this);
    }

    public static void deleteByStages(long driverLocalId, int[] stages) {
        OfficeStore.getInstance(WebnetApplication.getApp()).deleteByStages(driverLocalId,
                stages);
    }

    /**
     * Counts rows by opening a cursor for the stage and reading getCount. Both the inner Cursor
     * and the DbCursor are closed. A null at either level gives 0.
     */
    public static int countByStage(long driverLocalId, int stage) {
        int count = 0;
        DbCursor dbCursor = queryOffices(driverLocalId, stage);
        if (dbCursor != null) {
            Cursor cursor = dbCursor.getCursor();
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            dbCursor.close();
        }
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getPk());
        dest.writeString(this.getName());
        dest.writeInt(this.getDriverStage());
        dest.writeLong(this.getId());
        dest.writeLong(this.getDriverLocalId());
        // Writes null when there is no JSON; the Parcel constructor treats null and empty the
        // same.
        dest.writeString(this.getJson() == null ? null : this.getJson().toString());
    }

    public static final Parcelable.Creator CREATOR = new OfficeDataCreator();

    static final class OfficeDataCreator implements Parcelable.Creator<OfficeData> {
        @Override
        public OfficeData createFromParcel(Parcel in) {
            return new OfficeData(in);
        }

        @Override
        public OfficeData[] newArray(int size) {
            return new OfficeData[size];
        }
    }

}
