package com.dorsavia.android.driver;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Views of one row of the extras list, kept in the row's tag and in its remove button's tag.
 */
class ExtraViewHolder {
    TextView titleView;
    TextView priceView;
    ImageButton removeButton;
    View rootView;
}
