/*
 * Shows the go button while the address bar holds any text and hides it with GONE when the bar is
 * empty.
 */
package app.valberex.browser.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.valberex.browser.MainActivity;

public class UrlClearVisibilityWatcher implements TextWatcher {
    private final MainActivity activity;

    public UrlClearVisibilityWatcher(MainActivity activity) {
        this.activity = activity;
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // It reads the bar's current text rather than the callback arguments, so a length of 0
        // gives GONE, which frees the button's layout space.
        if (this.activity.urlBar.getText().length() > 0) {
            this.activity.goButton.setVisibility(View.VISIBLE);
        } else {
            this.activity.goButton.setVisibility(View.GONE);
        }
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    public void afterTextChanged(Editable editable) {

    }
}
