/*
 * Runs the same bind handshake as the test case, but on itself and inside its constructor, acting
 * as its own listener. Callers therefore get a helper that has already finished binding.
 */
package com.mediatek.android.performance.util;

import android.content.Context;

public class CommonServiceBindHelper extends ServiceBindHelper
                implements ServiceBindHelper.ServiceHelperListener {

    public static CommonServiceBindHelper newInstance(Context context) {
        return new CommonServiceBindHelper(context);
    }

    /**
     * Blocks until the bind succeeds or times out. Throws RuntimeException on failure or
     * interrupt, after unbinding, so a returned instance always has a connected service.
     */
    protected CommonServiceBindHelper(Context context) {
        super(context);
        setServiceHelperListener(this);
        // The monitor is held until wait releases it, and both callbacks below lock this same
        // object, so their notify cannot be missed.
        synchronized (this) {
            bindService();
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                unBind();
                throw new RuntimeException(e.getMessage());
            }
            if (mIsBindFail) {
                unBind();
                throw new RuntimeException("bind performance helper fail");
            }
            loadExpectedResult();
        }
    }

    private boolean mIsBindFail;

    /**
     * Runs on the binding thread; the flag is written before the constructor can reacquire the
     * monitor.
     */
    public void onServiceBindComplete() {
        synchronized (this) {
            notify();
            mIsBindFail = false;
        }
    }

    public void onBindFail() {
        synchronized (this) {
            notify();
            mIsBindFail = true;
        }

    }

    /**
     * Resets the service before unbinding, in the same order as the test case's tearDown.
     */
    public void onTearDown() {
        reset();
        unBind();
    }

}
