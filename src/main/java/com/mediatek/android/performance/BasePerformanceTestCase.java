/*
 * Measures activity launch, back-key and home-key timings by driving activities with
 * Instrumentation while a bound helper service records them. setUp binds that service and blocks
 * until the binding thread reports success or failure through the listener callbacks, then loads
 * expected results. The launch test repeats the intent until the service holds as many results as
 * its total test count, then logs, dumps and asserts them. Key tests record one log per round and
 * report the first round's analysis. tearDown resets the service and unbinds.
 */
package com.mediatek.android.performance;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.test.InstrumentationTestCase;
import android.util.Log;
import android.view.KeyEvent;

import com.mediatek.android.performance.util.ServiceBindHelper;

import java.util.ArrayList;

public class BasePerformanceTestCase extends InstrumentationTestCase implements ServiceBindHelper.ServiceHelperListener {

    private static final String LOG_TAG = "PerformanceTestcase";
    private Instrumentation mInstrumentation;
    private Context mContext;
    /**
     * Shared with subclasses and usable only after setUp returns, since its wrappers call the
     * remote service obtained while binding.
     */
    protected ServiceBindHelper mBindHelper;

    /**
     * Written by a callback on the binding thread while it holds the helper's monitor, so setUp
     * reads the outcome of this bind when its wait returns.
     */
    private boolean mIsBindFail;

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        mInstrumentation = getInstrumentation();
        mContext = mInstrumentation.getTargetContext();
        mBindHelper = ServiceBindHelper.newInstance(mContext);
        mBindHelper.setServiceHelperListener(this);

        // The monitor is held from bindService until wait releases it. Both listener callbacks
        // lock the same helper, so their notify cannot fire before this thread is waiting and be
        // lost.
        synchronized (mBindHelper) {
            mBindHelper.bindService();
            mBindHelper.wait();
            if (mIsBindFail) {
                // tearDown does not run after a failed setUp, so release the connection here.
                mBindHelper.unBind();
                fail("bind performance helper fail");
            }
            // Reached only after a successful bind, because fail throws before this point.
            mBindHelper.loadExpectedResult();
        }
    }

    protected void launchTest(Intent intent) {
        ComponentName cn = intent.getComponent();
        mBindHelper.reset();
        mBindHelper.setListenedActivity(cn.getPackageName(), cn.getShortClassName());
        mBindHelper.start();

        // Each pass launches the intent once more; the loop ends only when the service's result
        // count reaches this total, and a total of 0 runs no passes.
        int expectedTestCount = mBindHelper.getTotalTestCount();

        // Use startActivitySync instead of starting the Activity through
        // {@link Context#startActivity}; it waits until the new activity
        // is idle. A short sleep follows before the activity is finished
        // and launched again.
        while (mBindHelper.getResultCount() < expectedTestCount) {
            Activity activity = mInstrumentation.startActivitySync(intent);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            activity.finish();
        }

        mBindHelper.stop();

        int count = mBindHelper.getResultCount();
        // Index 0 is the first launch of the run, logged apart from the total.
        Log.d(LOG_TAG, "first launch:" + mBindHelper.getResult(0) + " ms");
        int total = 0;
        for (int i = 0; i < count; i++) {
            total = total + mBindHelper.getResult(i);
        }
        // The average uses integer division by the configured count, e.g. 10 launches summing 4567
        // ms log an average of 456 ms.
        Log.d(LOG_TAG, mBindHelper.getTotalTestCount() + " launch:" + total + " ms, average "
                + total / mBindHelper.getTotalTestCount() + " ms");
        mBindHelper.dumpResult();
        // Pass or fail is decided by the service's isExpectedResult.
        assertTrue(mBindHelper.isExpectedResult());

    }

    protected void launchTest(String description, Intent intent) {
        mBindHelper.setDescription(description);
        launchTest(intent);
    }

    @Override
    protected void tearDown() throws Exception {
        // Reset comes before unbinding, while the connection is still usable.
        mBindHelper.reset();
        mBindHelper.unBind();
        super.tearDown();
    }

    /**
     * Called on the binding thread. The flag is written after notify but still inside the monitor,
     * so setUp cannot resume until the flag is set.
     */
    public void onServiceBindComplete() {
        synchronized (mBindHelper) {
            mBindHelper.notify();
            mIsBindFail = false;
        }
    }

    public void onBindFail() {
        synchronized (mBindHelper) {
            mBindHelper.notify();
            mIsBindFail = true;
        }

    }

    /**
     * Milliseconds to wait after leaving the activity, by back key or home intent, before log
     * recording stops.
     */
    private static final int WAIT_TIME_WHEN_HOME_LAUNCH = 3000;

    protected void backKeyTest(Intent intent) {
        backKeyTestWithDelay(intent, 1000);
    }

    /**
     * Runs getTotalTestCount rounds. Each round records one log from launch through the back key
     * and the wait that follows, then stores the service's analysis of it.
     */
    protected void backKeyTestWithDelay(Intent intent, int delayTime) {
        ArrayList<Integer> result = new ArrayList<Integer>();

        int expectedTestCount = mBindHelper.getTotalTestCount();
        while (expectedTestCount-- > 0) {
            mBindHelper.reset();
            mBindHelper.startRecordLog();
            Activity activity = mInstrumentation.startActivitySync(intent);
            try {
                // startActivitySync has already waited for the activity to go idle; delayTime adds
                // time on top of that before the back key, and backKeyTest passes 1000 ms.
                Thread.sleep(delayTime);
            } catch (InterruptedException e) {
            }

            mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);

            try {
                Thread.sleep(WAIT_TIME_WHEN_HOME_LAUNCH);
            } catch (InterruptedException e) {
            }

            // Recording stops before finish, so the log ends with the back-key transition and the
            // wait.
            mBindHelper.stopRecordLog();
            result.add(mBindHelper.analysisBackKeyLog());
            activity.finish();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        // Only the first round's value reaches the service; see dumpResult below.
        dumpResult(intent, "_backkey", result);
    }

    protected void backKeyTest(String description, Intent intent) {
        mBindHelper.setDescription(description);
        backKeyTest(intent);
    }

    protected void backKeyTestWithDelay(String description, Intent intent, int delayTime) {
        mBindHelper.setDescription(description);
        backKeyTestWithDelay(intent, delayTime);
    }

    /**
     * Sends package, "/", short class name and postfix, then a tab and result.get(0); e.g. package
     * p, class .Main and a first value of 250 give p/.Main_backkey, a tab, then 250.
     */
    private void dumpResult(Intent intent, String postfix, ArrayList<Integer> result) {
        ComponentName cn = intent.getComponent();
        String activityName = cn.getPackageName() + "/" + cn.getShortClassName() + postfix;
        mBindHelper.dumpResultStr(activityName + "\t" + result.get(0));
    }

    protected void homeKeyTest(Intent intent) {
        ArrayList<Integer> result = new ArrayList<Integer>();

        int expectedTestCount = mBindHelper.getTotalTestCount();
        Intent homeIntent = new Intent();
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        // The home intent is started from the target Context rather than from an Activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        while (expectedTestCount-- > 0) {
            mBindHelper.reset();
            mBindHelper.startRecordLog();
            Activity activity = mInstrumentation.startActivitySync(intent);
            try {
                // Unlike the back-key test, home is requested only 100 ms after the activity goes
                // idle.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            mContext.startActivity(homeIntent);

            try {
                Thread.sleep(WAIT_TIME_WHEN_HOME_LAUNCH);
            } catch (InterruptedException e) {
            }
            mBindHelper.stopRecordLog();
            result.add(mBindHelper.analysisHomeKeyLog());
            activity.finish();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        dumpResult(intent, "_homekey", result);
    }

    protected void homeKeyTest(String description, Intent intent) {
        mBindHelper.setDescription(description);
        homeKeyTest(intent);
    }

    /**
     * Logs a caller-supplied time and forwards it to the service's dumpModuleResult.
     */
    public void dumpResult(String testModule, int time) {
        Log.d(LOG_TAG, "dump test result " + testModule + "  " + time);
        mBindHelper.dumpResult(testModule, time);
    }

    public void setDescription(String des) {
        mBindHelper.setDescription(des);
    }

    public void releaseLowMemory() {
        mBindHelper.releaseLowMemory();
    }

    public void makeLowMemory() {
        mBindHelper.makeLowMemory();
    }

}
