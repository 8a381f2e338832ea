package com.cyverix.app;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void bridgeLoadsTheWebAppFromItsLocalServer() throws Exception {
        Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        WebResourceResponse page = Device.fetch(webView, "https://localhost");
        assertEquals("text/html", page.getMimeType());
        try (InputStream index = activity.getAssets().open("public/index.html")) {
            // The server injects Capacitor's script into the head; the page's body comes as written.
            String expected = new String(index.readAllBytes(), StandardCharsets.UTF_8);
            String served = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(served.endsWith(expected.substring(expected.indexOf("<body>"))));
        }
    }
}
