package app.ui.ad;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import app.model.Credentials;
import app.util.StreamUtils;

import org.zallerix.zdravoe.activities.MainActivity;

/**
 * Общее для экранов: разметка, сохранённый пользователь, ожидание, сеть, клавиатура
 */
public class BaseFragment extends Fragment {

    /**
     * Kept across onDestroyView so onCreateView can return the same inflated tree, with its
     * listeners, again.
     */
    public View rootView;
    public Credentials savedUser;
    public SharedPreferences preferences;
    public ProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activity-private preferences. The tests seed the same file through
        // MainActivity.getPreferences.
        preferences = activity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Разметка хранится между показами: отцепляем её, чтобы вставить снова
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view that still has a parent cannot be added to a new container; the framework throws
        // IllegalStateException.
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        return (T) rootView.findViewById(id);
    }

    public void loadSavedUser() {
        savedUser = (Credentials) StreamUtils.deserialize(preferences.getString("user", null));
    }

    /**
     * One dialog per fragment, created on the first show. Hiding works even after detach. The
     * tests treat "created and not showing" as "data arrived".
     */
    public void showProgress(boolean show) {
        if (show && getActivity() != null) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Загрузка...");
            }
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public boolean isNetworkAvailable() {
        MainActivity activity = (MainActivity) getActivity();
        return activity != null && activity.isNetworkAvailable();
    }

    public void hideKeyboard() {
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Null once the fragment is detached. Callbacks check it before touching the UI.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }
}
