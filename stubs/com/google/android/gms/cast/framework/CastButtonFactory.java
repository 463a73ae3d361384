/* Stand-in for Google Cast: the route buttons of a menu and of a layout; the stand-in TV needs no
 * route picker, so the menu item is returned as it is and the button is left as it is. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        return menu.findItem(menuResourceId);
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
    }
}
