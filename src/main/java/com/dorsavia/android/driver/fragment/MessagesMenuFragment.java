/*
 * Groups the current driver's messages by context and shows one row per context, with the sender
 * as title and the text as subtitle. refreshList keeps only the first message it meets for each
 * context. The contexts field holds those messages so that a tap can pass the row's context to the
 * menu listener. While resumed, the fragment listens to MessageDispatcher and reloads on every
 * count change.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.async.MessageCountListener;
import com.dorsavia.android.driver.async.MessageDispatcher;
import com.dorsavia.android.driver.fragment.base.MenuListFragment;
import com.dorsavia.android.driver.model.MessageData;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Messages, one row per context with its newest message. A tap opens the messages of that
 * context. The list reloads when a new message is saved.
 */
public class MessagesMenuFragment extends MenuListFragment implements MessageCountListener {

    /**
     * Index i holds the message shown in row i, and its context is what a tap on that row opens.
     */
    protected ArrayList<MessageData> contexts = new ArrayList<>();

    @Override
    protected int getTitleId() {
        return R.string.menu_one;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.menu_messages_empty;
    }

    @Override
    protected void refreshList() {
        // Messages come newest first, so the first message of each context is its newest.
        LinkedHashMap<String, MessageData> newest = new LinkedHashMap<>();
        // The result is a raw list, so each item is cast below.
        ArrayList messages = MessageData.loadAll(DriverStateManager.getInstance(app).getDriverId());
        for (Object item : messages) {
            MessageData message = (MessageData) item;
            // Only the first message of each context is kept. For example, a load order of A1, B1,
            // A2 gives two rows, A1 and B1.
            if (!newest.containsKey(message.getContext())) {
                newest.put(message.getContext(), message);
            }
        }
        // LinkedHashMap keeps insertion order, so the rows follow the order in which each context
        // was first met.
        contexts = new ArrayList<>(newest.values());

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> subtitles = new ArrayList<>();
        for (MessageData message : contexts) {
            titles.add(message.getSenderName());
            subtitles.add(message.getText());
        }
        showRows(titles, subtitles);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is paired with removeListener in onPause, so the fragment is registered only
        // between resume and pause.
        MessageDispatcher.getInstance(app).addListener(this);
    }

    @Override
    public void onPause() {
        MessageDispatcher.getInstance(app).removeListener(this);
        super.onPause();
    }

    @Override
    public void onCountChanged(int newValue) {
        // The new count itself is unused; any change reloads the whole list from the store.
        refreshList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes contexts as built by the last refreshList, so each row opens its
        // own context.
        getMenuListener().showMenuWithContext(contexts.get(position).getContext());
    }
}
