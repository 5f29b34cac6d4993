/*
 * Records which provider a LocationFix came from, plus the system time the sample was created, for
 * LocationStatistics.
 */
package com.dorsavia.android.driver.helper;

public class ProviderSample {
	// timestamp when this record was stored:
	private Long timestamp;
	private String provider;
	
	final LocationTrackingFusedHelper helper;
	
	public ProviderSample(LocationTrackingFusedHelper helper, LocationFix lastFix) {
		this.helper = helper;
		
		this.timestamp = System.currentTimeMillis();
		this.provider = lastFix.getProvider();
	}
	
	public String getProvider() {
		return this.provider;
	}
	
}
