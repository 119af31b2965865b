/*
 * Replaces the spinner's own dropdown with a search dialog. Releasing a touch opens an AlertDialog
 * with a text field above a list of the adapter's items whose text contains the query, ignoring
 * case. Picking a row selects that item on the spinner, closes the dialog and hands the item to
 * the click callback. The title and callbacks should be set before the touch, because each release
 * builds a new dialog and stores it in the dialog field.
 */
package org.zallerix.zdravoe.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import app.callbacks.ResultCallback;

/**
 * Спиннер, который по касанию открывает диалог с поиском по своим пунктам
 */
public class SearchableSpinner extends Spinner {

    public String title;
    public OnTouchListener touchListener;
    public ResultCallback clickCallback;
    public AlertDialog dialog;

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnTouchEvent(OnTouchListener listener) {
        touchListener = listener;
    }

    public void setClickCallback(ResultCallback callback) {
        clickCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release acts, and only when an adapter is set.
        if (event.getAction() == MotionEvent.ACTION_UP && getAdapter() != null) {
            // The listener runs only on release and before the dialog opens. Its return value is
            // ignored.
            if (touchListener != null) touchListener.onTouch(this, event);
            showDialog();
        }
        // Returning true for every event consumes all touches, so the default spinner popup never
        // opens.
        return true;
    }

    public void showDialog() {
        // This list is shared with the adapter. filter refills it in place, then
        // notifyDataSetChanged redraws the rows.
        final ArrayList<Object> items = new ArrayList<>();
        final ArrayAdapter<Object> found = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items);
        EditText search = new EditText(getContext());
        search.setHint("Поиск");
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(items, s.toString());
                found.notifyDataSetChanged();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Every string contains the empty query, so the list starts with all items.
        filter(items, "");
        ListView list = new ListView(getContext());
        list.setAdapter(found);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Object item = items.get(position);
            for (int i = 0; i < getAdapter().getCount(); i++) {
                // Matches by identity, not equals, and the loop does not break. If the same
                // instance sits at positions 0 and 2, the selection ends at 2.
                if (getAdapter().getItem(i) == item) setSelection(i);
            }
            // Already set by the time of any click, since the list can be clicked only after the
            // dialog is created and shown.
            dialog.dismiss();
            if (clickCallback != null) clickCallback.onResult(item);
        });
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(search);
        layout.addView(list);
        dialog = new AlertDialog.Builder(getContext()).setTitle(title).setView(layout).create();
        dialog.show();
    }

    /**
     * Пункты спиннера, в тексте которых есть запрос
     */
    public void filter(ArrayList<Object> items, String query) {
        items.clear();
        for (int i = 0; i < getAdapter().getCount(); i++) {
            Object item = getAdapter().getItem(i);
            // Lowercases both sides. The query "ма" matches "Мама" and also "Рома".
            if (item.toString().toLowerCase().contains(query.toLowerCase())) items.add(item);
        }
    }
}
