/*
 * Plain data that pairs a banner vendor number with that banner's settings.
 */
package com.valvobex.api;

public class ValvobexApplicationData {

	public int bannerVendor;
	public ValvobexBannerData bannerData;

}
