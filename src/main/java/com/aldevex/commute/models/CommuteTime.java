/*
 * A plain data holder for one commute place, holding its id, name, address, coordinates and a
 * persistent flag, with only getters and setters. CommuteTimeManager writes out only the places
 * whose flag is true.
 */
package com.aldevex.commute.models;

import java.util.UUID;

/** A place the user commutes to; persistent ones are kept between uses. */
public class CommuteTime {
	private UUID id;
	private String name;
	private String address;
	private double latitude;
	private double longitude;
	/**
	 * False by default, so a place is left out of saving and syncing unless this is set.
	 */
	private boolean persistent;

	public UUID getId() {
		return id;
	}

	public void setId(UUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
