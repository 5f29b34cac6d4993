package com.dorsavia.android.driver;

import android.widget.TextView;

/**
 * Views of one entry of the extras spinner, kept in the entry's tag.
 */
class SpinnerViewHolder {
    TextView titleView;
    TextView priceView;
}
