/*
 * Plain data for a user that holds only a gender string.
 */
package com.valvobex.api;

public class ValvobexUser {

	public String gender;

}
