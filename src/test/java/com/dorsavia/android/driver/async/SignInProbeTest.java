package com.dorsavia.android.driver.async;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.testing.AppTest;
import com.dorsavia.android.driver.testing.Driver;
import com.dorsavia.android.driver.testing.StandIn;

public class SignInProbeTest extends AppTest {
	@ClassRule
	public static StandIn standIn = new StandIn();

	@Test
	public void signsIn() {
		DriverProfileData p = Driver.signIn((WebnetApplication) RuntimeEnvironment.getApplication());
		assertEquals(StandIn.DRIVER_PK, p.getPk());
	}
}
