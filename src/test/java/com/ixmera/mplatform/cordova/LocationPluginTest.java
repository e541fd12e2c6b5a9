/*
 * Runs the app under Robolectric and drives its location plugin the way the page's script would,
 * through Cordova's native bridge. Each test starts the activity, does the bridge handshake to get
 * the secret, and plants last-known fixes in the shadow LocationManager. It then calls exec and
 * runs the main looper for a set time so that posted scans fire. Finally it drains the bridge
 * queue and checks the encoded answers and their JSON.
 */
package com.ixmera.mplatform.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.mimenex.service.MainActivity;

import java.time.Duration;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The page's calls, made as cordova.js makes them, to the app that Android starts. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34)
public class LocationPluginTest {
    /**
     * Asserted as the first URL the web view loads after startup.
     */
    private static final String PAGE = "file:///android_asset/www/index.html";

    private ActivityController<MainActivity> app;
    private WebView webView;
    private ExposedJsApi bridge;
    /**
     * Bridge secret returned by the gap_init handshake; every exec and retrieveJsMessages call
     * must pass it, or the bridge answers nothing.
     */
    private int secret;
    private LocationManager device;
    /**
     * Pre-incremented in call, so the first id a test gets from call is LocationPlugin1, and each
     * later call gets a new id.
     */
    private int callbacks;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so the Cordova web view
        // exists and has loaded its page before any test runs.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Finds the activity's web view by the view id 100.
        webView = app.get().findViewById(100);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Sends the startup prompt that cordova.js sends; Cordova confirms the prompt result with
        // the bridge secret, which the next line parses.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        device = app.get().getSystemService(LocationManager.class);
    }

    /** Calls the plugin and returns what Cordova answers, with the looper run for that long. */
    private String call(String action, String args, Duration wait) throws Exception {
        // exec returns any messages that are ready at once, or null.
        String now = bridge.exec(secret, "LocationPlugin", action, "LocationPlugin" + ++callbacks, args);
        // Joins the synchronous reply with whatever the looper produces during the wait, so each
        // test can search a single string.
        return (now == null ? "" : now) + answers(wait);
    }

    private String answers(Duration wait) throws Exception {
        // idleFor runs every main-looper task due within the wait, including scans the location
        // client has posted, before the queue is drained.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        String answers = bridge.retrieveJsMessages(secret, false);
        return answers == null ? "" : answers;
    }

    private static JSONObject json(String answer) throws Exception {
        // Strips Cordova's message header by cutting from the first '{' to the last '}'. This
        // assumes the answer holds only one JSON object.
        return new JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1));
    }

    private void fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Setting an accuracy makes hasAccuracy true, which is why the tests expect hasRadius true
        // and a radius of 25.
        location.setAccuracy(25f);
        location.setTime(time);
        shadowOf(device).setLastKnownLocation(provider, location);
    }

    @Test
    public void startsAppAndAnswersOneGpsLocation() throws Exception {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        fix(LocationManager.GPS_PROVIDER, 39.9, 116.4, 1_700_000_000_000L);

        // exec returns null here because the answer arrives later through the message queue.
        assertNull(bridge.exec(secret, "LocationPlugin", "getlocation", "LocationPlugin0", "[30,1]"));
        String answer = answers(Duration.ZERO);
        // Cordova encodes each message as S or F, then a keep-callback digit, then the status: S01
        // means OK (status 1) with the callback released.
        assertTrue(answer, answer.contains("S01 LocationPlugin0 {"));
        JSONObject location = json(answer);
        assertEquals("gps", location.getString("type"));
        assertEquals(1, location.getInt("status"));
        assertEquals(39.9, location.getDouble("latitude"), 1e-9);
        assertEquals(116.4, location.getDouble("longtitude"), 1e-9);
        assertTrue(location.getBoolean("hasRadius"));
        assertEquals(25.0, location.getDouble("radius"), 1e-6);
        // 19 is the length of a "yyyy-MM-dd HH:mm:ss" stamp.
        assertEquals(19, location.getString("ltime").length());
        assertFalse(location.has("address"));
        // A second argument of 1 gives one answer and leaves nothing posted on the main looper.
        assertEquals("no later scan", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void answersNetworkLocationWithoutGpsFix() throws Exception {
        // Only a network fix is planted, so the GPS lookup finds nothing and the answer falls back
        // to the network provider.
        fix(LocationManager.NETWORK_PROVIDER, 31.2, 121.5, 1_700_000_000_000L);
        JSONObject location = json(call("getlocation", "[30,1]", Duration.ZERO));
        assertEquals("network", location.getString("type"));
        assertEquals(31.2, location.getDouble("latitude"), 1e-9);
    }

    @Test
    public void keepsLocatingAndAnswersLaterCallWithNewerFix() throws Exception {
        String answer = call("getlocation", "[30,0]", Duration.ZERO);
        // With no fix and a second argument of 0, the answer is F19: an error (status 9) that
        // keeps callback 1 alive for later scans.
        assertTrue("keeps the callback after an error: " + answer, answer.contains(" F19 LocationPlugin1 {"));
        fix(LocationManager.GPS_PROVIDER, 39.9, 116.4, 1_700_000_000_000L);
        assertEquals(39.9, json(answers(Duration.ofMillis(3000))).getDouble("latitude"), 1e-9);
        // Planted 30 000 ms after the first fix, so the next scan reports the newer position.
        fix(LocationManager.GPS_PROVIDER, 39.95, 116.45, 1_700_000_030_000L);
        answer = answers(Duration.ofMillis(3000));
        assertTrue("the same callback gets each scan: " + answer, answer.contains(" S11 LocationPlugin1 {"));
        assertEquals(39.95, json(answer).getDouble("latitude"), 1e-9);

        fix(LocationManager.GPS_PROVIDER, 40.0, 116.5, 1_700_000_060_000L);
        // A second repeating call gets no immediate answer; it is answered at the next scan, 3000
        // ms later, with the fix as it stands then.
        assertEquals("waits for the next scan", "", call("getlocation", "[30,0]", Duration.ZERO));
        answer = answers(Duration.ofMillis(3000));
        assertTrue(answer, answer.contains("LocationPlugin2 {"));
        assertEquals(40.0, json(answer).getDouble("latitude"), 1e-9);
    }

    @Test
    public void reportsFailedLocationWithoutFix() throws Exception {
        String answer = call("getlocation", "[30,1]", Duration.ZERO);
        // F09 is an error with the callback released, because the call asked for a single answer.
        assertTrue(answer, answer.contains(" F09 LocationPlugin1 {"));
        JSONObject error = json(answer);
        assertEquals("error", error.getString("type"));
        assertEquals(0, error.getInt("status"));
        assertTrue(error.getString("message").startsWith("定位失败：无法获取有效定位依据"));
    }

    @Test
    public void matchesActionWithoutCaseAndRefusesOtherCalls() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 39.9, 116.4, 1_700_000_000_000L);
        assertEquals("gps", json(call("GetLocation", "[30,1]", Duration.ZERO)).getString("type"));
        // Cordova prefixes a string payload with 's', so a rejected action shows up as "sInvalid
        // action".
        assertTrue(call("watch", "[30,1]", Duration.ZERO).contains("sInvalid action"));
        assertTrue(call("getlocation", "[]", Duration.ZERO).contains("sJSON error"));
    }

    @Test
    public void closingAppStopsReports() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 39.9, 116.4, 1_700_000_000_000L);
        call("getlocation", "[30,0]", Duration.ZERO);
        // Both calls keep their callbacks, so two scans stay active until the activity is
        // destroyed.
        call("getlocation", "[30,0]", Duration.ZERO);

        app.pause().stop().destroy();
        // Ten seconds covers several scan spans, so an empty result shows that destroying the
        // activity stopped every scan.
        assertEquals("", answers(Duration.ofSeconds(10)));
    }
}
