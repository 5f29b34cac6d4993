/*
 * Shows the current driver's stored pushes as menu rows and reloads them whenever the dispatcher
 * hands out a push. refreshList walks the push cursor once and turns each row into a
 * PushMessageData. From that it builds a title of type and status and a subtitle of receive time
 * and channel, then closes the cursor and shows the rows. Listening starts in onResume and ends in
 * onPause.
 */
package com.dorsavia.android.driver.fragment;

import android.database.Cursor;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.async.PushMessageDispatcher;
import com.dorsavia.android.driver.async.PushMessageListener;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.fragment.base.MenuListFragment;
import com.dorsavia.android.driver.model.PushMessageData;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;

/**
 * The raw push log, newest first: type and handling status, time and channel. It reloads on
 * every push the dispatcher hands out.
 */
public class PushLogMenuFragment extends MenuListFragment implements PushMessageListener {

    @Override
    protected int getTitleId() {
        return R.string.menu_six;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.menu_push_log_empty;
    }

    @Override
    protected void refreshList() {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> subtitles = new ArrayList<>();
        DbCursor dbCursor = PushMessageData.queryByUser(DriverStateManager.getInstance(app).getDriverId());
        Cursor cursor = dbCursor.getCursor();
        // A null cursor leaves both lists empty, so no rows are shown.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PushMessageData push = new PushMessageData(cursor);
                // For example, a push of type X with status 1 gets the title "X (1)".
                titles.add(push.getType() + " (" + push.getStatus() + ")");
                // The time keeps seconds, and the channel follows it after a comma.
                subtitles.add(AppUtils.formatDate(push.getReceiveDate().getTime(), "yyyy-MM-dd HH:mm:ss")
                        + ", " + push.getChannel());
            }
        }
        // The cursor is closed before showRows, because every value it held has already been
        // copied into the two lists.
        dbCursor.close();
        showRows(titles, subtitles);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is paired with removeListener in onPause, so pushes are heard only while the
        // fragment is resumed.
        PushMessageDispatcher.getInstance(app).addListener(this);
    }

    @Override
    public void onPause() {
        PushMessageDispatcher.getInstance(app).removeListener(this);
        super.onPause();
    }

    @Override
    public void onPush(PushMessageData data) {
        // Pushes are handed out on the main thread; the fragment may be detached by then.
        if (isAdded()) {
            // When the fragment is no longer added, the reload is skipped rather than rebuilding
            // rows with no activity behind them.
            refreshList();
        }
    }
}
