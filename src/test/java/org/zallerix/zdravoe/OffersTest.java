package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.image.AsyncImageLoader;
import app.ui.ad.AdDetailFragment;
import app.ui.ad.AdDetailFragment3;
import app.ui.ad.OfferFragment;
import app.ui.ad.ReportFragment;

public class OffersTest extends AppTest {

    public OfferFragment openOffers() {
        login("ivan", "ivan123");
        view(R.id.btPredl).performClick();
        return waitLoaded(OfferFragment.class);
    }

    public static String cell(View row, int id) {
        return text(row.findViewById(id));
    }

    public AdDetailFragment openOffer(int index) {
        row(index).performClick();
        return waitLoaded(AdDetailFragment.class);
    }

    /** The answer dialog that followed the progress dialog */
    public static AlertDialog answerDialog() {
        // The latest alert may still be the ProgressDialog, which is an AlertDialog subclass. The
        // wait is for a different dialog showing.
        waitFor("answer dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void offersListShowsRowsColouredByTrust() {
        openOffers();
        assertEquals(3, rows());
        View honey = row(0);
        assertEquals("101", cell(honey, R.id.tvId));
        assertEquals("Мёд", cell(honey, R.id.tvCaption));
        assertEquals("3.9", cell(honey, R.id.tvRating));
        assertEquals("Липовый мёд, 1 л", cell(honey, R.id.tvDescription));
        assertEquals("30", cell(honey, R.id.tvPrice));
        assertEquals("maria", cell(honey, R.id.tvMember));
        // Expected colours in the order the seeded rows appear.
        int[] colours = {R.color.part_trusted, R.color.not_trusted, R.color.full_trusted};
        for (int i = 0; i < 3; i++) {
            assertEquals(activity.getResources().getColor(colours[i]),
                    ((ColorDrawable) row(i).findViewById(R.id.llCaption).getBackground()).getColor());
        }
    }

    @Test
    public void choosingGroupShowsOnlyItsOffersAndRefreshKeepsIt() {
        openOffers();
        Spinner groups = view(R.id.spGroup);
        assertEquals("Услуги", groups.getAdapter().getItem(2).toString());
        groups.setSelection(2);
        waitFor("group 2", () -> rows() == 1 && cell(row(0), R.id.tvId).equals("102"));
        ((TableLayout) view(R.id.tlContent)).removeAllViews();
        pull(view(R.id.srlRefresh));
        waitFor("refreshed group 2", () -> rows() == 1 && cell(row(0), R.id.tvId).equals("102"));
    }

    @Test
    public void offerShowsItsFieldsAndPicture() {
        openOffers();
        openOffer(0);
        assertEquals("Мёд", text(view(R.id.tvCaption)));
        assertEquals("Цена: 30", text(view(R.id.tvPrice)));
        assertEquals("Продавец: maria", text(view(R.id.tvMember)));
        assertTrue(((CheckBox) view(R.id.cbRequired)).isChecked());
        waitFor("picture", () -> ((ImageView) view(R.id.ivPicture)).getDrawable() != null);
        assertEquals(View.VISIBLE, view(R.id.trPicture).getVisibility());
        view(R.id.btBack).performClick();
        waitScreen(OfferFragment.class);
    }

    /** A picture may arrive before its row is laid out, with no size to scale to */
    @Test
    public void pictureBeforeLayoutIsShown() {
        launch(null);
        ImageView picture = new ImageView(activity);
        // Called directly, with a 64×48 bitmap and a row never laid out (width 0).
        new AsyncImageLoader(picture, new TableRow(activity)).onPostExecute(Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565));
        assertTrue(picture.getDrawable() != null);
    }

    @Test
    public void missingPictureHidesItsRow() {
        openOffers();
        openOffer(1);
        waitFor("hidden picture row", () -> view(R.id.trPicture).getVisibility() == View.GONE);
    }

    @Test
    public void buyingWithinLimitByButtonAndByDone() {
        openOffers();
        openOffer(0);
        view(R.id.btBuy).performClick();
        waitLoaded(AdDetailFragment3.class);
        assertEquals("ivan", text(view(R.id.tvCustomer)));
        assertEquals("maria", text(view(R.id.tvSeller)));
        assertEquals("30", text(view(R.id.etPrice)));
        // Limit = minimum + points − unapproved: 100 + 150 − 0 = 250.
        String limit = "100 (ваш минимум) + 150 (баллы) - 0 (неутверждённые) = ";
        assertEquals(limit + "250", text(view(R.id.tvLimit)));
        Spanned spanned = (Spanned) ((android.widget.TextView) view(R.id.tvLimit)).getText();
        StyleSpan bold = spanned.getSpans(0, spanned.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        // Only the total after " = " is bold, so the span starts at the prefix length.
        assertEquals(limit.length(), spanned.getSpanStart(bold));

        view(R.id.btBuy).performClick();
        AlertDialog dialog = answerDialog();
        assertEquals("Покупка оформлена", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitScreen(AdDetailFragment.class);

        view(R.id.btBuy).performClick();
        waitLoaded(AdDetailFragment3.class);
        // The first purchase of 30 is now unapproved: 100 + 150 − 30 = 220.
        assertEquals("100 (ваш минимум) + 150 (баллы) - 30 (неутверждённые) = 220", text(view(R.id.tvLimit)));
        EditText price = view(R.id.etPrice);
        price.setText("20");
        // The keyboard's Done action submits just like the Buy button.
        price.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog second = answerDialog();
        // Each answer gets a new dialog instance.
        assertTrue(second != dialog);
        assertEquals("Покупка оформлена", message(second));
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitScreen(AdDetailFragment.class);

        view(R.id.btBack).performClick();
        view(R.id.btBack).performClick();
        waitScreen(app.ui.ad.MenuFragment.class);
        view(R.id.btBalanceReport).performClick();
        waitLoaded(ReportFragment.class);
        // The third report row is the second purchase, at price 20.
        assertEquals(3, rows());
        assertEquals("Покупка Мёд", cell(row(2), R.id.tvObject));
        assertEquals("20", cell(row(2), R.id.tvPoints));
    }

    /** A broken network: each offers screen stops waiting and says so */
    @Test
    public void eachScreenToastsWhenNetworkFails() {
        openOffers();
        openOffer(0);
        site.drop = true;
        view(R.id.btBuy).performClick();
        waitError(AdDetailFragment3.class);
        view(R.id.btBuy).performClick();
        waitError(AdDetailFragment3.class);
        pull(view(R.id.srlRefresh));
        waitError(AdDetailFragment3.class);
        view(R.id.btBack).performClick();
        pull(view(R.id.srlRefresh));
        waitError(AdDetailFragment.class);
        view(R.id.btBack).performClick();
        row(0).performClick();
        waitError(AdDetailFragment.class);
        site.drop = false;
        view(R.id.btBuy).performClick();
        idle();
        assertTrue(screen() instanceof AdDetailFragment);
        site.drop = true;
        view(R.id.btBack).performClick();
        pull(view(R.id.srlRefresh));
        waitError(OfferFragment.class);
    }

    @Test
    public void overLimitPurchaseIsRefusedAndStays() {
        openOffers();
        openOffer(0);
        view(R.id.btBuy).performClick();
        waitLoaded(AdDetailFragment3.class);
        ((EditText) view(R.id.etPrice)).setText("251");
        view(R.id.btBuy).performClick();
        AlertDialog dialog = answerDialog();
        assertEquals("Недостаточно баллов, лимит 250", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // A refused purchase keeps the buy screen for correction.
        assertTrue(screen() instanceof AdDetailFragment3);
    }
}
