/*
 * Opens a popup menu anchored to the clicked view, built from the popup menu resource and the
 * overflow menu style attribute.
 */
package app.valberex.browser.listeners;

import android.view.Gravity;
import android.view.View;

import app.valberex.browser.MainActivity;
import app.valberex.browser.R;

import androidx.appcompat.widget.PopupMenu;

public class OverflowMenuClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public OverflowMenuClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        // A new PopupMenu is built on every click, so no menu state carries over between clicks.
        // NO_GRAVITY with a default-style resource of 0 takes the position and look from the theme
        // attribute.
        PopupMenu popupMenu = new PopupMenu(this.activity, view, Gravity.NO_GRAVITY, R.attr.actionOverflowMenuStyle, 0);
        popupMenu.getMenuInflater().inflate(R.menu.popup, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                // Returning false leaves every item click unconsumed.
                return false;
            }
        });
        // Shows the popup; fails when the anchor view is not attached
        popupMenu.show();
    }
}
