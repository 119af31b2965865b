package org.zallerix.zdravoe.activities;

import a.b.c.a.b_2;
import a.b.c.a.i;
import a.b.c.a.t;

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
import android.view.Window;

import com.crashlytics.android.Crashlytics;

import d.a.a.a.f;

import e.a.a.d_2;
import e.a.c.k;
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

import java.io.IOException;
import java.lang.reflect.Modifier;

import org.zallerix.zdravoe.R;

public class MainActivity extends i {

    public Credentials user;
    public SharedPreferences prefs;
    public AuthFragment mainFragment;

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isNetworkAvailable()) {
         new Thread(() -> {
                String currentVersion = "";
             try {
                 currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
             } catch (PackageManager.NameNotFoundException e) {
                 e.printStackTrace();
             }
             k page = null;
             try {
                 d_2 connection = (d_2) a.b.b.a.e_2.a("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=en");
                 ((d_2.b_2) connection.a_5).a(30000);
                 a.b.b.a.e_2.a((Object) "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6", "User agent must not be null");
                 ((d_2.a_2) connection.a_5).d("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                 a.b.b.a.e_2.a((Object) "http://www.google.com", "Referrer must not be null");
                 ((d_2.a_2) connection.a_5).d("Referer", "http://www.google.com");
                 page = connection.a();
             } catch (IOException e) {
                 e.printStackTrace();
             }
             if (page != null) {
                 k latest = page.f(currentVersion).last();
                 if (latest == null) {
                     String preLatestVersion = currentVersion.substring(0, currentVersion.lastIndexOf(".") + 1) + (Integer.parseInt(currentVersion.substring(currentVersion.lastIndexOf(".") + 1)) - 1);
                     String preLatestPreLatestVersion = preLatestVersion.substring(0, preLatestVersion.lastIndexOf(".") + 1) + (Integer.parseInt(preLatestVersion.substring(preLatestVersion.lastIndexOf(".") + 1)) - 1);
                     latest = page.f(preLatestVersion).last() != null ? page.f(preLatestVersion).last() : page.f(preLatestPreLatestVersion).last();
                     if (latest == null) {
                         runOnUiThread(() -> {
                             final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                             builder.setMessage(getResources().getString(R.string.updateMessage)).setCancelable(false).setNegativeButton(getResources().getString(R.string.close_app), (dialog, id) -> {
                                 dialog.cancel();
                                 finish();
                             }).setPositiveButton(getResources().getString(R.string.update_app), (dialog, id) -> {
                                 dialog.cancel();
                                 finish();
                                 boolean marketFound = false;
                                 final String appPackageName = getPackageName();
                                 try {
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
        f.a(this, new Crashlytics());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        prefs = this.getPreferences(Context.MODE_PRIVATE);
        user = (Credentials) a.b.b.a.e_2.b(prefs.getString("user", null));

        if (user == null || !user.isAuthorized()) {
            showMainScreen();
        } else {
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
    public void showMainScreen() {
        // пересоздаем mainFragment, только если его еще не существует по каким-то причинам
        if (mainFragment == null) {
            mainFragment = new AuthFragment();
        }

        // удаляем все фрагменты с exclude mainFragment
        c().a(null, 1);
        for (Fragment fragment : c().b()) {
            if ((fragment instanceof AuthFragment) || (fragment == null)) continue;
            b_2 ft = (b_2) c().a();
            ft.a(new b_2.a_2(3, fragment));
            ft.a(false);
        }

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
            Bundle bundle = new Bundle();
            bundle.putString("auth_result", token);
            fragment.e(bundle);
        // Показываем результат
        replaceFragment(fragment, false);
    }

    public void showProfile() {
        replaceFragment(new UsersFragment(), true);
    }

    public void showDetail(String category) {
        replaceFragment(AdDetailFragment.newInstance(category), true);
    }

    public void showCategory(String category) {
        replaceFragment(AdDetailFragment2.newInstance(category), true);
    }

    public void showItem(AdData adData) {
        replaceFragment(AdDetailFragment3.newInstance(adData), true);
    }

    public void showSettings() {
        replaceFragment(new ReportFragment(), true);
    }

    public void showHistory() {
        replaceFragment(new OfferFragment(), true);
    }

    public void showSearch() {
        replaceFragment(new RequestFragment(), true);
    }

    public void showAbout() {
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

        String backStateName = fragment.getClass().getName();

        String fragmentTag = backStateName;

        t manager = (t) c();
        int backStackSize = 0;
        if(manager.j != null)
            backStackSize = manager.j.size();

        String topEntryName;
        if (backStackSize > 0)
            topEntryName = manager.j.get(backStackSize - 1).k;
        else topEntryName = null;

        // если фрагмент уже на вершине бекстека, ничего не делаем
        if (!backStateName.equals(topEntryName)) {
            // фрагмент не показан, поэтому добавляем

            final b_2 ft = (b_2) c().a();

            final Class cls = fragment.getClass();
            final int modifiers = cls.getModifiers();
            if (cls.isAnonymousClass() || !Modifier.isPublic(modifiers)
                    || (cls.isMemberClass() && !Modifier.isStatic(modifiers))) {
                throw new IllegalStateException("Fragment " + cls.getCanonicalName()
                        + " must be a public static class to be "
                        + " properly recreated from instance state.");
            }

            fragment.t = ft.a_5;
            if (fragment.B != null && !backStateName.equals(fragment.B)) {
                throw new IllegalStateException("Can't change tag of fragment "
                        + fragment + ": was " + fragment.B
                        + " now " + backStateName);
            }
            fragment.B = backStateName;

            if (fragment.z != 0 && fragment.z != R.id.main) {
                throw new IllegalStateException("Can't change container ID of fragment "
                        + fragment + ": was " + fragment.z
                        + " now " + R.id.main);
            }
            fragment.z = R.id.main;
            fragment.A = R.id.main;

            ft.a(new b_2.a_2(2, fragment));

            if (addFragmentToBackup) {
                if (!ft.j) {
                    throw new IllegalStateException(
                            "This FragmentTransaction is not allowed to be added to the back stack.");
                }
                ft.i = true;
                ft.k = fragmentTag;
            }
            ft.a(true);
        }
    }
    //endregion

}
