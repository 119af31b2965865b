/*
 * Shows the signed-in user's score on the main menu and sends its buttons to other screens of
 * MainActivity. On first view creation it reads a '|'-separated auth result from the arguments
 * and, unless paused, logs in again with the saved user. authenticate POSTs the credentials on a
 * background thread and follows 301/302/303 redirects by hand, collecting Set-Cookie headers into
 * a shared CookieManager. It then posts the body and status to a callback on the main looper. A
 * 200 reply replaces authResult, saves the user with its cookie and redraws the score; resuming
 * after a pause repeats the login without a loader.
 */
package app.ui.ad;

import app.util.StreamUtils;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ToastUtils;

import app.callbacks.ResponseCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;
import org.zallerix.zdravoe.activities.MainActivity;

public class MenuFragment extends BaseFragment {
    public TextView scoreText;
    public Button sendButton;
    public Button requestsButton;
    public Button offersButton;
    public Button exitButton;
    public Button balanceReportButton;
    public Button listUsersButton;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Set in onPause; while true, each onResume logs in again without the progress loader.
     */
    public boolean paused;
    /**
     * Last successful login reply as '|'-separated fields; field 0 is the points and field 2 the
     * minimum added to them.
     */
    public String authResult;

    /**
     * Holds cookies gathered from the login responses of this fragment instance; they are joined
     * into the Cookie header of each later request, including redirect hops.
     */
    public CookieManager cookieManager = new CookieManager();
    /**
     * Set-Cookie values of the most recent response read by authenticate, or null if that response
     * sent none.
     */
    public List<String> setCookieHeaders;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and its listeners are built only once per fragment instance; later calls return
        // the cached rootView as is.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_menu, container, false);

            scoreText = findView(R.id.tvScore);
            exitButton = findView(R.id.btExit);
            requestsButton = findView(R.id.btSpros);
            offersButton = findView(R.id.btPredl);
            sendButton = findView(R.id.btSend);
            balanceReportButton = findView(R.id.btBalanceReport);
            listUsersButton = findView(R.id.btListUsers);
            refreshLayout = findView(R.id.srlRefresh);

            showScore();

            // A paused fragment skips the login here because onResume performs it.
            if (! paused) {
                reloadOrLogin();
            }

            sendButton.setOnClickListener(v -> ((MainActivity) getActivity()).showSend());

            requestsButton.setOnClickListener(v -> ((MainActivity) getActivity()).showRequests());

            offersButton.setOnClickListener(v -> ((MainActivity) getActivity()).showOffers());

            exitButton.setOnClickListener(v -> {
                // Logging out stores an empty string under "user" rather than removing the key,
                // then returns to the login screen.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", "");
                editor.apply();
                ((MainActivity) getActivity()).showLogin();
            });


            balanceReportButton.setOnClickListener(v -> ((MainActivity) getActivity()).showBalanceReport());
            listUsersButton.setOnClickListener(v -> ((MainActivity) getActivity()).showUserList());
            // Pull-to-refresh repeats the saved-user login; the callback in authenticate stops the
            // refresh indicator.
            refreshLayout.setOnRefreshListener(this::reloadOrLogin);
        }
        return rootView;
    }

    /**
     * Reloads the stored user and logs in with the loader shown; with no saved user it sends the
     * activity to the login screen instead.
     */
    public final void reloadOrLogin() {
        loadSavedUser();
        if (savedUser != null) {
            authenticate(true);
        } else {
            ((MainActivity) getActivity()).showLogin();
        }
    }

    /**
     * Renders authResult as "points + (minimum) = sum", e.g. "120|x|30" gives "120 + (30) = 150".
     * A null result falls back to the "auth_result" argument, and an empty one leaves the text
     * untouched. Fewer than three fields or non-numeric values show an error toast if the fragment
     * is still attached.
     */
    public final void showScore() {
        if (authResult == null) {
            authResult = getArguments().getString("auth_result", null);
        }

        if (authResult != null) {
            if (authResult.length() > 0) {
                String[] fields = authResult.split("\\|");
                try {
                    int points = Integer.parseInt(fields[0]);
                    int minimum = Integer.parseInt(fields[2]);
                    scoreText.setText(fields[0]
                            + " + (" + fields[2] + ") = " + (points + minimum));
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    if (getActivity() != null) {
                        ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    /**
     * Logs in with savedUser, which must be non-null because the worker reads its login and
     * password. showLoader decides whether the progress overlay is shown and hidden; the refresh
     * indicator is stopped either way once the callback runs.
     */
    public final void authenticate(boolean showLoader) {
        if (showLoader) {
            showProgress(true);
        }

        // resultCode: статус ответа сервера, 0 — ответа нет
        final ResponseCallback responseCallback = (response, resultCode) -> {
            // Runs on the main thread. Only HTTP 200 counts as success: the body becomes
            // authResult, and the user, now carrying the newest cookie, is saved back under
            // "user".
            if (resultCode == HttpURLConnection.HTTP_OK) {
                authResult = response;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("user", StreamUtils.serialize(savedUser));
                editor.apply();
                showScore();
            } else if (getActivity() != null) {
                ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
            }
            if (showLoader) {
                showProgress(false);
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        };
        Thread networkThread = new Thread(() -> {
            // Without a network no request is made and the callback is not called, so the UI reset
            // and the toast are posted directly.
            if (isNetworkAvailable()) {
                HttpsURLConnection conn = null;
                try {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("username", savedUser.login)
                            .appendQueryParameter("op2", "login")
                            .appendQueryParameter("iop", "YOUR_IOP_TOKEN")
                            .appendQueryParameter("passwd", savedUser.getPassword());

                    // The encoded query is sent as the POST body, not in the URL.
                    String query = builder.build().getEncodedQuery();
                    String location = "https://portal.example/component/comprofiler/login";
                    boolean redirect;
                    while (true) { // redirect loop
                        URL url = new URL(location);
                        conn = (HttpsURLConnection) url.openConnection();
                        // Starting the connection
                        conn.setReadTimeout(10000);
                        conn.setConnectTimeout(15000);
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        conn.setInstanceFollowRedirects(false);   // Make the logic below easier to detect redirections
                        conn.setDoOutput(true);
                        // Sends every cookie collected so far, so a redirect target receives the
                        // cookies set by the previous hop.
                        conn.setRequestProperty("Cookie",  TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
                        // Write the request to the output stream
                        FilterOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();

                        conn.connect();
                        // Cookies are stored before the status is checked, so redirect responses
                        // add theirs as well. Only the first cookie parsed from each header is
                        // added, and savedUser.cookie keeps the first header verbatim.
                        setCookieHeaders = conn.getHeaderFields().get("Set-Cookie");
                        if (setCookieHeaders != null) {
                            for (String cookie : setCookieHeaders) {
                                HttpCookie aCookie = HttpCookie.parse(cookie).get(0);
                                cookieManager.getCookieStore().add(null, aCookie);
                            }
                            savedUser.cookie = setCookieHeaders.get(0);
                        }

                        int statusCode = conn.getResponseCode();
                        // A 301, 302 or 303 restarts the loop with a new POST to the Location
                        // header; any other status ends it.
                        if (statusCode == HttpURLConnection.HTTP_MOVED_PERM
                                || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                                || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            redirect = true;
                            location = conn.getHeaderField("Location");
                        } else {
                            redirect = false;
                        }
                        if (redirect) {
                            conn.disconnect();
                        }
                        if (!redirect) {
                            final String content;
                            // getErrorStream is non-null for error statuses that carry a body, so
                            // error pages are read from it and successful replies from the input
                            // stream.
                            InputStream inStream = conn.getErrorStream();
                            if  (inStream != null) {
                                content = StreamUtils.readString(inStream);
                            }
                            else {
                                content = StreamUtils.readString(conn.getInputStream());
                            }
                            new Handler(Looper.getMainLooper()).post(() -> responseCallback.onResponse(content, statusCode));
                            break;
                        }
                    } // end of loop
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a bad redirect URL, is reported as an empty body
                    // with status 0.
                    new Handler(Looper.getMainLooper()).post(() -> responseCallback.onResponse("", 0));
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    showProgress(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    if (getActivity() != null) {
                        ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
                    }
                });
            }
        });
        networkThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause, logs in again without the loader so the score is fetched anew.
        hideKeyboard();
        if (paused) {
            authenticate(false);
        }
    }
}
