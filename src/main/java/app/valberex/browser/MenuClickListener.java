/*
 * When the menu button is tapped, opens MainActivity in a new task, clearing any activities above
 * it. It then stops the service, which removes the overlay windows.
 */
package app.valberex.browser;

import android.content.Intent;
import android.view.View;

public class MenuClickListener implements View.OnClickListener {
    public final ServiceInitializer initializer;

    public MenuClickListener(ServiceInitializer initializer) {
        this.initializer = initializer;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(initializer.browser.appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        initializer.browser.startActivity(intent);

        initializer.browser.stopService();
    }
}
