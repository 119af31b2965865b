package org.zallerix.zdravoe;

import org.junit.Test;

import android.widget.Button;
import android.widget.EditText;

import app.ui.ad.AuthFragment;
import app.ui.ad.MenuFragment;

/**
 * The start command (see README): launches MainActivity against the stand-in site and prints what the screen shows;
 * with -Dlogin and -Dpassword it then logs in and prints the menu.
 */
public class ShowScreen extends AppTest {

    @Test
    public void show() {
        launch(null);
        waitScreen(AuthFragment.class);
        System.out.println("=== " + screen().getClass().getSimpleName() + "\n" + texts(screen().getView()));
        if (System.getProperty("login") != null) {
            ((EditText) view(R.id.etLogin)).setText(System.getProperty("login"));
            ((EditText) view(R.id.etPassword)).setText(System.getProperty("password", ""));
            ((Button) view(R.id.btLogin)).performClick();
            waitFor("login answer", () -> screen() instanceof MenuFragment
                    || org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
            waitFor("score", () -> !(screen() instanceof MenuFragment) || text(view(R.id.tvScore)).length() > 0);
            System.out.println("=== " + screen().getClass().getSimpleName() + "\n" + texts(screen().getView()));
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }
}
