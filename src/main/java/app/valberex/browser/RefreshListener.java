/*
 * On pull-to-refresh, shows the full-screen progress state at once and runs ReloadRunnable 500 ms
 * later on the current looper.
 */
package app.valberex.browser;

import android.os.Handler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.valberex.browser.listeners.ReloadRunnable;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final ServiceInitializer initializer;

    public RefreshListener(ServiceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onRefresh() {
        initializer.browser.setViewState(1);
        new Handler().postDelayed(new ReloadRunnable(this), 500);
    }
}
