/*
 * A dialog with a title, a message and an OK button. newInstance puts the type, title and message
 * in the arguments, which are kept when the fragment is re-created. setupViews reads the title and
 * message back, and OK dismisses the dialog.
 */
package com.dorsavia.android.driver.fragment.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.fragment.base.BaseDialogFragment;

/**
 * Dialog with a title, a message and an OK button that dismisses it.
 */
public class GenericDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static GenericDialogFragment newInstance(Integer eType, String title, String message) {
        GenericDialogFragment fragment = new GenericDialogFragment();
        Bundle args = new Bundle();
        // eType is unboxed here, so a null type throws NullPointerException. This class never
        // reads the type; YesNoDialogFragment does.
        args.putInt("type", eType);
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_fragment;
    }

    @Override
    protected void setupViews(View rootView) {
        ((TextView) rootView.findViewById(R.id.dialog_title)).setText(getArguments().getString("title"));
        ((TextView) rootView.findViewById(R.id.dialog_body)).setText(getArguments().getString("message"));
        // Only OK is wired here. Subclasses add their own buttons to the same onClick.
        rootView.findViewById(R.id.dialog_button_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
