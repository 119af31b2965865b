/*
 * Shows the details of one ad. The fragment is created with an ad id, and on its first view
 * creation it starts a background thread that POSTs that id as a form query, following 301, 302
 * and 303 redirects by hand. The response text is posted back to the main thread, where a callback
 * splits it into '|'-separated fields, fills the text views and starts an image load. A swipe to
 * refresh sends the same request again, and the back button defers to the activity. Every outcome,
 * whether data, error, exception or no network, clears the progress indicator and the refresh
 * spinner.
 */
package app.ui.ad;

import app.callbacks.ResponseCallback;
import app.image.AsyncImageLoader;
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
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;

public class AdDetailFragment2 extends BaseFragment {
	/**
	 * These views are bound once in onCreateView and are filled only by the response callbacks,
	 * which run on the main thread.
	 */
	public SwipeRefreshLayout refreshLayout;
	public TextView captionView;
	public TextView descriptionView;
	public TextView priceView;
	public TextView memberView;
	public TextView contactView;
	public TextView dateView;
	public TextView daysView;
	public TextView placeView;
	public ImageView pictureView;
	public TableRow pictureRow;
	public Button backButton;
	
	/**
	 * The id is kept in the arguments Bundle under "id". It is read back both for the first load
	 * and for every refresh.
	 */
	public static AdDetailFragment2 newInstance(String id) {
		Bundle args = new Bundle();
		args.putString("id", id);
		AdDetailFragment2 fragment = new AdDetailFragment2();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)	{
		// The views and the first request are set up only while rootView is null. A later call
		// returns the existing view without fetching again.
		if (rootView == null) {
		rootView = inflater.inflate(R.layout.fragment_ad_spros, container, false);
		refreshLayout = findView(R.id.srlRefresh);
		captionView = findView(R.id.tvCaption);
		descriptionView = findView(R.id.tvDescription);
		priceView = findView(R.id.tvPrice);
		memberView = findView(R.id.tvMember);
		contactView = findView(R.id.tvContact);
		dateView = findView(R.id.tvDate);
		pictureView = findView(R.id.ivPicture);
		pictureRow = findView(R.id.trPicture);
		backButton = findView(R.id.btBack);
		daysView = findView(R.id.tvDays);
		placeView = findView(R.id.tvPlace);
		// This is called before the request thread starts, and that thread reads savedUser to
		// decide whether to send a cookie.
		loadSavedUser();
		final String id = getArguments().getString("id");
		showProgress(true);
		// This runs only through a main-thread Handler post, so touching the views here is
		// allowed. Callers in this class always pass 0 as the status code.
		final ResponseCallback responseCallback = new ResponseCallback() {
			@Override
			public void onResponse(String result, int statusCode) {
				// a valid response is '>' followed by '|'-separated fields
				if (result.startsWith(">")) {
					// The substring drops the leading '>' and the last character before splitting.
					// For example, ">42|Cap|Desc|10|Ann|555|3|Town|d;" gives nine fields, with
					// "42" at index 0 and "d" at index 8.
					String[] fields = result.substring(1, result.length() - 1).split("\\|");
					// Field 0 names the picture: "42" loads the image file ending in 42a.jpg,
					// which is shown in pictureView inside pictureRow.
					new AsyncImageLoader(pictureView, pictureRow).execute("https://adboard.example/images/com_adsmanager/img/" + fields[0] + "a.jpg");
					captionView.setText(fields[1]);
					descriptionView.setText(fields[2]);
					priceView.setText(fields[3]);
					memberView.setText(fields[4]);
					contactView.setText(fields[5]);
					daysView.setText(fields[6]);
					placeView.setText(fields[7]);
					dateView.setText(fields[8]);
				} else
					if (getActivity() != null)
						Toast.makeText(getActivity(), "Ошибка получения данных", Toast.LENGTH_SHORT).show();
				// This line is reached on both the success and the error branch, so progress is
				// always hidden once a response arrives.
				showProgress(false);
				if (refreshLayout.isRefreshing())
					refreshLayout.setRefreshing(false);
			}
		};
		new Thread(new Runnable() {
				public void run() {
					// Without a network, no connection is opened, and the else branch only resets
					// the UI on the main thread.
					if (isNetworkAvailable()) {
						HttpsURLConnection urlConnection = null;
						try {
							// The encoded query becomes the POST body. With id "17" it reads
							// view=mobile&layout=mobile&no_html=1&idx=5&no=17.
							Uri.Builder builder = new Uri.Builder().appendQueryParameter("view", "mobile")
								.appendQueryParameter("layout", "mobile")
								.appendQueryParameter("no_html", "1")
								.appendQueryParameter("idx", "5")
								.appendQueryParameter("no", id);
							String query = builder.build().getEncodedQuery();
							String address = "https://adboard.example/component";
							boolean redirect = false;
							// redirects are followed by hand, posting the query again to the new location
							do {
								redirect = false;
								// Each pass opens a fresh connection to the current address and
								// writes the same query again.
								urlConnection = (HttpsURLConnection) new URL(address).openConnection();
								urlConnection.setReadTimeout(10000);
								urlConnection.setConnectTimeout(15000);
								urlConnection.setRequestMethod("POST");
								urlConnection.setDoInput(true);
								urlConnection.setUseCaches(false);
								// Automatic redirects are turned off so that 3xx codes reach the
								// status check below, which keeps the request a POST with its
								// body.
								urlConnection.setInstanceFollowRedirects(false);
								urlConnection.setDoOutput(true);
								// The cookie is sent only when a saved user exists; otherwise the
								// request goes out without one.
								if (savedUser != null)
									urlConnection.setRequestProperty("Cookie", savedUser.cookie);
								FilterOutputStream os = new BufferedOutputStream(
									urlConnection.getOutputStream());
								BufferedWriter writer = new BufferedWriter(
									new OutputStreamWriter(os, "UTF-8"));
								writer.write(query);
								writer.flush();
								writer.close();
								os.close();
								urlConnection.connect();
								// Reading the response code sends the request and waits for the
								// status line, which decides whether the loop repeats.
								int status = urlConnection.getResponseCode();
								if (status == HttpsURLConnection.HTTP_MOVED_PERM
									|| status == HttpsURLConnection.HTTP_MOVED_TEMP
									|| status == HttpsURLConnection.HTTP_SEE_OTHER) {
									redirect = true;
								}
								// The Location header is read on every pass but is used only when
								// a redirect status sent the loop round again.
								address = urlConnection.getHeaderField("Location");
								if (redirect)
									urlConnection.disconnect();
							} while (redirect);
							final String result;
							// For an error status the error stream carries the body. Either body
							// is passed on, so an error page meets the same '>' test and leads to
							// the error toast unless it starts with '>'.
							InputStream err = urlConnection.getErrorStream();
							if (err != null) {
								result = StreamUtils.readString(err);
							} else
								result = StreamUtils.readString(
									urlConnection.getInputStream());
							new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										responseCallback.onResponse(result, 0);
									}});
						} catch (Exception e) {
							// Any failure while connecting or reading passes an empty string. That
							// fails the '>' test, so the user sees the data-error toast.
							e.printStackTrace();
							new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										responseCallback.onResponse("", 0);
									}});
						} finally {
							// This runs on every exit from the try, which closes the connection
							// left by the last loop pass.
							if (urlConnection != null)
								urlConnection.disconnect();
						}
					} else {
						// The UI reset is posted to the main looper because this code runs on the
						// worker thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									showProgress(false);
									if (refreshLayout.isRefreshing())
										refreshLayout.setRefreshing(false);
									if (getActivity() != null)
										Toast.makeText(getActivity(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
								}
							});
					}
				}}).start();
		// A refresh repeats the whole first load: a new callback, a new thread, the same query and
		// the same redirect handling.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				public void onRefresh() {
					// The id is read again from the arguments, so a refresh always asks for the
					// same ad the fragment was created with.
					final String id = getArguments().getString("id");
					showProgress(true);
					final ResponseCallback refreshCallback = new ResponseCallback() {
						@Override
						public void onResponse(String result, int statusCode) {
							if (result.startsWith(">")) {
								String[] fields =  result.substring(1, result.length() - 1).split("\\|");
								new AsyncImageLoader(pictureView, pictureRow).execute("https://adboard.example/images/com_adsmanager/img/" + fields[0] + "a.jpg");
								captionView.setText(fields[1]);
								descriptionView.setText(fields[2]);
								priceView.setText(fields[3]);
								memberView.setText(fields[4]);
								contactView.setText(fields[5]);
								daysView.setText(fields[6]);
								placeView.setText(fields[7]);
								dateView.setText(fields[8]);
							} else
								if (getActivity() != null)
									Toast.makeText(getActivity(), "Ошибка получения данных", Toast.LENGTH_SHORT).show();
							showProgress(false);
							if (refreshLayout.isRefreshing())
								refreshLayout.setRefreshing(false);
						}
					};
					// Each swipe starts its own thread, and no earlier request is cancelled.
					new Thread(new Runnable() {
						public void run() {
							if (isNetworkAvailable()) {
								HttpsURLConnection urlConnection = null;
								try {
									Uri.Builder builder = new Uri.Builder().appendQueryParameter("view", "mobile")
										.appendQueryParameter("layout", "mobile")
										.appendQueryParameter("no_html", "1")
										.appendQueryParameter("idx", "5")
										.appendQueryParameter("no", id);
									String query = builder.build().getEncodedQuery();
									String address = "https://adboard.example/component";
									boolean redirect = false;
									do {
										redirect = false;
										urlConnection = (HttpsURLConnection) new URL(address).openConnection();
										urlConnection.setReadTimeout(10000);
										urlConnection.setConnectTimeout(15000);
										urlConnection.setRequestMethod("POST");
										urlConnection.setDoInput(true);
										urlConnection.setUseCaches(false);
										urlConnection.setInstanceFollowRedirects(false);
										urlConnection.setDoOutput(true);
										if (savedUser != null)
											urlConnection.setRequestProperty("Cookie", savedUser.cookie);
										FilterOutputStream os = new BufferedOutputStream(
											urlConnection.getOutputStream());
										BufferedWriter writer = new BufferedWriter(
											new OutputStreamWriter(os, "UTF-8"));
										writer.write(query);
										writer.flush();
										writer.close();
										os.close();
										urlConnection.connect();
										int status = urlConnection.getResponseCode();
										if (status == HttpsURLConnection.HTTP_MOVED_PERM
											|| status == HttpsURLConnection.HTTP_MOVED_TEMP
											|| status == HttpsURLConnection.HTTP_SEE_OTHER) {
											redirect = true;
										}
										address = urlConnection.getHeaderField("Location");
										if (redirect)
											urlConnection.disconnect();
									} while (redirect);
									final String result;
									InputStream err = urlConnection.getErrorStream();
									if (err != null) {
										result = StreamUtils.readString(err);
									} else
										result = StreamUtils.readString(
											urlConnection.getInputStream());
									new Handler(Looper.getMainLooper()).post(new Runnable() {
											public void run() {
												refreshCallback.onResponse(result, 0);
											}});
								} catch (Exception e) {
									e.printStackTrace();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
											public void run() {
												refreshCallback.onResponse("", 0);
											}});
								} finally {
									if (urlConnection != null)
										urlConnection.disconnect();
								}
							} else {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
										public void run() {
											showProgress(false);
											if (refreshLayout.isRefreshing())
												refreshLayout.setRefreshing(false);
											if (getActivity() != null)
												Toast.makeText(getActivity(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
										}});
							}
						}}).start();
					}});
		// The back button only delegates to the activity's back handling and keeps no state of its
		// own.
		backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}
		return rootView;
	}
}
