/*
 * Plain data for one app ad; callers fill and read the public fields directly.
 */
package com.valvobex.api;

public class ValvobexAppAd {

	public int id;
	public int vendor;
	public String name;
	public String icon;
	public String url;
	public String impressUrl;
	public String description;
	public double rating;

}
