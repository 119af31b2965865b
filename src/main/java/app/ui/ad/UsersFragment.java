/*
 * Shows a table of users fetched from a remote service, one row per user with a background colour
 * chosen by a trust cell. The first time the view is built, a background thread POSTs fixed form
 * parameters, following redirects itself, and posts the response text to a callback on the main
 * thread. The callback splits the text into rows and fills the table. A swipe-to-refresh listener
 * repeats the same request with its own identical callback. Views, the saved user and the progress
 * state are shared between the UI thread and these callbacks.
 */
package app.ui.ad;

import app.util.StreamUtils;
import app.util.ToastUtils;
import app.callbacks.ResponseCallback;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;

public class UsersFragment extends BaseFragment {

  public Button backButton;
  public SwipeRefreshLayout refreshLayout;
  public TableLayout contentTable;
  /**
   * Kept in a field because the response callbacks run later and inflate each row with it; it is
   * overwritten on every onCreateView call, even when the cached root view is returned.
   */
  public LayoutInflater inflater;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;

    // The layout, the first request and both listeners are set up only when no root view exists
    // yet, so returning to this fragment with a cached view reuses the table without fetching
    // again.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_list_users, container, false);

      backButton = findView(R.id.btBack);
      contentTable = findView(R.id.tlContent);
      refreshLayout = findView(R.id.srlRefresh);

      // The network thread below reads savedUser to decide on the Cookie header, so this call has
      // to come before that thread starts.
      loadSavedUser();

      showProgress(true);
      // Always invoked on the main thread through a Handler, because it touches views; the code
      // argument is ignored.
      final ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onResponse(String result, int code) {
          // Only text beginning with ">" is treated as data; the empty string passed after an
          // exception, or any error body that starts differently, falls through to the error
          // toast.
          if (result.startsWith(">")) {
            contentTable.removeAllViews();

            // Response is a sequence of ">id|trust|member|rating|min|max|points<" rows
            for (int i = 0; i < result.length(); i++) {
              // Each row runs from just after i to the next "<". For example, ">7|2|m|4|0|9|12<"
              // gives row "7|2|m|4|0|9|12" (14 chars) taken from index 1 to 15.
              String row = result.substring(i + 1, result.indexOf("<", i + 1));
              String[] cells = row.split("\\|");
              // Moves i onto the closing "<" (0 + 1 + 14 = 15 in the example); the loop's i++ then
              // lands on the next ">" or, at 16, past the end, which stops the loop.
              i = i + 1 + row.length();

              // No parent is passed, so the row is not attached until addView below.
              View view = UsersFragment.this.inflater.inflate(R.layout.row_list_users, null);
              final TextView tvId = view.findViewById(R.id.tvId);
              final TextView tvMember = view.findViewById(R.id.tvMember);
              final TextView tvRating = view.findViewById(R.id.tvRating);
              final TextView tvMin = view.findViewById(R.id.tvMin);
              final TextView tvMax = view.findViewById(R.id.tvMax);
              final TextView tvPoints = view.findViewById(R.id.tvPoints);

              // Cell 1 picks one colour for all six cells; a value other than "0", "1" or "2"
              // matches no case and leaves the layout's own backgrounds.
              switch (cells[1]) {
                case "2":
                  tvId.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                  tvMember.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                  tvRating.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                  tvMin.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                  tvMax.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                  tvPoints.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                  break;
                case "1":
                  tvId.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                  tvMember.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                  tvRating.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                  tvMin.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                  tvMax.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                  tvPoints.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                  break;
                case "0":
                  tvId.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                  tvMember.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                  tvRating.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                  tvMin.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                  tvMax.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                  tvPoints.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                  break;
              }
              // Cells are read by fixed position 0 to 6, so each row must hold at least seven
              // "|"-separated fields; cell 1, the trust value, is not shown as text.
              tvId.setText(cells[0]);
              tvMember.setText(cells[2]);
              tvRating.setText(cells[3]);
              tvMin.setText(cells[4]);
              tvMax.setText(cells[5]);
              tvPoints.setText(cells[6]);

              contentTable.addView(view, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            }
          } else {
            // The response can arrive after the fragment has been detached, so the toast is only
            // shown while an activity is attached.
            if (getActivity() != null) {
              ToastUtils.show(UsersFragment.this, "Ошибка получения данных", Toast.LENGTH_SHORT);
            }
          }

          // Runs on both the success and the error path, so the spinner and the pull-to-refresh
          // indicator are always cleared once a response is handled.
          showProgress(false);
          if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
          }
        }
      };

      // The request runs off the main thread, since Android rejects network calls made on it;
      // results come back through the main Looper.
      new Thread(() -> {
        if (isNetworkAvailable()) {
          HttpsURLConnection urlConnection = null;
          try {
            // Encoded as "view=mobile&layout=mobile&no_html=1&idx=4" and sent as the POST body,
            // not in the URL.
            String params = new Uri.Builder()
                .appendQueryParameter("view", "mobile")
                .appendQueryParameter("layout", "mobile")
                .appendQueryParameter("no_html", "1")
                .appendQueryParameter("idx", "4")
                .build().getEncodedQuery();

            String urlString = "https://service.example/component";
            // The session cookie is only sent to the host of the first request
            final String cookieHost = new URL(urlString).getHost();
            // Redirects are followed by hand so the POST body is sent again
            while (true) {
              URL url = new URL(urlString);
              urlConnection = (HttpsURLConnection) url.openConnection();
              // Timeouts are in milliseconds: 10 s to read and 15 s to connect; hitting either
              // throws and goes to the catch block.
              urlConnection.setReadTimeout(10000);
              urlConnection.setConnectTimeout(15000);
              urlConnection.setRequestMethod("POST");
              urlConnection.setDoInput(true);
              urlConnection.setUseCaches(false);
              // Automatic redirects are off so that 301, 302 and 303 reach the loop below instead
              // of being followed without the body.
              urlConnection.setInstanceFollowRedirects(false);
              urlConnection.setDoOutput(true);
              // The cookie is sent only while the current URL's host equals the first request's
              // host, ignoring case, and only if a saved user exists.
              if (savedUser != null && cookieHost.equalsIgnoreCase(url.getHost())) {
                urlConnection.setRequestProperty("Cookie", savedUser.cookie);
              }
              // Opening the output stream starts the request, so all request properties must be
              // set before this line.
              FilterOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
              BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
              writer.write(params);
              writer.flush();
              // Closing the writer finishes the body; the explicit connect() after it has no
              // further effect on an already connected request.
              writer.close();
              os.close();
              urlConnection.connect();
              boolean redirect = false;
              int status = urlConnection.getResponseCode();
              // Only these three statuses count as redirects; any other code, including other 3xx
              // codes, ends the loop and its body is read as the result.
              if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
                redirect = true;
              }
              if (redirect) {
                // The next iteration opens a new connection to this URL and POSTs the same
                // parameters again.
                urlString = urlConnection.getHeaderField("Location");
                urlConnection.disconnect();
              }
              if (!redirect) {
                break;
              }
            }
            final String result;
            // A non-null error stream means the server answered with an error status; its body is
            // read instead of the normal input stream, which would throw in that case.
            InputStream errorStream = urlConnection.getErrorStream();
            if (errorStream != null) {
              result = StreamUtils.readString(errorStream);
            } else {
              result = StreamUtils.readString(urlConnection.getInputStream());
            }
            // The result is final so the lambda can capture it; the callback then runs on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
              callback.onResponse(result, 0);
            });
          } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from a bad URL to a timeout or a read error, is reported as an empty
            // result, which the callback shows as a data error.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResponse("", 0));
          } finally {
            // Disconnects the last connection the loop opened; earlier redirect connections were
            // already disconnected inside the loop.
            if (urlConnection != null) {
              urlConnection.disconnect();
            }
          }
        } else {
          // With no network, no request is made; the spinner and refresh indicator are cleared on
          // the main thread and a toast is shown.
          new Handler(Looper.getMainLooper()).post(() -> {
            showProgress(false);
            if (refreshLayout.isRefreshing()) {
              refreshLayout.setRefreshing(false);
            }
            if (getActivity() != null) ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
          });
        }
      }).start();

      // Pulling to refresh shows the progress state and repeats the same POST request, with the
      // same redirect and cookie handling, on a new thread.
      refreshLayout.setOnRefreshListener(() -> {
        showProgress(true);
        // Parses and renders exactly as the first callback does: the table is cleared and rebuilt
        // only when the text starts with ">".
        final ResponseCallback refreshCallback = new ResponseCallback() {
          @Override
          public void onResponse(String result, int code) {
            if (result.startsWith(">")) {
              contentTable.removeAllViews();

              // Response is a sequence of ">id|trust|member|rating|min|max|points<" rows
              for (int i = 0; i < result.length(); i++) {
                // Same row slicing as the first callback: the text between each ">" and the
                // following "<".
                String row = result.substring(i + 1, result.indexOf("<", i + 1));
                String[] cells = row.split("\\|");
                // Advances i onto the closing "<" so that the loop increment reaches the next row.
                i = i + 1 + row.length();

                View view = UsersFragment.this.inflater.inflate(R.layout.row_list_users, null);
                final TextView tvId = view.findViewById(R.id.tvId);
                final TextView tvMember = view.findViewById(R.id.tvMember);
                final TextView tvRating = view.findViewById(R.id.tvRating);
                final TextView tvMin = view.findViewById(R.id.tvMin);
                final TextView tvMax = view.findViewById(R.id.tvMax);
                final TextView tvPoints = view.findViewById(R.id.tvPoints);

                switch (cells[1]) {
                  case "2":
                    tvId.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                    tvMember.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                    tvRating.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                    tvMin.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                    tvMax.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                    tvPoints.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                    break;
                  case "1":
                    tvId.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                    tvMember.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                    tvRating.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                    tvMin.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                    tvMax.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                    tvPoints.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                    break;
                  case "0":
                    tvId.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                    tvMember.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                    tvRating.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                    tvMin.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                    tvMax.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                    tvPoints.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                    break;
                }
                tvId.setText(cells[0]);
                tvMember.setText(cells[2]);
                tvRating.setText(cells[3]);
                tvMin.setText(cells[4]);
                tvMax.setText(cells[5]);
                tvPoints.setText(cells[6]);

                contentTable.addView(view, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
              }
            } else {
              if (getActivity() != null) {
                ToastUtils.show(UsersFragment.this, "Ошибка получения данных", Toast.LENGTH_SHORT);
              }
            }

            showProgress(false);
            // Clears the pull-to-refresh indicator that started this request, as well as the
            // spinner.
            if (refreshLayout.isRefreshing()) {
              refreshLayout.setRefreshing(false);
            }
          }
        };
        // A new thread is started for every refresh; nothing stops two refreshes from running at
        // once, and the later response to arrive redraws the table.
        new Thread(() -> {
          if (isNetworkAvailable()) {
            HttpsURLConnection urlConnection = null;
            try {
              String params = new Uri.Builder()
                  .appendQueryParameter("view", "mobile")
                  .appendQueryParameter("layout", "mobile")
                  .appendQueryParameter("no_html", "1")
                  .appendQueryParameter("idx", "4")
                  .build().getEncodedQuery();

              String urlString = "https://service.example/component";
              // The session cookie is only sent to the host of the first request
              final String cookieHost = new URL(urlString).getHost();
              // Redirects are followed by hand so the POST body is sent again
              while (true) {
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setDoOutput(true);
                // The first request's host is fixed above, so redirects to another host carry no
                // cookie.
                if (savedUser != null && cookieHost.equalsIgnoreCase(url.getHost())) {
                  urlConnection.setRequestProperty("Cookie", savedUser.cookie);
                }
                FilterOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(params);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();
                boolean redirect = false;
                int status = urlConnection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_SEE_OTHER) {
                  redirect = true;
                }
                if (redirect) {
                  urlString = urlConnection.getHeaderField("Location");
                  urlConnection.disconnect();
                }
                if (!redirect) {
                  break;
                }
              }
              final String result;
              // Error bodies are read here too, and they only render if they start with ">".
              InputStream errorStream = urlConnection.getErrorStream();
              if (errorStream != null) {
                result = StreamUtils.readString(errorStream);
              } else {
                result = StreamUtils.readString(urlConnection.getInputStream());
              }
              new Handler(Looper.getMainLooper()).post(() -> {
                refreshCallback.onResponse(result, 0);
              });
            } catch (Exception e) {
              e.printStackTrace();
              // Failures reach the refresh callback as an empty string, which ends the refresh
              // with the error toast.
              new Handler(Looper.getMainLooper()).post(() -> refreshCallback.onResponse("", 0));
            } finally {
              if (urlConnection != null) {
                urlConnection.disconnect();
              }
            }
          } else {
            // This path never calls the callback, so it clears the progress and refresh state
            // itself.
            new Handler(Looper.getMainLooper()).post(() -> {
              showProgress(false);
              if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
              }
              if (getActivity() != null) ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
            });
          }
        }).start();
      });
      // getActivity() is called when the button is clicked, so this assumes the fragment is still
      // attached at that moment.
      backButton.setOnClickListener(v -> getActivity().onBackPressed());
    }

    // On later calls this returns the cached view that was built the first time, with its table
    // and listeners unchanged.
    return rootView;
  }
}
