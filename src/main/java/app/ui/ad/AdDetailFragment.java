/*
 * Shows one ad. On first view creation it sends the ad id from the fragment arguments to the
 * server on a background thread, following 301, 302 and 303 redirects itself. It then hands the
 * response body to a callback on the main thread. A body starting with '>' is split into fields
 * and wrapped in an AdData kept in ad, whose values fill the views while the picture loads
 * asynchronously. Pull-to-refresh repeats the same request and parsing, and the buy button passes
 * the loaded ad to MainActivity. Progress and the refresh spinner go on before each request and
 * off again in both the callback and the no-network branch.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;
import org.zallerix.zdravoe.activities.MainActivity;
import app.callbacks.ResponseCallback;
import app.image.AsyncImageLoader;
import app.model.AdData;

// предложение
public class AdDetailFragment extends BaseFragment {

    /**
     * View references are filled once, in onCreateView, and are read later by the callbacks that
     * run on the main thread.
     */
    public Button buyButton;
    public Button backButton;

    public TextView captionView;
    public TextView descriptionView;
    public TextView priceView;
    public TextView memberView;
    public TextView contactView;
    public TextView dateView;
    public CheckBox requiredCheckBox;
    public TextView ratingView;
    public ImageView pictureView;
    public TableRow pictureRow;
    public TextView daysView;
    public TextView placeView;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Stays null until the first response starting with '>' is parsed, and each successful refresh
     * replaces it with a new instance.
     */
    public AdData ad;


    /**
     * This empty constructor is the one Android uses to recreate the fragment, so the ad id has to
     * travel in the arguments bundle and not in a field.
     */
    public AdDetailFragment() {}

    /**
     * Stores the id under the key "id", which onCreateView reads back with
     * getArguments().getString("id").
     */
    public static AdDetailFragment newInstance(String id) {
        Bundle args = new Bundle();
        args.putString("id", id);
        AdDetailFragment frag = new AdDetailFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only when rootView is still null, so the first fetch and all listener
        // setup happen once per fragment; later calls return the cached view without reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_ad_predl, container, false);

            refreshLayout = findView(R.id.srlRefresh);
            captionView = findView(R.id.tvCaption);
            descriptionView = findView(R.id.tvDescription);
            priceView = findView(R.id.tvPrice);
            memberView = findView(R.id.tvMember);
            contactView = findView(R.id.tvContact);
            dateView = findView(R.id.tvDate);
            requiredCheckBox = findView(R.id.cbRequired);
            ratingView = findView(R.id.tvRating);
            pictureView = findView(R.id.ivPicture);
            pictureRow = findView(R.id.trPicture);
            buyButton = findView(R.id.btBuy);
            backButton = findView(R.id.btBack);
            daysView = findView(R.id.tvDays);
            placeView = findView(R.id.tvPlace);

            // Called before the worker thread starts, so whatever it puts in savedUser is in place
            // when the request reads the cookie.
            loadSavedUser();

            final String id = getArguments().getString("id");

            // Turned off again in the response callback or in the no-network branch, whichever
            // runs.
            showProgress(true);

            // Runs on the main thread because the worker posts it through a main-looper Handler.
            // statusCode is always passed as 0 and is not read here.
            final ResponseCallback responseCallback = new ResponseCallback() {
                @Override
                public void onResponse(String response, int statusCode) {
                    // An empty string, which the worker sends after an exception, fails this test
                    // and lands in the error toast.
                    if (response.startsWith(">")) {
                        // The first and last characters are dropped, and the rest is split on a
                        // literal pipe; the backslashes are needed because a bare pipe is regex
                        // alternation. For example, ">a|b|c<" becomes "a|b|c", then the array
                        // {"a","b","c"}. String.split also drops trailing empty fields, so "x|y|"
                        // yields only two elements.
                        ad = new AdData(response.substring(1, response.length() - 1).split("\\|"));

                        // The image is fetched off the main thread, so the text fields below are
                        // set without waiting for it.
                        new AsyncImageLoader(pictureView, pictureRow).execute("https://ads-server.example/images/com_adsmanager/img/" + ad.getPictureId() + "a.jpg");

                        captionView.setText(ad.getCaption());
                        descriptionView.setText(ad.getDescription());
                        priceView.setText(ad.getPrice());
                        memberView.setText(ad.getMember());
                        // Unlike the refresh path, this only ever checks the box and never clears
                        // it.
                        if (!ad.required.equals("")) {
                            requiredCheckBox.setChecked(true);
                        }
                        ratingView.setText(ad.rating);
                        contactView.setText(ad.contact);
                        daysView.setText(ad.days);
                        placeView.setText(ad.place);
                        dateView.setText(ad.date);
                    }else {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Ошибка получения данных", Toast.LENGTH_SHORT).show();
                    }

                    // Reached on both success and error, so the spinner cannot be left running
                    // after a response arrives.
                    showProgress(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            };

            // Network I/O must stay off the main thread. Every UI update from this thread goes
            // through a Handler bound to the main looper.
            Thread t = new Thread(() -> {
                if (isNetworkAvailable()) {
                    HttpsURLConnection urlConnection = null;
                    try {
                        // The parameters are form-encoded into a query string and then sent as the
                        // POST body, not appended to the URL.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("view", "mobile")
                                .appendQueryParameter("layout", "mobile")
                                .appendQueryParameter("no_html", "1")
                                .appendQueryParameter("idx", "6")
                                .appendQueryParameter("no", id);

                        String query = builder.build().getEncodedQuery();

                        boolean redirect = false;
                        String url = "https://ads-server.example/component";

                        // redirects are followed manually
                        do {
                            // Each pass opens a fresh connection to the current url, which starts
                            // as the fixed endpoint and then becomes the previous response's
                            // Location header.
                            urlConnection = (HttpsURLConnection) new URL(url).openConnection();

                            // Timeouts are in milliseconds: 15 seconds to connect and 10 seconds
                            // between reads.
                            urlConnection.setReadTimeout(10000);
                            urlConnection.setConnectTimeout(15000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoInput(true);
                            urlConnection.setUseCaches(false);
                            // Automatic redirects are turned off so the loop below sees each 3xx
                            // itself and can send the POST body again to the new location.
                            urlConnection.setInstanceFollowRedirects(false);
                            urlConnection.setDoOutput(true);

                            // The session cookie is attached on every hop of the redirect loop,
                            // not only the first.
                            if (savedUser != null) {
                                urlConnection.setRequestProperty("Cookie", savedUser.cookie);
                            }

                            // The body has to be written and closed before getResponseCode, which
                            // sends the request and reads the status.
                            BufferedOutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(outputStream, "UTF-8"));
                            writer.write(query);
                            writer.flush();
                            writer.close();
                            outputStream.close();

                            urlConnection.connect();

                            int responseCode = urlConnection.getResponseCode();
                            // Only 301, 302 and 303 count as redirects. Any other code, including
                            // errors, ends the loop and its body is read below.
                            redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP  || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                            // Read on every pass but used only when redirect is true; the
                            // redirected connection is closed before the next one opens.
                            url = urlConnection.getHeaderField("Location");
                            if (redirect) {
                                urlConnection.disconnect();
                            }
                        } while (redirect);

                        final String serverResponse;
                        // getErrorStream returns non-null only when the server answered with an
                        // error status, so error bodies are passed to the callback too and end up
                        // in its error branch.
                        InputStream responseStream = urlConnection.getErrorStream();
                        if (responseStream != null) {
                            serverResponse = StreamUtils.readString(responseStream);
                        } else {
                            responseStream = urlConnection.getInputStream();

                            serverResponse = StreamUtils.readString(responseStream);
                        }

                        // The body is handed to the callback on the main thread because the
                        // callback writes to views.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            responseCallback.onResponse(serverResponse, 0);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, such as a timeout, bad URL or I/O error, is reported as an
                        // empty body, which the callback turns into the error toast.
                        new Handler(Looper.getMainLooper()).post(() -> responseCallback.onResponse("", 0));
                    } finally {
                        // Closes the last connection of the redirect chain whether the request
                        // succeeded or threw.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }else {
                    // With no network the callback is skipped, so this branch resets the progress
                    // and spinner itself before showing the toast.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showProgress(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
                    });
                }
            });
            t.start();

            // Each swipe builds its own callback and thread and reuses the id captured from the
            // arguments. The request and parsing match the initial load.
            refreshLayout.setOnRefreshListener(() -> {
                showProgress(true);

                final ResponseCallback refreshCallback = new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int statusCode) {
                        if (response.startsWith(">")) {
                            ad = new AdData(response.substring(1, response.length() - 1).split("\\|"));

                            new AsyncImageLoader(pictureView, pictureRow).execute("https://ads-server.example/images/com_adsmanager/img/" + ad.getPictureId() + "a.jpg");

                            captionView.setText(ad.getCaption());
                            descriptionView.setText(ad.getDescription());
                            priceView.setText(ad.getPrice());
                            memberView.setText(ad.getMember());
                            // Sets the box both ways, so a refresh whose required field turns
                            // empty clears a previously checked box.
                            requiredCheckBox.setChecked(!ad.required.equals(""));
                            ratingView.setText(ad.rating);
                            contactView.setText(ad.contact);
                            daysView.setText(ad.days);
                            placeView.setText(ad.place);
                            dateView.setText(ad.date);
                        }else {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "Ошибка получения данных", Toast.LENGTH_SHORT).show();
                        }

                        showProgress(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                };

                // A new thread is started per swipe, and nothing here stops overlapping swipes
                // from running requests in parallel.
                new Thread(() -> {
                    if (isNetworkAvailable()) {
                        HttpsURLConnection urlConnection = null;
                        try {
                            Uri.Builder builder = new Uri.Builder()
                                    .appendQueryParameter("view", "mobile")
                                    .appendQueryParameter("layout", "mobile")
                                    .appendQueryParameter("no_html", "1")
                                    .appendQueryParameter("idx", "6")
                                    .appendQueryParameter("no", id);

                            String query = builder.build().getEncodedQuery();

                            boolean redirect = false;
                            String url = "https://ads-server.example/component";

                            // redirects are followed manually
                            do {
                                urlConnection = (HttpsURLConnection) new URL(url).openConnection();

                                urlConnection.setReadTimeout(10000);
                                urlConnection.setConnectTimeout(15000);
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setDoInput(true);
                                urlConnection.setUseCaches(false);
                                urlConnection.setInstanceFollowRedirects(false);
                                urlConnection.setDoOutput(true);

                                if (savedUser != null) {
                                    urlConnection.setRequestProperty("Cookie", savedUser.cookie);
                                }

                                BufferedOutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                                BufferedWriter writer = new BufferedWriter(
                                        new OutputStreamWriter(outputStream, "UTF-8"));
                                writer.write(query);
                                writer.flush();
                                writer.close();
                                outputStream.close();

                                urlConnection.connect();

                                int responseCode = urlConnection.getResponseCode();
                                // Same rule as the initial load: only 301, 302 and 303 loop back
                                // with the Location header as the next url.
                                redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP  || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                                url = urlConnection.getHeaderField("Location");
                                if (redirect) {
                                    urlConnection.disconnect();
                                }
                            } while (redirect);

                            final String serverResponse;
                            InputStream responseStream = urlConnection.getErrorStream();
                            if (responseStream != null) {
                                serverResponse = StreamUtils.readString(responseStream);
                            } else {
                                responseStream = urlConnection.getInputStream();

                                serverResponse = StreamUtils.readString(responseStream);
                            }

                            new Handler(Looper.getMainLooper()).post(() -> {
                                refreshCallback.onResponse(serverResponse, 0);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // As in the initial load, an exception shows up as an empty body and
                            // therefore as the error toast.
                            new Handler(Looper.getMainLooper()).post(() -> refreshCallback.onResponse("", 0));
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            showProgress(false);
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
                        });
                    }
                }).start();
            });

            // Delegates to the activity's own back handling rather than managing the fragment
            // stack here.
            backButton.setOnClickListener(v -> getActivity().onBackPressed());

            // покупать нечего, пока предложение не загружено
            buyButton.setOnClickListener(v -> {
                // The cast requires the hosting activity to be a MainActivity; any other host
                // would throw ClassCastException on click.
                if (ad != null) ((MainActivity) getActivity()).buyAd(ad);
            });
        }

        // On later calls this returns the same view built the first time, with its listeners and
        // loaded data intact.
        return rootView;
    }
}
