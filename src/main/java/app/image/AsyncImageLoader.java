/*
 * Downloads a bitmap from an HTTPS address on a background thread and shows it in an ImageView
 * inside a table row. doInBackground follows redirects itself and returns null on any failure.
 * onPostExecute runs on the UI thread and either scales the image to the row width and view height
 * or hides the row when no bitmap arrived. Both target views are fixed in the constructor and are
 * used only in onPostExecute.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

    public ImageView imageView;
    public TableRow row;

    public AsyncImageLoader(ImageView view, TableRow row) {
        imageView = view;
        this.row = row;
    }

    @Override
    public Bitmap doInBackground(String... params) {
        boolean redirect = false;
        Bitmap bitmap = null;

        String url = params[0];
        try {
            // Each pass opens one connection, and the loop repeats while the server answers 301,
            // 302 or 303; for example, a 302 leads to a second request at the Location address.
            do {
                redirect = false;
                // The cast means every address, redirect targets included, has to be HTTPS; a
                // plain-HTTP one throws, lands in the catch and yields a null result.
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                urlConnection.setReadTimeout(10000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                // Automatic redirects are off so that the status can be read here and the Location
                // header followed by this loop.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setDoOutput(false);
                int status = urlConnection.getResponseCode();
                switch (status) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        redirect = true;
                }

                if (redirect) {
                    // переходим по адресу перенаправления
                    url = urlConnection.getHeaderField("Location");
                    // The redirect connection is closed before the next pass opens one to the new
                    // address.
                    urlConnection.disconnect();
                } else {
                    InputStream is = urlConnection.getInputStream();
                    // decodeStream returns null for data it cannot decode, and onPostExecute
                    // treats that like a failed download.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    urlConnection.disconnect();
                }
            } while (redirect);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        if (result != null) {
            // до разметки размеров ещё нет: показываем как есть
            Bitmap scaledBitmap = row.getWidth() > 0 && imageView.getMeasuredHeight() > 0
                    ? Bitmap.createScaledBitmap(result, row.getWidth(), imageView.getMeasuredHeight(), true) : result;
            // The scaled size is exactly row width by view height, for example 720×300, so the
            // aspect ratio is not kept.
            imageView.setImageBitmap(scaledBitmap);
        } else {
            // A null result, whether from an exception or from undecodable data, removes the row
            // from the layout entirely.
            row.setVisibility(View.GONE);
        }
    }
}
