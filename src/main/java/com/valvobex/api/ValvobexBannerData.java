/*
 * Plain data that holds a banner's position as a bare int.
 */
package com.valvobex.api;

public class ValvobexBannerData {

	public int position;

}
