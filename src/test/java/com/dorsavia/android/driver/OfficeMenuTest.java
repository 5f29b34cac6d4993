/*
 * Robolectric test of OfficeMenuActivity after sign-in. It checks the per-stage counts and button
 * backgrounds, then opens each stage's OfficeRequestListActivity from the intent the menu starts
 * and checks its title, row count and empty view. The joined list's row then opens
 * OfficeDetailsActivity with its office, and the join button opens the search screen.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/** The office menu counts the stored offices per stage and opens each stage's list. */
public class OfficeMenuTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void menuCountsHighlightsAndOpensEachList() {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		Driver.signIn(app);
		OfficeMenuActivity menu = Robolectric.buildActivity(OfficeMenuActivity.class).setup().get();
		// sign-in stored the one joined office; the invitation is not stored until its push comes
		assertEquals("0", ((TextView) menu.findViewById(R.id.office_hunting_count)).getText().toString());
		assertEquals("0", ((TextView) menu.findViewById(R.id.office_joining_count)).getText().toString());
		assertEquals("1", ((TextView) menu.findViewById(R.id.office_joined_count)).getText().toString());
		// The joined button, with a count of 1, has the highlight selector; the hunting button, at
		// 0, has the plain one.
		assertEquals(R.drawable.menu_button_selector,
				shadowOf(menu.findViewById(R.id.button_office_hunting).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.menu_button_selector_highlight,
				shadowOf(menu.findViewById(R.id.button_office_joined).getBackground()).getCreatedFromResId());

		// Each row holds the menu button, the expected list title and the expected row count.
		int[][] lists = { { R.id.button_office_hunting, R.string.fleet_menu_invitations, 0 },
				{ R.id.button_office_joining, R.string.office_request_list_title_joining, 0 },
				{ R.id.button_office_joined, R.string.fleet_menu_fleet_membership, 1 } };
		// Declared outside the loop so that afterwards it holds the last list opened, the joined
		// one with one row.
		ListView rows = null;
		for (int[] l : lists) {
			menu.findViewById(l[0]).performClick();
			OfficeRequestListActivity list = Robolectric.buildActivity(OfficeRequestListActivity.class,
					shadowOf(app).getNextStartedActivity()).setup().get();
			assertEquals(app.getString(l[1]), ((TextView) list.findViewById(R.id.title)).getText().toString());
			rows = (ListView) list.findViewById(R.id.list);
			assertEquals(l[2], rows.getAdapter().getCount());
			// The empty container is visible exactly when the expected count is 0.
			assertEquals(l[2] == 0 ? View.VISIBLE : View.GONE, list.findViewById(R.id.list_empty_container).getVisibility());
		}

		// the joined office's row opens its details
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Central Cabs", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// performItemClick with the adapter's item id delivers the tap to the list's listener; the
		// started intent carries the office as the parcelable extra "office".
		rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(OfficeDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("off-1", ((OfficeData) details.getParcelableExtra("office")).getPk());

		menu.findViewById(R.id.button_join).performClick();
		assertEquals(OfficeSearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
