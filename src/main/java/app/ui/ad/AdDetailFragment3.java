/*
 * Shows the purchase screen for one ad. It fills the views from the ad passed in its arguments,
 * fetches the user's spending limit from a server, and lets the user send a buy request with the
 * amount typed into the price field. Each network call runs on a new background thread: it POSTs
 * form data, follows 301/302/303 redirects by hand, reads the body and posts it to the main
 * looper. There a callback parses a reply framed by a leading ">" and one trailing character. The
 * limit fetch runs when the view is created and on each pull-to-refresh, and the buy request runs
 * from the buy button or the keyboard's Done action.
 */
package app.ui.ad;

import app.util.StreamUtils;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ToastUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelEndEvent;

import app.callbacks.ResponseCallback;
import app.model.AdData;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;

public class AdDetailFragment3 extends BaseFragment {

  /**
   * The views are looked up once in onCreateView and then read and written by the callbacks, which
   * run on the main thread.
   */
  public Button backButton, buyButton;
  public TextView customerView, sellerView, limitView, priceView, captionView, descriptionView;
  public SwipeRefreshLayout refreshLayout;
  /**
   * Ad shown on this screen, read back from the "ad" argument. Its seller, price, caption and
   * description fill the views, and its ad number is sent with each buy request.
   */
  public AdData advert;

  /**
   * Stores the ad under the "ad" key as a Serializable, the same key onCreateView reads it back
   * from.
   */
  public static AdDetailFragment3 newInstance(AdData adData) {
    Bundle args = new Bundle();
    args.putSerializable("ad", adData);
    AdDetailFragment3 fragment = new AdDetailFragment3();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The whole setup, including listeners and the first limit request, runs only while rootView
    // is null. A view that was already built is returned unchanged, and no second request is
    // started.
    if (rootView == null) {

      rootView = inflater.inflate(R.layout.fragment_buy, container, false);

      backButton = findView(R.id.btBack);
      refreshLayout = findView(R.id.srlRefresh);
      customerView = findView(R.id.tvCustomer);
      sellerView = findView(R.id.tvSeller);
      limitView = findView(R.id.tvLimit);
      priceView = findView(R.id.etPrice);
      captionView = findView(R.id.tvCaption);
      descriptionView = findView(R.id.tvDescription);
      buyButton = findView(R.id.btBuy);

      // Runs before any request is built, because the request threads read savedUser for the
      // cookie and the buy callbacks read its login.
      loadSavedUser();
      if (getArguments() != null) {
        advert = (AdData) getArguments().getSerializable("ad");
      } else {
        // With no arguments, the activity's back action is triggered instead of reading an ad.
        getActivity().onBackPressed();
      }

      // Progress stays on until the limit callback or the no-network branch below turns it off.
      showProgress(true);
      final ResponseCallback limitCallback = (response, resultCode) -> {
        // Only a reply that starts with ">" is parsed. The empty string that the thread posts
        // after any exception falls through to the error toast.
        if (response.startsWith(">")) {
          // Drops the leading ">" and the last character, then splits on "|", which is escaped
          // because split takes a regex. Fields 0 to 3 are read, so the record must hold at least
          // four fields.
          String record = response.substring(1, response.length() - 1);
          String[] fields = record.split("\\|");
          customerView.setText(fields[0]);
          // The seller text shown skips its first ten characters.
          sellerView.setText(advert.getSeller().substring(10));
          // The ad price is split on single spaces and its second token goes into the editable
          // price field, so "from 150" shows "150". That field's text is later sent as the buy
          // amount.
          String price = advert.getPrice().split(" ")[1];
          priceView.setText(price);
          captionView.setText(advert.getCaption());
          descriptionView.setText(advert.getDescription());
          try {
            // Limit = field 2 + field 1 - field 3, so the record "A|5|10|2" gives 10 + 5 - 2 = 13.
            // If any of the three is not an integer, the shown result falls back to "0", while the
            // formula still prints the raw fields.
            int limit = Integer.parseInt(fields[2]) + Integer.parseInt(fields[1]) - Integer.parseInt(fields[3]);
            price = String.valueOf(limit);
          } catch (Exception e) {
            e.printStackTrace();
            price = "0";
          }
          // The three terms are labelled, in print order, as the user's minimum, points and
          // unapproved amount.
          String limitFormula = fields[2] + " (ваш минимум) + " + fields[1] + " (баллы) - " + fields[3] + " (неутверждённые) = ";
          SpannableStringBuilder ssb = new SpannableStringBuilder(limitFormula + price);
          StyleSpan span = new StyleSpan(Typeface.BOLD);
          // Only the result after the formula is bold. With the record above, the formula ends in
          // "= " and the span covers just the two characters of "13".
          ssb.setSpan(span, limitFormula.length(), limitFormula.length() + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          limitView.setText(ssb);
        } else {
          // The toast is skipped once the fragment has no activity, for example when the reply
          // arrives after the fragment was detached.
          if (getActivity() != null) {
            ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
          }
        }
        showProgress(false);
        if (refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }
      };

      // Network I/O is not allowed on Android's main thread, so the request runs here, and every
      // outcome reaches the UI through a Handler on the main looper.
      new Thread(() -> {
        if (isNetworkAvailable()) {
          HttpsURLConnection urlConnection = null;
          try {
            String postData, urlString;
            int responseCode;
            boolean redirect;

            // Form body for the limit query. idx 9 is what sets it apart from the buy request,
            // which sends idx 10 plus adno and point.
            postData = new Uri.Builder()
                .appendQueryParameter("view", "mobile")
                .appendQueryParameter("layout", "mobile")
                .appendQueryParameter("no_html", "1")
                .appendQueryParameter("idx", "9")
                .build().getEncodedQuery();
            urlString = "https://service.example/component";
            // Host of the first URL. The session cookie is attached only to requests whose host
            // matches it, so a redirect to another host is sent without the cookie.
            String cookieHost = new URL(urlString).getHost();
            // Redirects are followed by hand, re-sending the POST body each time
            while (true) {
              URL url = new URL(urlString);
              urlConnection = (HttpsURLConnection) url.openConnection();
              // Timeouts are in milliseconds: 15 s to connect and 10 s for each read.
              urlConnection.setReadTimeout(10000);
              urlConnection.setConnectTimeout(15000);
              urlConnection.setRequestMethod("POST");
              urlConnection.setDoInput(true);
              urlConnection.setUseCaches(false);
              urlConnection.setInstanceFollowRedirects(false);
              urlConnection.setDoOutput(true);
              if (savedUser != null && cookieHost.equalsIgnoreCase(url.getHost())) {
                urlConnection.setRequestProperty("Cookie", savedUser.cookie);
              }
              // The body is written as UTF-8, and closing the writer ends the request body before
              // the status is read.
              OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
              BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
              writer.write(postData);
              writer.flush();
              writer.close();
              outputStream.close();
              urlConnection.connect();

              // getResponseCode blocks until the server's status line arrives.
              responseCode = urlConnection.getResponseCode();
              redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                  responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                  responseCode == HttpURLConnection.HTTP_SEE_OTHER;
              // Location is read on every pass, but it becomes the next URL only for 301, 302 or
              // 303. Any other status ends the loop, and that last connection stays open for
              // reading.
              urlString = urlConnection.getHeaderField("Location");
              if (redirect) {
                // Each redirected connection is closed before a fresh one is opened for the next
                // URL.
                urlConnection.disconnect();
              }
              if (!redirect) {
                break;
              }
            }

            String responseString;
            // For an error status, HttpURLConnection hands the body out through getErrorStream,
            // which is otherwise null. The callback therefore gets the server's text in both
            // cases.
            InputStream errorStream = urlConnection.getErrorStream();
            if (errorStream != null) {
              responseString = StreamUtils.readString(errorStream);
            } else {
              responseString = StreamUtils.readString(urlConnection.getInputStream());
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // Runs the callback on the main thread, where touching the views is allowed. The
            // result code passed is always 0.
            handler.post(() -> limitCallback.onResponse(responseString, 0));
          } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a timeout or a bad redirect URL, is reported as an empty reply,
            // so the callback shows its error toast and hides progress.
            new Handler(Looper.getMainLooper()).post(() -> limitCallback.onResponse("", 0));
          } finally {
            if (urlConnection != null) {
              // Closes the last connection whether the read succeeded or threw.
              urlConnection.disconnect();
            }
          }
        } else {
          // Without a network no request is made: progress and any refresh spinner are cleared and
          // a no-connection toast is shown.
          Handler handler = new Handler(Looper.getMainLooper());
          handler.post(() -> {
            showProgress(false);
            if (refreshLayout.isRefreshing()) {
              refreshLayout.setRefreshing(false);
            }
            if (getActivity() != null) {
              ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
            }
          });
        }
      }).start();

      // Pressing Done on the keyboard in the price field sends the same buy request as the buy
      // button, with the field's current text as the amount.
      priceView.setOnEditorActionListener((v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          showProgress(true);

          // Splits the framed record on ":" and tests for "ok" before "error", anywhere in the
          // record. The record "ok:Bought" shows "Bought" and leaves the screen when the dialog is
          // dismissed, while "error:Too low" shows "Too low" and stays. Field 1 is the message, so
          // a matching record needs a colon.
          final ResponseCallback buyCallback = (response, resultCode) -> {
            if (response.startsWith(">")) {
              String record = response.substring(1, response.length() - 1);
              String[] fields = record.split(":");
              if (record.contains("ok")) {
                hideKeyboard();
                try {
                  // Logs the successful buy to Answers under the user's login. Any exception there
                  // is caught, so the dialog still appears.
                  Answers.getInstance().logLevelEnd(new LevelEndEvent()
                      .putLevelName(savedUser.login).putScore(1)
                      .putSuccess(true));
                } catch (Exception e) {
                  e.printStackTrace();
                }
                showAlert(fields[1], true);
              } else if (record.contains("error")) {
                showAlert(fields[1], false);
              } else {
                if (getActivity() != null) {
                  ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                }
              }
            } else {
              if (getActivity() != null) {
                ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
              }
            }
            // Progress is hidden on every path, including after the dialog is shown.
            showProgress(false);
          };

          new Thread(() -> {
            if (isNetworkAvailable()) {
              HttpsURLConnection urlConnection = null;
              try {
                String postData, urlString;
                int responseCode;
                boolean redirect;

                // Buy body: idx 10 with the ad number and the amount, taken from the price field's
                // text when the body is built.
                postData = new Uri.Builder()
                    .appendQueryParameter("view", "mobile")
                    .appendQueryParameter("layout", "mobile")
                    .appendQueryParameter("no_html", "1")
                    .appendQueryParameter("idx", "10")
                    .appendQueryParameter("adno", advert.getAdno())
                    .appendQueryParameter("point", priceView.getText().toString())
                    .build().getEncodedQuery();
                urlString = "https://service.example/component";
                // As in the limit request, the cookie is sent only while the host matches the
                // first URL.
                String cookieHost = new URL(urlString).getHost();
                // Redirects are followed by hand, re-sending the POST body each time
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
                  if (savedUser != null && cookieHost.equalsIgnoreCase(url.getHost())) {
                    urlConnection.setRequestProperty("Cookie", savedUser.cookie);
                  }
                  OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                  BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                  writer.write(postData);
                  writer.flush();
                  writer.close();
                  outputStream.close();
                  urlConnection.connect();

                  responseCode = urlConnection.getResponseCode();
                  redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                      responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                      responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                  urlString = urlConnection.getHeaderField("Location");
                  if (redirect) {
                    urlConnection.disconnect();
                  }
                  if (!redirect) {
                    break;
                  }
                }

                String responseString;
                // Error-status bodies are read too, so a server "error:..." reply sent with a 4xx
                // status still reaches the callback.
                InputStream errorStream = urlConnection.getErrorStream();
                if (errorStream != null) {
                  responseString = StreamUtils.readString(errorStream);
                } else {
                  responseString = StreamUtils.readString(urlConnection.getInputStream());
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> buyCallback.onResponse(responseString, 0));
              } catch (Exception e) {
                e.printStackTrace();
                // An exception becomes an empty reply, which the buy callback turns into the
                // generic error toast.
                new Handler(Looper.getMainLooper()).post(() -> buyCallback.onResponse("", 0));
              } finally {
                if (urlConnection != null) {
                  urlConnection.disconnect();
                }
              }
            } else {
              // No refresh spinner is cleared here, because this request is not started from a
              // swipe.
              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(() -> {
                showProgress(false);
                if (getActivity() != null) {
                  ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
                }
              });
            }
          }).start();
        }
        // Returning false leaves the action unconsumed, so the TextView's own Done handling still
        // runs. Other actions do nothing here.
        return false;
      });

      // Pull-to-refresh repeats the limit request with a callback identical to the first one.
      // Every view is filled again from advert and the new reply, which also resets the price
      // field to the ad's price.
      refreshLayout.setOnRefreshListener(() -> {
        showProgress(true);
        final ResponseCallback refreshCallback = (response, resultCode) -> {
          // The same framing and four-field layout apply as in the first limit reply.
          if (response.startsWith(">")) {
            String record = response.substring(1, response.length() - 1);
            String[] fields = record.split("\\|");
            customerView.setText(fields[0]);
            sellerView.setText(advert.getSeller().substring(10));
            String price = advert.getPrice().split(" ")[1];
            priceView.setText(price);
            captionView.setText(advert.getCaption());
            descriptionView.setText(advert.getDescription());
            try {
              // Same derivation as before: minimum + points - unapproved, or "0" if parsing fails.
              int limit = Integer.parseInt(fields[2]) + Integer.parseInt(fields[1]) - Integer.parseInt(fields[3]);
              price = String.valueOf(limit);
            } catch (Exception e) {
              e.printStackTrace();
              price = "0";
            }
            String limitFormula = fields[2] + " (ваш минимум) + " + fields[1] + " (баллы) - " + fields[3] + " (неутверждённые) = ";
            SpannableStringBuilder ssb = new SpannableStringBuilder(limitFormula + price);
            StyleSpan span = new StyleSpan(Typeface.BOLD);
            ssb.setSpan(span, limitFormula.length(), limitFormula.length() + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            limitView.setText(ssb);
          } else {
            if (getActivity() != null) {
              ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
            }
          }
          showProgress(false);
          // Stops the swipe spinner that started this refresh.
          if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
          }
        };

        // Same background flow as the first limit fetch: idx 9, manual redirects, then a post to
        // the main looper.
        new Thread(() -> {
          if (isNetworkAvailable()) {
            HttpsURLConnection urlConnection = null;
            try {
              String postData, urlString;
              int responseCode;
              boolean redirect;

              postData = new Uri.Builder()
                  .appendQueryParameter("view", "mobile")
                  .appendQueryParameter("layout", "mobile")
                  .appendQueryParameter("no_html", "1")
                  .appendQueryParameter("idx", "9")
                  .build().getEncodedQuery();
              urlString = "https://service.example/component";
              String cookieHost = new URL(urlString).getHost();
              // Redirects are followed by hand, re-sending the POST body each time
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
                if (savedUser != null && cookieHost.equalsIgnoreCase(url.getHost())) {
                  urlConnection.setRequestProperty("Cookie", savedUser.cookie);
                }
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                outputStream.close();
                urlConnection.connect();

                responseCode = urlConnection.getResponseCode();
                redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                urlString = urlConnection.getHeaderField("Location");
                if (redirect) {
                  urlConnection.disconnect();
                }
                if (!redirect) {
                  break;
                }
              }

              String responseString;
              InputStream errorStream = urlConnection.getErrorStream();
              if (errorStream != null) {
                responseString = StreamUtils.readString(errorStream);
              } else {
                responseString = StreamUtils.readString(urlConnection.getInputStream());
              }

              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(() -> refreshCallback.onResponse(responseString, 0));
            } catch (Exception e) {
              e.printStackTrace();
              // A failed refresh posts an empty reply, which shows the error toast and stops the
              // spinner.
              new Handler(Looper.getMainLooper()).post(() -> refreshCallback.onResponse("", 0));
            } finally {
              if (urlConnection != null) {
                urlConnection.disconnect();
              }
            }
          } else {
            // Offline refresh clears both progress and the spinner, so the swipe gesture is not
            // left hanging.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
              showProgress(false);
              if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
              }
              if (getActivity() != null) {
                ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
              }
            });
          }
        }).start();
      });

      // The back button hands off to the activity's back handling.
      backButton.setOnClickListener(v -> {
        getActivity().onBackPressed();
      });

      // Sends the buy request with the amount currently in the price field, as the Done action
      // does.
      buyButton.setOnClickListener(v -> {
        showProgress(true);
        // Same parsing as the Done-action callback: "ok" leads to the exit dialog and "error" to a
        // dialog that stays on screen.
        final ResponseCallback buyCallback = (response, resultCode) -> {
          if (response.startsWith(">")) {
            String record = response.substring(1, response.length() - 1);
            String[] fields = record.split(":");
            if (record.contains("ok")) {
              hideKeyboard();
              try {
                Answers.getInstance().logLevelEnd(new LevelEndEvent()
                    .putLevelName(savedUser.login).putScore(1)
                    .putSuccess(true));
              } catch (Exception e) {
                e.printStackTrace();
              }
              showAlert(fields[1], true);
            } else if (record.contains("error")) {
              showAlert(fields[1], false);
            } else {
              if (getActivity() != null) {
                ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
              }
            }
          } else {
            if (getActivity() != null) {
              ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
            }
          }
          showProgress(false);
        };

        // Same network flow as the other buy request, with the same body fields.
        new Thread(() -> {
          if (isNetworkAvailable()) {
            HttpsURLConnection urlConnection = null;
            try {
              String postData, urlString;
              int responseCode;
              boolean redirect;

              postData = new Uri.Builder()
                  .appendQueryParameter("view", "mobile")
                  .appendQueryParameter("layout", "mobile")
                  .appendQueryParameter("no_html", "1")
                  .appendQueryParameter("idx", "10")
                  .appendQueryParameter("adno", advert.getAdno())
                  .appendQueryParameter("point", priceView.getText().toString())
                  .build().getEncodedQuery();
              urlString = "https://service.example/component";
              String cookieHost = new URL(urlString).getHost();
              // Redirects are followed by hand, re-sending the POST body each time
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
                if (savedUser != null && cookieHost.equalsIgnoreCase(url.getHost())) {
                  urlConnection.setRequestProperty("Cookie", savedUser.cookie);
                }
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                outputStream.close();
                urlConnection.connect();

                responseCode = urlConnection.getResponseCode();
                redirect = responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER;
                urlString = urlConnection.getHeaderField("Location");
                if (redirect) {
                  urlConnection.disconnect();
                }
                if (!redirect) {
                  break;
                }
              }

              String responseString;
              InputStream errorStream = urlConnection.getErrorStream();
              if (errorStream != null) {
                responseString = StreamUtils.readString(errorStream);
              } else {
                responseString = StreamUtils.readString(urlConnection.getInputStream());
              }

              Handler handler = new Handler(Looper.getMainLooper());
              handler.post(() -> buyCallback.onResponse(responseString, 0));
            } catch (Exception e) {
              e.printStackTrace();
              new Handler(Looper.getMainLooper()).post(() -> buyCallback.onResponse("", 0));
            } finally {
              if (urlConnection != null) {
                urlConnection.disconnect();
              }
            }
          } else {
            // Offline: only progress is cleared and the no-connection toast is shown.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
              showProgress(false);
              if (getActivity() != null) {
                ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
              }
            });
          }
        }).start();
      });
    }

    // Later calls return the cached view, so its text and listeners are kept.
    return rootView;
  }

  /**
   * Shows the server's message in a modal dialog. exit decides whether closing it also leaves the
   * screen.
   */
  public final void showAlert(String message, boolean exit) {
    // Nothing is shown once the fragment has lost its activity, because the builder needs one as
    // its context.
    if (getActivity() != null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // The dialog is not cancelable, so only the OK button closes it. With exit true, that button
      // also triggers the activity's back action, which is how a successful buy leaves the screen.
      builder.setMessage(message).setCancelable(false).setNegativeButton(getResources().getString(R.string.ok), (dialog, id) -> {
        dialog.cancel();
        if (exit) {
          getActivity().onBackPressed();
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }
}
