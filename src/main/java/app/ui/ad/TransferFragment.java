/*
 * Shows a form for sending points to another member. On creation and on each pull-to-refresh it
 * POSTs a list request on a background thread, then parses the reply into a limit line and a
 * spinner of members. The send button checks that a member and a non-zero point count are set,
 * then POSTs a transfer request with the member key, points and comment, and shows the server's
 * message in a dialog. Every request follows 301, 302 and 303 redirects by hand, sends the saved
 * user's cookie when one exists, and hands the reply to the main thread through a Handler.
 * selectedMemberId is shared state: the list callbacks reset it to "0", the spinner click sets it,
 * and the send button reads it.
 */
package app.ui.ad;

import app.util.StreamUtils;

import android.app.AlertDialog;
import android.content.Context;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelEndEvent;

import app.util.ToastUtils;

import app.callbacks.ResponseCallback;
import app.model.MemberItem;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.zallerix.zdravoe.R;
import org.zallerix.zdravoe.utils.SearchableSpinner;

/**
 * rootView, savedUser and helpers such as findView, showProgress, isNetworkAvailable,
 * getHostActivity and hideKeyboard are not declared here and are inherited.
 */
public class TransferFragment  extends BaseFragment {
    
    /**
     * Tapping this layout moves focus to limitText and hides the keyboard, so the inputs lose
     * focus.
     */
    public LinearLayout contentLayout;

    /**
     * The text is parsed as an int on send; a value of 0 or one that does not parse gets a red
     * outline and blocks the request.
     */
    public EditText pointsInput;
    public EditText commentInput;
    
    public Button backButton;
    public Button transferButton;
    
    /**
     * Also serves as the focus target that draws focus away from the inputs when the spinner or
     * the content area is touched.
     */
    public TextView limitText;
    public SearchableSpinner memberSpinner;

    /**
     * "0" is the key of the prompt item at position 0 and is treated like null, meaning no member
     * is chosen yet.
     */
    public String selectedMemberId;
    
    public SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view and all listeners are built only once; later calls return the cached rootView,
        // so the first list request also runs once per view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_transfer, container, false);
            
            backButton = findView(R.id.btBack);
            
            refreshLayout = findView(R.id.srlRefresh);

            limitText = findView(R.id.tvLimit);
            memberSpinner = findView(R.id.spMember);
            transferButton = findView(R.id.btTransfer);
            pointsInput = findView(R.id.etPoints);
            commentInput = findView(R.id.etComment);
            contentLayout = findView(R.id.llContent);
            
            // Runs before the request thread starts, because that thread reads savedUser to set
            // the Cookie header.
            loadSavedUser();
           
            // Отображаем анимацию-ожидание
            showProgress(true);

            // Функция, обрабатывающая ответ сервера на запрос списка доступных пользователей
            final ResponseCallback listCallback = new ResponseCallback() {
                @Override
                public void onResponse(String response, int resultCode) {
                    // A list reply starts with ">", then limit fields joined by "|" up to the
                    // first "<", then member entries. Example: ">x|5|10|2<>7|Ivan<>9|Olga<". An
                    // empty string, which the request thread sends on failure, takes the else
                    // branch.
                    if (response.startsWith(">")) {
                        // Если первый символ ответа равен > — ответ содержит лимит и список участников
                        int separatorIndex = response.indexOf("<");

                        // Лимит для перевода
                        String stringLimit = response.substring(1,separatorIndex);

                        // Indices 1, 2 and 3 are read outside the try below, so the limit part
                        // needs at least four fields; index 0 is not used.
                        String[] splitList = stringLimit.split("\\|");

                        // Максимальный доступный лимит
                        String valueLimit = "0";
                        try {
                            // Total = field 2 + field 1 - field 3; for "x|5|10|2" that is 10 + 5 -
                            // 2 = 13. If any field does not parse, the total stays "0", while the
                            // line still shows the raw fields.
                            valueLimit = String.valueOf(Integer.parseInt(splitList[2]) + Integer.parseInt(splitList[1]) - Integer.parseInt(splitList[3]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        
                        // Отформатированный текст со значениями лимита и коэффициентами
                        String stringToShow = splitList[2] + " (ваш минимум) + " + splitList[1] + " (баллы) - " + splitList[3] + " (неутверждённые) = ";
                        // The bold span starts where stringToShow ends and runs to the end, so
                        // only the total, such as "13", is bold.
                        SpannableStringBuilder ssb = new SpannableStringBuilder(stringToShow + valueLimit);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), stringToShow.length(), stringToShow.length() + valueLimit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        limitText.setText(ssb);

                        // Удаляем ненужное
                        response = response.substring(separatorIndex + 1);
                        
                        // Резервируем память для списка доступных пользователей
                        ArrayList<MemberItem> memberList = new ArrayList<MemberItem>();
                        
                        // Добавляем элемент для приглашения к выбору
                        memberList.add(new MemberItem("0", "Выберите участника"));
                        
                        // Each entry is one skipped character, then "key|name", then "<". For
                        // ">7|Ivan<>9|Olga<": start 0 becomes 1, "<" is at 7, member "7|Ivan",
                        // start becomes 8. Then start 9, "<" is at 15, member "9|Olga", start
                        // becomes 16, which equals the length, so the loop stops.
                        int startPosition = 0;
                        while (startPosition < response.length()) {
                            startPosition++;

                            // Every entry must end with "<". Without one, indexOf returns -1 and
                            // substring throws.
                            int endPosition = response.indexOf("<", startPosition);
                            
                            String member = response.substring(startPosition, endPosition);
                            splitList = member.split("\\|");
                            
                            // Each entry needs a "|" so that splitList[1] exists; the key goes to
                            // the spinner callback and ArrayAdapter shows the item's toString.
                            memberList.add(new MemberItem(splitList[0], splitList[1]));
                            
                            // Moves start onto the "<" that closed this entry; the increment at
                            // the top of the loop then skips one more character.
                            startPosition += member.length() + 1;
                        }
                        
                        // При касании Spinner-а переводим фокус на текст лимита, чтобы убрать его с полей ввода
                        OnTouchListener onTouchListener = new OnTouchListener() {
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                limitText.requestFocus();

                                // Returning false leaves the touch unconsumed, so the spinner
                                // still gets it and opens as usual.
                                return false;
                            }
                        };
                        
                        // Задаём Spinner-у адаптер со списком пользователей
                        ArrayAdapter<MemberItem> memberAdapter = new ArrayAdapter<MemberItem>(getHostActivity(), R.layout.item_spinner, memberList);
                        // The new adapter shows the prompt first, so the choice is reset to match
                        // it; a key kept from before the reload would not match what the spinner
                        // shows.
                        selectedMemberId = "0";
                        memberSpinner.setAdapter(memberAdapter);
                        
                        // Задаём ему имя
                        memberSpinner.setTitle("Выберите участника");
                        
                        // Подключаем описанную выше логику
                        memberSpinner.setOnTouchEvent(onTouchListener);
                        // Stores the tapped item's key and clears the red outline that the send
                        // button sets when no member is chosen.
                        memberSpinner.setClickCallback(item -> {
                            selectedMemberId = ((MemberItem) item).key;
                            
                            // Убираем обводку, которая отображается в случае незаполненного поля
                            memberSpinner.setBackground(getResources().getDrawable(R.drawable.roundrect_window_iceblue_outline));
                        });
                    } else {
                        // Если пришло что-то не то
                        if (getHostActivity() != null) {
                            // The toast is shown only while the fragment is still attached to an
                            // activity.
                            ToastUtils.show(TransferFragment.this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                        }
                    }

                    // Runs on both branches, so the spinner and the pull-to-refresh indicator stop
                    // after any reply, including the empty one sent on failure.
                    showProgress(false);
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            };

            // Если интернет имеется
            Thread getListThread = new Thread(() -> {
                if (isNetworkAvailable()) {
                    HttpsURLConnection connection = null;
                    try {
                        String url = "https://service.example/component";
                        // The encoded query string is sent as the POST body, not in the URL; only
                        // the idx value differs from the transfer request further down.
                        Uri.Builder builder = new Uri.Builder().appendQueryParameter("view",  "mobile").appendQueryParameter("layout",  "mobile").appendQueryParameter("no_html",  "1").appendQueryParameter("idx",  "11");
                        String urlParameters = builder.build().getEncodedQuery();
                        
                        // Redirects are followed by hand: each pass opens a fresh connection,
                        // sends the same body and cookie again, and stops on the first status that
                        // is not a redirect.
                        boolean redirect = true;
                        while (redirect) {
                            // Открываем соединение
                            connection = (HttpsURLConnection) new URL(url).openConnection();
                            connection.setReadTimeout(10000);
                            connection.setConnectTimeout(15000);
                            connection.setRequestMethod("POST");
                            connection.setDoInput(true);
                            connection.setUseCaches( false );
                            // Automatic redirects are off, so the loop below sees 3xx codes itself
                            // and can repeat the POST.
                            connection.setInstanceFollowRedirects(false);
                            connection.setDoOutput(true);

                            // Without a saved user, the request goes out with no cookie.
                            if (savedUser != null) {
                                connection.setRequestProperty("Cookie", savedUser.cookie);
                            }
                            
                            // The body is written before the status is read; opening the output
                            // stream already connects, so the later connect() has no extra effect.
                            OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                            writer.write(urlParameters);
                            writer.flush();
                            writer.close();
                            outputStream.close();
                            
                            connection.connect();

                            int statusCode = connection.getResponseCode();
                            // Only 301, 302 and 303 count as redirects; any other code, errors
                            // included, ends the loop.
                            redirect = statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER;

                            // Получаем куда в итоге нас перенаправит
                            url = connection.getHeaderField("Location");

                            // On a redirect the old connection is closed and the loop goes on with
                            // url set to the Location header. Otherwise url is left unused and the
                            // open connection is read below.
                            if (redirect) {
                                connection.disconnect();
                            } else {
                                break;
                            }
                        }
                        
                        // Получаем поток, через который будем принимать ответ сервера
                        InputStream stream = connection.getErrorStream();
                        final String response;
                        // getErrorStream returns non-null only for error statuses, so an error
                        // body still reaches the callback. Unless it starts with ">", the callback
                        // shows the error toast.
                        if (stream != null) {
                            // Если была ошибка – читаем, что содержит поток ошибок
                            response = StreamUtils.readString(stream);
                        } else {
                            response = StreamUtils.readString(connection.getInputStream());
                        }
                        
                        // Кидаем в основной поток ответ сервера
                        new Handler(Looper.getMainLooper()).post(() -> listCallback.onResponse(response, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure (timeout, bad redirect target, I/O) posts an empty reply, so
                        // the callback shows the error toast and stops the progress display.
                        new Handler(Looper.getMainLooper()).post(() -> listCallback.onResponse("", 0));
                    } finally {
                        // Runs on success and failure alike, so the last connection opened in the
                        // loop is always released.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } else {
                    // Если нет интернета – кидаем тост
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Without a network, the callback never runs, so this block does its
                        // cleanup itself: progress off, refresh indicator off, toast.
                        showProgress(false);

                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }

                        if (getHostActivity() != null) {
                            ToastUtils.show(TransferFragment.this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
                        }
                    });
                }
            });
            // The thread only does network I/O; every view update is posted back to the main
            // looper.
            getListThread.start();
            
            // Each pull starts a new request thread. Its request, parsing and cleanup are the same
            // as the first load above.
            refreshLayout.setOnRefreshListener(() -> {
                // Отображаем анимацию-ожидание
                showProgress(true);

                // Функция, обрабатывающая ответ сервера на запрос списка доступных пользователей
                final ResponseCallback refreshCallback = new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int resultCode) {
                        // Same reply format and parsing as the first load; see the worked trace
                        // there.
                        if (response.startsWith(">")) {
                            // Если первый символ ответа равен > — ответ содержит лимит и список участников
                            int separatorIndex = response.indexOf("<");

                            // Лимит для перевода
                            String stringLimit = response.substring(1,separatorIndex);

                            String[] splitList = stringLimit.split("\\|");

                            // Максимальный доступный лимит
                            String valueLimit = "0";
                            try {
                                // Same total as the first load: field 2 + field 1 - field 3,
                                // falling back to "0" when a field does not parse.
                                valueLimit = String.valueOf(Integer.parseInt(splitList[2]) + Integer.parseInt(splitList[1]) - Integer.parseInt(splitList[3]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Отформатированный текст со значениями лимита и коэффициентами
                            String stringToShow = splitList[2] + " (ваш минимум) + " + splitList[1] + " (баллы) - " + splitList[3] + " (неутверждённые) = ";
                            SpannableStringBuilder ssb = new SpannableStringBuilder(stringToShow + valueLimit);
                            ssb.setSpan(new StyleSpan(Typeface.BOLD), stringToShow.length(), stringToShow.length() + valueLimit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            limitText.setText(ssb);

                            // Удаляем ненужное
                            response = response.substring(separatorIndex + 1);

                            // Резервируем память для списка доступных пользователей
                            ArrayList<MemberItem> memberList = new ArrayList<MemberItem>();

                            // Добавляем элемент для приглашения к выбору
                            memberList.add(new MemberItem("0", "Выберите участника"));

                            // Same walk over "<"-terminated entries, each with one leading
                            // character skipped.
                            int startPosition = 0;
                            while (startPosition < response.length()) {
                                startPosition++;

                                int endPosition = response.indexOf("<", startPosition);

                                String member = response.substring(startPosition, endPosition);
                                splitList = member.split("\\|");

                                memberList.add(new MemberItem(splitList[0], splitList[1]));

                                startPosition += member.length() + 1;
                            }

                            // При касании Spinner-а переводим фокус на текст лимита, чтобы убрать его с полей ввода
                            OnTouchListener onTouchListener = new OnTouchListener() {
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    limitText.requestFocus();

                                    return false;
                                }
                            };

                            // Задаём Spinner-у адаптер со списком пользователей
                            ArrayAdapter<MemberItem> memberAdapter = new ArrayAdapter<MemberItem>(getHostActivity(), R.layout.item_spinner, memberList);
                            // Reset because the refreshed adapter starts on the prompt item again.
                            selectedMemberId = "0";
                            memberSpinner.setAdapter(memberAdapter);

                            // Задаём ему имя
                            memberSpinner.setTitle("Выберите участника");

                            // Подключаем описанную выше логику
                            memberSpinner.setOnTouchEvent(onTouchListener);
                            memberSpinner.setClickCallback(item -> {
                                selectedMemberId = ((MemberItem) item).key;

                                // Убираем обводку, которая отображается в случае незаполненного поля
                                memberSpinner.setBackground(getResources().getDrawable(R.drawable.roundrect_window_iceblue_outline));
                            });
                        } else {
                            // Если пришло что-то не то
                            if (getHostActivity() != null) {
                                ToastUtils.show(TransferFragment.this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                            }
                        }

                        // Ends both the progress display and the pull-to-refresh animation started
                        // by this gesture.
                        showProgress(false);
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                };

                // Если интернет имеется
                Thread refreshThread = new Thread(() -> {
                    if (isNetworkAvailable()) {
                        HttpsURLConnection connection = null;
                        try {
                            String url = "https://service.example/component";
                            // The same list request as the first load, with identical parameters.
                            Uri.Builder builder = new Uri.Builder().appendQueryParameter("view",  "mobile").appendQueryParameter("layout",  "mobile").appendQueryParameter("no_html",  "1").appendQueryParameter("idx",  "11");
                            String urlParameters = builder.build().getEncodedQuery();

                            boolean redirect = true;
                            // Same manual redirect loop, resending the POST body and cookie on
                            // each hop.
                            while (redirect) {
                                // Открываем соединение
                                connection = (HttpsURLConnection) new URL(url).openConnection();
                                connection.setReadTimeout(10000);
                                connection.setConnectTimeout(15000);
                                connection.setRequestMethod("POST");
                                connection.setDoInput(true);
                                connection.setUseCaches( false );
                                connection.setInstanceFollowRedirects(false);
                                connection.setDoOutput(true);

                                if (savedUser != null) {
                                    connection.setRequestProperty("Cookie", savedUser.cookie);
                                }

                                OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                                writer.write(urlParameters);
                                writer.flush();
                                writer.close();
                                outputStream.close();

                                connection.connect();

                                int statusCode = connection.getResponseCode();
                                redirect = statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER;

                                // Получаем куда в итоге нас перенаправит
                                url = connection.getHeaderField("Location");

                                if (redirect) {
                                    connection.disconnect();
                                } else {
                                    break;
                                }
                            }

                            // Получаем поток, через который будем принимать ответ сервера
                            InputStream stream = connection.getErrorStream();
                            final String response;
                            if (stream != null) {
                                // Если была ошибка – читаем, что содержит поток ошибок
                                response = StreamUtils.readString(stream);
                            } else {
                                response = StreamUtils.readString(connection.getInputStream());
                            }

                            // Кидаем в основной поток ответ сервера
                            new Handler(Looper.getMainLooper()).post(() -> refreshCallback.onResponse(response, 0));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On failure the callback gets "" and shows the error toast.
                            new Handler(Looper.getMainLooper()).post(() -> refreshCallback.onResponse("", 0));
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } else {
                        // Если нет интернета – кидаем тост
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // No callback runs on this path, so the refresh indicator is cleared
                            // here.
                            showProgress(false);

                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }

                            if (getHostActivity() != null) {
                                ToastUtils.show(TransferFragment.this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                });
                refreshThread.start();
            });

            // getHostActivity is called without a null check here, unlike at the toasts.
            backButton.setOnClickListener(v -> {
                // По нажатию на кнопку «Назад» возвращаемся назад
                getHostActivity().onBackPressed();
            });
            
            // Checks all fields first, marking every problem at once, and only then sends the
            // request.
            transferButton.setOnClickListener(v -> {
                // Флаг, показывающий, что все необходимые поля заполнены
                boolean formIsComplete = true;
                
                // Проверяем, выбрал ли пользователь получателя из доступных или оставил приглашение к выбору
                if (selectedMemberId == null || selectedMemberId.equals("0")) {
                    // The spinner gets a red outline; the click callback clears it once a member
                    // is chosen.
                    formIsComplete = false;
                    memberSpinner.setBackground(getResources().getDrawable(R.drawable.roundrect_window_red_outline));
                } else {
                    memberSpinner.setBackground(getResources().getDrawable(R.drawable.roundrect_window_iceblue_outline));
                }
                
                // Количество переводимых баллов
                int points = 0;
                try {
                    // Empty or non-numeric text throws NumberFormatException, which is ignored, so
                    // points stays 0.
                    points = Integer.parseInt(pointsInput.getText().toString());
                } catch (Exception ignored){}
                
                // Zero and unparsable input land here. A negative value such as "-5" skips this
                // branch and gets the normal outline.
                if (points == 0) {
                    // Подсвечиваем красным поле для ввода количества баллов
                    pointsInput.setBackground(getResources().getDrawable(R.drawable.roundrect_window_red_outline));
                    pointsInput.requestFocus();
                    
                    // Автоматически вызываем клавиатуру
                    try {
                        ((InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(pointsInput, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    formIsComplete = false;
                } else {
                    // Если поле заполнено – убираем обводку
                    pointsInput.setBackground(getResources().getDrawable(R.drawable.roundrect_window_iceblue_outline));
                }
                
                // The points > 0 test stops negatives: "-5" passes the check above yet sends no
                // request and shows no message.
                if (formIsComplete && points > 0) {
                    // Форматируем количество баллов
                    String pointsValue = String.valueOf(points);
                    
                    // Отображаем анимацию-ожидание
                    showProgress(true);
                    
                    // Функция, обрабатывающая ответ сервера на запрос перевода баллов
                    final ResponseCallback transferCallback = new ResponseCallback() {
                        @Override
                        public void onResponse(String response, int resultCode) {
                            // A transfer reply starts with ">". The first and last characters are
                            // stripped, then the rest is split at ":". Example: ">ok:Done<"
                            // becomes "ok:Done", then ["ok", "Done"], then a success dialog
                            // reading "Done".
                            if (response.startsWith(">")) {
                                // Если первый символ ответа равен > — тут содержится сообщение об ошибке или подтверждение успеха
                                // Удаляем из ответа руководящие символы < и >
                                response = response.substring(1, response.length() - 1);
                                // The message is taken from index 1, so a reply with "ok" or
                                // "error" must have text after a ":". Without it, reading
                                // splitList[1] throws.
                                String[] splitList = response.split(":");
                                // "ok" is tested before "error", so a reply containing both takes
                                // the success branch.
                                if (response.contains("ok")) {
                                    hideKeyboard();
                                    try {
                                        // Wrapped in try so that a null savedUser or a logging
                                        // failure cannot stop the success dialog.
                                        Answers.getInstance().logLevelEnd(new LevelEndEvent().putLevelName(savedUser.login).putScore(1).putSuccess(true));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // finish is true, so closing the dialog also leaves this
                                    // screen.
                                    showMessage(splitList[1], true);
                                } else if (response.contains("error")) {
                                    // finish is false: the dialog closes and the form stays filled
                                    // in for another try.
                                    showMessage(splitList[1], false);
                                } else {
                                    if (getHostActivity() != null) {
                                        ToastUtils.show(TransferFragment.this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                                    }
                                }
                            } else {
                                if (getHostActivity() != null) {
                                    ToastUtils.show(TransferFragment.this, "Ошибка получения данных", Toast.LENGTH_SHORT);
                                }
                            }
                            // Runs after every reply, but there is no refresh indicator to clear
                            // on this path.
                            showProgress(false);
                        }
                    };

                    // Если интернет имеется
                    Thread transferThread = new Thread(() -> {
                        if (isNetworkAvailable()) {
                            HttpsURLConnection connection = null;
                            try {
                                String url = "https://service.example/component";
                                // Besides idx, the body carries the chosen member key, the points
                                // as a string and the comment. The comment is read on this
                                // background thread when the thread runs.
                                Uri.Builder builder = new Uri.Builder().appendQueryParameter("view",  "mobile").appendQueryParameter("layout",  "mobile").appendQueryParameter("no_html",  "1").appendQueryParameter("idx",  "12").appendQueryParameter("user", selectedMemberId).appendQueryParameter("points", pointsValue).appendQueryParameter("comment", commentInput.getText().toString());
                                String urlParameters = builder.build().getEncodedQuery();

                                boolean redirect = true;
                                // Same manual redirect loop as the list request, repeating the
                                // transfer body on each 3xx hop.
                                while (redirect) {
                                    // Открываем соединение
                                    connection = (HttpsURLConnection) new URL(url).openConnection();
                                    connection.setReadTimeout(10000);
                                    connection.setConnectTimeout(15000);
                                    connection.setRequestMethod("POST");
                                    connection.setDoInput(true);
                                    connection.setUseCaches( false );
                                    connection.setInstanceFollowRedirects(false);
                                    connection.setDoOutput(true);

                                    if (savedUser != null) {
                                        connection.setRequestProperty("Cookie", savedUser.cookie);
                                    }

                                    OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
                                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                                    writer.write(urlParameters);
                                    writer.flush();
                                    writer.close();
                                    outputStream.close();

                                    connection.connect();

                                    int statusCode = connection.getResponseCode();
                                    redirect = statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER;

                                    // Получаем куда в итоге нас перенаправит
                                    url = connection.getHeaderField("Location");

                                    if (redirect) {
                                        connection.disconnect();
                                    } else {
                                        break;
                                    }
                                }

                                // Получаем поток, через который будем принимать ответ сервера
                                InputStream stream = connection.getErrorStream();
                                final String response;
                                if (stream != null) {
                                    // Если была ошибка – читаем, что содержит поток ошибок
                                    response = StreamUtils.readString(stream);
                                } else {
                                    response = StreamUtils.readString(connection.getInputStream());
                                }

                                // Кидаем в основной поток ответ сервера
                                new Handler(Looper.getMainLooper()).post(() -> transferCallback.onResponse(response, 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An empty reply makes the callback show the error toast and stop
                                // progress.
                                new Handler(Looper.getMainLooper()).post(() -> transferCallback.onResponse("", 0));
                            } finally {
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }
                        } else {
                            // Если нет интернета – кидаем тост
                            new Handler(Looper.getMainLooper()).post(() -> {
                                // Only progress needs stopping here, since sending is not tied to
                                // the refresh indicator.
                                showProgress(false);
                                if (getHostActivity() != null) {
                                    ToastUtils.show(TransferFragment.this, "Нет подключения к интернету", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    });
                    // One thread per tap; the button stays clickable while a request is in flight.
                    transferThread.start();
                }
            });
            
            // Действия при изменении количества переводимых баллов
            pointsInput.addTextChangedListener(new SearchTextWatcher(this));

            // Moving focus to limitText takes it off the inputs before the keyboard is hidden.
            contentLayout.setOnClickListener(v -> {
                // Снимаем фокус с поля для ввода количества баллов
                limitText.requestFocus();

                // Убираем клавиатуру
                hideKeyboard();
            });
        }
        // Returns the cached view on later calls, without rebinding listeners.
        return rootView;
    }
    
    /**
     * Отображает пользователю сообщение; если finish, после закрытия диалога возвращается назад
     */
    public final void showMessage(String message, final boolean finish) {
        // Does nothing when the fragment is detached, so a late reply after leaving the screen
        // shows no dialog.
        if (getHostActivity() != null) {
            // Создаём диалог
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            // Not cancelable: back or an outside tap cannot dismiss it, so the OK button is the
            // only way out. When finish is true, that button also triggers back navigation.
            builder.setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.ok), (dialog, id) -> {
                        // При нажатии закрываем диалог
                        dialog.cancel();
                        // Либо прекращаем процесс
                        if (finish) {
                            // Возвращаемся назад
                            getHostActivity().onBackPressed();
                        }
                    });
            // create() builds the dialog from the builder and show() displays it at once on the
            // calling (main) thread.
            builder.create().show();
        }
    }
}
