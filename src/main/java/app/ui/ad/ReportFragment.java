/*
 * Fetches the user's transaction report as plain text and fills a table with one inflated row per
 * record. The view is built once. On creation a background POST with fixed query parameters and
 * the saved user's cookie follows 301/302/303 redirects by hand, then posts the body to a
 * main-looper callback. Pull-to-refresh repeats the same request and parsing with its own callback
 * and thread. A body is accepted only when it begins with '>' and is parsed as records framed by
 * '>' and '<', each holding eight '|'-separated fields; anything else shows an error toast.
 */
package app.ui.ad;

import app.util.StreamUtils;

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

import app.util.ToastUtils;

import app.callbacks.ResponseCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;

public class ReportFragment extends BaseFragment {
    public TableLayout reportTable;
    public Button backButton;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Kept from onCreateView so the callbacks, which run later on the main thread, can inflate
     * rows.
     */
    public LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // Building the view, the first request and the listeners happens only once per fragment
        // instance; later calls return the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_report, container, false);
            backButton = findView(R.id.btBack);
            reportTable = findView(R.id.tlContent);
            refreshLayout = findView(R.id.srlRefresh);

            // Loads savedUser before the worker starts; the worker reads its cookie, and a null
            // user sends the request without a Cookie header.
            loadSavedUser();

            showProgress(true);
            // Runs on the main thread with the raw body; resultCode is ignored and success is
            // judged by the first character alone. The empty body posted after a failure takes the
            // error branch.
            final ResponseCallback responseCallback = (response, resultCode) -> {
                //plain text
                if (response.startsWith(">")) {
                    // Old rows are removed before parsing, so each reply replaces the table rather
                    // than adding to it.
                    reportTable.removeAllViews();
                    // Bodies of nine characters or fewer leave the table empty; a single record
                    // with eight empty fields, ">|||||||<", is exactly nine.
                    if (response.length() > 9) { // not empty
                        int i = 0;
                        // Each pass reads one record: j is the next '<' after the current '>', raw
                        // is the text between them, and i moves past both markers to the next '>'.
                        // Example: for ">1|a|b|5|4|d1|d2|x<>2|...<", the first pass reads the 17
                        // characters "1|a|b|5|4|d1|d2|x" and moves i from 0 to 19.
                        while (i < response.length()) { // parse records
                            int j = response.indexOf("<", i+1);
                            String raw = response.substring(i+1, j);
                            String[] values = raw.split("\\|");
                            i += raw.length() + 2;
                            // Rows are inflated without a parent and get WRAP_CONTENT params when
                            // added to the table.
                            View row = this.inflater.inflate(R.layout.row_my_report, null);
                            TextView tvId = row.findViewById(R.id.tvId);
                            TextView tvFrom = row.findViewById(R.id.tvFrom);
                            TextView tvTo = row.findViewById(R.id.tvTo);
                            TextView tvPoints = row.findViewById(R.id.tvPoints);
                            TextView tvRating = row.findViewById(R.id.tvRating);
                            TextView tvCreationDate = row.findViewById(R.id.tvCreated);
                            TextView tvAcceptanceDate = row.findViewById(R.id.tvAccepted);
                            TextView tvObject = row.findViewById(R.id.tvObject);
                            // Fields map by position to id, from, to, points, rating, creation
                            // date, acceptance date and object; each record must carry all eight.
                            tvId.setText(values[0]);
                            tvFrom.setText(values[1]);
                            tvTo.setText(values[2]);
                            tvPoints.setText(values[3]);
                            tvRating.setText(values[4]);
                            tvCreationDate.setText(values[5]);
                            tvAcceptanceDate.setText(values[6]);
                            tvObject.setText(values[7]);
                            reportTable.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                        }
                    }
                } else {
                    // The toast is skipped when the fragment is detached, since there is then no
                    // activity to show it.
                    if (getActivity() != null) {
                        ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                    }
                }
                // Progress and refresh indicators are cleared after both success and error.
                showProgress(false);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            };
            Thread networkThread = new Thread(() -> {
                // Offline, no request is made; the loader and refresh indicator are reset and a
                // no-connection toast is shown on the main thread.
                if (isNetworkAvailable()) {
                    HttpsURLConnection conn = null;
                    try {
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("option", "com_tranz")
                                .appendQueryParameter("view", "first")
                                .appendQueryParameter("no_html", "1")
                                .appendQueryParameter("layout", "first");
                        // The report parameters travel as the form-encoded POST body.
                        String query = builder.build().getEncodedQuery();
                        String location = "https://portal.example/";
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
                            // Only the single cookie kept on savedUser is sent; this fragment
                            // keeps no cookie store of its own.
                            if (savedUser != null) {
                                conn.setRequestProperty("Cookie", savedUser.cookie);
                            }
                            // Write the request to the output stream
                            FilterOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(query);
                            writer.flush();
                            writer.close();
                            os.close();

                            conn.connect();

                            // A 301, 302 or 303 makes the loop POST again to the Location header
                            // with the same body and cookie; other statuses end it.
                            int statusCode = conn.getResponseCode();
                            boolean redirect;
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
                                // Error bodies come from getErrorStream when present, otherwise
                                // from the normal input stream; either way the text goes to the
                                // callback.
                                InputStream inStream = conn.getErrorStream();
                                if  (inStream != null) {
                                    content = StreamUtils.readString(inStream);
                                }
                                else {
                                    content = StreamUtils.readString(conn.getInputStream());
                                }
                                // Posted to the main looper because the callback touches views; it
                                // is handed 0 rather than statusCode, since it judges only the
                                // body.
                                new Handler(Looper.getMainLooper()).post(() -> responseCallback.onResponse(content, 0));
                                break;
                            }
                        } // end of loop
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, from a malformed redirect URL to a timeout, yields an empty
                        // body, which the callback reports as an error.
                        new Handler(Looper.getMainLooper()).post(() -> responseCallback.onResponse("", 0));
                    }
                    finally {
                        if (conn != null) {
                            // Disconnects the last connection, whether the loop ended by reading a
                            // body or by an exception.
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

            // Pull-to-refresh repeats the initial request with the same parameters, cookie,
            // redirect handling and parsing, but builds a fresh callback and worker thread each
            // time.
            refreshLayout.setOnRefreshListener(() -> {
                showProgress(true);
                // Parses the same way as the initial callback: clear the table, then read
                // '>'-framed records of eight fields.
                final ResponseCallback refreshCallback = (response, resultCode) -> {
                    //plain text
                    if (response.startsWith(">")) {
                        reportTable.removeAllViews();
                        // As in the initial load, nine characters or fewer means no records.
                        if (response.length() > 9) { // not empty
                            int i = 0;
                            while (i < response.length()) { // parse records
                                int j = response.indexOf("<", i+1);
                                String raw = response.substring(i+1, j);
                                String[] values = raw.split("\\|");
                                i += raw.length() + 2;
                                View row = this.inflater.inflate(R.layout.row_my_report, null);
                                TextView tvId = row.findViewById(R.id.tvId);
                                TextView tvFrom = row.findViewById(R.id.tvFrom);
                                TextView tvTo = row.findViewById(R.id.tvTo);
                                TextView tvPoints = row.findViewById(R.id.tvPoints);
                                TextView tvRating = row.findViewById(R.id.tvRating);
                                TextView tvCreationDate = row.findViewById(R.id.tvCreated);
                                TextView tvAcceptanceDate = row.findViewById(R.id.tvAccepted);
                                TextView tvObject = row.findViewById(R.id.tvObject);
                                tvId.setText(values[0]);
                                tvFrom.setText(values[1]);
                                tvTo.setText(values[2]);
                                tvPoints.setText(values[3]);
                                tvRating.setText(values[4]);
                                tvCreationDate.setText(values[5]);
                                tvAcceptanceDate.setText(values[6]);
                                tvObject.setText(values[7]);
                                reportTable.addView(row, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                            }
                        }
                    } else {
                        if (getActivity() != null) {
                            ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                        }
                    }
                    // Indicators are reset whether parsing succeeded or the error toast was shown.
                    showProgress(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                };
                Thread refreshNetworkThread = new Thread(() -> {
                    if (isNetworkAvailable()) {
                        HttpsURLConnection conn = null;
                        try {
                            Uri.Builder builder = new Uri.Builder()
                                    .appendQueryParameter("option", "com_tranz")
                                    .appendQueryParameter("view", "first")
                                    .appendQueryParameter("no_html", "1")
                                    .appendQueryParameter("layout", "first");
                            String query = builder.build().getEncodedQuery();
                            String location = "https://portal.example/";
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
                                // Sends the saved user's single cookie, as in the initial request.
                                if (savedUser != null) {
                                    conn.setRequestProperty("Cookie", savedUser.cookie);
                                }
                                // Write the request to the output stream
                                FilterOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                                writer.write(query);
                                writer.flush();
                                writer.close();
                                os.close();

                                conn.connect();

                                int statusCode = conn.getResponseCode();
                                boolean redirect;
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
                                    InputStream inStream = conn.getErrorStream();
                                    if  (inStream != null) {
                                        content = StreamUtils.readString(inStream);
                                    }
                                    else {
                                        content = StreamUtils.readString(conn.getInputStream());
                                    }
                                    // Passes 0 as the status, like the initial request, because
                                    // only the body is examined.
                                    new Handler(Looper.getMainLooper()).post(() -> refreshCallback.onResponse(content, 0));
                                    break;
                                }
                            } // end of loop
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed refresh yields an empty body and therefore the error toast.
                            new Handler(Looper.getMainLooper()).post(() -> refreshCallback.onResponse("", 0));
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
                // Each pull starts its own thread. Two pulls in quick succession run two requests,
                // and whichever callback runs last fills the table.
                refreshNetworkThread.start();
            });

            // Back is delegated to the activity's back handling, which needs the fragment to be
            // attached.
            backButton.setOnClickListener(v -> getActivity().onBackPressed());
        }
        return rootView;
    }
}
