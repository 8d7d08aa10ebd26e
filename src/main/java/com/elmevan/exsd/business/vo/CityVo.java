/*
 * Holds one city's id, name and coordinates; the coordinates are kept as strings, so they need
 * converting before any maths.
 */
package com.elmevan.exsd.business.vo;

/**
 * A city of the city list (api-web/cityList), also kept in the city history.
 */
public class CityVo {

	private int regionId;
	private String regionName;
	private String lat;
	private String lon;

	public int getRegionId() {
		return regionId;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}
}
