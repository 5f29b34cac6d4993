/*
 * Holds the token and data of a pong event as two strings and passes them across components as a
 * Parcel, with the token written and read first.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PongData implements Parcelable {
    protected String token;
    protected String data;

    public PongData() {
    }

    /**
     * The data comes first in the argument list and the token second, the reverse of the parcel
     * order.
     */
    public PongData(String pongEventData, String pongEventToken) {
        this.setToken(pongEventToken);
        this.setData(pongEventData);
    }

    public PongData setToken(String token) {
        this.token = token;
        return this;
    }

    public String getToken() {
        return this.token;
    }

    public PongData setData(String data) {
        this.data = data;
        return this;
    }

    public String getData() {
        return this.data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getToken());
        dest.writeString(this.getData());
    }

    /**
     * Reads the token before the data, matching writeToParcel.
     */
    PongData(Parcel in) {
        this.setToken(in.readString());
        this.setData(in.readString());
    }

    public static final Parcelable.Creator CREATOR = new PongDataCreator();

    static final class PongDataCreator implements Parcelable.Creator<PongData> {
        @Override
        public PongData createFromParcel(Parcel in) {
            return new PongData(in);
        }

        @Override
        public PongData[] newArray(int size) {
            return new PongData[size];
        }
    }
}
