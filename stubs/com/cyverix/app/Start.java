/*
 * Launches MainActivity as the tests do, plays the splash through fade and removal, and prints
 * each stage, the bar state, the content padding and the page title. It asserts nothing, so it
 * fails only on an exception.
 */
package com.cyverix.app;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static android.view.WindowInsets.Type.navigationBars;
import static android.view.WindowInsets.Type.statusBars;
import static org.robolectric.Shadows.shadowOf;

/** Stand-in for the device launching the app: launches MainActivity and prints what is on the screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.run(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup web = (ViewGroup) content.getChildAt(0), overlay = (ViewGroup) content.getChildAt(1);
        TextureView video = (TextureView) overlay.getChildAt(0);
        System.out.println("on screen: " + web.getChildAt(0).getClass().getSimpleName() + ", above it the splash "
                + overlay.getClass().getSimpleName() + " holding a " + video.getClass().getSimpleName());

        Device.giveSurface(video);
        Device.run(100);
        System.out.println("splash video prepared: " + player[0].getVideoWidth() + "x" + player[0].getVideoHeight()
                + ", " + player[0].getDuration() + " ms, in a " + video.getWidth() + "x" + video.getHeight()
                + " view, transform " + video.getTransform(new Matrix()));
        Device.run(player[0].getDuration());
        for (int i = 0; i < 10 && overlay.getParent() != null; i++, Device.run(100)) {
            System.out.println("video ended, overlay fading: alpha " + overlay.getAlpha());
        }
        System.out.println("overlay gone: " + (overlay.getParent() == null));

        int shown = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        System.out.println("status bar shown: " + ((shown & statusBars()) != 0) + ", navigation bar shown: "
                + ((shown & navigationBars()) != 0) + "; content padding top " + content.getPaddingTop()
                + ", bottom " + content.getPaddingBottom());

        WebView webView = activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        String page = new String(Device.fetch(webView, url).getData().readAllBytes());
        System.out.println("WebView loaded " + url + ", page title: " + page.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
    }
}
