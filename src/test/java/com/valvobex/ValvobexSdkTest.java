/*
 * Drives the SDK end to end under Robolectric against ValvobexStubServer, which each test starts
 * fresh and stops afterwards. Network results show up in two blocking queues: the server's log of
 * decoded request URIs, and answers, which the shared JSON handler fills with a package name or
 * the words warning or error. Both queues are polled with a five-second limit, so a request or
 * callback that never comes reads as null instead of hanging the test. GCM intents go straight
 * into the intent service, and notifications and broadcasts are read back from Robolectric's
 * shadows.
 */
package com.valvobex;

import static com.valvobex.ValvobexStubServer.ICON_URL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.api.*;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.push.ValvobexGCMIntentService;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.*;
import java.util.concurrent.*;

/** The SDK's features, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexSdkTest {

	/**
	 * A common prefix for log requests. The server decodes URIs, so the expected lines read
	 * unencoded, with plain pipes.
	 */
	private static final String LOG = "/log?appId=app7&type=VALVOBEX_LOG_TYPE_";

	private Application app = RuntimeEnvironment.getApplication();
	private ValvobexAppAd ad = new ValvobexAppAd();
	/**
	 * Fetcher threads fill this queue and the test thread drains it, which is why it is a blocking
	 * queue. It receives strings from the handler and ValvobexAppAd objects from the listener.
	 */
	private BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
	private ValvobexJsonResponseHandler handler = new ValvobexJsonResponseHandler() {
		public void handleResponse(ValvobexJsonFetcher fetcher, JSONObject json) {
			// optString gives an empty string when the key is missing, so every response still
			// adds exactly one entry.
			answers.add(json.optString("package_name"));
		}

		public void handleNetworkWarning(ValvobexJsonFetcher fetcher) {
			answers.add("warning");
		}

		public void handleError(ValvobexJsonFetcher fetcher, Throwable e) {
			answers.add("error");
		}
	};

	@Before
	public void start() throws Exception {
		// Cleared first because requests is static and would otherwise carry over unread requests
		// from an earlier test.
		ValvobexStubServer.requests.clear();
		ValvobexStubServer.start();
		// Sets appId app7 and the server's base URL, which LOG and every expected path depend on.
		ValvobexController.instance.init(app, "app7", "https://localhost");
		// Banner vendor 5 and position 4 are what web impressions and clicks later log as
		// VENDOR5_none and a trailing |4.
		ValvobexApplicationData data = new ValvobexApplicationData();
		data.bannerVendor = 5;
		data.bannerData = new ValvobexBannerData();
		data.bannerData.position = 4;
		ValvobexPreferences.instance.applicationData = data;
		// Vendor 3 and id 17 produce the VENDOR3_17 lines.
		ad.vendor = 3;
		ad.id = 17;
	}

	@After
	public void stop() {
		ValvobexStubServer.stop();
	}

	/** The next requests that the server gets, in any order. */
	private void assertRequests(String... expected) throws InterruptedException {
		// A set ignores order, because each request comes from its own fetcher thread. A request
		// that never arrives adds null, and the comparison then fails.
		Set<String> got = new HashSet<String>();
		for (int i = 0; i < expected.length; i++) {
			got.add(ValvobexStubServer.requests.poll(5, TimeUnit.SECONDS));
		}
		assertEquals(new HashSet<String>(Arrays.asList(expected)), got);
	}

	private Object nextAnswer() throws InterruptedException {
		return answers.poll(5, TimeUnit.SECONDS);
	}

	private void gcm(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		// The extras alternate key and value, so their count must be even.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// handleIntent runs onHandleIntent on the test thread, so any notification already exists
		// when this returns.
		Robolectric.buildIntentService(ValvobexGCMIntentService.class, intent).create().handleIntent();
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2141414);
	}

	private int drawable(String name) {
		return app.getResources().getIdentifier("valvobex_" + name, "drawable", "com.valvobex");
	}

	@Test
	public void messageBecomesNotification() {
		gcm("RECEIVE", "messageType", "3", "appName", "Chess", "message", "Your move");
		Notification n = notification();
		assertEquals(drawable("default_push_notification_icon"), n.icon);
		assertEquals("New message from Chess", n.tickerText);
		assertEquals("Chess", n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Your move", n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// The mask isolates the one flag, so other flags on the notification don't affect the
		// check.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		// Before VIBRATE is granted the vibrate default must be off, and after it is granted the
		// next message must turn it on.
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
		gcm("RECEIVE", "appName", "Chess", "message", "Your move");
		assertEquals(Notification.DEFAULT_VIBRATE, notification().defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void openChatGetsNoNotificationButAnUpdate() {
		ValvobexAgent.setOpenChat("app9", "user1");
		// A message from the very user whose chat is open must post nothing and send the UPDATE
		// broadcast, limited to the app's own package.
		gcm("RECEIVE", "messageType", "1", "fromAppId", "app9", "fromUserId", "user1", "appName", "Chat");
		assertNull(notification());
		Intent update = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.valvobex.service.UPDATE", update.getAction());
		assertEquals("com.valvobex", update.getPackage());
		// Same app but another user, so the open chat doesn't match and this message must be
		// notified.
		gcm("RECEIVE", "messageType", "2", "fromAppId", "app9", "fromUserId", "user2", "appName", "Chat");
		// Reset because openChat is static and would otherwise reach later tests.
		ValvobexAgent.setOpenChat(null, null);
		assertNotNull(notification());
	}

	@Test
	public void registrationSendsTokenAndLogsTheRest() throws Exception {
		// A new token goes to the server as /device, and the space shows because the server
		// decodes URIs.
		gcm("REGISTRATION", "registration_id", "token 1");
		assertRequests("/device?appId=app7&token=token 1");
		// Error and unregister intents send nothing; they are only logged under the Valvobex tag.
		gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		gcm("REGISTRATION", "unregistered", "token 1");
		String log = ShadowLog.getLogsForTag("Valvobex").toString();
		assertTrue(log.contains("GCM Error: SERVICE_NOT_AVAILABLE") && log.contains("GCM Unregistered: token 1"));
	}

	@Test
	public void impressionsAreLogged() throws Exception {
		// With impressUrl set, impress must also request that URL in addition to the log line.
		ad.impressUrl = "https://localhost/impression/17";
		ValvobexAppAdsUtils.impress(ad, 2);
		ValvobexAppAd named = new ValvobexAppAd();
		named.name = "chess";
		// An ad with vendor 0 and a name but no id is logged by name, as VENDOR0_chess|1.
		ValvobexAppAdsUtils.impress(named, 1);
		// Web impressions have no ad, so the vendor comes from bannerVendor 5 and the name part is
		// none.
		ValvobexAppAdsUtils.impressWeb(3);
		ValvobexAppAdsUtils.impressVisibleWeb(0);
		assertRequests(LOG + "IMPRESS&line=VENDOR3_17|2|4", "/impression/17", LOG + "IMPRESS&line=VENDOR0_chess|1",
				LOG + "IMPRESS&line=VENDOR5_none|3", LOG + "IMPRESS_VISIBLE&line=VENDOR5_none");
	}

	@Test
	public void clicksAreLoggedAndOpened() throws Exception {
		// A bare activity to launch from; Robolectric records the intents it starts instead of
		// starting them.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad.vendor = 1;
		ad.url = "https://localhost/click/17";
		ad.icon = ICON_URL;
		// Vendor 1 must open the discovery screen, with the click and icon URLs as extras.
		ValvobexAppAdsUtils.click(activity, ad, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ValvobexAppDiscoveryActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ad.url, started.getStringExtra("clickUrl"));
		assertEquals(ICON_URL, started.getStringExtra("iconUrl"));
		ad.vendor = 3;
		// Vendor 3 must pass the URL to ACTION_VIEW instead.
		ValvobexAppAdsUtils.click(activity, ad, 0);
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(ad.url, started.getDataString());
		// An empty URL must start nothing, but the click is still logged, as VENDOR3_17|1.
		ad.url = "";
		ValvobexAppAdsUtils.click(activity, ad, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		ValvobexAppAdsUtils.clickWeb(2);
		// Without applicationData, the web click must fall back to vendor 0 and drop the position,
		// as VENDOR0_none|2.
		ValvobexPreferences.instance.applicationData = null;
		ValvobexAppAdsUtils.clickWeb(2);
		assertRequests(LOG + "CLICK&line=VENDOR1_17", LOG + "CLICK&line=VENDOR3_17", LOG + "CLICK&line=VENDOR3_17|1",
				LOG + "CLICK&line=VENDOR5_none|2|4", LOG + "CLICK&line=VENDOR0_none|2");
	}

	@Test
	public void discoveryScreenShowsIconAndLoadsClickUrl() throws Exception {
		Intent intent = new Intent().putExtra("clickUrl", "https://localhost/click/17").putExtra("iconUrl", ICON_URL);
		Activity activity = Robolectric.buildActivity(ValvobexAppDiscoveryActivity.class, intent).setup().get();
		// android.R.id.content holds the view given to setContentView, so its first child is the
		// activity's own layout, with the icon first and the WebView second.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://localhost/click/17", shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());
		ImageView icon = (ImageView) layout.getChildAt(0);
		// The icon comes from a real fetch on another thread and is posted to the main looper, so
		// the loop sleeps and runs posted tasks for up to about five seconds: 100 rounds of 50 ms.
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// ValvobexStubServer serves the SDK's notification icon, which is 24 pixels wide.
		assertEquals(24, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
	}

	private int star(LinearLayout layout, int i) {
		// getCreatedFromResId tells which drawable resource a star image was made from.
		return shadowOf(((ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ratingDrawsFiveStars() {
		LinearLayout layout = new LinearLayout(app);
		ad.rating = 3.5;
		// true selects the banner_star drawables, and false the apps_star ones, as the assertions
		// below check.
		ValvobexAppAdsUtils.setRating(layout, ad, true);
		// A rating of 3.5 must give three full stars, one half star and one empty star.
		String[] stars = { "full", "full", "full", "half", "empty" };
		for (int i = 0; i < 5; i++) {
			assertEquals(drawable("banner_star_" + stars[i]), star(layout, i));
		}
		ValvobexAppAdsUtils.setRating(layout, ad, false);
		// A second call must replace the stars rather than add five more.
		assertEquals(5, layout.getChildCount());
		assertEquals(drawable("apps_star_half"), star(layout, 3));
		ad.rating = 0;
		ValvobexAppAdsUtils.setRating(layout, ad, false);
		// A rating of 0 hides the whole row, which keeps its space.
		assertEquals(LinearLayout.INVISIBLE, layout.getVisibility());
	}

	@Test
	public void applovinAdsAreFetchedAndFilledIn() throws Exception {
		// The Android id abc hashes to the hadid value expected below.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		ValvobexPreferences.instance.user = new ValvobexUser();
		ValvobexPreferences.instance.user.gender = "Female";
		// The URL joins the host package and appId as package_name, carries the hashed Android id
		// as hadid, and puts the user's gender in lower case.
		assertEquals("https://a.applovin.com/ad?sdk_key=YOUR_APPLOVIN_SDK_KEY&package_name=com.example.host-app7&format=json"
				+ "&platform=android&size=INTER&hadid=a9993e364706816aba3e25717850c26c9cd0d89d&gender=female",
				ValvobexAppAdsUtils.getApplovinUrl("com.example.host", "json"));
		// The raw handler gets the first ad the server hands out, com.example.chess.
		ValvobexAppAdsUtils.getApplovinAd("com.example.host", handler);
		assertEquals("com.example.chess", nextAnswer());
		ValvobexAppAdsUtils.ValvobexAppAdListener listener = appAd -> answers.add(appAd);
		// The listener gets the second ad, com.example.notes, filled in from the lookup with its
		// title, icon and description.
		ValvobexAppAdsUtils.getApplovinAd("com.example.host", listener);
		ValvobexAppAd appAd = (ValvobexAppAd) nextAnswer();
		assertEquals("Notes " + ICON_URL + " Keeps notes. https://localhost/click/com.example.notes",
				appAd.name + " " + appAd.icon + " " + appAd.description + " " + appAd.url);
		// The next ad's package is one that the lookup doesn't hold.
		ValvobexAppAdsUtils.getApplovinAd("com.example.host", listener);
		// Waits one second for an answer that must not come.
		assertNull(answers.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void jsonFetchFailuresReachTheirCallbacks() throws Exception {
		// The icon URL returns PNG bytes, which don't parse as JSON, so the error callback fires.
		new ValvobexJsonFetcher(ICON_URL, handler).start();
		assertEquals("error", nextAnswer());
		// ValvobexStubServer answers 404 for unknown paths, get throws that as an IOException, and
		// so the warning fires.
		new ValvobexJsonFetcher("https://localhost/missing", handler).start();
		assertEquals("warning", nextAnswer());
	}

	@Test
	public void usersAreCachedByAppAndUserId() {
		// A shared singleton, so the clear() at the end keeps its cache out of other tests.
		ValvobexUserRepository repository = ValvobexUserRepository.instance;
		assertNull(repository.getUser("app7", "user1"));
		ValvobexUser user = repository.getOrCreateUser("app7", "user1");
		assertSame(user, repository.getOrCreateUser("app7", "user1"));
		assertSame(user, repository.getUser("app7", "user1"));
		assertNotSame(user, repository.getOrCreateUser("app7", "user2"));
		// A null app id makes a different key from app7, even with the same user id.
		assertNotSame(user, repository.getOrCreateUser(null, "user1"));
		repository.clear();
		assertNull(repository.getUser("app7", "user1"));
	}

}
