/*
 * Adapts ExtraData entries to a spinner. The collapsed view and each drop-down row both come from
 * getSpinnerEntryView with one layout. Both show the extra's name, but only drop-down rows show
 * the price, formatted in the booking's currency, while the collapsed view hides it. Rows are
 * reused through a SpinnerViewHolder kept in each row's tag.
 */
package com.dorsavia.android.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.model.ExtraData;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

class ExtrasSpinnerAdapter extends ArrayAdapter {
    final ExtrasActivity activity;

    public ExtrasSpinnerAdapter(ExtrasActivity activity, Context context, int textViewResourceId, ArrayList objects) {
        // Both getView and getDropDownView are overridden to inflate spinner_list_entry, so the
        // resource id passed here is not used to build these views.
        super(context, textViewResourceId, objects);
        this.activity = activity;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getSpinnerEntryView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getSpinnerEntryView(position, convertView, parent, false);
    }

    private View getSpinnerEntryView(int position, View convertView, ViewGroup parent, boolean dropDown) {
        View v = convertView;

        SpinnerViewHolder holder = null;
        // A null convertView means a fresh row is inflated and its two text views are cached in a
        // new holder; a reused row supplies its holder from the tag.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.spinner_list_entry, parent, false);
            holder = new SpinnerViewHolder();

            holder.titleView = (TextView) v.findViewById(R.id.extrasSpinnerTextView);
            holder.priceView = (TextView) v.findViewById(R.id.extrasSpinnerPrice);

            v.setTag(holder);
        }
        else {
            holder = (SpinnerViewHolder) v.getTag();
        }

        ExtraData extra = (ExtraData) getItem(position);
        holder.titleView.setText(extra.getName());

        // Visibility is set on both branches because a reused row keeps whatever visibility it was
        // last given; GONE also drops the price's space from the collapsed spinner.
        if (dropDown) {
            holder.priceView.setVisibility(View.VISIBLE);
            holder.priceView.setText(AppUtils.formatPrice(Locale.getDefault(), extra.getValue(),
            		activity.booking.getCurrency()));
        }
        else {
            holder.priceView.setVisibility(View.GONE);
        }

        return v;
    }
}
