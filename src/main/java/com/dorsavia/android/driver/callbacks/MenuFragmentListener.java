package com.dorsavia.android.driver.callbacks;

/**
 * Navigation between the menu fragments of the sliding menu.
 */
public interface MenuFragmentListener {

    void showMessagesMenu();

    void showEventLogMenu();

    void showDriverProfileMenu();

    void showDebuggerMenu();

    void showVehicleListMenu();

    void showPushLogMenu();

    void showAboutMenu();

    /**
     * Shows the context menu of the given menu.
     *
     * @param messageContext context of the messages to show
     */
    void showMenuWithContext(String messageContext);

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
