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

    /**
     * Reads the bar's current text instead of the arguments, so the button follows every edit.
     */
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (this.activity.urlBar.getText().length() > 0) {
            this.activity.goButton.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE also gives up the button's layout space.
            this.activity.goButton.setVisibility(View.GONE);
        }
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    public void afterTextChanged(Editable editable) {

    }
}
