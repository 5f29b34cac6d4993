/*
 * Serves as the common parent of the app's activities. On create it logs a lifecycle event, drops
 * the title bar, loads default preferences and keeps the screen on. On resume and pause it
 * registers with the EventBus, updates a shared resumed flag and adjusts the application's active
 * count. A counted UI lock ties lockUi and unlockUi to a single busy spinner fragment and to
 * back-button handling, all guarded by synchronizing on the activity. The other helpers wrap
 * fragment replacement, dialog fragments, a floating Dialog, view utilities and a Google Play
 * services resolution handler.
 */
package com.dorsavia.android.driver.core;

import android.app.Dialog;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.ridehail.driver.R;
import com.squareup.leakcanary.RefWatcher;
import com.dorsavia.android.driver.LockActivity;
import com.dorsavia.android.driver.callbacks.LockUnlockUi;
import com.dorsavia.android.driver.fragment.dialogs.BusySpinnerFragment;
import com.dorsavia.android.driver.fragment.dialogs.GenericDialogFragment;
import com.dorsavia.android.driver.fragment.dialogs.YesNoDialogFragment;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

import helpers.AlertHelper;
import helpers.LogTags;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseActivity extends FragmentActivity implements LockUnlockUi {

    /**
     * Default shared preferences, set in onCreate; null until then.
     */
    protected SharedPreferences preferences;

    /**
     * Spinner currently on screen, or null; set only by showBusySpinner and cleared by
     * hideBusySpinner, both while holding the activity's monitor.
     */
    protected BusySpinnerFragment busySpinner = null;

    /**
     * Number of lockUi calls not yet matched by unlockUi. The spinner belongs to the period while
     * this is above zero, and unlockUi never lets it stay below zero.
     */
    protected AtomicInteger lockUiCounter = new AtomicInteger(0);

    /**
     * This is the default onCreate method, that should be called from every Activity
     * child class.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tag = LogTags.getTag(this.getClass());
        Answers.getInstance().logCustom(
                new CustomEvent(tag).putCustomAttribute("lifecycle", "onCreate()"));
        // Window features must be requested before any content view is set, so this runs here,
        // ahead of the subclass's setContentView call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Subclasses return false from keepScreenOn to let the display sleep.
        if (keepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Styles are applied right after inflation, so every layout set by resource id gets them;
        // the View-based setContentView overloads do not pass through here.
        applyStylesToContent();
    }

    protected boolean keepScreenOn() {
        return true;
    }

    /**
     * Shared by all activities in the process: onResume sets it and onPause clears it. The
     * outgoing activity pauses before the incoming one resumes, so switching between two
     * activities leaves it true.
     */
    protected static volatile boolean resumed = false;

    public static boolean isAnyActivityResumed() {
        return resumed;
    }

    /**
     * This is the default onResume method that should be called from every activity's
     * child class method.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String tag = LogTags.getTag(this.getClass());
        Answers.getInstance().logCustom(
                new CustomEvent(tag).putCustomAttribute("lifecycle", "onResume()"));
        // Paired with decrementActiveCount in onPause, so the application's count rises and falls
        // once per resume/pause cycle.
        WebnetApplication.getApp().incrementActiveCount();
        // The check prevents a second registration if onResume runs again without a matching
        // unregister.
        if (!(EventBus.getDefault().isRegistered(this))) {
            EventBus.getDefault().register(this);
        }
        // While the application reports an activity launch in progress, each resume starts
        // LockActivity again through resumeLock.
        if (isLockActive()) {
            resumeLock();
        }
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Pausing releases one lock level. With two outstanding locks the counter drops to 1 and
        // the spinner stays; with one lock it reaches 0 and the spinner is hidden.
        unlockUi();
        WebnetApplication.getApp().decrementActiveCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebnetApplication.getApp();
        RefWatcher refWatcher = WebnetApplication.getRefWatcher(this);
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

    /**
     * Returning false makes the back key do nothing on this activity.
     */
    protected boolean isBackEnabled() {
        return true;
    }

    /**
     * Returning false lets back work even while the UI is locked.
     */
    protected boolean isBackPressLocked() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isBackEnabled()) {
            if (isBackPressLocked()) {
                synchronized (this) {
                    // Back is swallowed while any lock is outstanding, for example a counter of 1
                    // during a request. It works again once unlockUi brings the counter back to 0.
                    if (lockUiCounter.get() <= 0) {
                        super.onBackPressed();
                    }
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Reads the application's activity-launching flag; onResume uses it to decide whether to start
     * LockActivity again.
     */
    protected boolean isLockActive() {
        return WebnetApplication.getApp().isActivityLaunching();
    }

    /**
     * To lock the ui, a simple begin/end lock is not sufficient since
     * fast event series can cause the end to be called before the
     * begin.
     * So for every xLock(), there must
     * be a matching xUnlock() at one point later and then only will the ui be unlocked.
     *
     * @param delay the delay (in milliseconds) before showing a busy spinner.
     */
    @Override
    public void lockUi(int delay) {
        Logger.logDebug("lock, mLockUiCounter = " + lockUiCounter + ", delay = " + delay);
        synchronized (this) {
            // Only the 0 to 1 step shows the spinner. Two nested locks take the counter to 2 and
            // show one spinner, which is hidden only after the second unlock returns the counter
            // to 0. The synchronized block keeps this check and the spinner display atomic against
            // a concurrent unlockUi.
            if (lockUiCounter.getAndIncrement() == 0) {
                showBusySpinner(delay);
            }
        }
    }

    @Override
    public void lockUiWithDefaultDelay() {
        lockUi(1000);
    }

    @Override
    public void unlockUi() {
        Logger.logDebug("unlock, mLockUiCounter = " + lockUiCounter.get());
        synchronized (this) {
            // An unmatched unlock would push the counter negative, and the next lock would then
            // miss the 0 to 1 step that shows the spinner. For example, an unlock at 0 gives -1,
            // which is reset to 0; hideBusySpinner then only logs, because no spinner exists.
            if (lockUiCounter.decrementAndGet() < 0) {
                lockUiCounter.set(0);
            }
            if (lockUiCounter.get() == 0) {
                hideBusySpinner();
            } else {
                Logger.logDebug("unlock, wasn't 0, now mLockUiCounter = " + lockUiCounter.get());
            }
        }
    }

    /**
     * Aliases for taking one lock level and releasing one; calls must be paired just like lockUi
     * and unlockUi.
     */
    public void showProgress() {
        lockUiWithDefaultDelay();
    }

    public void hideProgress() {
        unlockUi();
    }

    private void showBusySpinner(int delay) {
        try {
            // When AlertHelper reports that the activity can no longer show UI, no spinner
            // appears, although lockUi has already incremented the counter.
            if (!(AlertHelper.canShow(this))) {
                Logger.logDebug("cannot show (anymore)");
                return;
            }
            synchronized (this) {
                if (busySpinner != null) {
                    Logger.logDebug("spinner already activated");
                } else {
                    // The reference is kept so hideBusySpinner() can dismiss this exact spinner. The delay
                    // keeps it hidden during fast responses.
                    busySpinner = new BusySpinnerFragment();
                    busySpinner.setDelay(delay);
                    busySpinner.show(getSupportFragmentManager(), "busy_spinner");
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so lockUi returns normally even if the fragment could not
            // be shown.
            Logger.logErrorDetail("Error in showing a busy spinner", e.getMessage());
        }
    }

    private void hideBusySpinner() {
        try {
            synchronized (this) {
                if (busySpinner != null) {
                    busySpinner.dismiss();
                    // Clearing the reference lets the next 0 to 1 lock create a fresh spinner.
                    busySpinner = null;
                } else {
                    Logger.logDebug("mBusySpinner == null");
                }
            }
        } catch (Exception e) {
            Logger.logErrorDetail("Error in hiding a busy spinner", e.getMessage());
        }
    }

    protected void applyStylesToContent() {
        // android.R.id.content is the frame that holds the layout, so its first child is the root
        // view just set by setContentView.
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        applyStyles(root);
    }

    /**
     * Attempts to apply styles based on theme names.
     * Activities override this to apply selectively (ie: not for all fields)
     *
     * @param parent Root view to apply style from.
     */
    protected void applyStyles(ViewGroup parent) {
        AppUtils.applyStyles(this, parent);
    }

    /**
     * Runs on resume while the lock is on (LockActivity left without unlocking): shows it again.
     * The lock's own screens (LockActivity, PinActivity) and the splash do not.
     */
    public void resumeLock() {
        ActivityLauncher.start(this, LockActivity.class);
    }

    protected void showFragment(BaseFragment fragment) {
        showFragmentOptionalBack(fragment, true);
    }

    protected void showFragmentOptionalBack(BaseFragment fragment, boolean hasBackButton) {
        // Plain fragment navigation always targets R.id.fragment_container with the tag
        // "fragment", so the activity's layout must contain that container.
        replaceFragment(fragment, hasBackButton, R.id.fragment_container, "fragment");
    }

    protected void replaceFragment(BaseFragment fragment, boolean hasBackButton, int id, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(id, fragment, tag);
        if (hasBackButton) {
            // With a back-stack entry, back pops this replacement and restores the previous
            // fragment. Without one, back leaves the activity, subject to the lock check in
            // onBackPressed.
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    public void showErrorDialog(Integer messageId) {
        // The type value is passed unchanged to GenericDialogFragment, which decides what it
        // means.
        Integer eType = 1;
        showErrorDialogRes(eType, R.string.dialog_error_title, messageId);
    }

    public void showErrorDialogRes(Integer eType, Integer titleId, Integer messageId) {
        String title = getString(titleId);
        String message = getString(messageId);
        showErrorDialogText(eType, title, message);
    }

    public void showErrorDialogText(Integer eType, String title, String message) {
        showGenericDialog(eType, title, message, null);
    }

    public void showGenericDialog(Integer eType, String title, String message, String buttonText) {
        // When the activity cannot show UI, the message is dropped rather than queued.
        if (AlertHelper.canShow(this)) {
            GenericDialogFragment fragment = GenericDialogFragment.newInstance(eType, title, message);
            fragment.show(getSupportFragmentManager(), "genericdialog");
        }
    }

    public void showConfirmDialog(Integer eType, Integer messageId) {
        showConfirmDialogRes(eType, R.string.dialog_confirmation_title, messageId);
    }

    public void showConfirmDialogRes(Integer eType, Integer titleId, Integer messageId) {
        String title = getString(titleId);
        String message = getString(messageId);
        showYesNoDialog(eType, title, message);
    }

    public void showYesNoDialog(Integer eType, String title, String message) {
        if (AlertHelper.canShow(this)) {
            YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(eType, title, message);
            dialog.show(getSupportFragmentManager(), "genericyesnodialog");
        }
    }

    /**
     * Method to create a dialog that floats over the current activity
     *
     * @return the new dialog (or null if not done)
     */
    public Dialog createDialog(Integer eType, String title, String message, String okText, final View.OnClickListener acknowledge) {
        // Returns null both when the activity cannot show UI and when building or showing the
        // dialog throws, so callers must handle null.
        try {
            if (!(AlertHelper.canShow(this))) {
                return null;
            }
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_fragment);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_body)).setText(message);
            // With an acknowledge listener, back and outside touches cannot dismiss the dialog, so
            // the listener can only be reached through the OK button.
            if (acknowledge != null) {
                dialog.setCancelable(false);
            }
            Button btn = (Button) dialog.findViewById(R.id.dialog_button_ok);
            btn.setText(okText);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (acknowledge != null) {
                        acknowledge.onClick(v);
                    }
                    // The button always dismisses the dialog after the optional listener runs, so
                    // the listener still sees the dialog open.
                    dialog.dismiss();
                }
            });
            dialog.show();
            return dialog;
        } catch (Exception e) {
            Logger.logErrorDetail("Error in showing a dialog", e.getMessage());
        }
        return null;
    }

    protected void showMessage(Integer viewId, String message) {
        AppUtils.showMessage(this, viewId, message);
    }

    protected void showMessageRes(Integer viewId, Integer resourceId) {
        AppUtils.showMessage(this, viewId, resourceId);
    }

    public void setViewVisible(Integer viewId, boolean visible) {
        AppUtils.setViewVisible(this, viewId, visible);
    }

    protected void setViewVisibility(Integer viewId, Integer visibility) {
        AppUtils.setViewVisibility(this, viewId, visibility);
    }

    /**
     * EventBus delivers this on the main thread while the activity is registered, that is, between
     * onResume and onPause. If the Play services failure has a resolution, its screen is started
     * and the outcome returns to onActivityResult with request code 6891; otherwise the failure is
     * only logged.
     */
    public void onEventMainThread(ConnectionResult result) {
        if ((result != null) && result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 6891);
            } catch (IntentSender.SendIntentException e) {
                Logger.logError("GMS Location services resolution failed");
            }
        } else {
            Logger.logInfo("GMS Location services resolution not available");
        }
    }
}
