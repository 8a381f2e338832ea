package com.cyverix.app;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start, standing in for the device that launches the app: run by the README's start command, it
 * launches MainActivity, does what the device does (Device, beside this file) and prints what is on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        Device.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleMainLooper(100, MILLISECONDS);
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            ViewGroup layer = (ViewGroup) content.getChildAt(i);
            System.out.println("layer " + i + " (back to front): " + layer.getClass().getSimpleName()
                    + " holding " + layer.getChildAt(0).getClass().getSimpleName());
        }
        View overlay = content.getChildAt(content.getChildCount() - 1);
        TextureView video = (TextureView) ((ViewGroup) overlay).getChildAt(0);

        Device.giveSurface(video);
        idleMainLooper(100, MILLISECONDS);
        System.out.println("splash video prepared: " + player[0].getVideoWidth() + "x" + player[0].getVideoHeight()
                + ", " + player[0].getDuration() + " ms, playing " + player[0].isPlaying() + " in a "
                + video.getWidth() + "x" + video.getHeight() + " view, transform " + video.getTransform(new Matrix()));
        idleMainLooper(player[0].getDuration(), MILLISECONDS);
        StringBuilder fade = new StringBuilder("video ended, playing " + player[0].isPlaying() + "; overlay alpha:");
        for (int i = 0; i < 20 && overlay.getParent() != null; i++) {
            fade.append(String.format(" %.2f", overlay.getAlpha()));
            idleMainLooper(100, MILLISECONDS);
        }
        System.out.println(fade + (overlay.getParent() == null ? ", then gone" : ", still there"));

        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        System.out.println("status bar " + ((visible & WindowInsets.Type.statusBars()) == 0 ? "hidden" : "shown")
                + ", navigation bar " + ((visible & WindowInsets.Type.navigationBars()) == 0 ? "hidden" : "shown")
                + "; content padding top " + content.getPaddingTop() + ", bottom " + content.getPaddingBottom());

        WebView webView = activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        String page = new String(Device.fetch(webView, url).getData().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("WebView loaded " + url + "; the local server answers with the page titled "
                + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
    }
}
