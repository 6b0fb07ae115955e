/*
 * Hosts one WebView that shows a bundled web interface from the asset domain and answers every
 * request itself: allowed paths under /ui/ are read from the app's assets, and everything else
 * gets an empty 404, so the page cannot fetch from the network. Page script reaches native
 * features through a bridge registered as AndroidChess: screen reader detection, text-to-speech,
 * printing, opening an external page and closing the activity. The speech engine and web view are
 * created in onCreate and released in onDestroy, and bridge calls that touch them switch to the UI
 * thread.
 */
package com.mivevio.chessacademy;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

public final class MainActivity extends Activity {
    /**
     * Must name the same host that local() checks, or the start page would be blocked by the
     * client below.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";

    private TextToSpeech speech;
    /**
     * Set by the engine's init callback, which can arrive after the page loads; until then speak()
     * drops every request.
     */
    private boolean speechReady;
    private WebView board;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        speech = new TextToSpeech(this, status -> speechReady = status == TextToSpeech.SUCCESS);
        board = new WebView(this);
        board.getSettings().setJavaScriptEnabled(true);
        board.getSettings().setDomStorageEnabled(true);
        board.getSettings().setAllowFileAccess(false);
        board.getSettings().setAllowContentAccess(false);
        // Exposed to every page loaded in this view; navigation rules below keep that to
        // asset-domain pages.
        board.addJavascriptInterface(new Device(), "AndroidChess");
        board.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the load, so links to any other scheme or host do nothing
                // inside the view and are not handed to another app.
                return !local(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                var address = request.getUrl();
                var path = address.getPath();
                // Serve only bundled assets under /ui/, everything else is answered with 404
                if (local(address) && path != null
                        && path.matches("/ui/[a-zA-Z0-9._/-]+")
                        && !path.contains("..")) {
                    // substring(1) drops the leading slash, so /ui/index.html opens asset
                    // ui/index.html; a missing asset throws IOException and falls through to the
                    // 404. The charset is left null for wasm because it is binary.
                    try {
                        return new WebResourceResponse(
                                type(path),
                                path.endsWith(".wasm") ? null : "UTF-8",
                                200,
                                "OK",
                                Collections.singletonMap("X-Content-Type-Options", "nosniff"),
                                getAssets().open(path.substring(1))
                        );
                    } catch (IOException ignored) {
                    }
                }
                // Also returned for every non-local request, which keeps all loading inside the
                // bundled assets.
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        404,
                        "Not Found",
                        Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0])
                );
            }
        });
        setContentView(board);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Padding keeps page content clear of system bars and the display cutout; the insets
            // are returned unconsumed.
            board.setOnApplyWindowInsetsListener((view, insets) -> {
                var margins = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(margins.left, margins.top, margins.right, margins.bottom);
                return insets;
            });
        }
        board.loadUrl(ORIGIN + "/ui/index.html");
    }

    private static boolean local(Uri address) {
        return "https".equals(address.getScheme())
                && "appassets.androidplatform.net".equals(address.getAuthority());
    }

    /**
     * Chooses by extension alone, and any other file, images included, is labelled text/html; for
     * example /ui/app.mjs gives text/javascript.
     */
    private static String type(String path) {
        if (path.endsWith(".wasm")) {
            return "application/wasm";
        }
        if (path.endsWith(".mjs") || path.endsWith(".js")) {
            return "text/javascript";
        }
        if (path.endsWith(".css")) {
            return "text/css";
        }
        return "text/html";
    }

    @Override
    protected void onDestroy() {
        speech.shutdown();
        board.destroy();
        super.onDestroy();
    }

    /**
     * The WebView calls these methods off the UI thread, which is why each one that touches views
     * or speech posts its work with runOnUiThread.
     */
    private final class Device {
        @JavascriptInterface
        public boolean screenReader() {
            var manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
            // True when touch exploration is on or at least one spoken-feedback service is
            // enabled.
            return manager.isTouchExplorationEnabled()
                    || !manager.getEnabledAccessibilityServiceList(
                            AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
        }

        @JavascriptInterface
        public void speak(String text, float rate) {
            runOnUiThread(() -> {
                if (!speechReady) {
                    return;
                }
                // Stops any current utterance first, so sending an empty string just silences
                // speech.
                speech.stop();
                if (text.isEmpty()) {
                    return;
                }
                // Maps the page's rate to a multiplier clamped to 0.5–2.0: rate 0 gives 1.0, 5
                // gives 1.5, -10 gives 0.0 raised to 0.5, 20 gives 3.0 cut to 2.0.
                speech.setSpeechRate(Math.max(0.5f, Math.min(2.0f, 1.0f + rate / 10.0f)));
                speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "chess-academy");
            });
        }

        @JavascriptInterface
        public void print() {
            runOnUiThread(() -> {
                var manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // Prints the current page content; passing null attributes lets the print dialog
                // use its defaults.
                manager.print("Chess Academy",
                        board.createPrintDocumentAdapter("Chess Academy"),
                        null);
            });
        }

        @JavascriptInterface
        public void creator() {
            runOnUiThread(() -> {
                try {
                    // If no installed app can open the link, the exception is swallowed and
                    // nothing happens.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://creator.example/")));
                } catch (ActivityNotFoundException ignored) {
                }
            });
        }

        @JavascriptInterface
        public void exit() {
            // finish() leads to onDestroy, which shuts down speech and destroys the view.
            runOnUiThread(MainActivity.this::finish);
        }
    }
}
