/*
 * Maps a vehicle colour name to one of thirteen fixed colour entries, each pairing a number with a
 * colour resource. Names are lowercased with Locale.US, so "Black" and "BLACK" both match "black".
 * A name not in the table gets a new entry built like "other". Only the name goes into a Parcel,
 * and the entry is looked up again when it is read back.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ridehail.driver.R;

import java.util.HashMap;
import java.util.Locale;

public final class VehicleColor implements Parcelable {
    protected String name;
    /**
     * Static and shared by all instances; initColors refills it each time an instance is built
     * from a string.
     */
    protected static HashMap colors = new HashMap();
    protected VehicleColorInfo colorInfo = new VehicleColorInfo(
            this, 0, R.color.vehicleOther);

    /**
     * Does not call initColors, so the lookup uses whatever the shared map holds. If it is empty,
     * every name gets the "other" entry.
     */
    private VehicleColor(Parcel in) {
        this.setColorName(in.readString());
    }

    public VehicleColor(String color) {
        this.initColors();
        this.setColorName(color);
    }

    /**
     * Replaces all thirteen entries, each time with entries built for the instance being
     * constructed.
     */
    protected void initColors() {
        colors.put("other", new VehicleColorInfo(this, 0, R.color.vehicleOther));
        colors.put("silver", new VehicleColorInfo(this, 1, R.color.vehicleSilver));
        colors.put("black", new VehicleColorInfo(this, 2, R.color.vehicleBlack));
        colors.put("white", new VehicleColorInfo(this, 3, R.color.vehicleWhite));
        colors.put("gray", new VehicleColorInfo(this, 4, R.color.vehicleGray));
        colors.put("red", new VehicleColorInfo(this, 5, R.color.vehicleRed));
        colors.put("blue", new VehicleColorInfo(this, 6, R.color.vehicleBlue));
        colors.put("beige", new VehicleColorInfo(this, 7, R.color.vehicleBeige));
        colors.put("brown", new VehicleColorInfo(this, 8, R.color.vehicleBrown));
        colors.put("yellow", new VehicleColorInfo(this, 9, R.color.vehicleYellow));
        colors.put("gold", new VehicleColorInfo(this, 10, R.color.vehicleGold));
        colors.put("green", new VehicleColorInfo(this, 11, R.color.vehicleGreen));
        colors.put("orange", new VehicleColorInfo(this, 12, R.color.vehicleOrange));
    }

    /**
     * color must not be null, because toLowerCase is called on it. The stored name is the
     * lowercased form, so that is also what gets parcelled.
     */
    public VehicleColor setColorName(String color) {
        this.name = color.toLowerCase(Locale.US);
        VehicleColorInfo tcolor = (VehicleColorInfo) colors.get(this.name);
        if (tcolor == null) {
            this.colorInfo = new VehicleColorInfo(this, 0, R.color.vehicleOther);
        } else {
            this.colorInfo = tcolor;
        }
        return this;
    }

    public String getColorName() {
        return this.name;
    }

    /**
     * Returns the code held by the matched entry, or by the "other" entry for an unknown name.
     */
    public int getColorCode() {
        return this.colorInfo.getCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getColorName());
    }

    public static final Parcelable.Creator CREATOR = new VehicleColorCreator();

    static final class VehicleColorCreator implements Parcelable.Creator<VehicleColor> {
        @Override
        public VehicleColor createFromParcel(Parcel in) {
            return new VehicleColor(in);
        }

        @Override
        public VehicleColor[] newArray(int size) {
            return new VehicleColor[size];
        }
    }

}
