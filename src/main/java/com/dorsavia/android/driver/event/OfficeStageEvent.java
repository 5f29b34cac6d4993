package com.dorsavia.android.driver.event;

import com.dorsavia.android.driver.model.OfficeStageRequestData;

/**
 * Counts of the driver's offices per stage: 2 joined, 3 joining and 4 hunting.
 */
public class OfficeStageEvent {

    protected int joinedCount;
    protected int joiningCount;
    protected int huntingCount;

    public OfficeStageEvent() {
    }

    /**
     * @param request the stage change these counts follow
     * @param joinedCount offices in stage 2
     * @param joiningCount offices in stage 3
     * @param huntingCount offices in stage 4
     */
    public OfficeStageEvent(OfficeStageRequestData request, int joinedCount, int joiningCount, int huntingCount) {
        this.joinedCount = joinedCount;
        this.joiningCount = joiningCount;
        this.huntingCount = huntingCount;
    }

    public void setHuntingCount(int huntingCount) {
        this.huntingCount = huntingCount;
    }

    public int getHuntingCount() {
        return huntingCount;
    }

    public void setJoiningCount(int joiningCount) {
        this.joiningCount = joiningCount;
    }

    public int getJoiningCount() {
        return joiningCount;
    }

    public void setJoinedCount(int joinedCount) {
        this.joinedCount = joinedCount;
    }

    public int getJoinedCount() {
        return joinedCount;
    }
}
