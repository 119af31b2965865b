package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zallerix.zdravoe.utils.SearchableSpinner;

import app.model.MemberItem;
import app.ui.ad.MenuFragment;
import app.ui.ad.ReportFragment;
import app.ui.ad.TransferFragment;

public class TransferTest extends AppTest {

    public TransferFragment openSend() {
        view(R.id.btSend).performClick();
        return waitLoaded(TransferFragment.class);
    }

    /**
     * Gives the resource the background was inflated from, which is how these tests tell the red
     * error outline from the ice-blue normal one.
     */
    public static int outline(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Touches the member spinner and chooses, in its search dialog, the only member that the query leaves */
    public static void chooseMember(SearchableSpinner spinner, String query, String expected) {
        // A down and then an up at the same point, 10 ms apart, make one tap that opens the search
        // dialog.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выберите участника", shadowOf(dialog).getTitle().toString());
        // The dialog layout holds the search field as child 0 and the list as child 1, and all
        // three other members are listed before the query narrows them.
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        ListView list = (ListView) layout.getChildAt(1);
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) layout.getChildAt(0)).setText(query);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(expected, list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        // Choosing an item must also close the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void transferWithinLimitLowersItAndShowsInReport() {
        login("ivan", "ivan123");
        TransferFragment send = openSend();
        // Limit is minimum + points - unapproved: 100 + 150 - 0 = 250.
        assertEquals("100 (ваш минимум) + 150 (баллы) - 0 (неутверждённые) = 250", text(view(R.id.tvLimit)));
        // The query "MAR" must still find maria, so the search ignores case.
        chooseMember(view(R.id.spMember), "MAR", "2  maria");
        assertEquals("2", ((MemberItem) send.memberSpinner.getSelectedItem()).key);
        ((EditText) view(R.id.etPoints)).setText("40");
        ((EditText) view(R.id.etComment)).setText("за мёд");
        view(R.id.btTransfer).performClick();
        AlertDialog dialog = OffersTest.answerDialog();
        assertEquals("Переведено 40 баллов участнику maria", OffersTest.message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitScreen(MenuFragment.class);

        openSend();
        // The 40 points stay unapproved after the transfer, so the limit drops to 100 + 150 - 40 =
        // 210.
        assertEquals("100 (ваш минимум) + 150 (баллы) - 40 (неутверждённые) = 210", text(view(R.id.tvLimit)));
        view(R.id.btBack).performClick();
        view(R.id.btBalanceReport).performClick();
        waitLoaded(ReportFragment.class);
        View row = row(1);
        assertEquals("maria", text(row.findViewById(R.id.tvTo)));
        assertEquals("40", text(row.findViewById(R.id.tvPoints)));
        assertEquals("за мёд", text(row.findViewById(R.id.tvObject)));
    }

    @Test
    public void missingMemberAndZeroPointsAreOutlinedRedAndNothingIsSent() {
        login("ivan", "ivan123");
        openSend();
        view(R.id.btTransfer).performClick();
        idle();
        assertEquals(R.drawable.roundrect_window_red_outline, outline(view(R.id.spMember)));
        assertEquals(R.drawable.roundrect_window_red_outline, outline(view(R.id.etPoints)));
        // Only a progress dialog may be the latest one. Any other dialog would mean the empty form
        // was sent and answered.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);

        ((EditText) view(R.id.etPoints)).setText("5");
        // Entering a valid value or choosing a member turns the red outline back to ice blue.
        assertEquals(R.drawable.roundrect_window_iceblue_outline, outline(view(R.id.etPoints)));
        chooseMember(view(R.id.spMember), "petr", "3  petr");
        assertEquals(R.drawable.roundrect_window_iceblue_outline, outline(view(R.id.spMember)));
    }

    @Test
    public void sendingToastsWhenNetworkFails() {
        login("ivan", "ivan123");
        openSend();
        chooseMember(view(R.id.spMember), "petr", "3  petr");
        ((EditText) view(R.id.etPoints)).setText("5");
        // From here every connection is closed unanswered. The send, a pull to refresh and
        // reopening the screen must each end in an error.
        site.drop = true;
        view(R.id.btTransfer).performClick();
        waitError(TransferFragment.class);
        pull(view(R.id.srlRefresh));
        waitError(TransferFragment.class);
        view(R.id.btBack).performClick();
        view(R.id.btSend).performClick();
        waitError(TransferFragment.class);
    }

    @Test
    public void overLimitTransferIsRefused() {
        login("maria", "maria123");
        openSend();
        chooseMember(view(R.id.spMember), "ivan", "1  ivan");
        ((EditText) view(R.id.etPoints)).setText("91");
        view(R.id.btTransfer).performClick();
        AlertDialog dialog = OffersTest.answerDialog();
        assertEquals("Недостаточно баллов, лимит 90", OffersTest.message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After the refusal the form stays open.
        assertTrue(screen() instanceof TransferFragment);
    }
}
