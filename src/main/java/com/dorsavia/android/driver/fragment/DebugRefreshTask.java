/*
 * Rebuilds the debugger rows, then reposts itself on the fragment's handler to run again five
 * seconds later.
 */
package com.dorsavia.android.driver.fragment;

class DebugRefreshTask implements Runnable {

    final DebuggerFragment debuggerFragment;
    DebugRefreshTask(DebuggerFragment fragment) {
        debuggerFragment = fragment;
    }

    @Override
    public void run() {
        debuggerFragment.updateDebugInfo();
        debuggerFragment.handler.postDelayed(this, 5 * 1000L);
    }
}
