package app.ui.ad;

import android.text.Editable;
import android.text.TextWatcher;

import org.zallerix.zdravoe.R;

public class SearchTextWatcher implements TextWatcher {

    public final TransferFragment fragment;
    public SearchTextWatcher(TransferFragment transferFragment){
      fragment = transferFragment;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit, including one made from code, puts the plain ice-blue outline back on the
        // points field and replaces any earlier background.
        fragment.pointsInput.setBackground(fragment.getResources().getDrawable(R.drawable.roundrect_window_iceblue_outline));
    }

    public void afterTextChanged(Editable s) {
    }
}
