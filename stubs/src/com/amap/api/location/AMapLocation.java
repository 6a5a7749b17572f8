// Stand-in for the old AMap location SDK's AMapLocation: a Location with an error code and an address.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	AMapLocException exception = new AMapLocException(0, "success");
	String country = "";
	String province = "";
	String city = "";
	String district = "";
	String street = "";
	String road = "";
	String address = "";

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getRoad() {
		return road;
	}

	public String getAddress() {
		return address;
	}
}
