package com.dorsavia.android.driver.async;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.PingData;
import com.dorsavia.android.driver.model.PongData;
import com.cylavik.util.AppUtils;

public final class PingHandler 
{
	// singleton instance
	private static volatile PingHandler instance = null;
	
	WebnetApplication application;
	
	private PingHandler(WebnetApplication application) 
	{
		this.application = application;
	}
	
	public static PingHandler getInstance(WebnetApplication application) 
	{
		if (instance == null) 
		{
			synchronized (PingHandler.class) 
			{
				if (instance == null) 
				{
					instance = new PingHandler(application);
				}
			}
		}

		return instance;
	}

	public void handlePing(PingData ping) 
	{
		String status = "ok";

		// check that the ping is from correct driver
		String driverPk = ping.getDriverPk();
		if (driverPk != null)
		{
			if (!(driverPk.equals(DriverStateManager.getInstance(application).getDriverProfile().getPk())))
			{
				status = "driver-mismatch";
			}
		}

		PongData pong = new PongData(status, ping.getPing());
		// send the pong asynchronously
		AppUtils.execute(new PongTask(this), pong);
	}
}
