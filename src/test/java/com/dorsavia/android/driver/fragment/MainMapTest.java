/*
 * Signs in with bkg-502 assigned and on_way_to_job, opens the main activity and follows its map
 * fragment as location fixes arrive. Markers and polylines are read by reflection from GoogleMap's
 * declared fields, and lines are told apart by colour. The test checks where the camera points,
 * what is drawn, and how each framing button moves the camera. It ends by checking that a drag
 * stops the camera from following until 30 seconds of main-looper time have passed.
 */
package com.dorsavia.android.driver.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.AssignedBooking;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.Phone;
import com.dorsavia.android.driver.testing.StandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ridehail.driver.R;

/** The map follows the cab and draws the active booking, its route and the way to the pickup; its buttons frame them. */
public class MainMapTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	/**
	 * Places the booking's markers and routes are expected at. LatLng equality is exact, so these
	 * values must match to the last digit.
	 */
	private static final LatLng PICKUP = new LatLng(51.5074, -0.153);
	private static final LatLng VIA = new LatLng(51.5202, -0.157);
	private static final LatLng DROPOFF = new LatLng(51.5362, -0.103);

	private final WebnetApplication app = WebnetApplication.getInstance();
	private MainActivity main;
	private MainMapFragment fragment;

	@Test
	public void theMapFollowsTheCabAndDrawsTheBookingAndItsRoutes() {
		Phone.ready();
		AssignedBooking.assign(standIn, "bkg-502", "on_way_to_job");
		Driver.signIn(app);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		fragment = (MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_map_fragment);
		// No fix is sent until the fragment has a route provider.
		Driver.waitFor("road route", () -> fragment.routeProvider != null);

		LatLng cab = new LatLng(51.5000, -0.1600);
		// The first fix, at second 0, sets the camera on the cab while following is on.
		fix(cab, 0);
		Driver.waitFor("route to the pickup", () -> line(R.color.map_route_to_pickup_fg) != null);
		assertEquals(cab, camera());
		assertEquals(1, markers(cab, null).size());
		// The titled pickup marker must have its info window open.
		assertTrue(markers(PICKUP, "Alex Guest").get(0).isInfoWindowShown());
		assertEquals(1, markers(VIA, "22 Baker Street").size());
		// the booked pickup and drop-off, and where the road route starts and ends
		assertEquals(2, markers(PICKUP, null).size());
		assertEquals(2, markers(DROPOFF, null).size());
		// The road route has more than three points and runs from pickup to drop-off. The way to
		// the pickup runs from the cab's fix to the pickup.
		List<LatLng> road = line(R.color.map_route_fg_on_the_way).getPoints();
		assertTrue(road.size() > 3);
		assertEquals(PICKUP, road.get(0));
		assertEquals(DROPOFF, road.get(road.size() - 1));
		List<LatLng> toPickup = line(R.color.map_route_to_pickup_fg).getPoints();
		assertEquals(cab, toPickup.get(0));
		assertEquals(PICKUP, toPickup.get(toPickup.size() - 1));

		// the buttons frame the pickup, the drop-off, the whole route and the way to the pickup; following stops
		click(R.id.button_map_show_pickup);
		assertEquals(PICKUP, camera());
		assertFalse(fragment.followCamera);
		click(R.id.button_map_show_dropoff);
		assertEquals(DROPOFF, camera());
		click(R.id.button_map_show_route);
		// Show-route centres on the bounds of pickup, via and drop-off; the way-to-pickup button
		// centres on the bounds of pickup and cab.
		assertEquals(new LatLngBounds.Builder().include(PICKUP).include(VIA).include(DROPOFF).build().getCenter(), camera());
		click(R.id.button_map_show_route_to_pickup);
		assertEquals(new LatLngBounds.Builder().include(PICKUP).include(cab).build().getCenter(), camera());
		click(R.id.button_map_tracking_mode);
		// The tracking button brings the camera back to the cab.
		assertEquals(cab, camera());

		// a touch pauses following for 30 s
		drag(main.findViewById(R.id.main_map_fragment));
		assertFalse(fragment.followCamera);
		LatLng moved = new LatLng(51.5010, -0.1590);
		// A fix one second later leaves the camera where it was while following is paused.
		fix(moved, 1);
		assertFalse(moved.equals(camera()));
		// Advancing the main looper by 30 seconds resumes following, and the camera moves to the
		// latest fix.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals(moved, camera());
	}

	private void fix(LatLng at, int second) {
		// Builds a GPS fix with accuracy 5 whose elapsed-realtime stamp is offset by the given
		// seconds; second 1 adds 1,000,000,000 ns, so each later fix is strictly newer. Idling
		// then runs the listeners.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(at.latitude);
		fix.setLongitude(at.longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 1000000000L);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
	}

	private void click(int button) {
		View view = main.findViewById(button);
		// A button must be visible before it is clicked, so a hidden button fails here instead of
		// being clicked unseen.
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
	}

	private static void drag(View view) {
		long now = SystemClock.uptimeMillis();
		// A drag from (10, 10) to (60, 40): down, move and up, all with one timestamp.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
	}

	private LatLng camera() {
		// The camera target, which the assertions compare exactly using LatLng equality.
		return fragment.map.getCameraPosition().target;
	}

	/** The markers at the place (with this title, when one is given). */
	private List<Marker> markers(LatLng at, String title) {
		List<Marker> found = new ArrayList<>();
		for (Marker m : this.<Marker>drawn("markers")) {
			// A null title matches any marker at the place, so markers(PICKUP, null) counts both
			// pickup markers.
			if (at.equals(m.getPosition()) && (title == null || title.equals(m.getTitle()))) {
				found.add(m);
			}
		}
		return found;
	}

	private Polyline line(int colour) {
		for (Polyline p : this.<Polyline>drawn("polylines")) {
			// Returns the first polyline drawn in the resource's colour. Null means none is drawn
			// yet, and the waitFor on the way to the pickup relies on that.
			if (p.getColor() == main.getResources().getColor(colour)) {
				return p;
			}
		}
		return null;
	}

	/** What the map holds (the Maps stand-in keeps it in package fields). */
	@SuppressWarnings("unchecked")
	private <T> List<T> drawn(String field) {
		try {
			Field f = GoogleMap.class.getDeclaredField(field);
			f.setAccessible(true);
			// Copies the list so callers iterate a snapshot. Reflection failures are rethrown
			// unchecked, so callers need no throws clause.
			return new ArrayList<>((List<T>) f.get(fragment.map));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
