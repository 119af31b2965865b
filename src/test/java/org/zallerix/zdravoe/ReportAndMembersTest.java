package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TableLayout;

import org.junit.Test;

import app.ui.ad.ReportFragment;
import app.ui.ad.UsersFragment;

public class ReportAndMembersTest extends AppTest {

    public String cell(int row, int id) {
        return text(row(row).findViewById(id));
    }

    @Test
    public void reportShowsMemberTransfersAndRefreshReloads() {
        // This member has exactly one transfer in the seed. The third seeded member has none.
        login("maria", "maria123");
        view(R.id.btBalanceReport).performClick();
        waitLoaded(ReportFragment.class);
        assertEquals(1, rows());
        int[] ids = {R.id.tvId, R.id.tvFrom, R.id.tvTo, R.id.tvPoints, R.id.tvRating, R.id.tvCreated, R.id.tvAccepted, R.id.tvObject};
        String[] values = {"1", "maria", "ivan", "10", "4.8", "2026-11-01 10:00", "2026-11-02 09:00", "Мёд"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(values[i], cell(0, ids[i]));
        }
        ((TableLayout) view(R.id.tlContent)).removeAllViews();
        pull(view(R.id.srlRefresh));
        waitFor("reloaded report", () -> rows() == 1);
    }

    @Test
    public void reportWithoutTransfersIsEmpty() {
        login("petr", "petr123");
        view(R.id.btBalanceReport).performClick();
        waitLoaded(ReportFragment.class);
        assertEquals(0, rows());
    }

    @Test
    public void reportAndMembersToastWhenNetworkFails() {
        login("ivan", "ivan123");
        site.drop = true;
        view(R.id.btBalanceReport).performClick();
        waitError(ReportFragment.class);
        pull(view(R.id.srlRefresh));
        waitError(ReportFragment.class);
        view(R.id.btBack).performClick();
        view(R.id.btListUsers).performClick();
        waitError(UsersFragment.class);
        pull(view(R.id.srlRefresh));
        waitError(UsersFragment.class);
    }

    @Test
    public void membersListColouredByTrustAndRefreshReloads() {
        login("ivan", "ivan123");
        view(R.id.btListUsers).performClick();
        waitLoaded(UsersFragment.class);
        assertEquals(3, rows());
        assertEquals("2", cell(1, R.id.tvId));
        assertEquals("maria", cell(1, R.id.tvMember));
        assertEquals("3.9", cell(1, R.id.tvRating));
        assertEquals("50", cell(1, R.id.tvMin));
        assertEquals("90", cell(1, R.id.tvMax));
        assertEquals("40", cell(1, R.id.tvPoints));
        // Expected colour of the points cell for each row, in list order.
        int[] colours = {R.color.full_trusted, R.color.part_trusted, R.color.not_trusted};
        for (int i = 0; i < 3; i++) {
            View points = row(i).findViewById(R.id.tvPoints);
            assertEquals(activity.getResources().getColor(colours[i]), ((ColorDrawable) points.getBackground()).getColor());
        }
        ((TableLayout) view(R.id.tlContent)).removeAllViews();
        pull(view(R.id.srlRefresh));
        waitFor("reloaded members", () -> rows() == 3);
    }
}
