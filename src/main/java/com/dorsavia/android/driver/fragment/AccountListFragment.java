package com.dorsavia.android.driver.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.callbacks.FragmentNavigationListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.model.DriverProfileData;

import java.util.ArrayList;

/**
 * Lists the accounts stored for the current API host. A tap selects the account, asking for its
 * PIN when it has one.
 */
public class AccountListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected ArrayList<DriverProfileData> profiles = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.account_list_fragment;
    }

    @Override
    protected void initViews(View view) {
        // The rows are read at once and the cursor closed, which also releases the connection.
        DbCursor dbCursor = DriverProfileData.findAll();
        Cursor cursor = dbCursor.getCursor();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                profiles.add(new DriverProfileData(cursor));
            }
        }
        dbCursor.close();

        ArrayList<String> names = new ArrayList<>();
        for (DriverProfileData profile : profiles) {
            names.add(profile.getDisplayName());
        }

        ListView list = (ListView) view.findViewById(R.id.account_list);
        list.setEmptyView(view.findViewById(R.id.account_list_empty));
        list.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.account_list_entry, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((FragmentNavigationListener) activity).selectProfile(profiles.get(position).getId(), true);
    }
}
