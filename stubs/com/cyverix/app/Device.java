package com.cyverix.app;

import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.view.TextureView;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for what a device does around MainActivity and Robolectric does not: it has a WebView package,
 * its renderer hands a TextureView a surface, and its WebView fetches each URL through the WebView's client.
 * The service-worker controller and the media decoder are the shadows beside this file.
 */
public final class Device {

    private Device() {}

    /** The WebView package that the bridge checks at start, and a display that draws frames as the clock runs. */
    public static void install() {
        ShadowChoreographer.setPaused(true);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** What a hardware renderer does once the view is laid out: the surface becomes available. */
    public static void giveSurface(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(
                new SurfaceTexture(0), view.getWidth(), view.getHeight());
    }

    /** A main-frame GET of url, asked of the WebView's client as the WebView does before it goes to the network. */
    public static WebResourceResponse fetch(WebView webView, String url) {
        // Like a WebView, ask for a URL that has no path as its root, "/".
        Uri uri = Uri.parse(url);
        Uri requested = TextUtils.isEmpty(uri.getPath()) ? uri.buildUpon().path("/").build() : uri;
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return requested; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }
}
