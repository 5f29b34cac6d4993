package com.cylavik.widget;

/**
 * Told by TimeoutButton's countdown of each value step, of reaching the warning threshold and of
 * reaching zero.
 */
public interface TimeoutListener {
	void onValueChanged(int value);

	void onWarning();

	void onTimeout();
}
