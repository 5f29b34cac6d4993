/*
 * Adapts a list of ExtraData entries to rows that show each extra's name and its price, formatted
 * in the booking's currency, next to a remove button. A row is inflated only when there is none to
 * reuse; its text views are cached in a view holder kept in the row's tag, and one
 * ExtraRemoveClickListener serves all rows. Indexed insertion, through the Insertable interface or
 * addExtra, inserts into the backing list and notifies the list view.
 */
package com.dorsavia.android.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nhaarman.listviewanimations.util.Insertable;
import com.ridehail.driver.R;
import com.dorsavia.android.driver.model.ExtraData;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

class ExtrasListAdapter extends ArrayAdapter implements Insertable {
    final ExtrasActivity activity;
    /**
     * Field initializers run after the super constructor, so getContext() is already set when the
     * inflater is created.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());
    private View.OnClickListener clickListener;

    /**
     * Insertable entry point; the object must be an ExtraData, or the cast throws
     * ClassCastException.
     */
    @Override
    public void add(int idx, Object obj) {
        addExtra(idx, (ExtraData)obj);
    }

    @SuppressWarnings({ "unchecked" })
    public ExtrasListAdapter(ExtrasActivity activity, Context context, ArrayList entries) {
        super(context, 0, entries);
        this.activity = activity;
        // A single listener instance serves every row; it identifies the row from the clicked
        // view's tag instead of holding a position.
        this.clickListener = new ExtraRemoveClickListener(this, activity);
    }

    private ExtraViewHolder createViewHolder(View v, ExtraData extra) {
        ExtraViewHolder holder = new ExtraViewHolder();
        holder.titleView = (TextView) v.findViewById(R.id.extrasEntryTitleTextView);
        holder.priceView = (TextView) v.findViewById(R.id.extrasEntryPrice);
        holder.removeButton = (ImageButton) v.findViewById(R.id.extrasEntryRemoveImageButton);
        holder.rootView = v;

        // The holder is stored on the button as well as on the row, so the click listener can
        // reach the row's root view.
        holder.removeButton.setTag(holder);
        holder.removeButton.setOnClickListener(clickListener);

        v.setTag(holder);

        return holder;
    }

    @Override
    public boolean hasStableIds() {
        // ArrayAdapter uses positions as item ids, and positions shift on every insert and remove,
        // so ids are reported as not stable.
        return false;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        View v = cv;
        final ExtraViewHolder holder;
        ExtraData extra = (ExtraData)getItem(position);

        // A null convertView means there is no row to reuse: one is inflated and its holder is
        // built. Otherwise the holder comes from the reused row's tag, and only the two texts are
        // rebound below.
        if (v == null) {
            v = inflater.inflate(R.layout.extras_list_entry, parent, false);
            holder = createViewHolder(v, extra);
        }
        else {
            holder = (ExtraViewHolder) v.getTag();
        }

        holder.titleView.setText(extra.getName());
        holder.priceView.setText(AppUtils.formatPrice(Locale.getDefault(), extra.getValue(),
        		activity.booking.getCurrency()));

        return v;
    }

    public void addExtra(int idx, ExtraData extra) {
        Logger.logDebug("adding, pos=" + idx + ", extra = '"
                + extra.getName() + "'");
        // insert places the extra at idx and shifts later entries; an idx outside 0..size throws
        // IndexOutOfBoundsException from the backing list.
        insert(extra, idx);
        notifyDataSetChanged();
    }
}
