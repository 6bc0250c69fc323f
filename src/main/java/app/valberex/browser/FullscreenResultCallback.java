package app.valberex.browser;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.widget.Toast;

public class FullscreenResultCallback implements ValueCallback<String> {
    public final FullscreenClickListener listener;

    public FullscreenResultCallback(FullscreenClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceiveValue(String data) {
        if (listener.initializer.browser.isNumeric(data) && Integer.parseInt(data) == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.initializer.browser.minimize();

                    if(!listener.initializer.browser.prefs.getString("screenBall", "yes").equals("no")) {
                        listener.initializer.browser.showToast("Click home button to minimize video", "bottom", Toast.LENGTH_LONG);
                    }
                }
            }, 1000);
        }
    }
}
