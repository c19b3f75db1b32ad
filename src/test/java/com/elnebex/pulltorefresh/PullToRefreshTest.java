/*
 * Robolectric tests for the pull-to-refresh layout that start-up places beside the Cordova web
 * view. Before each test the app is launched again, and the layout is taken as the second child of
 * the web view's parent. Sizes are compared in pixels converted from dp with the screen density.
 * The tests show it resting at 48 by 56 dp at the top centre and growing to 130 dp tall for five
 * seconds after a touch. They also show that a refresh reloads the current URL, stops the spinner
 * and shrinks the layout.
 */
package com.elnebex.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnebex.psu.RideOn.MainActivityTest;

import java.lang.reflect.Field;
import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    private CordovaWebView webView;
    private SwipeRefreshLayout layout;

    @Before
    public void start() {
        webView = MainActivityTest.start();
        layout = (SwipeRefreshLayout) ((ViewGroup) webView.getView().getParent()).getChildAt(1);
    }

    private void assertSizeDp(int widthDp, int heightDp) {
        float density = layout.getResources().getDisplayMetrics().density;
        // The dp value is scaled and truncated to pixels; at density 2.0, 56 dp gives 112 px.
        assertEquals((int) (widthDp * density), layout.getLayoutParams().width);
        assertEquals((int) (heightDp * density), layout.getLayoutParams().height);
    }

    private void touch() {
        // A single-finger ACTION_DOWN at (1, 1) with zero times and no meta state is enough to
        // count as a touch.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void startsSmallAtTheTopCentre() {
        assertSizeDp(48, 56);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
    }

    @Test
    public void touchGrowsItForFiveSeconds() {
        touch();
        assertSizeDp(48, 130);
        // At 4999 ms of main-looper time the layout must still be tall.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertSizeDp(48, 130);
        // One more millisecond reaches 5000 ms, and the layout must return to its resting size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertSizeDp(48, 56);
    }

    @Test
    public void refreshReloadsTheCurrentUrlAndShrinks() throws Exception {
        String current = "file:///android_asset/www/index.html#rides";
        // Puts this URL, fragment included, into the web view's history as the current page.
        shadowOf((WebView) webView.getView()).pushEntryToHistory(current);
        touch();
        // Marks the layout as refreshing so the test can see the refresh turn it off.
        layout.setRefreshing(true);

        // The listener is read from SwipeRefreshLayout's private mListener field, so a refresh can
        // be fired without simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();

        // The reload must use the exact current URL, fragment included.
        assertEquals(current, shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        assertFalse(layout.isRefreshing());
        assertSizeDp(48, 56);
    }
}
