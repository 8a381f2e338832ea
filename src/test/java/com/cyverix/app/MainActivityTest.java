/*
 * Robolectric tests that launch MainActivity and check how it starts: the local web app, the
 * system bars, the splash video overlay, back handling and fullscreen web video. Each test starts
 * from launch(), which captures the media player's shadow, installs Device, builds the activity
 * and runs 100 ms of frames. launch() then takes the splash overlay and its TextureView from the
 * content view. playVideo and videoSize work on that shared state, so they must run after
 * launch(). Time only moves when Device.run advances the main looper.
 */
package com.cyverix.app;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static androidx.core.view.WindowInsetsCompat.Type.navigationBars;
import static androidx.core.view.WindowInsetsCompat.Type.statusBars;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ViewGroup content;
    private ViewGroup overlay;
    private TextureView video;
    private ShadowMediaPlayer player;

    @Before
    public void launch() {
        // The listener is set before the activity is built so it can capture the player the
        // activity creates; each new player overwrites the field, so it holds the latest one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
        Device.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Device.run steps the looper 16 ms at a time until the total reaches the request, so 100
        // ms runs 7 steps, or 112 ms.
        Device.run(100);
        content = activity.findViewById(android.R.id.content);
        // The overlay is the last child added to the content view, so it draws above the web view
        // at index 0.
        overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        video = (TextureView) overlay.getChildAt(0);
    }

    /**
     * Gives true if any one of the given types is requested visible, so a combined mask is false
     * only when every type in it is hidden.
     */
    private boolean shown(int types) {
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & types) != 0;
    }

    /**
     * Handing over a surface and then running frames lets the player prepare and start.
     */
    private void playVideo() {
        Device.giveSurface(video);
        Device.run(100);
    }

    private void videoSize(int width, int height) {
        // Writes the shadow's private size fields so getVideoWidth/getVideoHeight report the given
        // frame size.
        ReflectionHelpers.setField(ShadowMediaPlayer.class, player, "videoWidth", width);
        ReflectionHelpers.setField(ShadowMediaPlayer.class, player, "videoHeight", height);
    }

    @Test
    public void bridgeLoadsTheWebAppFromItsLocalServer() throws IOException {
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        try (InputStream index = activity.getAssets().open("public/index.html")) {
            // The asset must contain "<body>"; otherwise indexOf gives -1 and substring throws.
            String page = new String(index.readAllBytes());
            // Capacitor's script is injected into the head; the body comes as written.
            assertTrue(new String(Device.fetch(webView, "https://localhost").getData().readAllBytes())
                    .endsWith(page.substring(page.indexOf("<body>"))));
        }
    }

    @Test
    public void statusBarHiddenAndContentPaddedForTheNavigationBar() {
        assertFalse(shown(statusBars()));
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        // The status bar takes 24 px at the top and the navigation bar 48 px at the bottom.
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder().setInsets(statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(navigationBars(), Insets.of(0, 0, 0, 48)).build();
        WindowInsetsCompat passedOn = ViewCompat.dispatchApplyWindowInsets(content, bars);
        // Only the 48 px navigation inset becomes padding; the hidden status bar's 24 px is not
        // applied.
        assertArrayEquals(new int[] {0, 0, 0, 48}, new int[] {content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), content.getPaddingBottom()});
        // The insets are not consumed, so the content's children still receive them.
        assertFalse(passedOn.isConsumed());
    }

    @Test
    public void splashOverlaySitsAboveTheWebViewAndFadesOutAfterTheVideo() {
        assertTrue(content.getChildAt(0).findViewById(com.getcapacitor.android.R.id.webview) instanceof WebView);
        // The alpha byte is ff, so the overlay's background is fully opaque.
        assertEquals(0xff0e1116, ((ColorDrawable) overlay.getBackground()).getColor());
        playVideo();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        player.invokeCompletionListener();
        // run(400) steps 25 times, or 400 ms, after completion. At that point the fade has begun
        // but has not yet removed the overlay. Another 200 ms (13 steps, 208 ms) removes it.
        Device.run(400);
        assertTrue(overlay.getAlpha() < 1);
        assertSame(content, overlay.getParent());
        Device.run(200);
        assertNull(overlay.getParent());
    }

    @Test
    public void videoIsScaledAboutTheCentreToCoverTheView() {
        video.layout(0, 0, 1080, 1920);
        Device.giveSurface(video);
        videoSize(1920, 1080);
        Device.run(100);
        Matrix cover = video.getTransform(null);
        float[] values = new float[9];
        cover.getValues(values);
        // The view is 1080x1920 and the video 1920x1080. Matching heights scales the width by
        // 1920/1080, giving 3413 px, and 3413/1080 ≈ 3.1605 in x, with 1 in y. Scaling about the
        // centre x = 540 shifts x by 540·(1−3.1605) ≈ −1167.
        assertArrayEquals(new float[] {3.1605f, 0, 540 * (1 - 3.1605f), 0, 1, 0, 0, 0, 1}, values, 0.01f);

        // A zero video width must leave the earlier matrix in place rather than divide by zero.
        videoSize(0, 1080);
        video.getSurfaceTextureListener().onSurfaceTextureSizeChanged(null, 1080, 1920);
        assertEquals(cover, video.getTransform(null));

        videoSize(1920, 1080);
        // The view now has the video's own aspect, so no correction is needed and the matrix is
        // identity.
        video.layout(0, 0, 1920, 1080);
        video.getSurfaceTextureListener().onSurfaceTextureSizeChanged(null, 1920, 1080);
        assertTrue(video.getTransform(null).isIdentity());
    }

    @Test
    public void playerErrorOrSetupExceptionDismissesTheSplash() {
        playVideo();
        player.invokeErrorListener(1, 0);
        Device.run(600);
        assertNull(overlay.getParent());

        // Calling launch() again builds a fresh activity and rebinds every field, so the second
        // case starts clean.
        launch();
        // Every file descriptor maps to the key "splash", so the exception is thrown from the data
        // source the activity sets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "splash");
        ShadowMediaPlayer.addException(DataSource.toDataSource("splash"), new IOException("unreadable"));
        Device.giveSurface(video);
        Device.run(600);
        assertNull(overlay.getParent());
    }

    @Test
    public void destroyingTheSurfaceReleasesThePlayer() {
        playVideo();
        // Returning true tells the TextureView to release the SurfaceTexture itself; END shows the
        // player was released.
        assertTrue(video.getSurfaceTextureListener().onSurfaceTextureDestroyed(null));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void backIsIgnoredWhileTheSplashShows() {
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        playVideo();
        player.invokeCompletionListener();
        // 600 ms (38 steps) covers the fade, so back now reaches the default handling and
        // finishes.
        Device.run(600);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webVideoGoesFullscreenOneAtATime() {
        WebChromeClient chrome = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        View decor = activity.getWindow().getDecorView(), first = new View(activity), second = new View(activity);
        int[] hidden = new int[2];
        // Each counter records how often that view's onCustomViewHidden callback is called.
        chrome.onShowCustomView(first, () -> hidden[0]++);
        assertSame(decor, first.getParent());
        assertFalse(shown(statusBars() | navigationBars()));

        chrome.onShowCustomView(second, () -> hidden[1]++);
        // A second request while one view is shown is refused at once, through its own callback,
        // and the second view is never attached.
        assertArrayEquals(new int[] {0, 1}, hidden);
        assertNull(second.getParent());
        assertSame(decor, first.getParent());

        chrome.onHideCustomView();
        chrome.onHideCustomView();
        assertNull(first.getParent());
        // The second hide finds no view and calls no callback again.
        assertArrayEquals(new int[] {1, 1}, hidden);
        assertFalse(shown(statusBars()));
        assertTrue(shown(navigationBars()));

        Resources res = activity.getResources();
        // getBoolean here gives false for status_bar_fullscreen and delegates every other id, so
        // the later assertion shows that the bar state restored after fullscreen follows that
        // resource.
        ReflectionHelpers.setField(activity, "mResources", new Resources(res.getAssets(), null, null) {
            @Override public boolean getBoolean(int id) { return id != R.bool.status_bar_fullscreen && res.getBoolean(id); }
        });
        chrome.onShowCustomView(first, () -> {});
        chrome.onHideCustomView();
        assertTrue(shown(statusBars()));
    }
}
