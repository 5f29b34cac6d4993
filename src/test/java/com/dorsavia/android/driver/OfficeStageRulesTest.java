package com.dorsavia.android.driver;

import static com.dorsavia.android.driver.OfficeDetailsTest.confirm;
import static com.dorsavia.android.driver.OfficeDetailsTest.open;
import static com.dorsavia.android.driver.OfficeDetailsTest.serverStage;
import static com.dorsavia.android.driver.OfficeDetailsTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;
import com.ridehail.driver.R;

/**
 * The stage rules: the one action the details screen offers in each stage and the stage it leads to
 * (on the server and in the store), and the office's own moves arriving by push.
 */
public class OfficeStageRulesTest extends AppTest {

	@ClassRule
	public static StandIn standIn = new StandIn();

	static final List<String> STAGES = Arrays.asList(null, "none", "joined", "joining", "hunting");
	static final int[] STAGE_TEXTS = { 0, R.string.office_details_stage_none, R.string.office_details_stage_joined,
			R.string.office_details_stage_joining, R.string.office_details_stage_hunting };
	/** The control shown per stage; the others are hidden. */
	static final int[] CONTROLS = { 0, R.id.button_join, R.id.button_leave, R.id.button_cancel, R.id.hunting_container };

	@Test
	public void eachStageOffersItsActionAndLeadsToTheNextStage() throws Exception {
		WebnetApplication app = (WebnetApplication) RuntimeEnvironment.getApplication();
		long driverId = Driver.signIn(app).getId();
		Driver.waitFor("push channel", () -> standIn.server.getPusher().isSubscribed(StandIn.DRIVER_PK));
		// stage before, the driver's button (0: the office moves by push), stage after; the second step
		// declines a request whose stored office JSON still says "none" (the stored stage must win)
		Object[][] steps = { { "none", R.id.button_join, "joining" }, { "joining", 0, "none" },
				{ "none", R.id.button_join, "joining" }, { "joining", R.id.button_cancel, "none" },
				{ "none", 0, "hunting" }, { "hunting", R.id.button_deny, "none" }, { "none", 0, "hunting" },
				{ "hunting", R.id.button_accept, "joined" }, { "joined", R.id.button_leave, "none" } };
		for (Object[] step : steps) {
			String before = (String) step[0], after = (String) step[2];
			int button = (Integer) step[1], stage = STAGES.indexOf(before);
			if (button == 0) {
				standIn.server.state.setOfficeStage("off-3", StandIn.DRIVER_PK, after);
			} else {
				OfficeDetailsActivity details = open("off-3");
				Driver.waitFor("office loaded", () -> "Airport Cars".equals(text(details, R.id.name)));
				assertEquals(app.getString(STAGE_TEXTS[stage]), text(details, R.id.stage));
				for (int control : CONTROLS) {
					if (control != 0) {
						assertEquals(before + " " + app.getResources().getResourceEntryName(control),
								control == CONTROLS[stage] ? View.VISIBLE : View.GONE, details.findViewById(control).getVisibility());
					}
				}
				confirm(details, button, true);
				Driver.waitFor(after, () -> app.getString(STAGE_TEXTS[STAGES.indexOf(after)]).equals(text(details, R.id.stage)));
				assertEquals(after, serverStage(standIn, "off-3"));
			}
			Driver.waitFor(after + " stored", () -> STAGES.indexOf(after) == OfficeData.findByDriverAndPk(driverId, "off-3").getDriverStage());
		}
	}
}
