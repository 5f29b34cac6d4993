package com.dorsavia.android.driver.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsavia.android.driver.testing.StandIn;

/**
 * The start (README): the app run from its manifest's launcher on a phone with a Google account,
 * network and GPS on, against the stand-in server. It follows the screens the app starts by itself,
 * saves each as a PNG under target/start and prints its texts, and stops where the app waits for the
 * driver. Run with the Maven profile "start" only; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
	@ClassRule
	public static StandIn standIn = new StandIn();

	private final File dir = new File(System.getProperty("start.dir", "target/start"));
	private int screens;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the host's part: a Google account, a connected network, GPS on with a fix
		shadowOf(AccountManager.get(app)).addAccount(new Account("driver1@gmail.com", "com.google"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5072);
		fix.setLongitude(-0.1276);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);

		dir.mkdirs();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			intent = follow(app, controller.get());
			controller.pause().stop();
			if (controller.get().isFinishing()) {
				controller.destroy();
			}
		}
	}

	/**
	 * Runs the app on this screen (main looper and clock with real time, background threads) until it
	 * starts the next one, or stays 5 s without doing so; shows the screen and returns the next intent.
	 */
	private Intent follow(Application app, Activity activity) throws Exception {
		Intent next = null;
		for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			next = shadowOf(app).getNextStartedActivity();
		}
		String name = activity.getClass().getSimpleName();
		View content = activity.findViewById(android.R.id.content);
		if (content == null || ((ViewGroup) content).getChildCount() == 0) {
			System.out.println("== " + name + " (no screen)");
		} else {
			show(name, activity.getWindow().getDecorView());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
			show(name + "-dialog", dialog.getWindow().getDecorView());
		}
		return next;
	}

	/** Draws the window's view into target/start/NN-name.png and prints its texts. */
	private void show(String name, View root) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d-%s.png", ++screens, name));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " -> " + png.getPath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
