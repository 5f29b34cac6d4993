/*
 * Shows the messages of one conversation context as rows and opens a tapped one in the detail
 * viewer. refreshList loads that context's messages for the current driver into the messages
 * field. It then builds a text title and a sender-plus-date subtitle for each message. onItemClick
 * reads the tapped message from that same list by row position.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dorsavia.android.driver.DetailViewerActivity;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.model.MessageData;
import com.cylavik.util.AppUtils;

import java.util.ArrayList;

/**
 * The messages of one context (argument "context"), newest first. A tap shows the message in
 * DetailViewerActivity. The list reloads when a new message is saved, as MessagesMenuFragment's does.
 */
public class ContextMessagesMenuFragment extends MessagesMenuFragment {

    /**
     * This list is kept in row order, so the position passed to onItemClick indexes it directly.
     */
    protected ArrayList<MessageData> messages = new ArrayList<>();

    @Override
    protected void refreshList() {
        // The "context" argument is read without a null check, so it must be set when the fragment
        // is created.
        String context = getArguments().getString("context");
        messages = new ArrayList<>();
        // loadByContext yields untyped items, so each one is cast to MessageData.
        for (Object item : MessageData.loadByContext(DriverStateManager.getInstance(app).getDriverId(), context)) {
            messages.add((MessageData) item);
        }

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> subtitles = new ArrayList<>();
        for (MessageData message : messages) {
            titles.add(message.getText());
            // When a message has no date, the subtitle is just the sender name, with no trailing
            // comma.
            subtitles.add(message.getSenderName() + (message.getDate() != null
                    ? ", " + AppUtils.formatDate(message.getDate().getTime(), "yyyy-MM-dd HH:mm") : ""));
        }
        showRows(titles, subtitles);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, DetailViewerActivity.class);
        // Type 1 goes with the "message" extra; the event log sends type 2 with "event".
        intent.putExtra("type", 1);
        intent.putExtra("message", messages.get(position));
        startActivity(intent);
    }
}
