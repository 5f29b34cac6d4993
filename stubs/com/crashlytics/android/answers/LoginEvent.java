// Stand-in for com.crashlytics.android.answers.LoginEvent (analytics, not served): nothing is recorded; calls chain.
package com.crashlytics.android.answers;

public class LoginEvent {

    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
