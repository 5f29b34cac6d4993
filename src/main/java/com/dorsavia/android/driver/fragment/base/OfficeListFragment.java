/*
 * Abstract cursor-backed list of offices; a subclass supplies the cursor through getCursorHelper.
 * initViews builds an OfficeListAdapter over the first cursor and attaches
 * OfficeItemClickListener; each onResume calls refreshList, which swaps in a new cursor, closes
 * the previous helper and toggles between the list and its empty container. onDestroy closes
 * whichever helper is current.
 */
package com.dorsavia.android.driver.fragment.base;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.database.DbCursor;
import com.cylavik.util.Logger;
import com.cylavik.util.AppUtils;

public abstract class OfficeListFragment extends BaseFragment {

    protected DbCursor cursorHelper;

    protected OfficeListAdapter adapter;
    protected AdapterView.OnItemClickListener itemClickListener = new OfficeItemClickListener(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.office_request_list_fragment;
    }

    @Override
    protected void initViews(View rootView) {
        // getCursorHelper must return a helper here, since its cursor is read right away.
        cursorHelper = getCursorHelper();

        adapter = new OfficeListAdapter(this, getActivity(), cursorHelper.getCursor(), 0);

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    protected void refreshList() {
        DbCursor newCursorHelper = getCursorHelper();

        // safe-guard if the cursor helper or the cursor are null
        if (newCursorHelper != null && newCursorHelper.getCursor() != null) {

            Cursor newCursor = newCursorHelper.getCursor();
            Logger.logDebug(getClass().getName() + "cursor item count: " + newCursor.getCount());

            // swapCursor does not close the old cursor, so the previous helper is closed only
            // after the adapter has moved to the new one.
            adapter.swapCursor(newCursor);
            adapter.notifyDataSetChanged();

            if (cursorHelper != null)
                cursorHelper.close();

            cursorHelper = newCursorHelper;

        }

        // When the new helper is invalid, the old cursor stays and visibility is still computed
        // from it; for example, an old 4-row cursor keeps the list visible.
        if (adapter.getCount() > 0) {
            AppUtils.setViewVisibility(getView(), R.id.list,
                    View.VISIBLE);
            AppUtils.setViewVisibility(getView(), R.id.list_empty_container,
                    View.GONE);
        } else {
            AppUtils.setViewVisibility(getView(), R.id.list, View.GONE);
            AppUtils.setViewVisibility(getView(), R.id.list_empty_container,
                    View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // in case we were sleeping we may have missed some entries
        // as the database holds all our entries, so we need to check
        // for any changes
        refreshList();
    }

    @Override
    public void onDestroy() {
        if (cursorHelper != null)
            cursorHelper.close();
        super.onDestroy();
    }

    protected abstract DbCursor getCursorHelper();

}
