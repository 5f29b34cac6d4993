package com.dorsavia.android.driver.core;

import com.dorsavia.android.driver.model.PushMessageData;

/**
 * Hands a stored push message to the application's dispatcher on the main thread.
 */
class PushMessageTask implements Runnable {

    final WebnetApplication app;
    final PushMessageData data;

    PushMessageTask(WebnetApplication app, PushMessageData data) {
        this.app = app;
        this.data = data;
    }

    @Override
    public void run() {
        app.handlePushMessage(data);
    }
}
