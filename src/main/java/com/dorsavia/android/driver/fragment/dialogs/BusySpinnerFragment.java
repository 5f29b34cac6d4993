package com.dorsavia.android.driver.fragment.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.fragment.base.BaseDialogFragment;

/**
 * Busy spinner shown by BaseActivity while its UI is locked. The spinner stays hidden until the
 * delay passes, so fast responses never show it. It cannot be cancelled: only the unlock that
 * releases the last lock dismisses it.
 */
public class BusySpinnerFragment extends BaseDialogFragment {

    /**
     * Milliseconds before the spinner becomes visible.
     */
    protected int delay = 0;

    public BusySpinnerFragment() {
    }

    public void setDelay(int ms) {
        this.delay = ms;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.busy_spinner_fragment;
    }

    @Override
    protected void setupViews(final View rootView) {
        // Only the spinner itself shows: no dialog frame and no dimming of the screen behind.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (delay > 0) {
            rootView.setVisibility(View.INVISIBLE);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rootView.setVisibility(View.VISIBLE);
                }
            }, delay);
        }
    }
}
