package org.zallerix.zdravoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends AppTest {

    /** The check runs on its own thread at start: give it time to answer */
    public AlertDialog dialogAfterStart() {
        launch(null);
        // Polls for up to 3 seconds. A null result means no dialog came in that time.
        long end = System.currentTimeMillis() + 3000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            waitFor("a moment", () -> true);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void thisVersionOrTheTwoBeforeGiveNoDialog() {
        // The next test shows that 1.0.6 offers an update, so store versions 1.0.5 and 1.0.3 mark
        // the range that must stay silent.
        site.setStoreVersion("1.0.5");
        assertNull(dialogAfterStart());
        site.setStoreVersion("1.0.3");
        assertNull(dialogAfterStart());
    }

    @Test
    public void newerVersionOffersUpdate() {
        site.setStoreVersion("1.0.6");
        AlertDialog dialog = dialogAfterStart();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.updateMessage), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.update_app), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.close_app), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
