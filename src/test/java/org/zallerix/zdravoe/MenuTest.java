package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import app.ui.ad.AuthFragment;
import app.ui.ad.BaseFragment;
import app.ui.ad.MenuFragment;
import app.ui.ad.OfferFragment;
import app.ui.ad.ReportFragment;
import app.ui.ad.RequestFragment;
import app.ui.ad.TransferFragment;
import app.ui.ad.UsersFragment;

public class MenuTest extends AppTest {

    @Test
    public void pullToRefreshLogsInAgain() {
        login("ivan", "ivan123");
        ((android.widget.TextView) view(R.id.tvScore)).setText("");
        pull(view(R.id.srlRefresh));
        waitFor("score", () -> text(view(R.id.tvScore)).equals("150 + (100) = 250"));
    }

    @Test
    public void failedLoginAgainToastsAndKeepsScore() {
        login("ivan", "ivan123");
        // Two different failures, drop and fail, must each toast and leave the old score in place.
        site.drop = true;
        pull(view(R.id.srlRefresh));
        waitError(MenuFragment.class);
        site.drop = false;
        site.fail = true;
        pull(view(R.id.srlRefresh));
        waitError(MenuFragment.class);
        assertEquals("150 + (100) = 250", text(view(R.id.tvScore)));
    }

    @Test
    public void eachButtonOpensItsScreenAndBackReturns() {
        login("ivan", "ivan123");
        int[] buttons = {R.id.btPredl, R.id.btSpros, R.id.btSend, R.id.btBalanceReport, R.id.btListUsers};
        Class<?>[] screens = {OfferFragment.class, RequestFragment.class, TransferFragment.class,
                ReportFragment.class, UsersFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            waitLoaded(screens[i].asSubclass(BaseFragment.class));
            view(R.id.btBack).performClick();
            waitScreen(MenuFragment.class);
        }
    }

    @Test
    public void screenOnTopIsNotAddedTwice() {
        login("ivan", "ivan123");
        view(R.id.btPredl).performClick();
        waitScreen(OfferFragment.class);
        // Asking for the screen already on top must not push a second copy.
        activity.showOffers();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void exitForgetsUserAndShowsLogin() {
        login("ivan", "ivan123");
        view(R.id.btExit).performClick();
        waitScreen(AuthFragment.class);
        // Exit stores an empty string rather than removing the key, so the null default is not
        // returned.
        assertEquals("", activity.getPreferences(Context.MODE_PRIVATE).getString("user", null));
    }

    @Test
    public void requestWithoutSessionGivesBadAnswerToast() throws Exception {
        login("ivan", "ivan123");
        // Ends the session while the app still believes it is logged in.
        site.reset();
        view(R.id.btBalanceReport).performClick();
        waitFor("toast", () -> toast() != null);
        assertEquals("Ошибка получения данных", toast());
    }
}
