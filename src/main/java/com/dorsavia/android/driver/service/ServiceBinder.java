package com.dorsavia.android.driver.service;

import android.os.Binder;

/**
 * Binder handed out by {@link CoreService}.
 */
class ServiceBinder extends Binder {

	final CoreService service;

	ServiceBinder(CoreService service) {
		this.service = service;
	}
}
