/*
 * Configures the status bar and system-bar padding at startup, then plays a raw video resource on
 * a dark overlay above the web content until the video ends or fails. The overlay is a FrameLayout
 * holding a TextureView. Once the view's surface exists, a MediaPlayer is created and prepared
 * asynchronously, scaled to fill the view, and started. On completion, error or setup failure, the
 * overlay fades out and is removed. After the bridge loads, the web view's chrome client is
 * replaced so that fullscreen web video is shown over the decor view with both system bars hidden,
 * and the bars are restored on exit.
 */
package com.cyverix.app;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    /**
     * This field and the callback are set together when web content enters fullscreen and cleared
     * when it leaves; a non-null view is what marks fullscreen as active.
     */
    private View mFullscreenView;
    private WebChromeClient.CustomViewCallback mFullscreenCallback;
    /**
     * Non-null from the start of the splash until the fade-out finishes; onBackPressed reads it to
     * decide whether to block back.
     */
    private FrameLayout splashOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here and captured by the insets lambda, so the top padding always follows the
        // launch-time setting.
        boolean isFullscreen = getResources().getBoolean(R.bool.status_bar_fullscreen);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

        if (isFullscreen) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars());
        }

        // Manually push content below the status bar and above the navigation bar
        View content = getWindow().getDecorView().findViewById(android.R.id.content);
        // In fullscreen mode the status bar is hidden, so the top padding is 0. The insets are
        // returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            int statusBarHeight = isFullscreen
                    ? 0
                    : insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int navBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            v.setPadding(0, statusBarHeight, 0, navBarHeight);
            return insets;
        });

        showSplashVideo();
    }

    private void showSplashVideo() {
        // dark overlay sits on top of everything until the video ends or fails
        splashOverlay = new FrameLayout(this);
        splashOverlay.setBackgroundColor(Color.parseColor("#0e1116"));

        // TextureView: full-screen, video scaled to cover it (edges may be cropped)
        TextureView tv = new TextureView(this);
        splashOverlay.addView(tv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        addContentView(splashOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A MediaPlayer needs a Surface, so the player is only created once the TextureView's
        // SurfaceTexture is available.
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            MediaPlayer player;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                try {
                    player = new MediaPlayer();
                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.splash_video);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.setSurface(new Surface(st));
                    player.setLooping(false);
                    // Video dimensions are reliable only after preparation, so scaling waits until
                    // here.
                    player.setOnPreparedListener(player -> {
                        scaleToCover(tv, player.getVideoWidth(), player.getVideoHeight());
                        player.start();
                    });
                    player.setOnCompletionListener(player -> dismissSplash());
                    // Returning true marks the error as handled, so the completion listener is not
                    // also invoked.
                    player.setOnErrorListener((player, what, extra) -> { dismissSplash(); return true; });
                    player.prepareAsync();
                } catch (Exception e) {
                    dismissSplash();
                }
            }

            // called when view dimensions change (e.g. rotation)
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                // The player can be null here, because onSurfaceTextureDestroyed may already have
                // released it.
                if (player != null) scaleToCover(tv, player.getVideoWidth(), player.getVideoHeight());
            }

            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                if (player != null) { player.release(); player = null; }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });
    }

    // Uniformly scales the video so it fills the view — no distortion, edges cropped instead
    private void scaleToCover(TextureView tv, int videoW, int videoH) {
        // Zero dimensions, meaning the video size is unknown or the view is not laid out, leave
        // the current transform in place.
        if (videoW == 0 || videoH == 0) return;
        int viewW = tv.getWidth();
        int viewH = tv.getHeight();
        if (viewW == 0 || viewH == 0) return;

        float scaleX = (float) viewW / videoW;
        float scaleY = (float) viewH / videoH;
        float scale  = Math.max(scaleX, scaleY); // fill — crop overflow

        // setScale scales around the top-left (0,0); we correct with pivot = view centre
        Matrix m = new Matrix();
        // TextureView first stretches the video to the view's size, so the matrix applies
        // scale/scaleX and scale/scaleY on top of that stretch. For example, a 1080x1920 view with
        // a 1920x1080 video gives scaleX 0.5625 and scaleY ≈1.778, so the matrix is about 3.16 by
        // 1. The width becomes ≈3413 px, and centring crops ≈1167 px from each side.
        m.setScale(scale / scaleX, scale / scaleY, viewW / 2f, viewH / 2f);
        tv.setTransform(m);
    }

    private void dismissSplash() {
        // Once the overlay has been removed, further calls do nothing.
        if (splashOverlay == null) return;
        splashOverlay.animate()
                .alpha(0f)
                .setDuration(500)
                .withEndAction(() -> {
                    // Runs only after the 500 ms fade. Clearing the field here is what re-enables
                    // the back button.
                    ViewGroup parent = (ViewGroup) splashOverlay.getParent();
                    if (parent != null) parent.removeView(splashOverlay);
                    splashOverlay = null;
                })
                .start();
    }

    @Override
    public void load() {
        // super.load() must run first so that the bridge and its web view exist. Extending
        // BridgeWebChromeClient keeps the bridge's own chrome handling.
        super.load();

        // Override BridgeWebChromeClient to intercept fullscreen video
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // A second fullscreen request while one is already active is refused by reporting
                // the new view as hidden at once.
                if (mFullscreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mFullscreenView = view;
                mFullscreenCallback = callback;

                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                // Adding the view to the decor view places it above the content view, outside the
                // inset padding applied to that view.
                decor.addView(mFullscreenView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Hide both status bar and navigation bar while video is playing
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }

            @Override
            public void onHideCustomView() {
                // Ignores a hide request when no fullscreen view is showing.
                if (mFullscreenView == null) return;

                ViewGroup decor = (ViewGroup) getWindow().getDecorView();
                decor.removeView(mFullscreenView);
                mFullscreenView = null;

                if (mFullscreenCallback != null) {
                    // Tells the web view that its fullscreen view is gone.
                    mFullscreenCallback.onCustomViewHidden();
                    mFullscreenCallback = null;
                }

                // Restore the configured status bar and show the navigation bar after leaving fullscreen
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
                // Re-reads the resource to restore the same status bar state that onCreate
                // applied.
                if (getResources().getBoolean(R.bool.status_bar_fullscreen)) {
                    controller.hide(WindowInsetsCompat.Type.statusBars());
                } else {
                    controller.show(WindowInsetsCompat.Type.statusBars());
                }
                controller.show(WindowInsetsCompat.Type.navigationBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Block back only while splash is showing
        if (splashOverlay != null) return;
        // Once the splash is gone, back behaves as the bridge activity defines.
        super.onBackPressed();
    }
}
