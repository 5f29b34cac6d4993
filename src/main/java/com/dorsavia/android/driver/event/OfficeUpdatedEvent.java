package com.dorsavia.android.driver.event;

import com.dorsavia.android.driver.model.OfficeData;

/**
 * Posted on the event bus when an office has been fetched again. Without an updated office the
 * fetch failed (e.g. the driver is no longer in the fleet).
 */
public class OfficeUpdatedEvent {

    protected final String officePk;
    protected final OfficeData updatedOffice;

    /**
     * @param officePk pk of the office that was asked for
     * @param updatedOffice the stored office, or null when none was received
     */
    public OfficeUpdatedEvent(String officePk, OfficeData updatedOffice) {
        this.officePk = officePk;
        this.updatedOffice = updatedOffice;
    }

    public String getOfficePk() {
        return officePk;
    }

    public boolean hasUpdatedOffice() {
        return updatedOffice != null;
    }

    public OfficeData getUpdatedOffice() {
        return updatedOffice;
    }
}
