package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zallerix.zdravoe.activities.MainActivity;

import app.model.Credentials;
import app.ui.ad.AuthFragment;
import app.ui.ad.MenuFragment;
import app.util.StreamUtils;

public class LoginTest extends AppTest {

    @Test
    public void rightPasswordOpensMenuWithScoreAndIsRemembered() {
        login("ivan", "ivan123");
        // Score from the seed: 150 points plus a 100 minimum gives 250.
        assertEquals("150 + (100) = 250", text(view(R.id.tvScore)));
        Credentials saved = (Credentials) StreamUtils.deserialize(
                activity.getPreferences(Context.MODE_PRIVATE).getString("user", null));
        assertTrue(saved.isAuthorized());

        // A new activity reusing the saved preferences must open the menu and reload the score
        // without typing.
        restart(Robolectric.buildActivity(MainActivity.class));
        waitScreen(MenuFragment.class);
        waitFor("score", () -> text(view(R.id.tvScore)).equals("150 + (100) = 250"));
    }

    @Test
    public void wrongPasswordStaysOnLoginWithToast() {
        launch(null);
        waitScreen(AuthFragment.class);
        ((EditText) view(R.id.etLogin)).setText("ivan");
        ((EditText) view(R.id.etPassword)).setText("wrong");
        view(R.id.btLogin).performClick();
        waitFor("toast", () -> toast() != null);
        assertEquals("Неверный логин или пароль", toast());
        assertTrue(screen() instanceof AuthFragment);
        // A failed login saves nothing, so the "" default comes back.
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("user", ""));
    }

    @Test
    public void noNetworkToast() {
        launch(null);
        waitScreen(AuthFragment.class);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app takes its offline branch before any request is sent.
        shadowOf(manager).setActiveNetworkInfo(null);
        view(R.id.btLogin).performClick();
        waitFor("toast", () -> toast() != null);
        assertEquals("Нет подключения к интернету", toast());
    }
}
