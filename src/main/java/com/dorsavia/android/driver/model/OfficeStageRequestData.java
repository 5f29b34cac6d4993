/*
 * Carries an office's pk, name and driver stage with no database or JSON link, and passes them
 * between components as a Parcel. The stage can be given as a number or as a name, which
 * OfficeStageParser.parseStage turns into the number. Parcel fields are written and read in the
 * same order: pk, name, stage.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.provider.OfficeStageParser;

public class OfficeStageRequestData implements Parcelable {

    protected String pk;
    protected String name;
    /**
     * An int, so it is 0 until a stage is set.
     */
    protected int driverStage;

    public OfficeStageRequestData() {
    }

    /**
     * Setter for pk
     *
     * @param pk Value
     */
    public OfficeStageRequestData setPk(String pk) {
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
     * Setter for name
     *
     * @param name Value
     */
    public OfficeStageRequestData setName(String name) {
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

    public OfficeStageRequestData setDriverStageName(String stageName) {
        return setDriverStage(OfficeStageParser.parseStage(stageName));
    }

    /**
     * Takes an Integer that is unboxed into the int field, so a null argument throws
     * NullPointerException.
     */
    public OfficeStageRequestData setDriverStage(Integer driverStage) {
        this.driverStage = driverStage;
        return this;
    }

    public Integer getDriverStage() {
        return this.driverStage;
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
    }

    /**
     * Reads in the order writeToParcel writes; a mismatch would put the name into pk or shift the
     * stage.
     */
    OfficeStageRequestData(Parcel in) {
        this.setPk(in.readString());
        this.setName(in.readString());
        this.setDriverStage(in.readInt());
    }

    public static final Parcelable.Creator CREATOR = new OfficeStageRequestDataCreator();

    static final class OfficeStageRequestDataCreator implements Parcelable.Creator<OfficeStageRequestData> {
        @Override
        public OfficeStageRequestData createFromParcel(Parcel in) {
            return new OfficeStageRequestData(in);
        }

        @Override
        public OfficeStageRequestData[] newArray(int size) {
            return new OfficeStageRequestData[size];
        }
    }

}
