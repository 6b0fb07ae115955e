/*
 * Robolectric tests for MainActivity that build the activity, take its WebView from the content
 * view and drive it the way the page and the platform would. Asset requests go through the
 * WebView's client using proxy requests, and the JavaScript bridge is called by reflection. Speech
 * goes through Robolectric's shadow text-to-speech, and printing goes through the Printer shadow
 * declared here. The controller, activity and board are rebuilt before every test, but Printer.job
 * is static and carries over between tests.
 */
package com.mivevio.chessacademy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Registering Printer as a shadow sends PrintManager.print calls to it, so the print test can read
 * back the job name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Printer.class)
public class MainActivityTest {
    /**
     * Every test URL is built from this scheme and host; an http scheme or an explicit port counts
     * as a different origin.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    /**
     * Kept so the exit test can drive destroy after the bridge finishes the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView board;

    /** Robolectric's PrintManager has no print service: this records the job's name. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static because Robolectric creates the shadow instances itself; the value outlives a
         * test, so the print test clears it first.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter,
                PrintAttributes attributes) {
            job = name;
            // The tests read only the recorded name, never the returned job.
            return null;
        }
    }

    @Before
    public void start() {
        // setup() runs the lifecycle through resume, so the WebView is created, configured and has
        // loaded its page before any test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Expects the WebView to be the first child of the content view; any other layout makes
        // this cast fail.
        board = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A request whose only answer is its URL, the one part the activity reads. */
    private static WebResourceRequest request(String url) {
        // The handler answers every method with the parsed Uri, so only getUrl works; calling a
        // method such as isForMainFrame on it would fail with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private WebResourceResponse fetch(String url) {
        // Goes through the client's shouldInterceptRequest, as the WebView does for each page
        // load.
        return shadowOf(board).getWebViewClient().shouldInterceptRequest(board, request(url));
    }

    /** Calls the bridge as the page's JavaScript does, by name on the object the WebView holds. */
    private Object bridge(String name, Object... args) throws Exception {
        // The bridge is looked up under the name the page uses.
        Object device = shadowOf(board).getJavascriptInterface("AndroidChess");
        // The first declared method with a matching name wins, whatever its parameters, and
        // setAccessible lets the call reach a class that is not public.
        for (Method method : device.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(device, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private TextToSpeech readySpeech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never calls the init listener by itself, so speech is not ready until SUCCESS
        // is fired here.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static float rate(TextToSpeech tts) {
        // The rate is read from the engine's internal parameter bundle, where it is stored in
        // hundredths; for example, 150 reads back as 1.5.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        return params.getInt("rate") / 100f;
    }

    @Test
    public void startShowsTheBoardOnItsPage() {
        assertTrue(board.getSettings().getJavaScriptEnabled());
        assertTrue(board.getSettings().getDomStorageEnabled());
        assertFalse(board.getSettings().getAllowFileAccess());
        assertFalse(board.getSettings().getAllowContentAccess());
        assertEquals(ORIGIN + "/ui/index.html", shadowOf(board).getLastLoadedUrl());
    }

    @Test
    public void servesBundledPage() throws Exception {
        WebResourceResponse page = fetch(ORIGIN + "/ui/index.html");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        // This path is relative, so the test must run with the module root as its working
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ui/index.html")),
                page.getData().readAllBytes());
    }

    @Test
    public void answersEverythingElseWithAnEmpty404() throws Exception {
        // Covers a path outside /ui/, a dot-segment path, a foreign host and a missing file; each
        // must give a 404 whose body is empty, so read() returns -1.
        for (String url : List.of(ORIGIN + "/index.html", ORIGIN + "/ui/../ui/index.html",
                "https://example.com/ui/index.html", ORIGIN + "/ui/missing.html")) {
            WebResourceResponse answer = fetch(url);
            assertEquals(url, 404, answer.getStatusCode());
            assertEquals(-1, answer.getData().read());
        }
    }

    @Test
    public void staysOnTheAssetOrigin() {
        var client = shadowOf(board).getWebViewClient();
        // False lets the WebView load a same-origin page itself.
        assertFalse(client.shouldOverrideUrlLoading(board, request(ORIGIN + "/ui/x.html")));
        // A different scheme or port gives a different origin, so these loads must be overridden.
        for (String url : List.of("https://example.com/", "http://appassets.androidplatform.net/",
                "https://appassets.androidplatform.net:8443/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(board, request(url)));
        }
    }

    @Test
    public void padsTheBoardClearOfSystemBarsAndCutout() {
        // The cutout gives 30 on the left and the bars give 40 on top and 20 at the bottom, so the
        // expected padding is 30, 40, 0, 20.
        board.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .build());
        assertEquals(List.of(30, 40, 0, 20), List.of(board.getPaddingLeft(),
                board.getPaddingTop(), board.getPaddingRight(), board.getPaddingBottom()));
    }

    @Test
    public void screenReaderFollowsTouchExplorationAndSpokenFeedback() throws Exception {
        // The bridge reports a screen reader when touch exploration is on, or when any
        // accessibility service is enabled even with touch exploration off.
        var manager = shadowOf(activity.getSystemService(AccessibilityManager.class));
        assertEquals(false, bridge("screenReader"));
        manager.setTouchExplorationEnabled(true);
        assertEquals(true, bridge("screenReader"));
        manager.setTouchExplorationEnabled(false);
        manager.setEnabledAccessibilityServiceList(List.of(new AccessibilityServiceInfo()));
        assertEquals(true, bridge("screenReader"));
    }

    @Test
    public void speaksTextAtThePagesRate() throws Exception {
        TextToSpeech tts = readySpeech();
        // A page rate of 5 becomes a speech rate of 1.5.
        bridge("speak", "Knight to f3", 5f);
        assertEquals("Knight to f3", shadowOf(tts).getLastSpokenText());
        // QUEUE_FLUSH makes new text cut off whatever is still being spoken.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        assertEquals(1.5f, rate(tts), 0.001f);
    }

    @Test
    public void speechDropsEarlyTextClampsRateAndSilencesOnEmptyText() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Text sent before the engine reports success is dropped, not queued.
        bridge("speak", "too early", 0f);
        assertNull(shadowOf(tts).getLastSpokenText());
        readySpeech();
        // Out-of-range page rates are clamped to the range 0.5 to 2.0.
        bridge("speak", "slow", -8f);
        assertEquals(0.5f, rate(tts), 0.001f);
        bridge("speak", "fast", 15f);
        assertEquals(2.0f, rate(tts), 0.001f);
        // Empty text stops speech without speaking anything, so the last spoken text stays "fast".
        bridge("speak", "", 0f);
        assertTrue(shadowOf(tts).isStopped());
        assertEquals("fast", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void printsTheBoard() throws Exception {
        // Cleared so that a name recorded by an earlier test cannot satisfy the assertion.
        Printer.job = null;
        bridge("print");
        assertEquals("Chess Academy", Printer.job);
    }

    @Test
    public void creatorOpensTheLinkOrDoesNothing() throws Exception {
        bridge("creator");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://creator.example/"), link.getData());
        // With activity checking on, an intent that no activity resolves makes startActivity
        // throw; the bridge must still return normally and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge("creator");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void exitFinishesAndReleasesSpeechAndBoard() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        bridge("exit");
        assertTrue(activity.isFinishing());
        // Destroying the activity must shut down the speech engine and destroy the WebView.
        controller.destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(board).wasDestroyCalled());
    }
}
