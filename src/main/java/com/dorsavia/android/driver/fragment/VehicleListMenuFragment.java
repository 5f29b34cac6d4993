/*
 * Lists the current driver's stored vehicles. MenuListFragment calls refreshList on each resume,
 * which reads the vehicles from the database into the vehicles field. It shows each registration
 * as a row title and each description as its subtitle. onItemClick looks the tapped position up in
 * that same list, so the rows and the list must stay in the same order.
 */
package com.dorsavia.android.driver.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.database.DbCursor;
import com.dorsavia.android.driver.fragment.base.MenuListFragment;
import com.dorsavia.android.driver.model.VehicleData;

import java.util.ArrayList;

/**
 * The driver's vehicles by registration. A tap opens the vehicle's details.
 */
public class VehicleListMenuFragment extends MenuListFragment {

    /**
     * Replaced on each refresh. Its order is the order of the rows shown.
     */
    protected ArrayList<VehicleData> vehicles = new ArrayList<>();

    @Override
    protected int getTitleId() {
        return R.string.menu_five;
    }

    @Override
    protected int getEmptyTextId() {
        return R.string.menu_vehicles_empty;
    }

    @Override
    protected void refreshList() {
        vehicles = new ArrayList<>();
        DbCursor dbCursor = VehicleData.findDriverVehicles(DriverStateManager.getInstance(app).getDriverId());
        Cursor cursor = dbCursor.getCursor();
        // A null cursor leaves the list empty, so the empty text shows instead of rows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                vehicles.add(new VehicleData(cursor));
            }
        }
        // Closed whether or not a cursor came back. The VehicleData objects were already built
        // from the rows before this point.
        dbCursor.close();

        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> subtitles = new ArrayList<>();
        for (VehicleData vehicle : vehicles) {
            titles.add(vehicle.getRegistration());
            // The active vehicle's subtitle is its description, then " - ", then the
            // menu_vehicle_active text. Other vehicles show the description alone.
            subtitles.add(vehicle.isActive()
                    ? vehicle.getDescription() + " - " + getString(R.string.menu_vehicle_active)
                    : vehicle.getDescription());
        }
        showRows(titles, subtitles);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the details screen by the vehicle's local id, taken from the list at the tapped
        // position.
        getMenuListener().showVehicleMenu(vehicles.get(position).getLocalId());
    }
}
