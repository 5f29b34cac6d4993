/*
 * Reuses the base dialog's arguments and its title and message setup. Only the layout, the No
 * button and the click handling differ, and the stored type is what the host receives as the
 * action id.
 */
package com.dorsavia.android.driver.fragment.dialogs;

import android.view.View;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.fragment.dialog.ConfirmDialogListener;

/**
 * Confirmation dialog. Its type goes back to the host activity: Yes calls onConfirmed, No
 * calls onConfirmCancelled. The host must implement ConfirmDialogListener.
 */
public class YesNoDialogFragment extends GenericDialogFragment {

    public static YesNoDialogFragment newInstance(Integer eType, String title, String message) {
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        // A temporary GenericDialogFragment is built only for its argument bundle, so both dialogs
        // use the same keys.
        fragment.setArguments(GenericDialogFragment.newInstance(eType, title, message).getArguments());
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_yes_no_fragment;
    }

    @Override
    protected void setupViews(View rootView) {
        super.setupViews(rootView);
        rootView.findViewById(R.id.dialog_button_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int eType = getArguments().getInt("type");
        // The host is cast before dismiss, so a host that is not a ConfirmDialogListener throws
        // while the dialog is still showing.
        ConfirmDialogListener listener = (ConfirmDialogListener) getActivity();
        dismiss();
        // The listener runs after dismiss has been called, so whatever it opens comes after this
        // dialog's removal was requested.
        switch (v.getId()) {
            case R.id.dialog_button_ok:
                listener.onConfirmed(eType);
                break;
            case R.id.dialog_button_cancel:
                listener.onConfirmCancelled(eType);
                break;
        }
    }
}
