package app.ui.ad;

import android.view.View;
import android.widget.AdapterView;

/**
 * Обработчик выбора группы в спиннере, перезагружаем спрос
 */
public class OfferGroupSelectListener implements AdapterView.OnItemSelectedListener {

    /**
     * Bound to RequestFragment, whose groups list this listener indexes.
     */
    public final RequestFragment fragment;

    public OfferGroupSelectListener(RequestFragment requestFragment) {
        fragment = requestFragment;
    }

    /**
     * The position indexes groups, the list the adapter displays. The spinner also reports its
     * first selection, which starts the initial load.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        RequestFragment.reload(fragment, fragment.groups.get(position).id);
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // ничего не делаем
    }

}
