package org.zallerix.zdravoe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.zallerix.zdravoe.activities.MainActivity;

import app.model.Credentials;
import app.ui.ad.AuthFragment;
import app.ui.ad.BaseFragment;
import app.ui.ad.MenuFragment;
import app.util.StreamUtils;
import site.SiteServer;

/**
 * Runs MainActivity under Robolectric against the stand-in site of stubs/server
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so the server starts once per JVM and all test classes share it. reset() restores it
     * before each test.
     */
    public static SiteServer site;
    public MainActivity activity;

    @Before
    public void startSite() throws Exception {
        if (site == null) {
            // Port 443 because the app's https URLs use the default port.
            site = SiteServer.start(443, new File("stubs/server/seed.txt"), new File("target/site.p12"), "changeit");
        }
        // Also ends sessions, which some tests use to make the server refuse requests.
        site.reset();
    }

    /** Starts the app, with this user saved (or none) */
    public MainActivity launch(Credentials saved) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Written before setup() so that onCreate sees it. Putting null removes the key, and
        // commit() is synchronous.
        controller.get().getPreferences(Context.MODE_PRIVATE).edit()
                .putString("user", saved == null ? null : StreamUtils.serialize(saved)).commit();
        return restart(controller);
    }

    /** Starts the app again with what it saved */
    public MainActivity restart(ActivityController<MainActivity> controller) {
        // setup() runs create, start and resume. idle() then runs what those steps posted.
        activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Logs in on the login screen as a member would */
    public MenuFragment login(String login, String password) {
        launch(null);
        waitScreen(AuthFragment.class);
        ((EditText) view(R.id.etLogin)).setText(login);
        ((EditText) view(R.id.etPassword)).setText(password);
        view(R.id.btLogin).performClick();
        // Returns only after the menu's progress dialog has been shown and dismissed.
        return waitLoaded(MenuFragment.class);
    }

    /** A finger pulls the refreshable layout down from its top */
    public static void pull(View layout) {
        // Down near the top at y=10, then moves to 150 and 300. The drag is long enough for
        // SwipeRefreshLayout to start refreshing.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads) */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 15 s, the same as the app's connect timeout. The condition is checked before the
        // deadline, so a late success still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Answers are posted from network threads, so the looper is drained before each check.
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** Waits until the screen on top is of this class */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T waitScreen(Class<T> type) {
        // getView() non-null means onCreateView has run, not just that the fragment is attached.
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
        return (T) screen();
    }

    /** Waits until the screen on top has shown and hidden its progress dialog: its data arrived */
    public <T extends BaseFragment> T waitLoaded(Class<T> type) {
        T screen = waitScreen(type);
        // A non-null dialog means it was shown at least once. Not showing means it was dismissed.
        waitFor(type.getSimpleName() + " data", () -> screen.progressDialog != null && !screen.progressDialog.isShowing());
        return screen;
    }

    /** Waits until the screen on top, of this class, has toasted a bad answer and stopped its progress and refresh */
    public void waitError(Class<? extends BaseFragment> type) {
        BaseFragment screen = waitScreen(type);
        SwipeRefreshLayout refresh = view(R.id.srlRefresh);
        // The screen must contain srlRefresh. The toast is cleared afterwards so that the next
        // waitError cannot match this one.
        waitFor(type.getSimpleName() + " error toast", () -> "Ошибка получения данных".equals(toast())
                && !screen.progressDialog.isShowing() && !refresh.isRefreshing());
        ShadowToast.reset();
    }

    public <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    /** A row of the screen's table */
    public View row(int index) {
        return ((TableLayout) view(R.id.tlContent)).getChildAt(index);
    }

    public int rows() {
        return ((TableLayout) view(R.id.tlContent)).getChildCount();
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The texts that a view tree shows, one a line */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden views and their whole subtrees contribute nothing.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            out.append('[').append(((TextView) view).getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
