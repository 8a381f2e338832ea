package com.cyverix.app;

import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.TextureView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for what the device does around MainActivity and Robolectric does not: it has a WebView package,
 * its display draws a frame every 16 ms, its renderer hands a TextureView a surface, and its WebView asks
 * the WebView's client for each URL.
 */
public final class Device {

    private Device() {}

    public static void install() {
        ShadowChoreographer.setPaused(true);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    public static void run(long millis) {
        // Time advances in whole 16 ms frames, so run(100) idles 112 ms, not 100.
        for (long ms = 0; ms < millis; ms += 16) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    public static void giveSurface(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(
                new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    public static WebResourceResponse fetch(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        // A WebView asks for a URL with no path as "/".
        Uri requested = uri.getPath().isEmpty() ? uri.buildUpon().path("/").build() : uri;
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return requested; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            // No headers, unlike a real WebView request.
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }
}
