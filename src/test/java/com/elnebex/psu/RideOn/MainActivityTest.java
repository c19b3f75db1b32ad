/*
 * Robolectric start-up test, plus a start helper that the other test classes use to launch
 * MainActivity and reach the Cordova web view it built. The test checks that both plugins are
 * registered under their service names. It also checks that a SwipeRefreshLayout is placed beside
 * the web view in the view's parent.
 */
package com.elnebex.psu.RideOn;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnebex.androidutils.AndroidUtils;
import com.elnebex.pulltorefresh.PullToRefresh;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does and hands back the Cordova web view that it made. */
    public static CordovaWebView start() {
        // setupActivity runs the activity through create, start and resume, as a launch would.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine view is expected to be the first child of the window's content view.
        return ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
    }

    @Test
    public void startLoadsBothPluginsAndTheRefreshLayout() {
        CordovaWebView webView = start();
        PluginManager plugins = webView.getPluginManager();
        assertTrue(plugins.getPlugin("AndroidUtils") instanceof AndroidUtils);
        assertTrue(plugins.getPlugin("PullToRefresh") instanceof PullToRefresh);
        ViewGroup parent = (ViewGroup) webView.getView().getParent();
        // The refresh layout must be the second child of the web view's parent.
        assertTrue(parent.getChildAt(1) instanceof SwipeRefreshLayout);
    }
}
