package app.valberex.browser;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final ServiceInitializer initializer;

    public RefreshListener(ServiceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onRefresh() {
        initializer.browser.setViewState(1);
        initializer.browser.webView.reload();
    }
}
