/*
 * Draws the driver's cab, the current booking's pickup, dropoff and waypoints, and its routes on a
 * Google map, and keeps the camera on the driver. Location fixes come from the event bus while the
 * fragment is resumed; each fix can move the camera and goes to updateRouteToPickup, which trims
 * the stored route to the pickup or starts a directions task for a new one. redrawMap rebuilds
 * every overlay from the booking, routeProvider's points and routeToPickupPoints, removing the
 * previous overlays first. Camera moves made in code set skipNextCameraMove to false so
 * onCameraChange can tell them apart from user drags, which stop following. The activity passes
 * bookings in through showBookingAt, which starts a directions task when the booking's pk changes.
 */
package com.dorsavia.android.driver.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.ActiveBookingManager;
import com.dorsavia.android.driver.async.BookingStateListener;
import com.dorsavia.android.driver.callbacks.BookingCallbacks;
import com.dorsavia.android.driver.callbacks.MapActionListener;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.geo.BookingDistanceFormatter;
import com.dorsavia.android.driver.helper.LocationFix;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.LocationData;
import com.cylavik.util.Logger;
import com.cylavik.util.PagedList;
import com.cylavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainMapFragment extends SupportMapFragment implements GoogleMap.OnCameraChangeListener, BookingCallbacks {

	/**
	 * Weak so the fragment does not keep a destroyed activity alive; isMapActive treats a cleared
	 * reference as inactive.
	 */
	protected WeakReference<BaseActivity> activityRef;

	/**
	 * Null until onMapReady accepts a map; most drawing and camera methods return early while it
	 * is null.
	 */
	protected GoogleMap map;
	protected OnMapReadyCallback mapReadyCallback;
	protected MapActionListener activityCallbacks;
	/**
	 * Only read in onMapReady: when true, a newly accepted map is redrawn at once.
	 */
	protected Boolean initialized = false;
	/**
	 * True means the next camera change counts as the user's; moveCameraTo sets it to false just
	 * before its own move, and onCameraChange sets it back.
	 */
	protected Boolean skipNextCameraMove = true;
	/**
	 * False until the first camera change arrives; that first change is ignored.
	 */
	protected Boolean cameraChanged = false;

	/**
	 * currentLocation and previousLocation give the heading used as camera bearing;
	 * lastRawLocation is only replaced once a fix is at least 10 m away from it.
	 */
	protected Location currentLocation = null;
	protected Location previousLocation = null;
	protected Location lastRawLocation = null;

	/**
	 * While true, each new fix moves the camera; a user drag sets it to false and startFollowing
	 * sets it back.
	 */
	protected boolean followCamera = true;
	/**
	 * Its items are the booking's route; the first and last points get the road pickup and road
	 * dropoff markers.
	 */
	protected PagedList routeProvider = null;

	protected String bookingId = null;
	protected BookingData booking = null;
	/**
	 * Phase given to showBookingAt; 20 means the driver is on the way to the passenger.
	 */
	protected int bookingStatus = 0;

	/**
	 * Bound to the thread that creates the fragment; startRouteRefresh posts to it.
	 */
	protected Handler handler = new Handler();

	protected Boolean refreshScheduled = false;

	/**
	 * Markers and polylines added by the last redraw; clearMapOverlays removes them and sets both
	 * lists to null.
	 */
	private List<Marker> markers;
	
	private List<Polyline> polylines;

	protected Runnable refreshRunnable = new RouteRefreshRunnable(this);

	/**
	 * Shared icon for every waypoint from the tenth on, so no new descriptor is made for each of
	 * them.
	 */
	private Bitmap defaultMarkerBitmap;

	private BitmapDescriptor defaultMarkerIcon;

    /**
     * The options objects are built once per view and reused on every redraw, with only their
     * position and title changed.
     */
    MarkerOptions cabMarkerOptions;

    private MarkerOptions pickupMarkerOptions;

    private MarkerOptions dropoffMarkerOptions;

    private MarkerOptions roadPickupMarkerOptions;

    private MarkerOptions roadDropoffMarkerOptions;

	/**
	 * Points of the route from the driver to the pickup location.
	 * Must only be accessed under the routeLock lock.
	 */
	List<LatLng> routeToPickupPoints = null;

	/**
	 * Guards routeToPickupPoints
	 */
	Object routeLock = new Object();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activityCallbacks = (MapActionListener)activity;
		activityRef = new WeakReference<BaseActivity>((BaseActivity)activity);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Icons are decoded once here and wrapped in descriptors, not decoded again on each
		// redraw.
		View res = super.onCreateView(inflater, container, savedInstanceState);

		Bitmap cabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_cab);
		Bitmap pickupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_pickup);
		Bitmap dropoffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_drop);
		Bitmap roadPickupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_road_pickup);
		Bitmap roadDropoffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_road_dropoff);
		defaultMarkerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_default);

		BitmapDescriptor cabMarkerIcon = BitmapDescriptorFactory.fromBitmap(cabBitmap);
		BitmapDescriptor pickupMarkerIcon = BitmapDescriptorFactory.fromBitmap(pickupBitmap);
		BitmapDescriptor dropoffMarkerIcon = BitmapDescriptorFactory.fromBitmap(dropoffBitmap);
		BitmapDescriptor pickupRoadMarkerIcon = BitmapDescriptorFactory.fromBitmap(roadPickupBitmap);
		BitmapDescriptor dropoffRoadMarkerIcon = BitmapDescriptorFactory.fromBitmap(roadDropoffBitmap);
		defaultMarkerIcon = BitmapDescriptorFactory.fromBitmap(defaultMarkerBitmap);

		// Anchor (0.5, 1.0) puts the bottom middle of each icon on the marker position.
		cabMarkerOptions = new MarkerOptions()
				.anchor(0.5f, 1.0f)
				.icon(cabMarkerIcon);

		pickupMarkerOptions = new MarkerOptions()
				.anchor(0.5f, 1.0f)
				.icon(pickupMarkerIcon);

		dropoffMarkerOptions = new MarkerOptions()
				.anchor(0.5f, 1.0f)
				.icon(dropoffMarkerIcon);

		roadPickupMarkerOptions = new MarkerOptions()
				.anchor(0.5f, 1.0f)
				.icon(pickupRoadMarkerIcon);

		roadDropoffMarkerOptions = new MarkerOptions()
				.anchor(0.5f, 1.0f)
				.icon(dropoffRoadMarkerIcon);

		// The callback is kept in a field so onResume can request the map again with the same
		// callback.
		getMapAsync(mapReadyCallback = new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// The map is only taken when the fragment is resumed and visible and its activity
				// is alive; otherwise onResume asks for it again.
				if (isMapActive() && googleMap != null)
				{
					map = googleMap;
					// With rotate gestures off, the bearing only changes through moveCameraTo.
					map.getUiSettings().setRotateGesturesEnabled(false);
					map.setOnCameraChangeListener(MainMapFragment.this);
					if (initialized) {
						redrawMap();
					}
				}
			}
		});


        return res;
    }

	@Override
	public void onResume() {
		super.onResume();

		// The event bus delivers fixes to onEventMainThread. Register here and unregister in
		// onPause so no fixes arrive while paused.
		EventBus.getDefault().register(this);
		// A map that became ready before the fragment was resumed was not taken.
		if (map == null) {
			getMapAsync(mapReadyCallback);
		}
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so no fix is handled once the fragment starts pausing.
		EventBus.getDefault().unregister(this);

		super.onPause();
	}


	@Override
	public void onDestroy() {
		// Overlays are cleared while the map is still there; the options objects are dropped after
		// super.onDestroy.
		clearMapOverlays();

		super.onDestroy();

		cabMarkerOptions = null;
		pickupMarkerOptions = null;
		dropoffMarkerOptions = null;
		roadPickupMarkerOptions = null;
		roadDropoffMarkerOptions = null;
	}


	/**
	 * Handles each camera change after the first: one caused by moveCameraTo only resets
	 * skipNextCameraMove, and any other turns following off and tells the activity.
	 */
	@Override
	public void onCameraChange(CameraPosition pos) {
		// The very first camera change is ignored
		if (cameraChanged)
		{
			// This normally occurs when user interacts with map (i.e. drag / zoom)
			if (skipNextCameraMove)
			{
				stopFollowing();
				activityCallbacks.onMapMovedByUser();
			}
			else
			{
			// This is a consequence of moveCamera() or animateCamera() call. Ignore this event.
				skipNextCameraMove = true;
			}
		}
		else
		{
			cameraChanged = true;
		}
	}

	/**
	 * A fix is a material change when it is at least 0.01 km (10 m) from lastRawLocation. A fix 6
	 * m away sets noMaterialChange, so the camera keeps the map's current bearing instead of
	 * turning toward a heading taken from a tiny, noisy step. A null fix clears currentLocation,
	 * makes moveCameraTo fall back to the location helper's fix, and clears the route to the
	 * pickup.
	 */
	public void onEventMainThread(Location loc)
	{
		// Exact coordinate match with the previous fix; an identical fix does not move the camera
		// but still shifts previousLocation.
		boolean equal = loc != null && currentLocation != null &&
				currentLocation.getLatitude() == loc.getLatitude() &&
				currentLocation.getLongitude() == loc.getLongitude();

		boolean noMaterialChange = false;

		// The first fix becomes the reference without a distance check, so noMaterialChange stays
		// false for it.
		if (lastRawLocation != null)
		{
			final double HYST = 0.01; // km

			if (loc != null)
			{
				double distance = BookingDistanceFormatter.distanceKm(lastRawLocation, loc, true);
				noMaterialChange = distance < HYST;

				if (!noMaterialChange)
				{
					lastRawLocation = loc;
				}
			}
		}
		else
		{
			lastRawLocation = loc;
		}

		previousLocation = currentLocation;
		currentLocation = loc;

		if (followCamera && !equal) {
			// noMaterialChange is passed as useMapBearing, so jitter under 10 m keeps the current
			// bearing.
			moveCameraTo(currentLocation, false, false, noMaterialChange);
		}

		updateRouteToPickup(loc);
	}

	@Override
	public void startFollowing() {
		followCamera = true;
		// Snaps to zoom 16 with tilt 0; a null currentLocation falls back to the location helper's
		// fix inside moveCameraTo.
		moveCameraTo(currentLocation, false, true, false);
	}

	@Override
	public void stopFollowing() {
		followCamera = false;
	}

	@Override
	public BookingData getBooking() {
		return booking;
	}

	@Override
	public void showBooking(BookingData booking) {
		showBookingAt(booking, 0);
	}

	@Override
	public void showBookingAt(BookingData booking, int phase) {
		// The phase is stored only for a non-null booking. Directions are requested only when the
		// pk differs from the last one shown, so showing the same booking in a new phase does not
		// fetch them again. A booking without a dropoff updates bookingId but starts no task. A
		// null booking resets bookingId, so showing the same booking later fetches its route
		// again. getPk() must not be null.
		this.booking = booking;
		if (booking != null) {
			bookingStatus = phase;
			if (!booking.getPk().equals(bookingId)) {
				bookingId = booking.getPk();
				if (booking.getDropoffLocation() != null) {
					AppUtils.execute(new BookingDirectionsTask(this, this.booking));
				}
			}
		} else {
			bookingId = null;
			bookingStatus = 0;
		}
		redrawMap();
	}

	@Override
	public void showPickup(Boolean settle) {
		if (booking != null) {
			// Uses the map's current bearing and snaps to zoom 16; settle picks an instant move
			// over an animation. The pickup location must not be null.
			moveCameraTo(
					booking.getPickupLocation().toLocation(), settle, true, true);
		}
	}

	@Override
	public void showDropoff(Boolean settle) {
		if (booking != null && booking.getDropoffLocation() != null) {
			moveCameraTo(
					booking.getDropoffLocation().toLocation(), settle, true, true);
		}
	}

	protected void startRouteRefresh() {
		refreshScheduled = true;
		// Posts the runnable once, right away, on the fragment's handler.
		handler.post(refreshRunnable);
	}

	protected void stopRouteRefresh() {
		// Only clears the flag; a runnable that is already posted is not removed.
		refreshScheduled = false;
	}

	/**
	 * Time in milliseconds when the route to pickup was last checked or requested
	 */
	private long lastRouteRequestTime = 0;

	/**
	 * Ensures there will be only one pending route-to-pickup request
	 */
	AtomicBoolean routeRequestPending = new AtomicBoolean(false);

	/**
	 * While the driver is on the way to the passenger, checks whether the stored route to the
	 * pickup still matches the driver's position. Points already passed are dropped; new
	 * directions are requested when the driver is off the route, has no route yet, or the
	 * forced refresh timeout has expired.
	 *
	 * @param loc the latest driver location
	 */
	protected void updateRouteToPickup(Location loc)
	{
		// status 20: driver is on the way to the passenger
		boolean assignedToThisBooking = bookingStatus == 20 && booking != null;
		// Outside status 20, or without a fix, the stored route is emptied, the timer is reset to
		// 0 so the next eligible fix is checked at once, and the pending flag is cleared. This is
		// the only place shown here that clears the flag.
		if (!assignedToThisBooking || loc == null)
		{
			synchronized (routeLock)
			{
				if (routeToPickupPoints != null) {
					routeToPickupPoints.clear();
				}
			}

			lastRouteRequestTime = 0;
			routeRequestPending.set(false);

			return;
		}

		// With the last check at t = 0, a fix at 5000 ms returns early, one at 8000 ms is checked,
		// and one at 61000 ms has timed out and forces a request even if the driver is on the
		// route. Since lastRouteRequestTime starts at 0, the first check has always timed out.
		long tmNow = System.currentTimeMillis();
		long tdTimeDelta = tmNow - lastRouteRequestTime;
		boolean timedOut = tdTimeDelta > 60000L;
		if (tdTimeDelta < 7500L) // too early for another check
		{
			return;
		}

		// Android reports accuracy in metres, converted here to km. For example, 30 m becomes 0.03
		// km and is raised to the 0.075 floor, while 120 m stays 0.12 km.
		Double locAccuracyKm = null;
		if (loc.hasAccuracy())
		{
			locAccuracyKm = loc.getAccuracy() / 1000.0;
		}
		else
		{
			Logger.logDebug("no accuracy available for this location sample");
		}


		// the allowed deviance from the route is never below 75 m
		if (locAccuracyKm == null ||
				locAccuracyKm <= 0.075f)
		{
			locAccuracyKm = (double) 0.075f;
		}

		LatLng driverPos = new LatLng(loc.getLatitude(), loc.getLongitude());

		boolean needUpdate = false;

		// While a request is pending, the stored route is not examined or trimmed.
		if (routeRequestPending.get())
		{
			needUpdate = true;
			Logger.logDebug("previous route request is pending");
		}
		else
		{
			// points of sections the driver has already passed
			List<LatLng> forDeletion = new ArrayList<>();
			synchronized (routeLock)
			{
				if (routeToPickupPoints != null && routeToPickupPoints.size() > 0)
				{
					if (routeToPickupPoints.size() != 1)
					{
						boolean allSectionsTooFar = true;

						// Segments are checked in order, and the first one within locAccuracyKm of
						// the driver stops the walk. For route A, B, C, D with the driver near
						// B–C: A is queued at i = 0, the loop breaks at i = 1, and the route
						// becomes B, C, D.
						for (int i = 0; i < routeToPickupPoints.size() - 1; i++)
						{
							// the driver is near this section
							if (BookingDistanceFormatter.isNearSegment(routeToPickupPoints.get(i),
									routeToPickupPoints.get(i + 1), driverPos,
									locAccuracyKm))
							{
								allSectionsTooFar = false;
								break;
							}

							forDeletion.add(routeToPickupPoints.get(i));
						}

						if (allSectionsTooFar)
						{
							Logger.logDebug("driver distance from the route is at least ALLOWED_DEVIANCE_ON_ROUTE_TO_PICKUP_KM");
							needUpdate = true;
						}
						else
						{
							// removeAll matches points by LatLng equality, so the driver's segment
							// and every later point stay.
							routeToPickupPoints.removeAll(forDeletion);
							Logger.logDebug("removed " + forDeletion.size() + " points from the pickup route");
						}
					}
					else // only the distance between the driver and the single point is measured
					{
						// With a single point, the route only counts as valid while the driver is
						// within locAccuracyKm of that point.
						if (BookingDistanceFormatter.distanceBetween(driverPos, routeToPickupPoints.get(0)) < locAccuracyKm)
						{
							needUpdate = false;
						}
						else
						{
							needUpdate = true;
						}
					}
				}
				else
				{
					Logger.logDebug("driver doesn't have route yet");
					needUpdate = true;
				}
			}
		}

		// When the route is still valid, the check time moves forward, so the next check waits
		// another 7.5 s.
		if (!needUpdate && !timedOut)
		{
			lastRouteRequestTime = tmNow;
		}

		if (!needUpdate && !timedOut)
		{
			return;
		}

		if (timedOut)
		{
			Logger.logInfo("timeout expired");
		}
		// The time is recorded before the task starts, so fixes in the next 7.5 s return early.
		lastRouteRequestTime = tmNow;
		// compareAndSet claims the single pending slot, so at most one directions request to the
		// pickup runs at a time.
		if (routeRequestPending.compareAndSet(false, true))
		{
			Logger.logDebug("getting new directions");
			AppUtils.execute(new PickupDirectionsTask(this, driverPos, booking.getPickupLocation().toLatLng()));
		}
		else
		{
			Logger.logError("Should not get here, pending condition already checked!");
		}
	}

	/**
	 * All marker and polyline options are collected first, and the old overlays are cleared and
	 * the new ones added only at the end. The cab marker uses the location helper's fix, not
	 * currentLocation. The booking route is drawn only when the booking has a dropoff and the
	 * route has at least 2 points. The route to the pickup is drawn only at status 20, with a
	 * driver fix and at least 2 stored points.
	 */
	protected void redrawMap()
	{
		if (!isAdded() || map == null) {
			return;
		}

		List<LatLng> routePoints = null;

		List<MarkerOptions> markersToDraw = new ArrayList<>();
		List<PolylineOptions> polylinesToDraw = new ArrayList<>();

		final Location driver = getDriverLocation();
		
		if (driver != null)
		{
			LatLng pos = new LatLng(driver.getLatitude(), driver.getLongitude());
            cabMarkerOptions.position(pos);
            markersToDraw.add(cabMarkerOptions);
		}

		// The field is read once, so the whole redraw uses the same booking.
		final BookingData booking = this.booking;
		if (booking != null) {
			if (routeProvider != null) {
				routePoints = routeProvider.getItems();
			}

			if (routePoints != null && booking.getDropoffLocation() != null && routePoints.size() >= 2) {
				LatLng pickup = routePoints.get(0);
				LatLng dropoff = routePoints.get(routePoints.size() - 1);

				roadPickupMarkerOptions.position(pickup);
				roadDropoffMarkerOptions.position(dropoff);

				markersToDraw.add(roadPickupMarkerOptions);
				markersToDraw.add(roadDropoffMarkerOptions);

				int routeLineColorId = R.color.map_route_fg;
				int routeLineDimenId = R.dimen.mapRouteLineWidth;

				// status 20: driver is on the way to the passenger
				if (bookingStatus == 20)
				{
					routeLineColorId = R.color.map_route_fg_on_the_way;
					routeLineDimenId = R.dimen.mapRouteLineWidth_OnTheWayToPassenger;
				}

				PolylineOptions opr = new PolylineOptions()
						.width(getResources().getDimensionPixelSize(routeLineDimenId))
						.color(getResources().getColor(routeLineColorId));

				for (int i = 0; i < routePoints.size(); i++) {
					opr.add(routePoints.get(i));
				}
				polylinesToDraw.add(opr);

				// Dashed connectors join the booking's own pickup and dropoff points to the
				// route's first and last road points.
				polylinesToDraw.addAll(
						buildRoutePolylines(
								map,
								booking.getPickupLocation().toLatLng(),
								routePoints.get(0),
								getResources().getColor(R.color.pickup_location)
						));

				polylinesToDraw.addAll(
						buildRoutePolylines(
								map,
								booking.getDropoffLocation().toLatLng(),
								routePoints.get(routePoints.size() - 1),
								getResources().getColor(R.color.dropoff_location)
						));
			}

			if (driver != null)
			{
				synchronized (routeLock)
				{
					if (bookingStatus == 20 &&
								routeToPickupPoints != null && routeToPickupPoints.size() >= 2)
					{

						PolylineOptions plo = new PolylineOptions()
								.width(getResources().getDimensionPixelSize(R.dimen.mapRouteToPickupLineWidth))
								.color(getResources().getColor(R.color.map_route_to_pickup_fg));

						for (int i = 0; i < routeToPickupPoints.size(); i++)
						{
							plo.add(routeToPickupPoints.get(i));
						}

						polylinesToDraw.add(plo);
					}
				}
			}

			// getWayPoints() must not be null. Indexes 0–8 get the numbered icons 1–9, and later
			// waypoints get the default icon.
			List<LocationData> wayPoints = booking.getWayPoints();

			for (int wayIndex = 0; wayIndex < wayPoints.size(); wayIndex++) {
				int resId;
				switch (wayIndex) {
					case 0:
						resId = R.drawable.map_marker_1;
						break;
					case 1:
						resId = R.drawable.map_marker_2;
						break;
					case 2:
						resId = R.drawable.map_marker_3;
						break;
					case 3:
						resId = R.drawable.map_marker_4;
						break;
					case 4:
						resId = R.drawable.map_marker_5;
						break;
					case 5:
						resId = R.drawable.map_marker_6;
						break;
					case 6:
						resId = R.drawable.map_marker_7;
						break;
					case 7:
						resId = R.drawable.map_marker_8;
						break;
					case 8:
						resId = R.drawable.map_marker_9;
						break;
					default:
						resId = R.drawable.map_marker_default;
						break;
				}
				
				LocationData loc = wayPoints.get(wayIndex);
				String title = loc.getAddress();

				// From the tenth waypoint on, the number goes into the title instead: index 9 with
				// address "X" becomes "#10: X".
				if (wayIndex > 8) {
					title = String.format(Locale.US, "#%d: %s", wayIndex + 1, title);
				}

				BitmapDescriptor icon = defaultMarkerIcon;

				// The default icon reuses the cached descriptor; the numbered icons are loaded
				// from their resource on each redraw.
				if (resId != R.drawable.map_marker_default) {
					icon = BitmapDescriptorFactory.fromResource(resId);
				}
				
				MarkerOptions wayMarkerOptions = new MarkerOptions()
						.position(new LatLng(loc.getLatitude(), loc.getLongitude()))
						.title(title)
						.anchor(0.5f, 1.0f)
						.icon(icon);
				
				markersToDraw.add(wayMarkerOptions);
			}

			LatLng pos = new LatLng(booking.getPickupLocation().getLatitude(), booking.getPickupLocation().getLongitude());
			// Only the pickup marker carries the customer name, and its info window opens after
			// the marker is added.
			pickupMarkerOptions.position(pos).title(booking.getCustomerName());
			markersToDraw.add(pickupMarkerOptions);
			
			LocationData dropoffLocation = booking.getDropoffLocation();
			if (dropoffLocation != null) {
				pos = new LatLng(booking.getDropoffLocation().getLatitude(), dropoffLocation.getLongitude());
				dropoffMarkerOptions.position(pos);
				markersToDraw.add(dropoffMarkerOptions);
			}
			
		}

		
		// Old overlays are removed only after the new options are ready.
		clearMapOverlays();

		markers = new ArrayList<>();
		polylines = new ArrayList<>();

		for (MarkerOptions m : markersToDraw)
		{
			Marker mm = map.addMarker(m);
			// Compared by identity with the reused pickup options object, so only the pickup
			// marker opens its info window.
			if (m == pickupMarkerOptions)
			{
				mm.showInfoWindow();
			}

			markers.add(mm);
		}

		for (PolylineOptions po : polylinesToDraw)
		{
			Polyline poly = map.addPolyline(po);

			polylines.add(poly);
		}

		markersToDraw.clear();
		polylinesToDraw.clear();
	}
	
	/**
	 * Builds a dashed line from dst to src, split into twice as many segments as the current zoom level.
	 */
	protected List<PolylineOptions> buildRoutePolylines(GoogleMap map, 
			LatLng dst, LatLng src, int color)
	{
		List<PolylineOptions> res = new ArrayList<>();

		// Latitude and longitude deltas are interpolated linearly in degrees, not along a great
		// circle.
		double ldt = src.latitude - dst.latitude;
		double rdt = src.longitude - dst.longitude;

		// At zoom 16 the gap is split into 32 steps of one dash each. Every dash except the first
		// and last starts a quarter step in, which leaves the gaps; the last ends at src.
		double segmentCount = 2.0f * map.getCameraPosition().zoom;

		double lstep = ldt / segmentCount;
		double rstep = rdt / segmentCount;

		LatLng start = dst;
		
		// segmentCount is a double, so zoom 15.3 gives 30.6 and the loop runs seg 0–30, which is
		// 31 dashes. ceil(30.6) − 1 = 30 marks the last dash, and that one ends exactly at src.
		for (int seg = 0; seg < segmentCount; seg++)
		{
			LatLng neighborPoint = new LatLng(
				start.latitude + lstep,
				start.longitude + rstep);

			LatLng startPoint = start;

			if (seg == (int)Math.ceil(segmentCount) - 1)
			{
				neighborPoint = src;
			}
			else if (seg > 0)
			{
				startPoint = new LatLng(
					start.latitude + 0.25 * lstep,
					start.longitude + 0.25 * rstep);
			}

			PolylineOptions opl = new PolylineOptions()
				.add(startPoint)
				.add(neighborPoint)
				.color(color).width(5);

			res.add(opl);

			// start advances a whole step each time, while each dash after the first starts a
			// quarter step in, which leaves a gap before it.
			start = new LatLng(
				start.latitude + lstep,
				start.longitude + rstep);
		}
		
		return res;
	}

	private void clearMapOverlays()
	{
		// Without a map nothing is removed, and the tracked lists keep their old markers and
		// polylines.
		if (!isAdded() || map == null)
		{
			return;
		}

		// map.clear() already removes every overlay; the loops then remove the tracked ones and
		// drop both lists.
		map.clear();
		
		if (markers != null)
		{
			for (Marker m : markers)
			{
				m.remove();
			}
			markers.clear();
			markers = null;
		}
		
		if (polylines != null)
		{
			for (Polyline p : polylines)
			{
				p.remove();
			}
			
			polylines.clear();
			polylines = null;
		}
	}

	protected Location getDriverLocation() {
		// Returns null when the location helper has no fix yet.
		LocationFix locFix = WebnetApplication.getLocationHelper().getLocationFix();
		return locFix != null ? locFix.getLocation() : null;
	}

	/**
	 * Redraws the map first, so every camera move also rebuilds all overlays, even when no
	 * location is available. A null loc falls back to the helper's fix; if that is also null, the
	 * camera stays where it is.
	 */
	protected void moveCameraTo(Location loc, boolean settle, boolean snap, boolean useMapBearing) {
		GoogleMap map = this.map;
		if (map == null)
			return;

		if (loc == null)
			loc = getDriverLocation();

		redrawMap();

		if (loc != null) {
			float bearing = 0.0f;

			if (useMapBearing) {
				bearing = map.getCameraPosition().bearing;
			}
			else if (previousLocation != null) {
				// initial bearing from the previous location to the new one
				double l1 = previousLocation.getLongitude();
				double l2 = loc.getLongitude();
				double f1 = Math.toRadians(previousLocation.getLatitude());
				double f2 = Math.toRadians(loc.getLatitude());
				double dl = Math.toRadians(l2 - l1);
				double y = Math.sin(dl) * Math.cos(f2);
				double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
				bearing += Math.toDegrees(Math.atan2(y, x));
			}
			LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
			CameraUpdate c;
			// Snap fixes zoom at 16 and tilt at 0; otherwise the current zoom and tilt are kept.
			if (snap) {
				c = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(pos).zoom(16.0f)
						.bearing(bearing).tilt(0.0f).build());
			}
			else {
				c = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(pos)
						.zoom(map.getCameraPosition().zoom)
						.bearing(bearing).tilt(map.getCameraPosition().tilt).build());
			}
			// Set just before the move, so the camera change it causes is not taken as a user
			// drag.
			skipNextCameraMove = false;
			if (settle) {
				map.moveCamera(c);
			}
			else {
				map.animateCamera(c);
			}
		}
	}

	@Override
	public void showRoute(Boolean snap) {
		if (booking == null)
		{
			Logger.logError("mBooking is null");
			return;
		}

		if (map == null)
		{
			Logger.logError("mMap is null");
			return;
		}
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		
		//Collect all points to include
		builder.include(new LatLng(booking.getPickupLocation().getLatitude(), booking.getPickupLocation().getLongitude()));
		LocationData dest = booking.getDropoffLocation();
		if (dest != null)
		{
			builder.include(new LatLng(dest.getLatitude(), dest.getLongitude()));
		}
		
		for (int wayIndex = 0; wayIndex < booking.getWayPoints().size(); wayIndex ++)
		{
			LocationData l = booking.getWayPoints().get(wayIndex);
			builder.include(new LatLng(l.getLatitude(), l.getLongitude()));
		}

		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDimensionPixelSize(R.dimen.mapAllMarkersPadding));
		try
		{
			if (snap) {
				map.moveCamera(update);
			}
			else {
				map.animateCamera(update);
			}
		}
		catch (Exception ex)
		{

		}
	}

	@Override
	public void showRouteToPickup() {
		if (getBooking() == null)
		{
			Logger.logError("mBooking (" + booking + ") is null");
			return;
		}

		if (map == null)
		{
			Logger.logError("mMap is null");
			return;
		}
		
		List<LatLng> routeToPickupList = null;

		synchronized (routeLock)
		{
			if (routeToPickupPoints != null && routeToPickupPoints.size() > 1)
			{
				routeToPickupList = new ArrayList<>();

				routeToPickupList.addAll(routeToPickupPoints);
			}
		}

		if (routeToPickupList != null)
		{

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			
			//Collect some points to include
			builder.include(new LatLng(booking.getPickupLocation().getLatitude(), booking.getPickupLocation().getLongitude()));
			builder.include(routeToPickupList.get(0));
			
			Location driver = getDriverLocation();
			if (driver != null)
			{
				builder.include(new LatLng(driver.getLatitude(), driver.getLongitude()));
			}
			
			CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDimensionPixelSize(R.dimen.mapAllMarkersPadding));
			try
			{
				if (false) { //snap
					map.moveCamera(update);
				}
				else {
					map.animateCamera(update);
				}
			}
			catch (Exception ex)
			{

			}
		}
		else
		{
			synchronized (routeLock)
			{
				Logger.logError("mRouteToPickupPointList is null or empty: " + routeToPickupPoints);
				if (routeToPickupPoints != null)
				{
					Logger.logError("mRouteToPickupPointList size: " + routeToPickupPoints.size());
				}
			}
		}
	}

	@SuppressLint("NewApi")
	protected boolean isMapActive() {
		boolean result = false;
		if (isAdded()) {
			Activity activity = activityRef.get();
			if (null == activity) {
				StringBuilder dbgBuilder =
						new StringBuilder("(mWeakReferenceToParentActivity == null) = ");
				dbgBuilder.append(true).append(", (getActivity() == null) = ").append(getActivity() == null);
				String dbg = dbgBuilder.toString();
				CustomEvent dbgEvent = new CustomEvent("DEBUG");
				dbgEvent.putCustomAttribute("msg", dbg);
				Answers.getInstance().logCustom(dbgEvent);
			}
			else {
				boolean activityDestroyed = false;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					activityDestroyed = activity.isDestroyed();
				}

				boolean activityFinishing = activity.isFinishing();
				result = isResumed() && isVisible() && !activityFinishing && !activityDestroyed;
			}

		}
		return result;
	}
}
