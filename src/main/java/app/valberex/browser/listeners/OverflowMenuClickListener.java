package app.valberex.browser.listeners;

import android.view.View;

import app.valberex.browser.MainActivity;
import app.valberex.browser.R;

import b.b.h.m0;

public class OverflowMenuClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public OverflowMenuClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        // A new popup is built on every click and anchored to the tapped view.
        m0 popupMenu = new m0(this.activity, view, 0, R.attr.actionOverflowMenuStyle, 0);
        new b.b.g.f(popupMenu.a).inflate(R.menu.popup, popupMenu.b);
        // Returning false for every item means no menu click is consumed here.
        popupMenu.d_4 = new m0.c_2() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                return false;
            }
        };
        // Shows the popup; fails when the anchor view is not attached
        if (!popupMenu.c.f()) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
    }
}
