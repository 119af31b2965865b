/*
 * Reloads offers when a group is picked in the spinner, passing the id of the group at the chosen
 * position to OfferFragment.reload for the owning fragment; clearing the selection does nothing.
 */
package app.ui.ad;

import android.view.View;
import android.widget.AdapterView;

/**
 * Обработчик выбора группы в спиннере, перезагружаем предложения
 */
public class SpinnerItemListener implements AdapterView.OnItemSelectedListener {

    public final OfferFragment owner;

    public SpinnerItemListener(OfferFragment offerFragment) {
        owner = offerFragment;
    }

    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        OfferFragment.reload(owner, owner.groups.get(pos).id);
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // ничего не делаем
    }

}
