package com.dorsavia.android.driver.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ridehail.driver.R;
import com.squareup.leakcanary.RefWatcher;
import com.dorsavia.android.driver.callbacks.LockUnlockUi;
import com.dorsavia.android.driver.fragment.dialogs.GenericDialogFragment;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Abstract fragment class for base fragment interactions.
 * <p/>
 * This fragment takes care of instantiating the UI through
 * {@link #initViews(android.view.View)} and xml binding through
 * {@link #getLayoutResId()}.
 * <p/>
 * Some other default pieces are also available through {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)} such as :
 * <ul>
 * <li>Application handling</li>
 * <li>preference initialization</li>
 * <li>lock/unlock UI</li>
 * </ul>
 */
public abstract class BaseFragment extends Fragment {

    protected SharedPreferences preferences;

    protected WeakReference<Activity> activityRef;

    public WebnetApplication app;

    public BaseActivity activity;

    private View rootView = null;

    /**
     * Attach the fragment to a parent activity.
     * <p/>
     * The activity must implement {@link com.dorsavia.android.driver.callbacks.LockUnlockUi}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Although the check is for LockUnlockUi, the cast below also requires a BaseActivity; any
        // other host throws ClassCastException.
        if (!(activity instanceof LockUnlockUi)) {
            throw new RuntimeException("Host Activity must implement LockUnlockUiInterface");
        }
        this.activity = (BaseActivity) activity;
        // Weak reference read by isActivityVisible. activity and app stay null until attach.
        this.activityRef = new WeakReference<>(this.activity);
        // The application must be a WebnetApplication or this cast fails.
        this.app = (WebnetApplication) this.activity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getParentFragment() == null) {
            Logger.logDebug("This is a root fragment");
        } else {
            Logger.logDebug("This is a nested fragment (or child fragment or fragment in fragment)");
        }

        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(getLayoutResId(), container, false);

        // init UI
        initViews(view);

        // apply styles
        AppUtils.applyStyles(app, (ViewGroup) view);

        // Kept for showRootMessage. It is null before onCreateView runs.
        rootView = view;

        return view;
    }

    /**
     * Init the views that will be used by this fragment.
     * <p/>
     * This method is called from {@link #onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)}
     *
     * @param view is the inflated view that needs to be initialized.
     */
    protected abstract void initViews(View view);

    /**
     * This must return the layout id of your layout, it is used when inflating the view.
     *
     * @return your fragment layout resource id.
     */
    protected abstract int getLayoutResId();

    /**
     * Simple action for destroying a fragment
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        WebnetApplication.getApp();
        // Watches this fragment for leaks after destroy when a watcher is available.
        RefWatcher refWatcher = WebnetApplication.getRefWatcher(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    /**
     * Allows the host activity to lock the screen with a delay,
     * to prevent showing a busy spinner during fast network responses.
     *
     * @param delay the delay (in milliseconds) before showing a busy spinner.
     */
    public void lockActivityUi(int delay) {
        // Uses the host's shared lock counter. Each lock needs exactly one unlockActivity, or the
        // spinner and back-press lock stay on.
        activity.lockUi(delay);
    }

    /**
     * Allows the host activity to lock the ui, a default delay of 1 second is used.
     * A simple begin/end lock is not sufficient since fast event series can
     * cause the end to be called before the begin.
     */
    public void lockActivity() {
        activity.lockUiWithDefaultDelay();
    }

    /**
     * Allows the host activity to unlock the ui, to undo the previously done lock() call.
     * To lock the ui, a simple begin/end lock is not sufficient since fast event series can
     * cause the end to be called before the begin.
     * So for every xLock(), there must
     * be a matching xUnlock() at one point later and then only will the ui be unlocked.
     */
    public void unlockActivity() {
        activity.unlockUi();
    }

    /**
     * Allows for a fragment to show a common error message modal.
     *
     * @param error is the string to display
     */
    public void showErrorMessage(String error) {
        // Uses a null button text.
        showDialog(1, getString(R.string.dialog_error_title), error);
    }

    /**
     * Main call for specific modal presenting error on the UI (blocking).
     *
     * @param eType the type of the dialog.
     * @param title is the title of the dialog.
     * @param text  is the content text of the dialog.
     */
    protected void showDialog(int eType, String title, String text) {
        showDialogWithButton(eType, title, text, null);
    }

    @SuppressLint("NewApi")
    protected void showDialogWithButton(int eType, String title, String text, String buttonText) {
        // Skipped unless the fragment is resumed and visible in a live activity. Showing a
        // DialogFragment after state is saved throws.
        if (isActivityVisible()) {
            GenericDialogFragment fragment = GenericDialogFragment.newInstance(eType, title, text);
            // Lets the dialog send its result back to this fragment.
            fragment.setTargetFragment(this, 0);
            fragment.show(getActivity().getSupportFragmentManager(), "genericdialog");
        }
    }

    /**
     * Returns true if this fragment is added to a visible parent
     * Activity
     */
    @SuppressLint("NewApi")
    public boolean isActivityVisible() {
        boolean activityVisible = false;
        // Returns false when not added, when the weak reference is cleared (that case is also
        // logged), or when the activity is finishing or destroyed.
        if (isAdded()) {
            final Activity activity = activityRef.get();
            if (activity == null) {
                Answers.getInstance().logCustom(new CustomEvent("DEBUG")
                        .putCustomAttribute("msg", "(mWeakReferenceToParentActivity == null) = true, (getActivity() == null) = " +
                            (getActivity() == null))
                );
            } else {
                boolean destroyed = false;
                // isDestroyed exists only from API 18. On older devices the activity is treated as
                // not destroyed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    destroyed = activity.isDestroyed();
                }
                boolean finishing = activity.isFinishing();
                activityVisible = isResumed() && isVisible() && !finishing && !destroyed;
            }
        }
        return activityVisible;
    }

    /**
     * Shows a message in the root view (not in the activity).
     * Callable from within a Fragment even if the Activity is in the background.
     */
    protected void showRootMessage(int viewId, String message) {
        // Targets the fragment's own view, so it works while the activity is in the background.
        // Before onCreateView, rootView is null.
        AppUtils.showMessage(rootView, viewId, message);
    }

}
