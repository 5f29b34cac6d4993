/*
 * Holds the per-office settings that OfficeData.getSettings builds from the office JSON's
 * "settings" object, tied to the office pk. Every field starts with a default, and parseJson
 * overwrites only the keys present in the JSON, so a missing key keeps its default. The object can
 * also be rebuilt from a Parcel; the private setters mean values change only through parsing or
 * unparcelling.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class OfficeSettingsData implements Parcelable {

    private String pk = null;
    /**
     * The string defaults for currency, distance unit and timezone stay when their keys are
     * absent.
     */
    private String currency = "XXX";
    private String distanceUnit = "km";
    private String timezone = "UTC";
    /**
     * Stays null unless "date_format" is present, so callers must handle null; the same holds for
     * timeFormat.
     */
    private String dateFormat = null;
    private String timeFormat = null;
    private boolean allowDriverOverridePrice = false;
    private boolean allowDriverOverrideDuration = false;
    private boolean allowDriverOverrideDistance = false;
    /**
     * Defaults to true, like hideCustomerContacts. For both, a present but unreadable value also
     * gives true, while the other flags fall back to false.
     */
    private boolean hideBookingOfferFare = true;
    private boolean allowDriverInputExtras = false;
    private boolean useDeviceAsMeter = false;
    private boolean hideCustomerContacts = true;

    /**
     * Reads strings, then the seven flags, in the order writeToParcel writes them. The flag order
     * (price, distance, duration, fare, extras, meter, contacts) differs from the field order and
     * must match the writer. Any int above 0 reads as true.
     */
    OfficeSettingsData(Parcel in) {
        this.setPk(in.readString());
        this.setCurrency(in.readString());
        this.setDistanceUnit(in.readString());
        this.setTimezone(in.readString());
        this.setDateFormat(in.readString());
        this.setTimeFormat(in.readString());
        this.setAllowDriverOverridePrice((in.readInt() > 0 ? true : false));
        this.setAllowDriverOverrideDistance((in.readInt() > 0 ? true : false));
        this.setAllowDriverOverrideDuration((in.readInt() > 0 ? true : false));
        this.setHideBookingOfferFare((in.readInt() > 0 ? true : false));
        this.setAllowDriverInputExtras((in.readInt() > 0 ? true : false));
        this.setUseDeviceAsMeter((in.readInt() > 0 ? true : false));
        this.setHideCustomerContacts((in.readInt() > 0 ? true : false));
    }

    public OfficeSettingsData(String officePk, JSONObject settingsData) {
        init(officePk, settingsData);
    }

    /**
     * pk is set before parsing, so it is in place even if parseJson throws on a null settings
     * object.
     */
    private void init(String officePk, JSONObject settingsData) {
        this.pk = officePk;
        parseJson(settingsData);
    }

    private OfficeSettingsData setPk(String pk) {
        this.pk = pk;
        return this;
    }

    public String getPk() {
        return this.pk;
    }

    private OfficeSettingsData setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    /**
     * Get Currency
     *
     * @return Currency code string
     */
    public String getCurrency() {
        return this.currency;
    }

    private OfficeSettingsData setDistanceUnit(String unit) {
        this.distanceUnit = unit;
        return this;
    }

    /**
     * Get Distance unit
     *
     * @return Distance unit string
     */
    public String getDistanceUnit() {
        return this.distanceUnit;
    }

    private OfficeSettingsData setTimezone(String timezone) {
        this.timezone = timezone;
        return this;
    }

    /**
     * Get Timezone
     *
     * @return Timezone string
     */
    public String getTimezone() {
        return this.timezone;
    }

    private OfficeSettingsData setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        return this;
    }

    /**
     * Get Dateformat
     *
     * @return Dateformat string
     */
    public String getDateFormat() {
        return this.dateFormat;
    }

    private OfficeSettingsData setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
        return this;
    }

    /**
     * Get Timeformat
     *
     * @return Timeformat string
     */
    public String getTimeFormat() {
        return this.timeFormat;
    }

    private OfficeSettingsData setAllowDriverOverridePrice(boolean value) {
        this.allowDriverOverridePrice = value;
        return this;
    }

    /**
     * Get Allow driver override price
     *
     * @return Allow driver override price
     */
    public boolean isAllowDriverOverridePrice() {
        return this.allowDriverOverridePrice;
    }

    private OfficeSettingsData setAllowDriverOverrideDistance(boolean value) {
        this.allowDriverOverrideDistance = value;
        return this;
    }

    /**
     * Get Allow driver override distance
     *
     * @return Allow driver override distance
     */
    public boolean isAllowDriverOverrideDistance() {
        return this.allowDriverOverrideDistance;
    }

    private OfficeSettingsData setAllowDriverOverrideDuration(boolean value) {
        this.allowDriverOverrideDuration = value;
        return this;
    }

    /**
     * Get Allow driver override duration
     *
     * @return Allow driver override duration
     */
    public boolean isAllowDriverOverrideDuration() {
        return this.allowDriverOverrideDuration;
    }

    /**
     * Get Hide booking offer fare
     *
     * @return Hide booking offer fare
     */
    public boolean isHideBookingOfferFare() {
        return this.hideBookingOfferFare;
    }

    private OfficeSettingsData setHideBookingOfferFare(boolean value) {
        this.hideBookingOfferFare = value;
        return this;
    }

    private OfficeSettingsData setUseDeviceAsMeter(boolean value) {
        this.useDeviceAsMeter = value;
        return this;
    }

    public boolean isUseDeviceAsMeter() {
        return this.useDeviceAsMeter;
    }

    private OfficeSettingsData setAllowDriverInputExtras(boolean value) {
        this.allowDriverInputExtras = value;
        return this;
    }

    public boolean isAllowDriverInputExtras() {
        return this.allowDriverInputExtras;
    }

    private OfficeSettingsData setHideCustomerContacts(boolean value) {
        this.hideCustomerContacts = value;
        return this;
    }

    public boolean isHideCustomerContacts() {
        return this.hideCustomerContacts;
    }

    /**
     * Parse the JSONObject data
     *
     * @param settingsData JSONObject with json data
     * @return Current object
     */
    private OfficeSettingsData parseJson(JSONObject settingsData) {

        // For each key, has() decides whether the default is replaced; optString turns a
        // non-string value into its string form.
        if (settingsData.has("currency")) {
            this.setCurrency(settingsData.optString("currency"));
        }

        if (settingsData.has("distance_unit")) {
            this.setDistanceUnit(settingsData.optString("distance_unit"));
        }

        if (settingsData.has("timezone")) {
            this.setTimezone(settingsData.optString("timezone"));
        }

        if (settingsData.has("date_format")) {
            this.setDateFormat(settingsData.optString("date_format"));
        }

        if (settingsData.has("time_format")) {
            this.setTimeFormat(settingsData.optString("time_format"));
        }

        // A present value that cannot be read as a boolean takes the fallback given to optBoolean.
        // For example, "yes" gives false here.
        if (settingsData.has("allow_driver_override_price")) {
            if (settingsData.optBoolean("allow_driver_override_price", false)) {
                this.setAllowDriverOverridePrice(true);
            } else {
                this.setAllowDriverOverridePrice(false);
            }

        }

        if (settingsData.has("allow_driver_input_extras")) {
            if (settingsData.optBoolean("allow_driver_input_extras", false)) {
                this.setAllowDriverInputExtras(true);
            } else {
                this.setAllowDriverInputExtras(false);
            }
        }

        // Unlike the allow flags, the fallback here is true:
        // {"hide_booking_offer_fare_for_driver": "yes"} keeps the fare hidden, and only false or
        // "false" shows it.
        if (settingsData.has("hide_booking_offer_fare_for_driver")) {
            if (settingsData.optBoolean("hide_booking_offer_fare_for_driver", true)) {
                this.setHideBookingOfferFare(true);
            } else {
                this.setHideBookingOfferFare(false);
            }
        }

        if (settingsData.has("allow_driver_override_duration")) {
            if (settingsData.optBoolean("allow_driver_override_duration", false)) {
                this.setAllowDriverOverrideDuration(true);
            } else {
                this.setAllowDriverOverrideDuration(false);
            }
        }

        if (settingsData.has("allow_driver_override_distance")) {
            if (settingsData.optBoolean("allow_driver_override_distance", false)) {
                this.setAllowDriverOverrideDistance(true);
            } else {
                this.setAllowDriverOverrideDistance(false);
            }
        }

        if (settingsData.has("use_device_as_meter")) {
            if (settingsData.optBoolean("use_device_as_meter", false)) {
                this.setUseDeviceAsMeter(true);
            } else {
                this.setUseDeviceAsMeter(false);
            }
        }

        // Uses the same true fallback as the fare flag, so contacts stay hidden unless the value
        // reads as false.
        if (settingsData.has("hide_customer_contacts_for_drivers")) {
            if (settingsData.optBoolean("hide_customer_contacts_for_drivers", true)) {
                this.setHideCustomerContacts(true);
            } else {
                this.setHideCustomerContacts(false);
            }
        }

        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getPk());
        dest.writeString(this.getCurrency());
        dest.writeString(this.getDistanceUnit());
        dest.writeString(this.getTimezone());
        dest.writeString(this.getDateFormat());
        dest.writeString(this.getTimeFormat());
        // Booleans travel as ints, 1 or 0, because the constructor maps any value above 0 back to
        // true.
        dest.writeInt((this.isAllowDriverOverridePrice() ? 1 : 0));
        dest.writeInt((this.isAllowDriverOverrideDistance() ? 1 : 0));
        dest.writeInt((this.isAllowDriverOverrideDuration() ? 1 : 0));
        dest.writeInt((this.isHideBookingOfferFare() ? 1 : 0));
        dest.writeInt((this.isAllowDriverInputExtras() ? 1 : 0));
        dest.writeInt((this.isUseDeviceAsMeter() ? 1 : 0));
        dest.writeInt((this.isHideCustomerContacts() ? 1 : 0));
    }

    public static final Parcelable.Creator CREATOR = new OfficeSettingsDataCreator();

    static final class OfficeSettingsDataCreator implements Parcelable.Creator<OfficeSettingsData> {
        @Override
        public OfficeSettingsData createFromParcel(Parcel in) {
            return new OfficeSettingsData(in);
        }

        @Override
        public OfficeSettingsData[] newArray(int size) {
            return new OfficeSettingsData[size];
        }
    }
}
