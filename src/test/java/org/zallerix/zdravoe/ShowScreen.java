package org.zallerix.zdravoe;

import org.junit.Test;

import android.widget.EditText;

import app.ui.ad.AuthFragment;
import app.ui.ad.MenuFragment;

/**
 * The start command (see README): launches MainActivity against the stand-in site and prints what the screen shows;
 * with -Dlogin and -Dpassword it then logs in and prints the next screen.
 */
public class ShowScreen extends AppTest {

    public void print() {
        System.out.println("=== " + screen().getClass().getSimpleName() + "\n" + texts(screen().getView())
                + (toast() != null ? "toast: " + toast() + "\n" : ""));
    }

    @Test
    public void show() {
        launch(null);
        waitScreen(AuthFragment.class);
        print();
        if (System.getProperty("login") != null) {
            ((EditText) view(R.id.etLogin)).setText(System.getProperty("login"));
            ((EditText) view(R.id.etPassword)).setText(System.getProperty("password", ""));
            view(R.id.btLogin).performClick();
            // The wait ends on either outcome: a refused login shows a toast, and a successful one
            // reaches the menu once the score text is filled.
            waitFor("login answer", () -> toast() != null
                    || screen() instanceof MenuFragment && text(view(R.id.tvScore)).length() > 0);
            print();
        }
    }
}
