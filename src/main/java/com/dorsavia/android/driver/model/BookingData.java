/*
 * Holds one ride booking for the driver app and converts it between three forms: backend JSON, a
 * database row and an Android Parcel. The JSON constructor runs populateFromJson, which keeps the
 * whole object as rawJson and maps its keys onto typed fields. The cursor constructor does the
 * same with the stored JSON column, then lays the row's own columns on top: local id, driver id,
 * phase, overrides and the extras flag. writeToParcel and the private Parcel constructor must keep
 * the same field order. Overridden price, distance and duration win in the getters, and
 * setDriverId and setPhase can write back through BookingDao once both ids are set.
 */
package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.database.BookingDao;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.geo.BookingDistanceFormatter;
import com.dorsavia.android.driver.provider.StatusCodeSets;
import com.cylavik.util.JsonUtils;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Representation of a booking.
 * <p/>
 */
public class BookingData implements Parcelable
{
    /**
     * Stays -1 until the booking has a row; hasValidIds() treats any negative value as not stored,
     * so setters skip their database writes.
     */
    private long localId = -1L; // id from the db
    /**
     * Like localId, -1 means unset; both must be 0 or more before setDriverId or setPhase(...,
     * true) will call updateInDatabase().
     */
    private long driverId = -1L; // id from the db, the driver to whom the booking belongs
    private String pk; // job pk in backend
    private String bookingKey;
    private String driverPk;
    /**
     * Set from an RFC 3339 string when loading JSON, or read back as a Serializable from a parcel.
     */
    private Date pickupTime;
    private LocationData pickupLocation;
    private LocationData dropoffLocation;
    /**
     * Ordered LocationData stops between pickup and drop-off; populateFromJson replaces the list,
     * while the Parcel constructor appends to the one created here.
     */
    private ArrayList wayPoints = new ArrayList<>();
    private String flightNumber;
    /**
     * Mode code set by setBookingModeByName: 0 for timeout-accept, 20 for auto-accept, and 10 for
     * timeout-decline or anything unrecognised.
     */
    private int bookingMode = 10;
    /**
     * Kept between 0 and 120 by setTimeout; 20 remains unless the JSON carries a param object.
     */
    private int timeout = 20;
    /**
     * Kilometres, read from distance.km; getDistance returns overriddenDistance instead whenever
     * that is set.
     */
    private Double distance;
    /**
     * A local correction that hasDistance, getDistance, getDistanceMiles and formatDistance all
     * prefer over the backend value.
     */
    private Double overriddenDistance; // if set, has priority
    /**
     * Raw seconds from duration.seconds; formatDuration rounds it to whole minutes for display.
     */
    private Integer duration;
    private Integer overriddenDuration; // if set, has priority
    private String customerName;
    private String customerPhone;
    private String extraInstructions;
    private boolean paid;
    private String paymentStatus;
    /**
     * Set to OTHER rather than null when the JSON or parcel name is unknown or missing, since both
     * loaders go through setPaymentMethodByJsonName.
     */
    private PaymentMethod paymentMethod;
    private String accountName;
    private String accountPk;
    private Double overriddenPrice; // if set, has priority
    private int passengers;
    private int luggage;
    private BookingAccesibilitiesData accessibilities = new BookingAccesibilitiesData();
    private boolean extrasModified;
    /**
     * Numeric booking phase; applyStatus maps backend status strings onto it, e.g. confirmed gives
     * 15 and completed gives 100.
     */
    private int phase;
    /**
     * Only set by markNotified() and not written to the parcel, so a parcelled copy starts as
     * false again.
     */
    private boolean notified;
    private Double price;
    private String currency;

    /**
     * While false, setDriverId() and setPhase() never call updateInDatabase(). The cursor and parcel
     * constructors clear it so that loading fields does not write a half-built booking back to the
     * database.
     */
    private boolean constructed = true;

    /**
     * The full backend JSON; extras and office data are read from it when asked for instead of
     * being copied into fields, and writeToParcel stores it as a string.
     */
    private JSONObject rawJson;


    /**
     * Used by Android to recreate a booking from a Parcel; it hands the parcel to the private
     * constructor, which reads fields in writeToParcel's order.
     */
    public static final Creator CREATOR = new BookingDataCreator();

    static final class BookingDataCreator implements Parcelable.Creator<BookingData> {
        @Override
        public BookingData createFromParcel(Parcel in) {
            return new BookingData(in);
        }

        @Override
        public BookingData[] newArray(int size) {
            return new BookingData[size];
        }
    }

    /**
     * Builds a booking straight from backend JSON; localId and driverId are still -1, so nothing
     * reaches the database until both ids are set.
     */
    public BookingData(final JSONObject json) {
        constructed = true;
        populateFromJson(json);
    }

    /**
     * Rebuilds a stored booking: the JSON column supplies most fields, then the row's columns
     * overwrite ids, phase, overrides and the extras flag. Any exception is logged and the caller
     * gets a partly filled object rather than an error.
     */
    public BookingData(final Cursor cursor) {
        constructed = true;

        // try to construct self
        try {
            // 1. create self instance
            final JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndex(BookingData.TAG_JSON)));
            // Runs before constructed is cleared, but it calls neither setDriverId nor setPhase
            // with update set, so no write can happen from here.
            populateFromJson(json);
            constructed = false;

            //2. populate fields with values from the native db
            setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
            setDriverId(cursor.getLong(cursor.getColumnIndex(BookingData.TAG_DRIVERID)));
            // Passing false means the loaded phase never triggers an update, even after
            // construction finishes.
            setPhase(cursor.getInt(cursor.getColumnIndex(BookingData.TAG_PHASE)), false);
            //2.1. overridden price has always priority
            if (cursor.isNull(cursor.getColumnIndex(BookingData.TAG_OVERRIDDEN_PRICE)))
                setOverriddenPrice(null);
            else
                setOverriddenPrice(cursor.getDouble(cursor.getColumnIndex(BookingData.TAG_OVERRIDDEN_PRICE)));
            //2.2. overridden distance has always priority
            if (cursor.isNull(cursor.getColumnIndex(BookingData.TAG_OVERRIDDEN_DISTANCE)))
                setOverriddenDistance(null);
            else
                setOverriddenDistance(cursor.getDouble(cursor.getColumnIndex(BookingData.TAG_OVERRIDDEN_DISTANCE)));
            //2.3. overridden duration has always priority
            if (cursor.isNull(cursor.getColumnIndex(BookingData.TAG_OVERRIDDEN_DURATION)))
                setOverriddenDuration(null);
            else
                setOverriddenDuration(cursor.getInt(cursor.getColumnIndex(BookingData.TAG_OVERRIDDEN_DURATION)));
            //2.4.
            extrasModified = cursor.getInt(cursor.getColumnIndex(BookingData.TAG_EXTRAS_MODIFIED)) == 1;

            //3. construction completed
            constructed = true;

        } catch (Exception e) {
            Logger.logError("error in building BookingData object from the given cursor");
        }
    }

    /**
     * Copies all three overrides from another booking, nulls included, so an unset override in the
     * source clears the one here; nothing is written to the database.
     */
    public void copyOverrides(final BookingData booking) {
        setOverriddenDuration(booking.getOverriddenDuration());
        setOverriddenDistance(booking.getOverriddenDistance());
        setOverriddenPrice(booking.getOverriddenPrice());
    }

    /**
     * Applies the data from parcel to the fields, fields order must match that produced
     * by writeToParcel().
     *
     * @param p The parcel to read the values from.
     */
    private BookingData(final Parcel p) {
        // Reads values strictly in the sequence writeToParcel wrote them; one missing or reordered
        // read shifts every later field into the wrong setter.
        constructed = true;

        // ORDER MATTERS
        constructed = false;

        setLocalId(p.readLong());
        setDriverId(p.readLong());
        setPhase(p.readInt(), false);
        this.setPk(p.readString());
        this.setBookingKey(p.readString());
        this.setDriverPk(p.readString());
        // The Date travels as a Serializable, so a null pickup time survives the round trip.
        this.setPickupTime((Date) p.readSerializable());
        this.setPickupLocation(p.readParcelable(LocationData.class.getClassLoader()));
        this.setDropoffLocation(p.readParcelable(LocationData.class.getClassLoader()));
        this.setPassengers(p.readInt());
        this.setLuggage(p.readInt());
        this.setFlightNumber(p.readString());

        // Integer.MIN_VALUE is the sentinel writeToParcel uses for a null duration, so it reads
        // back as null.
        int iDuration = p.readInt();
        if (iDuration == Integer.MIN_VALUE) {
            this.setDuration(null);
        } else {
            this.setDuration(iDuration);
        }

        // NaN marks a null Double in the parcel; a distance that was itself NaN therefore also
        // comes back as null.
        double dDistance = p.readDouble();
        if (Double.isNaN(dDistance)) {
            this.setDistance(null);
        } else {
            this.setDistance(dDistance);
        }

        double dPrice = p.readDouble();
        if (Double.isNaN(dPrice)) {
            this.setPrice(null);
        } else {
            this.setPrice(dPrice);
        }
        this.setCurrency(p.readString());
        this.setCustomerName(p.readString());
        this.setCustomerPhone(p.readString());
        this.setExtraInstructions(p.readString());
        this.setPaymentStatus(p.readString());
        // Stored as the JSON name, so the enum value is rebuilt by name lookup and an unrecognised
        // name becomes OTHER.
        this.setPaymentMethodByJsonName(p.readString());
        this.setPaid(p.readByte() == 1);
        this.setAccountName(p.readString());
        this.setAccountPk(p.readString());
        double overriddenPrice = p.readDouble();
        if (Double.isNaN(overriddenPrice))
            this.setOverriddenPrice(null);
        else
            this.setOverriddenPrice(overriddenPrice);
        double overriddenDistance = p.readDouble();
        if (Double.isNaN(overriddenDistance))
            this.setOverriddenDistance(null);
        else
            this.setOverriddenDistance(overriddenDistance);
        int overridenDuration = p.readInt();
        if (overridenDuration == Integer.MIN_VALUE) {
            this.setOverriddenDuration(null);
        } else {
            this.setOverriddenDuration(overridenDuration);
        }
        // Written as an int 1 or 0, unlike paid, which uses a byte; the field is assigned
        // directly.
        int extrasModified = p.readInt();
        this.extrasModified = extrasModified == 1;
        // The raw JSON travels as text and is parsed again here; if parsing fails the error is
        // only logged and rawJson stays null.
        this.setRawJsonFromString(p.readString());

        // Way points are written as a count followed by each LocationData, so the count drives how
        // many reads this loop makes.
        int arrayLength = p.readInt();
        for(int i = 0; i < arrayLength; i++) {
            LocationData wayPoint = p.readParcelable(LocationData.class.getClassLoader());
            wayPoints.add(wayPoint);
        }

        // Accessibilities, mode and timeout come last, matching the end of writeToParcel;
        // setTimeout clamps the timeout again on the way in.
        this.setAccessibilities(p.readParcelable(BookingAccesibilitiesData.class.getClassLoader()));
        this.setBookingMode(p.readInt());
        this.setTimeout(p.readInt());

        // Construction completed.
        constructed = true;
    }

    /**
     * Returns 0 because the parcel carries no special objects such as file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Save the current state of this instance to a parcel.
     *
     * @param dest  The parcel to write data to.
     * @param flags Flags that adjust how the data is written.
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order of these writes defines the parcel layout; the private Parcel constructor
        // reads them back in exactly this sequence, so a new field must go in the same position in
        // both.
        dest.writeLong(getLocalId());
        dest.writeLong(getDriverId());
        dest.writeInt(getPhase());
        dest.writeString(getPk());
        dest.writeString(getBookingKey());
        dest.writeString(getDriverPk());
        dest.writeSerializable(getPickupTime());
        dest.writeParcelable(getPickupLocation(), 0);
        dest.writeParcelable(getDropoffLocation(), 0);
        dest.writeInt(getPassengers());
        dest.writeInt(getLuggage());
        dest.writeString(getFlightNumber());
        // Nullable numbers need sentinels because a parcel has no null int or double:
        // Integer.MIN_VALUE stands for a null Integer, NaN for a null Double.
        if (this.duration != null) {
            dest.writeInt(this.duration);
        } else {
            dest.writeInt(Integer.MIN_VALUE);
        }
        if (this.distance != null) {
            dest.writeDouble(this.distance);
        } else {
            dest.writeDouble(Double.NaN);
        }
        if (this.price != null) {
            dest.writeDouble(this.price);
        } else {
            dest.writeDouble(Double.NaN);
        }
        dest.writeString(getCurrency());
        dest.writeString(getCustomerName());
        dest.writeString(getCustomerPhone());
        dest.writeString(getExtraInstructions());
        dest.writeString(getPaymentStatus());
        // Written as the JSON name, e.g. CARD becomes "credit-card", and mapped back with
        // setPaymentMethodByJsonName.
        dest.writeString(getPaymentMethod().getJsonName());
        dest.writeByte((byte) (isPaid() ? 1 : 0));
        dest.writeString(getAccountName());
        dest.writeString(getAccountPk());
        if (this.overriddenPrice != null) {
            dest.writeDouble(this.overriddenPrice);
        } else {
            dest.writeDouble(Double.NaN);
        }
        if (this.overriddenDistance != null) {
            dest.writeDouble(this.overriddenDistance);
        } else {
            dest.writeDouble(Double.NaN);
        }
        if (this.overriddenDuration != null) {
            dest.writeInt(this.overriddenDuration);
        } else {
            dest.writeInt(Integer.MIN_VALUE);
        }
        dest.writeInt(extrasModified ? 1 : 0);
        // The whole raw JSON goes in as a string, which is how extras and office data survive the
        // parcel.
        dest.writeString(getRawJson().toString());

        // Count first, so the reader knows how many LocationData entries follow.
        dest.writeInt(wayPoints.size());
        for(Object wayPoint : wayPoints) {
            dest.writeParcelable((LocationData) wayPoint, 0);
        }

        // Unlike the locations, which are written with flags 0, accessibilities passes the
        // caller's flags through.
        dest.writeParcelable(this.accessibilities, flags);

        dest.writeInt(getBookingMode());
        dest.writeInt(getTimeout());
    }


    // -----------------------------------------------------------------------------------
    // GETTERS / SETTERS
    // -----------------------------------------------------------------------------------
    public BookingData setLocalId(final long localId) {
        this.localId = localId;
        return this;
    }

    public long getLocalId() {
        return localId;
    }

    /**
     * Besides storing the id, writes the whole booking back through BookingDao when construction
     * is finished and both ids are 0 or more; apart from setPhase with update true, no other
     * setter here touches the database.
     */
    public BookingData setDriverId(final long driverId) {
        this.driverId = driverId;
        if (constructed && hasValidIds())
            updateInDatabase();
        return this;
    }

    public long getDriverId() {
        return driverId;
    }

    /**
     * Writes only when update is true, construction is finished and both ids are valid;
     * applyStatus and the loaders pass false so a status change alone never writes.
     */
    public BookingData setPhase(final int phase, final boolean update) {
        this.phase = phase;
        if (update && constructed && hasValidIds())
            updateInDatabase();
        return this;
    }

    /**
     * Maps a backend status string to a phase code. Several strings share a code: dispatched and
     * incoming give 10, passenger_on_board and drop give 40. An unknown or null status is logged
     * and leaves the phase as it was, which is 0 for a fresh JSON booking.
     */
    private BookingData applyStatus(final String sPhase) {
        Logger.logDebug("set active booking phase: " + sPhase);
        if ("dispatched".equals(sPhase) || "incoming".equals(sPhase)) {
            setPhase(10, false);
        } else if ("confirmed".equals(sPhase)) {
            setPhase(15, false);
        } else if ("passenger_on_board".equals(sPhase)) {
            setPhase(40, false);
        } else if ("arrived_waiting".equals(sPhase)) {
            setPhase(30, false);
        } else if ("on_way_to_job".equals(sPhase)) {
            setPhase(20, false);
        } else if ("drop".equals(sPhase)) {
            setPhase(40, false);
        } else if ("completed".equals(sPhase)) {
            setPhase(100, false);
        } else if ("cancelled".equals(sPhase)) {
            setPhase(80, false);
        } else if ("rejected".equals(sPhase)) {
            setPhase(70, false);
        } else if ("failed_payment".equals(sPhase)) {
            setPhase(110, false);
        } else if ("pending".equals(sPhase)) {
            setPhase(55, false);
        } else {
            Logger.logError("invalid phase given, this is not an known booking phase: " + sPhase);
        }
        return this;
    }

    /**
     * True for the listed codes 20 to 60; of the codes applyStatus sets, only 20 (on_way_to_job),
     * 30 (arrived_waiting) and 40 (passenger_on_board or drop) qualify, while 10, 15, 55 and the
     * end states do not.
     */
    public boolean isInProgress() {
        switch (phase) {
            case 20:
            case 30:
            case 40:
            case 45:
            case 50:
            case 60:
                return true;
            default:
                return false;
        }
    }

    public int getPhase()
    {
        return phase;
    }

    public BookingData setPk(final String pk) {
        this.pk = pk;
        return this;
    }

    public String getPk()
    {
        return pk;
    }

    public BookingData setBookingKey(final String bookingKey) {
        this.bookingKey = bookingKey;
        return this;
    }

    public String getBookingKey()
    {
        return bookingKey;
    }

    public BookingData setDriverPk(final String pk) {
        this.driverPk = pk;
        return this;
    }
    public String getDriverPk() {
        return driverPk;
    }

    public BookingData setPickupTime(final Date pickupTime) {
        this.pickupTime = pickupTime;
        return this;
    }
    /**
     * Parses an RFC 3339 timestamp with android.text.format.Time and stores it as a Date; passing
     * false tells toMillis not to ignore the parsed daylight-saving state.
     */
    public BookingData setPickupTimeRfc3339(final String pickupTime) {
        final Time time = new Time();
        time.parse3339(pickupTime);
        this.pickupTime = new Date(time.toMillis(false));
        return this;
    }
    public Date getPickupTime() {
        return pickupTime;
    }

    public BookingData setPickupLocation(final LocationData pickupLocation) {
        this.pickupLocation = pickupLocation;
        return this;
    }

    public LocationData getPickupLocation() {
        return pickupLocation;
    }

    public BookingData setDropoffLocation(final LocationData dropoffLocation) {
        this.dropoffLocation = dropoffLocation;
        return this;
    }

    public LocationData getDropoffLocation() {
        return dropoffLocation;
    }

    public BookingData setLuggage(final int pieces) {
        this.luggage = pieces;
        return this;
    }

    public int getLuggage() {
        return luggage;
    }

    public BookingData setPassengers(final int passengers) {
        this.passengers = passengers;
        return this;
    }

    public int getPassengers() {
        return passengers;
    }

    public BookingData setFlightNumber(final String flightNumber) {
        this.flightNumber = flightNumber;
        return this;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes to it change this booking.
     */
    public ArrayList<LocationData> getWayPoints() {
        return this.wayPoints;
    }

    /**
     * True if either the backend duration or an override exists; getDuration then prefers the
     * override.
     */
    public boolean hasDuration() {
        return duration != null || overriddenDuration != null;
    }

    private BookingData setDuration(final Integer duration) {
        this.duration = duration;
        return this;
    }

    public Integer getDuration() {
        if (hasOverriddenDuration())
            return getOverriddenDuration();
        return this.duration;
    }

    public boolean hasDistance() {
        return this.distance != null || this.overriddenDistance != null;
    }

    private BookingData setDistance(final Double distanceKm) {
        this.distance = distanceKm;
        return this;
    }

    public Double getDistance() {
        if (hasOverriddenDistance())
            return getOverriddenDistance();
        return this.distance;
    }

    /**
     * Null when neither distance nor override is set; otherwise the override-aware kilometre value
     * times MILES_PER_KM.
     */
    public Double getDistanceMiles() {
        if (!hasDistance())
            return null;
        return (this.getDistance() * BookingDistanceFormatter.MILES_PER_KM);
    }

    public BookingData setCustomerName(final String customerName) {
        this.customerName = customerName;
        return this;
    }

    public String getCustomerName() {
        return customerName;
    }

    public BookingData setCustomerPhone(final String customerPhone) {
        this.customerPhone = customerPhone;
        return this;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    /**
     * Treats both null and the empty string as no phone.
     */
    public boolean hasCustomerPhone() {
        return customerPhone != null && !customerPhone.equals("");
    }

    public BookingData setExtraInstructions(final String extra) {
        this.extraInstructions = extra;
        return this;
    }

    public String getExtraInstructions() {
        return this.extraInstructions;
    }

    public BookingData setPaid(final boolean paid) {
        this.paid = paid;
        return this;
    }
    public boolean isPaid() {
        return this.paid;
    }

    public BookingData setPaymentStatus(final String status) {
        this.paymentStatus = status;
        return this;
    }
    public String getPaymentStatus() {
        return this.paymentStatus;
    }

    /**
     * Compares the argument with each enum's JSON name; null or any other text falls back to
     * OTHER, e.g. "credit-card" gives CARD and "voucher" gives OTHER.
     */
    public BookingData setPaymentMethodByJsonName(final String methodName) {

        PaymentMethod method = PaymentMethod.OTHER;
        if (PaymentMethod.ACCOUNT.getJsonName().equals(methodName))
            method = PaymentMethod.ACCOUNT;
        else if (PaymentMethod.CARD.getJsonName().equals(methodName))
            method = PaymentMethod.CARD;
        else if (PaymentMethod.CASH.getJsonName().equals(methodName))
            method = PaymentMethod.CASH;

        setPaymentMethod(method);

        return this;
    }

    public BookingData setPaymentMethod(final PaymentMethod method) {
        this.paymentMethod = method;
        return this;
    }

    public PaymentMethod getPaymentMethod() {
        return this.paymentMethod;
    }

    public BookingData setAccountName(final String accName) {
        this.accountName = accName;
        return this;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public BookingData setAccountPk(final String accPk) {
        this.accountPk = accPk;
        return this;
    }

    public String getAccountPk() {
        return this.accountPk;
    }

    /**
     * Always builds a new BookingAccesibilitiesData from the given object and drops the previous
     * one.
     */
    public BookingData setAccessibilitiesFromJson(final JSONObject json) {
        accessibilities = new BookingAccesibilitiesData(json);
        return this;
    }

    public BookingData setAccessibilities(final BookingAccesibilitiesData accessibilities) {
        this.accessibilities = accessibilities;
        return this;
    }

    public BookingAccesibilitiesData getAccessibilities() {
        return accessibilities;
    }

    /**
     * Office data is read from rawJson on every call, giving null when there is no raw JSON or no
     * office object in it.
     */
    private JSONObject getOfficeJson() {
        if (rawJson != null)
            return rawJson.optJSONObject(BookingData.TAG_OFFICE);
        return null;
    }

    /**
     * optString yields an empty string, not null, when the office object lacks the key; null comes
     * back only when the office object itself is missing.
     */
    public String getOfficePk() {
        final JSONObject json = getOfficeJson();
        if (json != null)
            return json.optString(BookingData.TAG_OFFICE_PK);
        return null;
    }

    public String getOfficeName() {
        final JSONObject json = getOfficeJson();
        if (json != null)
            return json.optString(BookingData.TAG_OFFICE_NAME);
        return null;
    }

    /**
     * Unknown or null names fall back to 10, the same code as timeout-decline.
     */
    public BookingData setBookingModeByName(final String name) {
        int mode = 10;

        if ("timeout-decline".equals(name))
            mode = 10;
        else if ("timeout-accept".equals(name))
            mode = 0;
        else if ("auto-accept".equals(name))
            mode = 20;

        Logger.logDebug("newbookingmode: " + name + " code:" + mode);
        setBookingMode(mode);

        return this;
    }
    public BookingData setBookingMode(final int bookingMode) {
        this.bookingMode = bookingMode;
        return this;
    }
    public int getBookingMode() {
        return this.bookingMode;
    }

    /**
     * Clamps to 0 to 120, e.g. -5 becomes 0 and 150 becomes 120; JSON whose param object has no
     * timeout key gives 20.
     */
    public BookingData setTimeout(final int timeout) {
        int value = timeout;
        if (value < 0)
            value = 0;
        else if (value > 120)
            value = 120;

        this.timeout = value;
        return this;
    }
    public int getTimeout() {
        return this.timeout;
    }


    public boolean isExtrasModified() {
        return extrasModified;
    }

    /**
     * Reads the extras array out of rawJson on each call; a missing key throws JSONException,
     * which is logged at info level and turned into null.
     */
    public JSONArray getExtrasJson() {
        JSONArray json = null;
        try {
            json = rawJson.getJSONArray(BookingData.TAG_EXTRAS);
        } catch (org.json.JSONException e) {
            Logger.logInfo("no extras in the booking object, or parsing error, booking = " + bookingKey);
        }
        return json;
    }

    /**
     * Returns null when there is no extras array, otherwise one ExtraData per parseable entry,
     * each tagged with this booking's pk; entries that fail to parse are logged and left out.
     */
    public ArrayList getExtras() {
        ArrayList list = null;
        final JSONArray json = getExtrasJson();
        if (json != null) {
            list = new ArrayList();
            for (int i = 0; i < json.length(); i++) {
                try {
                    list.add(new ExtraData(this.pk, json.getJSONObject(i)));
                } catch (org.json.JSONException e) {
                    Logger.logError("error in parsing booking extras");
                }
            }
        }
        return list;
    }

    /**
     * Replaces the extras inside rawJson with the given list and sets extrasModified, which the
     * cursor constructor later restores from its own column. A null list changes nothing, and
     * entries whose toJson fails are dropped while the rest are still saved.
     */
    public BookingData setExtras(final ArrayList extras) {
        final JSONArray array = new JSONArray();
        if (extras != null) {
            for (Object extra : extras) {
                try {
                    array.put(((ExtraData) extra).toJson());
                } catch (org.json.JSONException e) {
                    Logger.logWarn("failed in appending extra, extraPk = " + ((ExtraData) extra).getPk() + ", booking = " + bookingKey);
                }
            }
            try {
                rawJson.put(BookingData.TAG_EXTRAS, array);
                extrasModified = true;
            } catch (JSONException e) {
                Logger.logWarn("cannot replace original extras, booking = " + bookingKey);
            }
        }
        return this;
    }

    /**
     * Load-time variant used by populateFromJson: it puts the array back into rawJson without
     * setting extrasModified, and ignores null.
     */
    private BookingData setExtrasJson(final JSONArray extras) {
        if (extras != null) {
            try {
                rawJson.put(BookingData.TAG_EXTRAS, extras);
            } catch (JSONException e) {
                Logger.logWarn("cannot replace original extras, booking = " + bookingKey);
            }
        }
        return this;
    }

    public boolean isNotified()
    {
        return notified;
    }

    /**
     * One-way flag; nothing in this class clears it.
     */
    public void markNotified()
    {
        this.notified = true;
    }

    public boolean hasOverriddenPrice()
    {
        return overriddenPrice != null;
    }

    public Double getOverriddenPrice()
    {
        return overriddenPrice;
    }

    /**
     * Unlike setDriverId, this writes nothing to the database; the override reaches storage only
     * through a later update or save.
     */
    public void setOverriddenPrice(final Double value)
    {
        overriddenPrice = value;
    }

    public boolean hasOverriddenDistance()
    {
        return overriddenDistance != null;
    }
    public Double getOverriddenDistance()
    {
        return overriddenDistance;
    }

    public void setOverriddenDistance(final Double value)
    {
        overriddenDistance = value;
    }

    public boolean hasOverriddenDuration()
    {
        return overriddenDuration != null;
    }

    public Integer getOverriddenDuration()
    {
        return overriddenDuration;
    }

    public void setOverriddenDuration(final Integer value) {
        overriddenDuration = value;
    }

    public BookingData setPrice(final Double value) {
        this.price = value;
        return this;
    }

    /**
     * Either the backend price or an override counts, so formatPrice shows "---" only when both
     * are null.
     */
    public boolean hasPrice() {
        return this.price != null || this.overriddenPrice != null;
    }

    /**
     * An override wins even when it is 0, because only null counts as absent.
     */
    public Double getPrice() {
        if (hasOverriddenPrice())
            return getOverriddenPrice();
        return this.price;
    }

    public String getCurrency() {
        return this.currency;
    }

    private BookingData setCurrency(final String currency) {
        this.currency = currency;
        return this;
    }


    /**
     * Return the price of the ride formatted into the given locale and currency
     *
     * @param locale the locale to be used in formatting
     */
    public String formatPrice(final Locale locale) {
        // Falls back to the device default locale when none is given, and passes the currency code
        // kept from the JSON.
        if (!this.hasPrice())
            return "---";
        return (AppUtils.formatPrice(locale != null ? locale : Locale.getDefault(), this.getPrice(), this.currency));
    }


    /**
     * Uses the override-aware distance; km keeps kilometres as stored, otherwise multiplies by
     * MILES_PER_KM, and either way prints two decimals and a localized unit label, e.g. 12.5 km
     * gives "12.50" followed by the km label.
     */
    public String formatDistance(final Locale locale, final boolean km) {
        String distance = "---";

        if (!this.hasDistance())
            return distance;

        final Double rawDistance = this.getDistance();
        final Locale formatLocale = (locale != null) ? locale : Locale.getDefault();

        if (km)
            return String.format(formatLocale, "%.2f %s", rawDistance, WebnetApplication.getContext().getString(R.string.units_distance_km));
        else
            return String.format(formatLocale, "%.2f %s", (rawDistance * BookingDistanceFormatter.MILES_PER_KM), WebnetApplication.getContext().getString(R.string.units_distance_miles));
    }


    /**
     * Rounds seconds to whole minutes (30 s or more up), then splits them into hours and minutes.
     * For example, 3690 s shows 1 hour and 2 minutes, and 3590 s shows 1 hour and 0 minutes.
     * Locale.US keeps the digits ASCII.
     */
    public String formatDuration() {

        String duration = "---";
        if (!this.hasDuration())
            return duration;

        // Auto-unboxes the override-aware duration; the hasDuration check above ensures it is not
        // null.
        final int rawDuration = this.getDuration();
        final int total = (rawDuration + 30) / 60;
        final int hours = total / 60;
        final int minutes = total % 60;

        final String displayHours = WebnetApplication.getContext().getString(R.string.units_hour);
        final String displayMinutes = WebnetApplication.getContext().getString(R.string.units_minutes);
        duration = String.format(Locale.US, "%d%s %d%s", hours, displayHours, minutes, displayMinutes);

        return duration;
    }

    /**
     * Populate self from the given json object.
     *
     * @param json the json to be populated from
     */
    private BookingData populateFromJson(final JSONObject json) {

        // rawJson is the same object as the argument, so the status workaround below edits both.
        setRawJson(json);
        setDriverPk(JsonUtils.getString(json, TAG_DRIVER_PK));
        setBookingKey(JsonUtils.getNonEmptyString(json, TAG_BOOKING_KEY));
        setPk(JsonUtils.getString(json, TAG_PK));
        setExtraInstructions(JsonUtils.getString(json, TAG_EXTRA_INSTRUCTIONS));

        // Workaround to inject 'current_status' in the case only 'status' is available
        if (!json.has(TAG_CURRENT_STATUS)) {
            // Only a status of exactly "dispatched" is copied into current_status; with any other
            // status current_status stays absent and applyStatus finds no known status.
            try {
                if (json.has(TAG_STATUS) && "dispatched".equals(json.getString(TAG_STATUS))) {
                    json.put(TAG_CURRENT_STATUS, "dispatched");
                    setRawJson(json);
                    Logger.logWarn("Workaround applied for 'current_status'");
                }
            } catch (JSONException e) {
                Logger.logError("Workaround for 'current_status' injection failed");
            }
        }
        applyStatus(JsonUtils.getString(json, TAG_CURRENT_STATUS));

        // Reads km from the nested distance object; the null default leaves the distance unset
        // when the value is absent.
        setDistance(JsonUtils.getDouble(JsonUtils.getJsonObject(json, TAG_DISTANCE), TAG_DISTANCE_KM, null));

        final JSONObject accountObject = JsonUtils.getJsonObject(json, TAG_ACCOUNT);
        // Account name and pk are set only when an account object exists, so otherwise they keep
        // their earlier values.
        if (accountObject != null) {
            setAccountName(JsonUtils.getString(accountObject, TAG_ACCOUNT_NAME));
            setAccountPk(JsonUtils.getString(accountObject, TAG_ACCOUNT_PK));
        }

        // The pickup time has no fallback: the string goes straight to the RFC 3339 parser.
        setPickupTimeRfc3339(JsonUtils.getString(json, TAG_PICKUP_TIME));
        setPaid(JsonUtils.getBoolean(json, TAG_PAID, false));
        setLuggage(JsonUtils.getInt(json, TAG_LUGGAGE, 0));
        setPaymentMethodByJsonName(JsonUtils.getString(json, TAG_PAYMENT_METHOD));
        setPaymentStatus(JsonUtils.getString(json, TAG_PAYMENT_STATUS));
        setCustomerName(JsonUtils.getString(json, TAG_CUSTOMERNAME));
        setCustomerPhone(JsonUtils.getString(json, TAG_CUSTOMERPHONE));
        final JSONObject dropoffLocation = JsonUtils.getJsonObject(json, TAG_DROPOFFLOCATION);
        if (dropoffLocation != null) {
            setDropoffLocation(new LocationData(dropoffLocation));
        }
        setExtrasJson(JsonUtils.getJsonArray(json, TAG_EXTRAS));
        setFlightNumber(JsonUtils.getNonEmptyString(json, TAG_FLIGHT));
        // When both price and total_price are present, total_price is set second and wins; with
        // neither key, price keeps its previous value.
        if (json.has(TAG_PRICE)) {
            setPrice(JsonUtils.getDouble(json, TAG_PRICE, null));
        }
        if (json.has(TAG_TOTAL_PRICE)) {
            setPrice(JsonUtils.getDouble(json, TAG_TOTAL_PRICE, null));
        }
        setCurrency(JsonUtils.getStringOrDefault(json, TAG_CURRENCY, null));
        setDuration(JsonUtils.getInt(JsonUtils.getJsonObject(json, TAG_DURATION), TAG_DURATION_SECONDS, null));
        // The pickup location is always wrapped in a new LocationData, unlike the drop-off, which
        // is replaced only when its object exists.
        setPickupLocation(new LocationData(JsonUtils.getJsonObject(json, TAG_PICKUPLOCATION)));
        setPassengers(JsonUtils.getInt(json, TAG_PASSENGERS, 0));
        setAccessibilitiesFromJson(JsonUtils.getJsonObject(json, TAG_ACCESSIBILITIES));
        // Mode and timeout are read from the param object, and only when the JSON has one.
        // Otherwise the current values (by default mode 10, timeout 20) stay.
        final JSONObject param = JsonUtils.getJsonObject(json, TAG_PARAM);
        if (param != null) {
            setBookingModeByName(JsonUtils.getString(param, TAG_MODE));
            setTimeout(JsonUtils.getInt(param, TAG_TIMEOUT, 20));
        }

        // Points on the way
        this.wayPoints = new ArrayList<>();
        final JSONArray array = JsonUtils.getJsonArray(json, TAG_WAY_POINTS);
        for (int i = 0; i < array.length(); i++) {
            try {
                this.wayPoints.add(new LocationData(array.getJSONObject(i)));
            } catch (Exception e) {
                // Ignore invalid way points
            }
        }

        return this;
    }

    /**
     * On a parse error the old rawJson is kept and only a log line is written.
     */
    public BookingData setRawJsonFromString(final String raw) {
        try {
            rawJson = new JSONObject(raw);
        } catch (Exception e) {
            Logger.logError("wasn't able to create the booking object from the given string");
        }
        return this;
    }

    public BookingData setRawJson(final JSONObject json) {
        rawJson = json;
        return this;
    }

    public JSONObject getRawJson() {
        return rawJson;
    }


    /**
     * Every database helper delegates to the BookingDao instance for the application context;
     * inserting does not itself set localId, which the update paths need.
     */
    public long insertIntoDatabase() {
        return BookingDao.getInstance(WebnetApplication.getContext()).insert(this);
    }

    /**
     * Deletes this booking within the rows of its own driver id.
     */
    public boolean deleteFromDatabase() {
        return BookingDao.getInstance(WebnetApplication.getContext()).deleteForDriver(this.getDriverId(), this);
    }

    /**
     * Passes null as the phase array and leaves its meaning to deleteByPhases.
     */
    public static boolean deleteAllBookings(final long driverId) {
        return deleteBookings(driverId, null);
    }

    public static boolean deleteBookings(final long driverId, final int[] phases) {
        return BookingDao.getInstance(WebnetApplication.getContext()).deleteByPhases(driverId, phases);
    }

    /**
     * The default -1 on both ids fails this check, which keeps fresh or half-loaded bookings out
     * of updateInDatabase.
     */
    public boolean hasValidIds() {
        return this.localId >= 0 && this.driverId >= 0;
    }

    public boolean updateInDatabase() {
        return BookingDao.getInstance(WebnetApplication.getContext()).update(this);
    }

    public boolean saveToDatabase() {
        return BookingDao.getInstance(WebnetApplication.getContext()).save(this);
    }

    public static BookingData findBooking(final long driverId, final Long bookingId) {
        return BookingDao.getInstance(WebnetApplication.getContext()).findById(driverId, bookingId);
    }

    public static BookingData findBookingByKey(final long driverId, final String bookingKey) {
        return BookingDao.getInstance(WebnetApplication.getContext()).findByPk(driverId, bookingKey);
    }

    /**
     * Same query as queryBookingCursor with a null sort order.
     */
    public static DbCursor queryActiveBookingCursor(final long driverId, final int[] phases) {
        return queryBookingCursor(driverId, phases, null);
    }

    public static DbCursor queryBookingCursor(final long driverId, final int[] phases, final String sort) {
        return BookingDao.getInstance(WebnetApplication.getContext()).queryByPhasesSorted(driverId, phases, sort);
    }

    /**
     * Returns the booking built from the first row in an active phase for the driver, or null.
     * More than one row is logged as an error, but the first is still returned.
     */
    public static BookingData loadActiveBooking(final long driverId) {
        BookingData result = null;
        final DbCursor dbCursor = BookingDao.getInstance(WebnetApplication.getContext()).queryByPhases(driverId, StatusCodeSets.activeCodes);
        // The raw Cursor is unwrapped so the cursor constructor can read its columns.
        Cursor cursor = (dbCursor != null) ? dbCursor.getCursor() : null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // - create the booking data object
                result = new BookingData(cursor);
            }
            // - safety check, we must have one booking max
            if (cursor.getCount() > 1) {
                Logger.logError("Database corrupted. Should not have more than one active booking.");
            }
        }

        // - cleanup
        if (cursor != null)
            cursor.close();
        // Closes both the Cursor and its DbCursor wrapper; the null checks cover a DAO that
        // returns no cursor.
        if (dbCursor != null)
            dbCursor.close();
        return result;
    }


    // ------------------------------------------------------------------------------------------------------------
    //
    // COMMUNICATION KEYS
    //
    // ------------------------------------------------------------------------------------------------------------
    public static final String TAG_JSON = "json";
    /**
     * Keys serve both the backend JSON and the database columns; several share the same text, e.g.
     * TAG_PK, TAG_ACCOUNT_PK and TAG_OFFICE_PK are all "pk", each read from a different object.
     */
    public static final String TAG_DRIVERID = "driver_id";
    public static final String TAG_BOOKING_KEY = "booking_key";
    public static final String TAG_DRIVER_PK = "driver_pk";
    public static final String TAG_ACCESSIBILITIES = "accessibilities";
    public static final String TAG_ACCOUNT = "account";
    public static final String TAG_ACCOUNT_PK = "pk";
    public static final String TAG_ACCOUNT_NAME = "name";
    public static final String TAG_CURRENT_STATUS = "current_status";
    public static final String TAG_STATUS = "status";
    public static final String TAG_DISTANCE = "distance";
    public static final String TAG_DISTANCE_KM = "km";
    public static final String TAG_PICKUP_TIME = "pickup_time";
    public static final String TAG_PAID = "is_paid";
    public static final String TAG_LUGGAGE = "luggage";
    public static final String TAG_PAYMENT_METHOD = "payment_method";
    public static final String TAG_PAYMENT_STATUS = "payment_status";
    public static final String TAG_DROPOFFLOCATION = "dropoff_location";
    public static final String TAG_EXTRA_INSTRUCTIONS = "extra_instructions";
    public static final String TAG_EXTRAS = "extras";
    public static final String TAG_FLIGHT = "flight_number";
    public static final String TAG_PRICE = "price";
    public static final String TAG_TOTAL_PRICE = "total_price";
    public static final String TAG_CURRENCY = "currency";
    public static final String TAG_DURATION = "duration";
    public static final String TAG_DURATION_SECONDS = "seconds";
    public static final String TAG_PICKUPLOCATION = "pickup_location";
    public static final String TAG_CUSTOMERNAME = "customer_name";
    public static final String TAG_CUSTOMERPHONE = "customer_phone";
    public static final String TAG_PASSENGERS = "passengers";
    public static final String TAG_MODE = "mode";
    public static final String TAG_TIMEOUT = "timeout";
    public static final String TAG_PARAM = "param";
    /**
     * These three, with TAG_EXTRAS_MODIFIED, TAG_PHASE, TAG_DRIVERID and TAG_JSON, are the columns
     * the cursor constructor reads.
     */
    public static final String TAG_OVERRIDDEN_PRICE = "overridden_price";
    public static final String TAG_OVERRIDDEN_DISTANCE = "overridden_distance";
    public static final String TAG_OVERRIDDEN_DURATION = "overridden_duration";
    public static final String TAG_EXTRAS_MODIFIED = "extras_modified";
    public static final String TAG_PHASE = "booking_phase";
    public static final String TAG_OFFICE = "office";
    public static final String TAG_OFFICE_NAME = "name";
    public static final String TAG_OFFICE_PK = "pk";
    public static final String TAG_PK = "pk";
    public static final String TAG_WAY_POINTS = "way_points";
}
