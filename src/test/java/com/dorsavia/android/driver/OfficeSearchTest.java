/*
 * Robolectric test of OfficeSearchActivity. An instance built with no speech recogniser checks
 * that the voice button is hidden. A recogniser is then registered with the package manager and a
 * second instance is built. A typed name is searched with the keyboard's search action, and the
 * one match's row opens the details screen. A voice result is then fed back through receiveResult
 * before searching again for a name no office has.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** A typed or spoken name brings the server's matching offices; a tap opens details; none found says so. */
public class OfficeSearchTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void searchByTypedOrSpokenName() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Driver.signIn(app);
		// no speech recogniser on the device: no voice button
		OfficeSearchActivity plain = Robolectric.buildActivity(OfficeSearchActivity.class).setup().get();
		assertEquals(View.GONE, plain.findViewById(R.id.button_voice_search).getVisibility());

		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "com.example.speech";
		recogniser.activityInfo.name = "com.example.speech.Recognizer";
		// The ResolveInfo must be registered before the second screen is built, so its setup finds
		// an activity for ACTION_RECOGNIZE_SPEECH and shows the voice button; the package and
		// class names only need to be non-empty.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		OfficeSearchActivity search = Robolectric.buildActivity(OfficeSearchActivity.class).setup().get();
		EditText name = (EditText) search.findViewById(R.id.fleet_name);
		ListView list = (ListView) search.findViewById(R.id.list);
		View empty = search.findViewById(R.id.list_empty_container);

		name.setText("harbour");
		// onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key; results come
		// from the server, so the list's visibility is polled.
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Driver.waitFor("matches", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(View.GONE, empty.getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Harbour Taxis", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// The row view handles the click itself, so performClick on it starts the details intent
		// with the office as the extra "office".
		row.performClick();
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(OfficeDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("off-2", ((OfficeData) details.getParcelableExtra("office")).getPk());

		// spoken words go into the box; a name no office has shows the empty result
		name.setText("");
		search.findViewById(R.id.button_voice_search).performClick();
		ShadowActivity.IntentForResult speech = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		// Two candidates come back with RESULT_OK; the assertion below shows that only the first,
		// "gondola", enters the box, with a space on each side.
		shadowOf(search).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("gondola", "gorilla"))));
		assertEquals(" gondola ", name.getText().toString());
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// With no match, the empty container shows the office_search_empty text and the list is
		// hidden.
		Driver.waitFor("empty result", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(app.getString(R.string.office_search_empty), ((TextView) empty).getText().toString());
	}
}
