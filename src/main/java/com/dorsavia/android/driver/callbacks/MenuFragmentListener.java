package com.dorsavia.android.driver.callbacks;

/**
 * Navigation between the menu fragments of the sliding menu.
 */
public interface MenuFragmentListener {

    void showMenuOne();

    void showMenuTwo();

    void showMenuThree();

    void showMenuFour();

    void showMenuFive();

    void showMenuSix();

    void showMenuSeven();

    /**
     * Shows the context menu of the given menu.
     *
     * @param menuuid id of the menu
     */
    void showMenuWithContext(String menuuid);

    /**
     * Opens the office menu.
     */
    void openOfficeMenu();

    /**
     * Shows the menu of a vehicle.
     *
     * @param pk local id of the vehicle
     */
    void showVehicleMenu(Long pk);
}
