/*
 * Shows one stored vehicle and lets the driver make it the active one. initViews loads the vehicle
 * once from the "vehicle_id" argument, then showVehicle fills the fields. A tap on activate calls
 * activate with the current driver id and runs showVehicle again on the fragment's view, so the
 * active label and the button swap places.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;
import android.widget.TextView;

import com.ridehail.driver.R;
import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.model.VehicleType;

/**
 * Details of one vehicle (argument "vehicle_id", its local id). A vehicle that is not the active
 * one can be made active; this is stored locally only.
 */
public class VehicleMenuFragment extends BaseFragment implements View.OnClickListener {

    protected VehicleData vehicle;

    @Override
    protected int getLayoutResId() {
        return R.layout.vehicle_menu_fragment;
    }

    @Override
    protected void initViews(View view) {
        // showVehicle reads this object with no null check, so the argument must name a stored
        // vehicle.
        vehicle = VehicleData.findVehicle(getArguments().getLong("vehicle_id"));
        view.findViewById(R.id.button_activate).setOnClickListener(this);
        showVehicle(view);
    }

    /**
     * Writes each field of the vehicle into the views under view. A vehicle with no colour shows
     * empty text. Capacity and year go through format strings, with passengers and luggage in that
     * order.
     */
    protected void showVehicle(View view) {
        ((TextView) view.findViewById(R.id.vehicle_registration)).setText(vehicle.getRegistration());
        ((TextView) view.findViewById(R.id.vehicle_description)).setText(vehicle.getDescription());
        ((TextView) view.findViewById(R.id.vehicle_type)).setText(VehicleType.getDisplayName(vehicle.getTypePk()));
        ((TextView) view.findViewById(R.id.vehicle_color)).setText(
                vehicle.getColor() != null ? vehicle.getColor().getColorName() : "");
        ((TextView) view.findViewById(R.id.vehicle_capacity)).setText(getString(R.string.menu_vehicle_passengers_fmt,
                vehicle.getMaxPassengers(), vehicle.getMaxLuggage()));
        ((TextView) view.findViewById(R.id.vehicle_year)).setText(getString(R.string.menu_vehicle_year_fmt,
                vehicle.getYear()));

        boolean active = vehicle.isActive();
        // Exactly one of the active label and the activate button is visible: the label for the
        // active vehicle, the button for any other.
        view.findViewById(R.id.vehicle_active).setVisibility(active ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.button_activate).setVisibility(active ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_activate) {
            // The screen is redrawn from the same vehicle object, so the button hides only if
            // isActive reflects the change after activate.
            vehicle.activate(DriverStateManager.getInstance(app).getDriverId());
            showVehicle(getView());
        }
    }
}
