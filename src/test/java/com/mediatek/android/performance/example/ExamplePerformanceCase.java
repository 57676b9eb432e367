/*
 * Defines four timing tests on ExampleActivity. Three hand the activity's intent to
 * BasePerformanceTestCase's launch, back-key (with a delay argument of 300) and home-key helpers.
 * The fourth makes memory low, times one launch itself and reports it with dumpResult.
 */
package com.mediatek.android.performance.example;

import android.app.Activity;
import android.content.Intent;

import com.mediatek.android.performance.BasePerformanceTestCase;

/**
 * Timing tests as a test author writes them. The device's test runner injects the Instrumentation
 * and calls runBare() for each test method.
 */
public class ExamplePerformanceCase extends BasePerformanceTestCase {

    private Intent newIntent() {
        return ExampleActivity.newIntent(getInstrumentation().getTargetContext());
    }

    public void testLaunch() {
        launchTest("launch", newIntent());
    }

    public void testBackKey() {
        backKeyTestWithDelay("back key", newIntent(), 300);
    }

    public void testHomeKey() {
        homeKeyTest("home key", newIntent());
    }

    /**
     * Times one launch while memory is low and reports it as a module result.
     */
    public void testLowMemoryLaunch() {
        makeLowMemory();
        Runtime runtime = Runtime.getRuntime();
        // Less than half of the heap stays free, even with garbage left uncollected.
        assertTrue(runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
                < runtime.maxMemory() / 2);
        // Wall-clock milliseconds around startActivitySync alone, taken while memory is still held
        // low.
        long start = System.currentTimeMillis();
        Activity activity = getInstrumentation().startActivitySync(newIntent());
        int time = (int) (System.currentTimeMillis() - start);
        // The activity is finished and memory released only after the time is taken, so neither
        // counts in the result.
        activity.finish();
        releaseLowMemory();
        dumpResult("example_lowmemory_launch", time);
    }
}
