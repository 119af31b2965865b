package app.ui.ad;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.callbacks.ResponseCallback;
import app.model.Credentials;
import app.util.StreamUtils;
import app.util.ToastUtils;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;
import org.zallerix.zdravoe.activities.MainActivity;

/**
 * Экран входа: логин и пароль
 */
public class AuthFragment extends BaseFragment {
    public EditText loginInput;
    public EditText passwordInput;
    public Button loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_auth, container, false);
            loginInput = findView(R.id.etLogin);
            passwordInput = findView(R.id.etPassword);
            loginButton = findView(R.id.btLogin);
            loginButton.setOnClickListener(v -> login());
        }
        return rootView;
    }

    /**
     * Runs the request on a new thread. Every path ends on the main looper with the progress
     * dialog hidden, and then either the callback or a toast.
     */
    public final void login() {
        hideKeyboard();
        showProgress(true);
        // Login and password are read once at click time, so edits made during the request do not
        // affect this attempt.
        final Credentials user = new Credentials(loginInput.getText().toString(), passwordInput.getText().toString());

        // сессия открыта, если сервер прислал cookie
        final ResponseCallback responseCallback = (response, resultCode) -> {
            // Progress is hidden before branching, so both outcomes leave no dialog showing.
            showProgress(false);
            if (user.isAuthorized()) {
                // The key "user" is the one BaseFragment.loadSavedUser reads back. apply() writes
                // to disk asynchronously.
                preferences.edit().putString("user", StreamUtils.serialize(user)).apply();
                // By the time the answer arrives the fragment may be detached, leaving no activity
                // to show the result in.
                if (getHostActivity() != null) {
                    ((MainActivity) getHostActivity()).showAuthResult(response);
                }
            } else if (getHostActivity() != null) {
                ToastUtils.show(this, "Неверный логин или пароль", Toast.LENGTH_SHORT);
            }
        };
        // Network I/O must stay off the main thread, because Android rejects it there.
        new Thread(() -> {
            // Returns false when the fragment has no activity, so a detached fragment shows the
            // offline toast path.
            if (isNetworkAvailable()) {
                HttpsURLConnection conn = null;
                try {
                    // Uri.Builder percent-encodes each value. getEncodedQuery yields the "k=v&k=v"
                    // form sent as the POST body.
                    String query = new Uri.Builder()
                            .appendQueryParameter("username", user.login)
                            .appendQueryParameter("op2", "login")
                            .appendQueryParameter("iop", "YOUR_IOP_TOKEN")
                            .appendQueryParameter("passwd", user.getPassword())
                            .build().getEncodedQuery();
                    String location = "https://portal.example/component/comprofiler/login";
                    int statusCode;
                    // Redirects are followed here rather than by the connection. This re-POSTs the
                    // body to each Location and lets a Set-Cookie on an intermediate 301/302/303
                    // reply be captured.
                    do { // redirect loop
                        // Releases the previous hop before opening the next one.
                        if (conn != null) {
                            conn.disconnect();
                        }
                        conn = (HttpsURLConnection) new URL(location).openConnection();
                        conn.setReadTimeout(10000);
                        conn.setConnectTimeout(15000);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setInstanceFollowRedirects(false);
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                        writer.write(query);
                        writer.close();
                        // Reading headers sends the request. Only the first Set-Cookie of a hop is
                        // kept. A later hop with a cookie replaces it, and a hop without one
                        // leaves it as it was.
                        List<String> setCookieHeaders = conn.getHeaderFields().get("Set-Cookie");
                        if (setCookieHeaders != null) {
                            user.cookie = setCookieHeaders.get(0);
                        }
                        statusCode = conn.getResponseCode();
                        location = conn.getHeaderField("Location");
                    } while (statusCode == HttpURLConnection.HTTP_MOVED_PERM
                            || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || statusCode == HttpURLConnection.HTTP_SEE_OTHER);
                    // Error statuses (400 and up) skip reading the body, because getInputStream
                    // throws for them. The callback still runs and decides by the cookie.
                    final String content = statusCode < 400 ? StreamUtils.readString(conn.getInputStream()) : "";
                    // Posted to the main looper because the callback touches views and dialogs.
                    new Handler(Looper.getMainLooper()).post(() -> responseCallback.onResponse(content, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showProgress(false);
                        if (getHostActivity() != null) {
                            ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                        }
                    });
                } finally {
                    // Disconnects whichever connection the loop opened last.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    showProgress(false);
                    if (getHostActivity() != null) {
                        ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
                    }
                });
            }
        }).start();
    }
}
