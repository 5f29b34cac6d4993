package com.dorsavia.android.driver.fragment.base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.MenuFragmentListener;
import com.dorsavia.android.driver.core.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base for the menu screens that show a titled list of two-line rows. Subclasses load their rows
 * in refreshList, called on every resume, and pass them to showRows. The menu container is the target fragment.
 */
public abstract class MenuListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected ListView listView;

    @Override
    protected int getLayoutResId() {
        return R.layout.menu_list_fragment;
    }

    @Override
    protected void initViews(View view) {
        ((TextView) view.findViewById(R.id.menu_title)).setText(getTitleId());
        TextView emptyView = (TextView) view.findViewById(R.id.menu_list_empty);
        emptyView.setText(getEmptyTextId());
        listView = (ListView) view.findViewById(R.id.menu_list);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
    }

    /**
     * The rows are reloaded on every resume, so changes made while the screen was away show.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * Shows one row per title; subtitles go in the same order.
     */
    protected void showRows(List<String> titles, List<String> subtitles) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            HashMap<String, String> row = new HashMap<>();
            row.put("title", titles.get(i));
            row.put("subtitle", subtitles.get(i));
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(getActivity(), rows, R.layout.menu_list_entry,
                new String[]{"title", "subtitle"},
                new int[]{R.id.menu_entry_title, R.id.menu_entry_subtitle}));
    }

    protected MenuFragmentListener getMenuListener() {
        return (MenuFragmentListener) getTargetFragment();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    protected abstract int getTitleId();

    protected abstract int getEmptyTextId();

    protected abstract void refreshList();
}
