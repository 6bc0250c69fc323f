/*
 * Empties the address bar and, only once the speed dial has loaded, sets view state 1 and then
 * reloads the web view half a second later.
 */
package app.valberex.browser.listeners;

import android.os.Handler;
import android.view.View;

import app.valberex.browser.MainActivity;

public class ClearUrlClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public ClearUrlClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.urlBar.setText("");
        if (this.activity.speedDialLoaded) {
            this.activity.setViewState(1);
            // The no-argument Handler binds to the calling thread's looper, so the 500 ms reload
            // runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ClearUrlClickListener.this.activity.webView.reload();
                }
            }, 500);
        }
    }
}
