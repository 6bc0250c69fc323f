/*
 * Reloads the browser's web view when one exists, then always stops the swipe-to-refresh spinner.
 */
package app.valberex.browser.listeners;

import android.webkit.WebView;

import app.valberex.browser.RefreshListener;

public class ReloadRunnable implements Runnable {
    private final RefreshListener owner;

    public ReloadRunnable(RefreshListener listener) {
        this.owner = listener;
    }

    @Override
    public void run(){
        WebView view = owner.initializer.browser.webView;
        if (view != null) view.reload();
        // This runs even when webView is null, so the spinner cannot stay on.
        owner.initializer.browser.swipeRefresh.setRefreshing(false);
    }
}
