/*
 * Shows the current driver's event log as menu rows and opens a tapped entry in the detail viewer.
 * refreshList reads each cursor row into the events list and closes the cursor. It then builds one
 * title (the event text) and one subtitle (the date to the second) per event. onItemClick indexes
 * that list by row position, so the rows and the list must come from the same load.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.DetailViewerActivity;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.fragment.base.MenuListFragment;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;

/**
 * The event log, newest first. A tap shows the event in DetailViewerActivity.
 */
public class EventLogMenuFragment extends MenuListFragment {

    /**
     * Index i holds the event shown in row i.
     */
    protected ArrayList<EventData> events = new ArrayList<>();

    @Override
    protected int getTitleId() {
        return R.string.menu_two;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.menu_events_empty;
    }

    @Override
    protected void refreshList() {
        // A fresh list is created on each load, so the rows never mix old and new events.
        events = new ArrayList<>();
        DbCursor dbCursor = EventData.loadCursor(DriverStateManager.getInstance(app).getDriverId());
        Cursor cursor = dbCursor.getCursor();
        // A null cursor leaves the list empty, and the rows are built from nothing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                events.add(new EventData(cursor));
            }
        }
        // The helper is closed once every row has been copied out, before the titles are built.
        dbCursor.close();

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> subtitles = new ArrayList<>();
        for (EventData event : events) {
            titles.add(event.getEvent());
            // The pattern keeps seconds, so two events in the same minute still show different
            // times.
            subtitles.add(AppUtils.formatDate(event.getDate().getTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        showRows(titles, subtitles);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, DetailViewerActivity.class);
        // Type 2 goes with the "event" extra, just as type 1 goes with "message" in the context
        // message list.
        intent.putExtra("type", 2);
        intent.putExtra("event", events.get(position));
        startActivity(intent);
    }
}
