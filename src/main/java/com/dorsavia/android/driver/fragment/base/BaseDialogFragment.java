/*
 * Base for dialogs whose content comes from a subclass: getLayoutId names the layout and
 * setupViews wires the inflated view. onAttach keeps the host, onCreateView inflates and styles
 * the view, removes the title, goes fullscreen and blocks outside-tap cancel before calling
 * setupViews, and onResume sizes the window. On destroy the fragment is handed to LeakCanary's
 * RefWatcher when one exists.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ridehail.driver.R;
import com.squareup.leakcanary.RefWatcher;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.AppUtils;

public abstract class BaseDialogFragment extends DialogFragment
{

    protected BaseActivity activity;

    protected abstract int getLayoutId();
    protected abstract void setupViews(View rootView);

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        this.activity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance)
    {
        View view = getActivity().getLayoutInflater().inflate(getLayoutId(), null);

        view.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.dialog_min_width));

        Window window = getDialog().getWindow();

        // Window.requestFeature only works before the dialog's content is set, so the title is
        // removed here rather than later.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().setCanceledOnTouchOutside(false);

        AppUtils.applyStyles(WebnetApplication.currentInstance(), (ViewGroup)view);
        setupViews(view);

        return view;
    }

    /**
     * Change the size of the dialog on our resume
     */
    @Override
    public void onResume()
    {
        // Both sizes wrap the content, so the minimum width set in onCreateView keeps the dialog
        // from shrinking below dialog_min_width.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WebnetApplication.currentInstance();
        RefWatcher refWatcher = WebnetApplication.getRefWatcher(getActivity());
        if (refWatcher!=null)
            refWatcher.watch(this);
    }

}
