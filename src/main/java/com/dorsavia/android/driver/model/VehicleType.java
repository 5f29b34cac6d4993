/*
 * Describes a vehicle type as a key and name pair that can be sent between Android components in a
 * parcel, and maps type keys to readable labels. getDisplayName picks one of two fixed label
 * tables depending on the API host that ApiHosts reports. It returns "???" for any key that the
 * chosen table lacks.
 */
package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.domain.ApiHosts;

import java.util.HashMap;

public final class VehicleType implements Parcelable {
	protected String typeKey;
	protected String typeName;

	public VehicleType() { }
	
	public VehicleType setTypeKey(String typeKey) {
		this.typeKey = typeKey;
		return this;
	}
	
	public String getTypeKey() {
		return typeKey;
	}
	
	public VehicleType setTypeName(String typeName) {
		this.typeName = typeName;
		return this;
	}
	
	public String getTypeName() {
		return typeName;
	}
	
	// Used to supply readable names for vehicle types.
	protected final static HashMap defaultLabels = new HashMap() {{
		  put("5093ccee500cb95cbb000015","5 DOOR HATCHBACK");
		  put("5093cdb6500cb95eb9000003","5 DOOR HATCHBACK 0");
		  put("508ff3e7500cb901400000b2","COUPE");
		  put("51b6dfbec8bf07740e027d0a","Hatchback");
		  put("507e7117500cb9134000001c","MPV");
		  put("51b6dfc5c8bf07740e027d18","Minivan");
		  put("51b6dfb5c8bf07740e027cfc","Saloon");
		  put("51b6df74c8bf07740e027ce8","Scooter");
		  put("509d1daa500cb978f5000001", "Unknown");
	}};
	
	// Used to supply readable names for vehicle types on the api server.
	protected final static HashMap apiLabels = new HashMap() {{
		  put("521258566e77c363f306e803","4 Seater");
		  put("513a02276e77c301c3001c68","Accessible Minivan");
		  put("513a009a6e77c301c3001b59","Accessible Van");
		  put("5231922a6e77c30d42eebc28","Bicycle");
		  put("5138a6826e77c362a00055d0","CD");
		  put("5086b3086e77c3590400e935","Coach");
		  put("5087c88e6e77c3323f0008db","Compact");
		  put("509bf6b56e77c352e10003f7","Convertible");
		  put("5093aff36e77c305510003a5","Coupe");
		  put("518b7be06e77c30c73ef31e1","Crossover");
		  put("508fec106e77c3190500021b","Estate");
		  put("51f274916e77c3590e295cc7","Executive / VIP");
		  put("509cd1916e77c36996000168","Hatchback");
		  put("5087a1d96e77c3323f000055","Limo");
		  put("5089aa156e77c311fc000bf1","MPV");
		  put("509bb44c6e77c343eb0008d5","MPV 5");
		  put("50c612796e77c3380a00dac9","MPV 6 ");
		  put("50c612946e77c3380a00dae5","MPV 7");
		  put("5099195c6e77c305b9000051","MPV 8");
		  put("51f274e56e77c3590e295db8","Midi Coach");
		  put("5090584a6e77c31905000ce2","Minibus");
		  put("51f274716e77c3590e295c4e","Minibus (5 to 8 seater)");
		  put("5165346f6e77c34453a700f0","Minivan");
		  put("5231921a6e77c30d42eebc00","Motorbike");
		  put("51f274a36e77c3590e295cef","PSV Minibus (12 to 16 seater)");
		  put("5138a6bc6e77c362a0005628","Pedicab");
		  put("515168546e77c36395f177fa","Rickshaw");
		  put("5138a6746e77c362a00055ad","SUV");
		  put("5093f0e76e77c30eed000206","Saloon");
		  put("509b7b456e77c31a9e00295e","Scooter");
		  put("5138a66c6e77c362a000558b","Sedan");
		  put("515033216e77c335796cc3d5","Sport Wagon");
		  put("509b7b336e77c31a9e002950","Taxi");
		  put("509d85536e77c379d9000eab","Unknown");
		  put("513089e26e77c30d26000845","Van");
		  put("5146e5956e77c35b530029f2","Wagon");
		  put("51f274ce6e77c3590e295d75","Wheelchair Accessible (Electric)");
		  put("51f274c06e77c3590e295d4d","Wheelchair Accessible (Manual)");
		  put("51fbd9d36e77c304c0fc4fea","Wheelchair accessible");
	}};
	
	
	/**
	 * Example: a key absent from the chosen table, or a null typePk (neither table has a null
	 * key), gives "???" rather than null.
	 */
	public static final String getDisplayName(String typePk) {
		String typeName;

		// Exact string equality on the host, so any other host value, including null, falls
		// through to defaultLabels.
		if (Boolean.valueOf("api.booking-platform.example".equals(ApiHosts.getApiHost()))) {
			typeName = (String) apiLabels.get(typePk);
		} else {
			typeName = (String) defaultLabels.get(typePk);
		}
 
		if(typeName == null) {
			return "???";
		}
		return typeName;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The key is written before the name; the parcel constructor reads them back in the same
		// order.
		out.writeString(getTypeKey());
		out.writeString(getTypeName());
	}

	VehicleType(Parcel in) {
		setTypeKey(in.readString());
		setTypeName(in.readString());
	}

	public static final Parcelable.Creator CREATOR = new VehicleTypeCreator();

	static final class VehicleTypeCreator implements Parcelable.Creator<VehicleType> {
		@Override
		public VehicleType createFromParcel(Parcel in) {
			return new VehicleType(in);
		}

		@Override
		public VehicleType[] newArray(int size) {
			return new VehicleType[size];
		}
	}
}
