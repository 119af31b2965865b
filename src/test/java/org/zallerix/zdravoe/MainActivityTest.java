package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.model.Credentials;
import app.ui.ad.AuthFragment;
import app.ui.ad.MenuFragment;

public class MainActivityTest extends AppTest {

    @Test
    public void startsOnLoginWithoutSavedUser() {
        launch(null);
        waitScreen(AuthFragment.class);
    }

    @Test
    public void startsOnMenuWithAuthorizedUser() {
        Credentials user = new Credentials("ivan", "ivan123");
        // Holding a cookie is what makes the saved user count as authorized.
        user.cookie = "session=old";
        launch(user);
        waitScreen(MenuFragment.class);
        // The menu replaces the login screen as root, not as a back-stack entry.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
