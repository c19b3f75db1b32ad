/*
 * Cordova plugin that overlays a native pull-to-refresh control on the WebView and reloads the
 * current page when the control is pulled. On initialization it builds, on the UI thread, a
 * SwipeRefreshLayout wrapping an empty ScrollView and adds it to the WebView's parent at the top
 * centre, 48 dp wide and 56 dp tall. Touching the control enlarges it to 130 dp for five seconds,
 * and either a completed refresh or the timer shrinks it again. The swipeLayoutIsLarge flag is
 * shared by the touch handler, the timer and setSwipeRefreshSize, and it keeps those paths from
 * stacking resizes.
 */
package com.elnebex.pulltorefresh;

import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class PullToRefresh extends CordovaPlugin {

    private static String TAG = "PullToRefresh";
    private static int LAYOUT_SWIPE_REFRESH_SMALL = 2;
    private static int LAYOUT_SWIPE_REFRESH_LARGE = 1;
    
    // How many milliseconds to keep this swipe refresh large before it shrinks back to its small size.
    private static int REFRESH_TIMEOUT_MILLIS = 5000;
    /**
     * Records the current size. setSwipeRefreshSize sets it, and the touch listener reads it so
     * that only the first touch in a large period schedules a shrink.
     */
    private boolean swipeLayoutIsLarge;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.setUpPullToRefresh();
    }

    private void setUpPullToRefresh(){
        // Android only allows the view hierarchy to change on the UI thread, so the whole setup is
        // posted there.
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The control becomes a sibling of the WebView rather than its parent, so it
                // floats over the page instead of wrapping it.
                ViewGroup webViewContainer = (ViewGroup)PullToRefresh.this.webView.getView().getParent();

                PullToRefresh.this.swipeRefreshLayout = new SwipeRefreshLayout(cordova.getContext());
                FrameLayout.LayoutParams swipeRefreshParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                // Insert the swipeRefreshLayout into the webview's parent
                webViewContainer.addView(swipeRefreshLayout, swipeRefreshParams);

                // Scrollable child view for the swipeRefreshLayout
                ScrollView scrollView = new ScrollView(PullToRefresh.this.cordova.getContext());
                // SwipeRefreshLayout detects pulls against a single scrollable child, and the
                // empty ScrollView supplies that child so the gesture can register.
                swipeRefreshLayout.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

                // Start with the small size
                setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);

                swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d("[PullToRefresh]", "On Refresh");
                        final String webviewUrl = PullToRefresh.this.webView.getUrl();
                        // Reloads whatever URL the WebView currently shows. The spinner is stopped
                        // immediately rather than when loading finishes, and the control then
                        // returns to its small size.
                        PullToRefresh.this.webView.loadUrlIntoView(webviewUrl, false);
                        PullToRefresh.this.swipeRefreshLayout.setRefreshing(false);
                        setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);
                    }
                });
                
                // Increase the size of the swipe refresh layout when the user touches it
                swipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (! swipeLayoutIsLarge) {
                            setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_LARGE);

                            // Once the flag is set, later touches within the window schedule no
                            // further timers. The Handler binds to the looper of the thread
                            // delivering touch events, which is the UI thread, so the delayed
                            // shrink runs there too. If a refresh has already shrunk the control,
                            // the check inside the timer skips a second resize.
                            swipeLayoutIsLarge = true;

                            // Shrink the layout back again after REFRESH_TIMEOUT_MILLIS
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (swipeLayoutIsLarge) {
                                        Log.d(TAG, "Shrinking back the swipeRefreshLayout");
                                        setSwipeRefreshSize(LAYOUT_SWIPE_REFRESH_SMALL);
                                    }
                                }
                            }, REFRESH_TIMEOUT_MILLIS);
                        }
                        // Returning false leaves the event unconsumed, so SwipeRefreshLayout still
                        // handles the same touch as a pull.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Any value other than LAYOUT_SWIPE_REFRESH_LARGE selects the small size. Sizes are converted
     * from dp using the screen density and truncated by the cast; at density 2.0, 56 dp becomes
     * 112 px, 130 dp becomes 260 px and the 48 dp width becomes 96 px.
     */
    private void setSwipeRefreshSize(int size){
        int sizeDp;
        if(size == PullToRefresh.LAYOUT_SWIPE_REFRESH_LARGE){
            sizeDp = 130;
            swipeLayoutIsLarge = true;
        } else {
            sizeDp = 56;
            swipeLayoutIsLarge = false;
        }
        // Convert from dp to pixels
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, cordova.getActivity().getResources().getDisplayMetrics());
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, cordova.getActivity().getResources().getDisplayMetrics());

        // These are the params passed to addView during setup, so this method must run only after
        // the layout is attached. Handing them back through setLayoutParams triggers a new layout
        // pass with the changed size.
        ViewGroup.LayoutParams params = swipeRefreshLayout.getLayoutParams();
        params.width = widthPx;
        params.height = sizePx;

        swipeRefreshLayout.setLayoutParams(params);

        Log.d(TAG, "Setting size to: Width=48 Height=" + sizeDp);
    }
}
