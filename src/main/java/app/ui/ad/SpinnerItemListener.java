package app.ui.ad;

import android.view.View;
import android.widget.AdapterView;

import app.client.mobile.models.CategoryItem;

public class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
    public final OfferFragment owner;

    public SpinnerItemListener(OfferFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        OfferFragment.reload(owner, ((CategoryItem) OfferFragment.getGroups(owner).get(position)).id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
