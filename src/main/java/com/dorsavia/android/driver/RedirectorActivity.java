/*
 * One-shot redirect with no layout. It starts MainActivity when the driver state manager reports a
 * logged-in user; otherwise it logs an error and starts SplashActivity. It then finishes itself.
 * Both launches use the application instance as their context.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.os.Bundle;

import com.dorsavia.android.driver.async.DriverStateManager;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.util.ActivityLauncher;
import com.cylavik.util.Logger;

public class RedirectorActivity extends Activity {
	
	@Override
	protected void onCreate(final Bundle inS) {
                super.onCreate(inS);
                
                if(DriverStateManager.getInstance(WebnetApplication.getInstance()).isLoggedIn()){
                	// user is already logged in
                	ActivityLauncher.start(WebnetApplication.getInstance(), MainActivity.class);
                }else{
                	Logger.logError("Hey! You should not have this service runinng if noone is logged in!");
                	ActivityLauncher.start(WebnetApplication.getInstance(), SplashActivity.class);
                }
                
                // redirectors are one-action activities
                finish();
	}
}
