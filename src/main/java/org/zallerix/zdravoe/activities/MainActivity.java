/*
 * Hosts the app's screens as fragments in the R.id.main container and switches between them. On
 * creation it starts a background check of the store page for the installed version. It then
 * restores saved credentials from private preferences and opens either the login fragment or the
 * menu fragment. Every navigation method ends in replaceFragment, which names back-stack entries
 * by fragment class and skips a switch when that class already tops the stack. The version check
 * runs off the UI thread and posts its dialog back with runOnUiThread.
 */
package org.zallerix.zdravoe.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import app.ui.ad.AdDetailFragment;
import app.ui.ad.AdDetailFragment2;
import app.ui.ad.AuthFragment;
import app.ui.ad.AdDetailFragment3;
import app.ui.ad.UsersFragment;
import app.ui.ad.MenuFragment;
import app.ui.ad.ReportFragment;
import app.ui.ad.OfferFragment;
import app.ui.ad.RequestFragment;
import app.ui.ad.TransferFragment;
import app.model.AdData;
import app.model.Credentials;
import app.model.Event;
import app.util.StreamUtils;

import java.io.IOException;
import java.util.Collections;

import org.zallerix.zdravoe.R;

public class MainActivity extends FragmentActivity {

    /**
     * The credentials restored in onCreate decide whether the login screen or the menu is shown
     * first.
     */
    public Credentials user;
    /**
     * Comes from getPreferences, so the file belongs to this activity alone.
     */
    public SharedPreferences prefs;
    /**
     * Kept across showLogin calls so that the same login fragment instance is reused instead of
     * being rebuilt.
     */
    public AuthFragment mainFragment;

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The version check runs only with an active connection; offline, startup goes straight to
        // the login-or-menu decision.
        if (isNetworkAvailable()) {
         // Network access and HTML parsing run on a plain thread so the UI thread is not blocked,
         // and onCreate continues without waiting for it.
         new Thread(() -> {
                String currentVersion = "";
             try {
                 currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
             } catch (PackageManager.NameNotFoundException e) {
                 e.printStackTrace();
             }
             Element page = null;
             try {
                 // Fetches the public store page in English with a 30-second timeout; on
                 // IOException page stays null and the check ends silently.
                 page = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en")
                         .timeout(30000)
                         .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                         .referrer("http://www.google.com")
                         .get();
             } catch (IOException e) {
                 e.printStackTrace();
             }
             if (page != null) {
                 // Looks for the last element whose own text contains the installed version name;
                 // if one is found, the page lists this version and nothing more happens.
                 Element latest = page.getElementsContainingOwnText(currentVersion).last();
                 if (latest == null) {
                     // Builds the two previous versions by lowering the last dotted number, so
                     // 1.4.7 gives 1.4.6 and then 1.4.5; the installed build also passes when the
                     // page shows either of those.
                     String preLatestVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + (Integer.parseInt(currentVersion.substring(currentVersion.lastIndexOf(".") + 1)) - 1);
                     String preLatestPreLatestVersion = preLatestVersion.substring(0, preLatestVersion.lastIndexOf(".") + 1) + (Integer.parseInt(preLatestVersion.substring(preLatestVersion.lastIndexOf(".") + 1)) - 1);
                     // A match on the first previous version is preferred, and the one before it
                     // is only the fallback.
                     latest = page.getElementsContainingOwnText(preLatestVersion).last() != null ? page.getElementsContainingOwnText(preLatestVersion).last() : page.getElementsContainingOwnText(preLatestPreLatestVersion).last();
                     if (latest == null) {
                         // The dialog has to be built and shown on the UI thread, so the worker
                         // posts it there.
                         runOnUiThread(() -> {
                             final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                             // The dialog is not cancelable, so the user can only close the app or
                             // go to the store, and both buttons finish the activity.
                             builder.setMessage(getResources().getString(R.string.updateMessage)).setCancelable(false).setNegativeButton(getResources().getString(R.string.close_app), (dialog, id) -> {
                                 dialog.cancel();
                                 finish();
                             }).setPositiveButton(getResources().getString(R.string.update_app), (dialog, id) -> {
                                 dialog.cancel();
                                 finish();
                                 boolean marketFound = false;
                                 final String appPackageName = getPackageName();
                                 try {
                                     // The market: scheme is tried first; if no installed app
                                     // handles it, ActivityNotFoundException leaves marketFound
                                     // false and the https store page opens instead.
                                     final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                     startActivity(marketIntent);
                                     marketFound = true;
                                 } catch (final ActivityNotFoundException e) {
                                 }
                                 if (!marketFound) {
                                     final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                     startActivity(webIntent);
                                 }
                             });
                             final AlertDialog alertDialog = builder.create();
                             try {
                                 // Any exception from show(), for example when the activity window
                                 // is already gone, is only logged.
                                 alertDialog.show();
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         });
                     }
                 }
             }
            }
        ).start();}
        // Crash reporting is set up on the UI thread whether or not the version check runs.
        Fabric.with(this, new Crashlytics());
        // requestWindowFeature has to come before setContentView; otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        prefs = this.getPreferences(Context.MODE_PRIVATE);
        // The user is stored as a serialized string under the "user" key, and a missing key passes
        // the null default to deserialize.
        user = (Credentials) StreamUtils.deserialize(prefs.getString("user", null));

        // A stored user who is not authorized is treated the same as no user at all.
        if (user == null || !user.isAuthorized()) {
            showLogin();
        } else {
            // No token exists when restoring a session, so the menu receives a null auth_result.
            showAuthResult(null);
        }
    }

    /**
     * Проверка сети
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Needs both an active network and a connected state; a null result means there is no
        // default network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    //endregion

    //region EventBus

    public void onEvent(Event event) {
        throw null;
    }

    //endregion

    //region Navigation

    /**
     * Главный экран приложения (авторизация или контент)
     */
    public void showLogin() {
        // пересоздаем mainFragment, только если его еще не существует по каким-то причинам
        if (mainFragment == null) {
            mainFragment = new AuthFragment();
        }

        // удаляем все фрагменты с exclude mainFragment
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The singleton list holds only the fragment currently in R.id.main, so this loop runs
        // exactly once and may see null.
        for (Fragment fragment : Collections.singletonList(getSupportFragmentManager().findFragmentById(R.id.main))) {
            // The login fragment and an empty container are left in place.
            if ((fragment instanceof AuthFragment) || (fragment == null)) continue;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            // Each removal is committed as its own transaction and queued ahead of the replace
            // below.
            ft.commit();
        }

        // This call adds no back-stack entry, so Back on the login screen has nothing to return to
        // inside the activity.
        replaceFragment(mainFragment, false);
    }

    /**
     * Пользователь авторизован, показываем результат
     *
     * @param token результат авторизации
     */
    public void showAuthResult(String token) {
        Fragment fragment;

        // Результат авторизации
            fragment = new MenuFragment();
            // The token travels as a fragment argument under "auth_result", and fragment arguments
            // survive recreation of the fragment.
            Bundle bundle = new Bundle();
            bundle.putString("auth_result", token);
            fragment.setArguments(bundle);
        // Показываем результат
        replaceFragment(fragment, false);
    }

    /**
     * This method and the ones below push their screen onto the back stack, so Back returns to the
     * previous screen; a second call for the screen already on top is ignored.
     */
    public void showUserList() {
        replaceFragment(new UsersFragment(), true);
    }

    /**
     * openOffer and openRequest differ only in which detail fragment's factory receives the
     * category.
     */
    public void openOffer(String category) {
        replaceFragment(AdDetailFragment.newInstance(category), true);
    }

    public void openRequest(String category) {
        replaceFragment(AdDetailFragment2.newInstance(category), true);
    }

    /**
     * The whole AdData object goes to the factory of the third detail fragment.
     */
    public void buyAd(AdData adData) {
        replaceFragment(AdDetailFragment3.newInstance(adData), true);
    }

    public void showBalanceReport() {
        replaceFragment(new ReportFragment(), true);
    }

    public void showOffers() {
        replaceFragment(new OfferFragment(), true);
    }

    public void showRequests() {
        replaceFragment(new RequestFragment(), true);
    }

    public void showSend() {
        replaceFragment(new TransferFragment(), true);
    }

    /**
     * Проверяет, показан ли на данный момент этот фрагмент
     * и добавляет его
     *
     * @param fragment            фрагмент
     * @param addFragmentToBackup добавить в бекстек
     */
    public final void replaceFragment(Fragment fragment, boolean addFragmentToBackup) {

        // The class name serves as both back-stack name and tag, so two fragments of the same
        // class look the same here.
        String backStateName = fragment.getClass().getName();

        String fragmentTag = backStateName;

        FragmentManager manager = getSupportFragmentManager();
        // Only the top back-stack entry is compared. For example, calling showOffers twice pushes
        // OfferFragment once and the second call does nothing, while showAuthResult twice replaces
        // the menu both times because it has no entry.
        int backStackSize = manager.getBackStackEntryCount();

        String topEntryName;
        if (backStackSize > 0)
            topEntryName = manager.getBackStackEntryAt(backStackSize - 1).getName();
        else topEntryName = null;

        // если фрагмент уже на вершине бекстека, ничего не делаем
        if (!backStateName.equals(topEntryName)) {
            // фрагмент не показан, поэтому добавляем

            final FragmentTransaction ft = manager.beginTransaction();

            // replace removes whatever fragments R.id.main holds before adding the new one.
            ft.replace(R.id.main, fragment, fragmentTag);

            if (addFragmentToBackup) {
                // Recording the entry under the class name is what lets the next call recognise
                // this fragment on top.
                ft.addToBackStack(fragmentTag);
            }
            // commitAllowingStateLoss avoids the IllegalStateException that a plain commit throws
            // after onSaveInstanceState, but the change may be lost when the activity state is
            // restored.
            ft.commitAllowingStateLoss();
        }
    }
    //endregion

}
