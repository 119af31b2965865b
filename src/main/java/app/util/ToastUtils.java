package app.util;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class ToastUtils {

    /**
     * The fragment must still have an activity; callers check that before calling.
     */
    public static void show(Fragment fragment, String text, int duration) {
        Toast.makeText(fragment.getActivity(), text, duration).show();
    }
}
