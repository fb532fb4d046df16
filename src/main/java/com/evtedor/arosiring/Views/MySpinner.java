/*
 * Overrides both setSelection overloads so they also call the item-selected listener when the
 * chosen position equals the current one, which the base Spinner does not report.
 */
package com.evtedor.arosiring.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner used as an options menu: choosing the selected item again is reported too.
 */
public class MySpinner extends Spinner {

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Read before super, since afterwards the position always matches.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected)
            reselect(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected)
            reselect(position);
    }

    /**
     * Passes the same arguments a normal selection would: this view, the selected row view, the
     * position and its id.
     */
    private void reselect(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null)
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
}
