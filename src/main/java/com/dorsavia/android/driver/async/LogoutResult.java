/*
 * Carries a logout run's outcome: LogoutTask sets status 1 on success, otherwise it stays 0.
 */
package com.dorsavia.android.driver.async;

/**
 * Result of the logout flow.
 */
public class LogoutResult {
    final DriverStateManager stateManager;
    int status;
    
    protected LogoutResult(DriverStateManager manager) {
        this.stateManager = manager;
        this.status = 0;
    }

	public void setStatus(int i) {
		this.status = i;
	}
}
