package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.ui.ad.AdDetailFragment;
import app.ui.ad.AdDetailFragment2;
import app.ui.ad.AdDetailFragment3;
import app.ui.ad.OfferFragment;
import app.ui.ad.RequestFragment;

public class RequestsTest extends AppTest {

    public void openRequests() {
        login("ivan", "ivan123");
        view(R.id.btSpros).performClick();
        waitLoaded(RequestFragment.class);
    }

    @Test
    public void requestsListByGroupColouredByTrust() {
        openRequests();
        assertEquals(2, rows());
        assertEquals("Куплю картофель", text(row(0).findViewById(R.id.tvCaption)));
        assertEquals("25", text(row(0).findViewById(R.id.tvPrice)));
        assertEquals("ivan", text(row(0).findViewById(R.id.tvMember)));
        // Colour is applied to the caption cell of the second seeded request.
        assertEquals(activity.getResources().getColor(R.color.part_trusted),
                ((android.graphics.drawable.ColorDrawable) row(1).findViewById(R.id.tvCaption).getBackground()).getColor());
        ((Spinner) view(R.id.spGroup)).setSelection(2);
        waitFor("group 2", () -> rows() == 1 && text(row(0).findViewById(R.id.tvId)).equals("202"));
    }

    @Test
    public void requestShowsItsFieldsAndPicture() {
        openRequests();
        row(0).performClick();
        waitLoaded(AdDetailFragment2.class);
        assertEquals("Куплю картофель", text(view(R.id.tvCaption)));
        assertEquals("Мешок 20 кг", text(view(R.id.tvDescription)));
        assertEquals("2026-11-28", text(view(R.id.tvDate)));
        waitFor("picture", () -> ((ImageView) view(R.id.ivPicture)).getDrawable() != null);
        view(R.id.btBack).performClick();
        waitLoaded(RequestFragment.class);
        row(1).performClick();
        waitLoaded(AdDetailFragment2.class);
        waitFor("hidden picture row", () -> view(R.id.trPicture).getVisibility() == View.GONE);
    }

    /** A broken network: each requests screen stops waiting and says so */
    @Test
    public void eachScreenToastsWhenNetworkFails() {
        openRequests();
        site.drop = true;
        pull(view(R.id.srlRefresh));
        waitError(RequestFragment.class);
        row(0).performClick();
        waitError(AdDetailFragment2.class);
        pull(view(R.id.srlRefresh));
        waitError(AdDetailFragment2.class);
    }

    /** Each requests screen says so when the server refuses it (the session is gone) */
    @Test
    public void eachScreenToastsWhenServerRefuses() throws Exception {
        openRequests();
        // With the session gone, opening a request must be refused.
        site.reset();
        row(0).performClick();
        waitFor("request toast", () -> "Ошибка получения данных".equals(toast()));

        // Logs in again in a new activity to get a fresh session before walking the offers
        // screens.
        login("ivan", "ivan123");
        view(R.id.btPredl).performClick();
        waitLoaded(OfferFragment.class);
        row(0).performClick();
        waitLoaded(AdDetailFragment.class);
        view(R.id.btBuy).performClick();
        waitLoaded(AdDetailFragment3.class);
        site.reset();
        // Cleared before each pull so that every wait sees only the newest toast.
        ShadowToast.reset();
        pull(view(R.id.srlRefresh));
        waitFor("buy toast", () -> "Ошибка получения данных".equals(toast()));
        view(R.id.btBack).performClick();
        ShadowToast.reset();
        pull(view(R.id.srlRefresh));
        waitFor("offer toast", () -> "Ошибка получения данных".equals(toast()));
        view(R.id.btBack).performClick();
        ShadowToast.reset();
        pull(view(R.id.srlRefresh));
        waitFor("offers toast", () -> "Ошибка получения данных".equals(toast()));
        ShadowToast.reset();
        // Back press returns to the menu to try the requests list last.
        activity.onBackPressed();
        view(R.id.btSpros).performClick();
        waitFor("requests toast", () -> "Ошибка получения данных".equals(toast()));
    }
}
