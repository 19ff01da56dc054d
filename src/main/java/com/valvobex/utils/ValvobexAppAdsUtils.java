/*
 * Reports ad impressions and clicks to the server as "VENDOR<vendor>_<id>" log lines, draws star
 * ratings and fetches ads from AppLovin. Two builders make the log lines, one from an ad and one
 * for web ads, and both read banner data from the shared preferences singleton. The listener form
 * of getApplovinAd chains two JSON fetches: the first gives a redirect url and package name, the
 * second looks that package up at 42matters for title, icon and description.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexAppAdsUtils {

	/**
	 * Logs the impression and, when the ad has its own impression url, also requests that url in
	 * the background.
	 */
	public static void impress(ValvobexAppAd appAd, int ref) {
		String logLine = createLogLine(appAd, ref);
		new ValvobexProtocolWrapper(null).sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, logLine);
		if (appAd.impressUrl != null) {
			new ValvobexUrlFetcher(appAd.impressUrl, null).start();
		}
	}
	
	/**
	 * Web variants have no ad object, so they use the ad-less log line built from the banner
	 * vendor.
	 */
	public static void impressWeb(int ref) {
		String logLine = createLogLine(ref);
		new ValvobexProtocolWrapper(null).sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, logLine);
	}
	
	public static void impressVisibleWeb(int ref) {
		String logLine = createLogLine(ref);
		new ValvobexProtocolWrapper(null).sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS_VISIBLE, logLine);
	}
	
	/**
	 * The ad id is used unless it is 0, then the name; ref 2 adds "|2" plus "|position" once
	 * banner data is loaded, ref 1 adds "|1", any other ref adds nothing. Example: vendor 3, id 0,
	 * name "x", ref 2, position 4 gives "VENDOR3_x|2|4".
	 */
	private static String createLogLine(ValvobexAppAd appAd, int ref) {
		String line = "";
		if (ref == 2) {
			if (ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.bannerData != null) {
				line = new StringBuilder()
					.append("VENDOR")
					.append(appAd.vendor)
					.append("_")
					.append(appAd.id == 0 ? appAd.name : appAd.id)
					.append("|")
					.append(ref)
					.append("|")
					.append(ValvobexPreferences.instance.applicationData.bannerData.position).toString();
			} else {
				line = new StringBuilder()
					.append("VENDOR")
					.append(appAd.vendor)
					.append("_")
					.append(appAd.id == 0 ? appAd.name : appAd.id)
					.append("|")
					.append(ref).toString();
			}
		} else if (ref == 1) {
			line = new StringBuilder()
				.append("VENDOR")
				.append(appAd.vendor)
				.append("_")
				.append(appAd.id == 0 ? appAd.name : appAd.id)
				.append("|")
				.append(ref).toString();
		} else {
			line = new StringBuilder()
				.append("VENDOR")
				.append(appAd.vendor)
				.append("_")
				.append(appAd.id == 0 ? appAd.name : appAd.id).toString();
		}
		return line;
	}
	
	/**
	 * Same format as above, with "none" for the ad id and the banner vendor from preferences; refs
	 * 1, 3 and 4 append "|ref". Example: vendor 5, ref 3 gives "VENDOR5_none|3".
	 * Before the application data is loaded, the vendor is 0.
	 */
	private static String createLogLine(int ref) {
		String line = "";
		int vendor = ValvobexPreferences.instance.applicationData == null ? 0 : ValvobexPreferences.instance.applicationData.bannerVendor;
		if (ref == 2) {
			if (ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.bannerData != null) {
				line = new StringBuilder()
				.append("VENDOR")
				.append(vendor)
				.append("_")
				.append("none")
				.append("|")
				.append(ref)
				.append("|")
				.append(ValvobexPreferences.instance.applicationData.bannerData.position).toString();
			} else {
				line = new StringBuilder()
				.append("VENDOR")
				.append(vendor)
				.append("_")
				.append("none")
				.append("|")
				.append(ref).toString();
			}
		} else if (ref == 1 || ref == 3 || ref == 4) {
			line = new StringBuilder()
				.append("VENDOR")
				.append(vendor)
				.append("_")
				.append("none")
				.append("|")
				.append(ref).toString();
		} else {
			// Refs other than 1 to 4 carry no ref suffix, e.g. "VENDOR5_none".
			line = new StringBuilder()
			.append("VENDOR")
			.append(vendor)
			.append("_")
			.append("none").toString();
		}
		return line;
	}

	/**
	 * The click is logged first, so it is counted even when there is no url to open.
	 */
	public static void click(Activity activity, ValvobexAppAd appAd, int ref) {
		String logLine = createLogLine(appAd, ref);
		new ValvobexProtocolWrapper(null).sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, logLine);
		if (appAd.url == null || appAd.url.equals("")) {
			return;
		}
		// Vendor 1 opens the in-app discovery screen with the click url and icon; all other
		// vendors open the url in an external viewer.
		if (appAd.vendor == 1) {
			Intent showAppDiscoveryIntent = new Intent(activity, ValvobexAppDiscoveryActivity.class);
			showAppDiscoveryIntent.putExtra("clickUrl", appAd.url);
			showAppDiscoveryIntent.putExtra("iconUrl", appAd.icon);
			activity.startActivity(showAppDiscoveryIntent);
		} else {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appAd.url)));
		}
	}
	
	public static void clickWeb(int ref) {
		String logLine = createLogLine(ref);
		new ValvobexProtocolWrapper(null).sendLogEvent(ValvobexProtocolWrapper.ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, logLine);
	}

	/**
	 * Draws five stars from appAd.rating using the banner or the app-list star drawables; a rating
	 * of 0 or less hides the row.
	 */
	public static void setRating(LinearLayout ratingLayout, ValvobexAppAd appAd, boolean forBanner) {
		if (appAd.rating <= 0) {
			// INVISIBLE rather than GONE, so the empty rating keeps its space in the layout.
			ratingLayout.setVisibility(LinearLayout.INVISIBLE);
		} else {
			ratingLayout.setVisibility(LinearLayout.VISIBLE);
			String halfRes;
			String fullRes;
			String emptyRes;
			if (forBanner) {
				halfRes = "drawable/valvobex_banner_star_half";
				fullRes = "drawable/valvobex_banner_star_full";
				emptyRes = "drawable/valvobex_banner_star_empty";
			} else {
				halfRes = "drawable/valvobex_apps_star_half";
				fullRes = "drawable/valvobex_apps_star_full";
				emptyRes = "drawable/valvobex_apps_star_empty";
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Old stars are removed first so repeated calls do not stack up more than five.
			ratingLayout.removeAllViewsInLayout();
			for (int i = 0; i < 5; i++) {
				ImageView iv = new ImageView(ratingLayout.getContext());
				iv.setLayoutParams(lp);
				// Only a rating of exactly i + 0.5 gives a half star; other fractions count as
				// full. Example: 3.5 gives three full, one half, one empty, while 3.2 gives four
				// full and one empty.
				if (appAd.rating - 0.5 == i) {
					iv.setImageResource(ValvobexResources.getResourceId(halfRes));
				} else if (appAd.rating > i) {
					iv.setImageResource(ValvobexResources.getResourceId(fullRes));
				} else {
					iv.setImageResource(ValvobexResources.getResourceId(emptyRes));
				}
				ratingLayout.addView(iv);
			}
		}
	}
	
	/**
	 * Gender is added only when set, lowercased; size is INTER for banner position 4, else BANNER;
	 * a non-empty package name is put before the app id with a dash, e.g. "com.x" and "a1" give
	 * "com.x-a1".
	 */
	public static String getApplovinUrl(String packageName, String adType) {
		String gender = "";
		if (ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.gender != null && !ValvobexPreferences.instance.user.gender.equals("")) {
			gender = "&gender=" + ValvobexPreferences.instance.user.gender.toLowerCase();
		}
		String size = "&size=BANNER";
		if (ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.bannerData != null && ValvobexPreferences.instance.applicationData.bannerData.position == 4) {
			size = "&size=INTER";
		}
		String packageNamePrefix = "";
		if (packageName != null && !packageName.equals("")) {
			packageNamePrefix = packageName + "-";
		}
		return "https://a.applovin.com/ad?sdk_key=YOUR_APPLOVIN_SDK_KEY"
				+ "&package_name=" + packageNamePrefix + ValvobexPreferences.appId
				+ "&format=" + adType
				+ "&platform=android"
				+ size
				+ "&hadid=" + ValvobexController.instance.getAndroidIdHash()
				+ gender;
	}
	
	/**
	 * Passes the raw first JSON response to the caller's handler, with no app lookup.
	 */
	public static void getApplovinAd(String packageName, ValvobexJsonResponseHandler handler) {
		String url = getApplovinUrl(packageName, "json");
		new ValvobexJsonFetcher(url, handler).start();
	}
	
	public interface ValvobexAppAdListener {
		public void gotAppAd(ValvobexAppAd appAd);
	}
	
	/**
	 * The listener is called only when both fetches succeed and the lookup has title, icon and
	 * description; network errors and warnings are ignored, so on failure it is never called.
	 */
	public static void getApplovinAd(String packageName, final ValvobexAppAdListener listener) {
		String url = getApplovinUrl(packageName, "json");
		new ValvobexJsonFetcher(url, new ValvobexJsonResponseHandler() {
			public void handleResponse(ValvobexJsonFetcher fetcher, JSONObject json) {
				// optString gives "" when a key is missing, so the lookup still runs, with an
				// empty package name.
				final String redirectUrl = json.optString("redirect_url");
				String packageName = json.optString("package_name");
				String url = get42MattersUrl(packageName);
				// Look up the app's details to fill in the ad
				new ValvobexJsonFetcher(url, new ValvobexJsonResponseHandler() {
					@Override
					public void handleResponse(ValvobexJsonFetcher fetcher,
							JSONObject json) {
						// getString throws on a missing key; the ad is then dropped and only the
						// error is logged.
						try {
							ValvobexAppAd appAd = new ValvobexAppAd();
							appAd.name = json.getString("title");
							appAd.icon = json.getString("icon");
							appAd.description = json.getString("description");
							appAd.url = redirectUrl;
							if (listener != null) {
								listener.gotAppAd(appAd);
							}
						} catch (JSONException e) {
							ValvobexLogger.e("Got bad response from app lookup", e);
						}
					}

					@Override
					public void handleNetworkWarning(ValvobexJsonFetcher fetcher) {
					}

					@Override
					public void handleError(ValvobexJsonFetcher fetcher, Throwable e) {
					}
				}).start();
			}
			
			public void handleNetworkWarning(ValvobexJsonFetcher fetcher) {
			}
			
			public void handleError(ValvobexJsonFetcher fetcher, Throwable e) {
			}

		}).start();
	}
	
	/**
	 * The package name is appended as the last query parameter.
	 */
	protected static String get42MattersUrl(String packageName) {
		return "https://42matters.com/api/1/apps/lookup.json?access_token=YOUR_42MATTERS_ACCESS_TOKEN&p=" + packageName;
	}
	
}
