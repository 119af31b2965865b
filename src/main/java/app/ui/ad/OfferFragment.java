package app.ui.ad;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.callbacks.ResponseCallback;
import app.ui.model.CategoryItem;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;
import org.zallerix.zdravoe.activities.MainActivity;

import app.util.StreamUtils;
import app.util.ToastUtils;

/**
 * Offer list screen: a group spinner filters a table, and one POST reply carries both the group
 * list and the rows.
 */
public class OfferFragment extends BaseFragment {

    public LayoutInflater inflater;
    public TableLayout contentTable;
    public SwipeRefreshLayout refreshLayout;
    public Spinner groupSpinner;
    public Button backButton;
    public ArrayList<CategoryItem> groups = new ArrayList<>();
    public ArrayAdapter<CategoryItem> groupAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Stored on every call, not only the first, because handleOffers inflates rows with it
        // later.
        this.inflater = inflater;
        
        // The view is built once and reused, so listeners and the initial group item are set up
        // only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_predl,container,false);
            backButton = findView(R.id.btBack);
            contentTable = findView(R.id.tlContent);
            refreshLayout = findView(R.id.srlRefresh);
            groupSpinner = findView(R.id.spGroup);
          
            // добавляем первый пунк - Все категории
            groups.add(new CategoryItem("0", "Все"));
            
            // получаем данные пользователя
            loadSavedUser();

            refreshLayout.setOnRefreshListener(() -> {
              // The group id is read here on the main thread so the worker thread never touches
              // the spinner.
              String selectedGroup = ((CategoryItem) groupSpinner.getSelectedItem()).id;
              showProgress(true);
              ResponseCallback callback = OfferFragment.this::handleOffers;
              new Thread(
                () -> fetchOffers(callback, selectedGroup)
              ).start();
            });
            backButton.setOnClickListener(view -> getHostActivity().onBackPressed());

            groupAdapter = new ArrayAdapter<>(getHostActivity(), R.layout.item_spinner, groups);
            groupSpinner.setAdapter(groupAdapter);

            // когда выбрана другая группа , обрабатываем событие
            groupSpinner.setOnItemSelectedListener(new SpinnerItemListener(this));
        }
        return rootView;
    }
    
    public static void reload(OfferFragment fragment, String selectedGroup) {
        fragment.showProgress(true);
        ResponseCallback callback = (response, responseCode) -> fragment.handleOffers(response, responseCode);
		new Thread(
			new Runnable() {
			  public void run() {
				fragment.fetchOffers(callback,selectedGroup);
			  }
			}
		).start();
    }

    /**
     * Expects ">id,name|id,name<" and then records, each made of one skipped character,
     * '|'-separated fields and a closing '<'. Any reply not starting with '>', including the ""
     * sent on failure, shows the error toast.
     */
    public void handleOffers(String response, int responseCode) {

        // Rows are cleared before the reply is checked, so an error reply leaves the table empty.
        contentTable.removeAllViews();

        if (response.startsWith(">")) {
            // The server's groups replace the whole list, including the initial "Все" item.
            groups.clear();
            // The reply must contain '<' after the groups, or indexOf gives -1 and substring
            // throws.
            int categoriesEnd = response.indexOf("<");
            String[] categories = response.substring(1,categoriesEnd).split("\\|");
            for (int i=0; i<categories.length; i++) {
                // Each entry must be "id,name"; an entry without a comma throws on col[1].
                String[] col = categories[i].split(",");
                groups.add(new CategoryItem(col[0], col[1]));
            }
            groupAdapter.notifyDataSetChanged();
            
            // ipos advances by the field length plus two, for the skipped first character and the
            // '<'. Example: a record starting at 10 with 20 field characters has '<' at 31, and
            // the next record starts at 32.
            for (int ipos = categoriesEnd + 1; ipos < response.length(); ipos = ipos + 1) {
                String responseOffers = response.substring(ipos);
                // Every record must end with '<'; a tail without one throws here.
                String respOffer = responseOffers.substring(1,responseOffers.indexOf("<"));
                // Seven fields are read: id, trust level, caption, rating, description, price and
                // member. split drops trailing empty strings, so an empty member field makes cols
                // too short.
                final String cols[] = respOffer.split("\\|");
                ipos += respOffer.length() + 1;
                View rowView = inflater.inflate(R.layout.row_predl, null);
                TextView tvId = rowView.findViewById(R.id.tvId);
                TextView tvCaption = rowView.findViewById(R.id.tvCaption);
                LinearLayout llCaption = rowView.findViewById(R.id.llCaption);
                TextView tvRating = rowView.findViewById(R.id.tvRating);
                TextView tvDescription = rowView.findViewById(R.id.tvDescription);
                TextView tvPrice = rowView.findViewById(R.id.tvPrice);
                TextView tvMember = rowView.findViewById(R.id.tvMember);
                // The host must be a MainActivity for this cast.
                rowView.setOnClickListener(v -> ((MainActivity)getHostActivity()).openOffer(cols[0]));
                tvId.setText(cols[0]);
                // Trust level "0", "1" or "2" picks the row colour; any other value keeps the
                // layout's backgrounds.
                switch(cols[1]) {
                    case "0":
                        tvId.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                        llCaption.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                        tvDescription.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                        tvPrice.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                        tvMember.setBackgroundColor(getResources().getColor(R.color.not_trusted));
                        break;
                    case "1":
                        tvId.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                        llCaption.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                        tvDescription.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                        tvPrice.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                        tvMember.setBackgroundColor(getResources().getColor(R.color.part_trusted));
                        break;
                    case "2":
                        tvId.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                        llCaption.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                        tvDescription.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                        tvPrice.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                        tvMember.setBackgroundColor(getResources().getColor(R.color.full_trusted));
                        break;
                }

                tvCaption.setText(cols[2]);
                tvRating.setText(cols[3]);
                tvDescription.setText(cols[4]);
                tvPrice.setText(cols[5]);
                tvMember.setText(cols[6]);
                // The row was inflated without a parent, so the table needs explicit params.
                TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
                contentTable.addView(rowView,rowParams);
            }

          } else {
            if (getHostActivity() != null) {
                ToastUtils.show(this, "Ошибка получения данных", Toast.LENGTH_SHORT);
            }
          }
        // Progress stops on both success and error.
        showProgress(false);
        if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
    }
    
    /**
     * Runs on a worker thread and posts the body, or "" on any exception, to the main looper; the
     * code passed is always 0. Offline, the callback is not called.
     */
    public void fetchOffers(ResponseCallback callback, String selectedGroup) {
        if (isNetworkAvailable()) {
            int responseCode = 0;
            HttpsURLConnection conn = null;
            try {
            
                // The body matches RequestFragment's except idx, which is 3 here and 2 there.
                Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("view", "mobile")
                .appendQueryParameter("layout", "mobile")
                .appendQueryParameter("no_html", "1")
                .appendQueryParameter("idx", "3")
                .appendQueryParameter("group", selectedGroup);
                String query = builder.build().getEncodedQuery();
                String location = "https://service.example/component";
                boolean redirected;
                do {
                  redirected = false;
                  URL url = new URL(location);
                  conn = (HttpsURLConnection) url.openConnection();
                  conn.setReadTimeout(10000);
                  conn.setConnectTimeout(15000);
                  conn.setRequestMethod("POST");
                  conn.setDoInput(true);
                  conn.setUseCaches(false);
                  // Redirects are followed by hand, so each 301, 302 or 303 hop repeats the POST
                  // body and cookie.
                  conn.setInstanceFollowRedirects(false);
                  conn.setDoOutput(true);
                  if (savedUser!=null) conn.setRequestProperty("Cookie", savedUser.cookie);
                  FilterOutputStream os = new BufferedOutputStream(conn.getOutputStream());
                  BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                  writer.write(query);
                  writer.flush();
                  writer.close();
                  os.close();
                  conn.connect();
                  responseCode = conn.getResponseCode();
                  if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    redirected = true;
                    // If Location is missing, new URL(null) throws on the next pass, which leads
                    // to the catch block.
                    location = conn.getHeaderField("Location");
                  }
                  if (redirected) conn.disconnect();
                } while (redirected);
                final String resp;
                // An error status body is read from the error stream and parsed like any other
                // reply.
                InputStream errorIn = conn.getErrorStream();
                if (errorIn!=null) {
                  resp = StreamUtils.readString(errorIn);
                } else {
                  resp = StreamUtils.readString(conn.getInputStream());
                }
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> callback.onResponse(resp, 0));

            } catch (Exception e) {
                e.printStackTrace();
                // "" fails the '>' check, so handleOffers shows the error toast.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResponse("", 0));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            // Views can only be changed on the main thread, so this reset is posted.
            mainHandler.post(() -> {
                showProgress(false);
                if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                if (getHostActivity() != null) {
                    ToastUtils.show(this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
                }
            });
        }
    }

}
