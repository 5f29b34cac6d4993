package com.dorsavia.android.driver.model;

/**
 * The code and colour resource of one vehicle colour name.
 */
public class VehicleColorInfo {
	protected final VehicleColor owner;
	protected final int code;
	protected final int colorRes;

	public VehicleColorInfo(VehicleColor owner, int code, int colorRes) {
		this.owner = owner;
		this.code = code;
		this.colorRes = colorRes;
	}

	public int getCode() {
		return this.code;
	}
}
