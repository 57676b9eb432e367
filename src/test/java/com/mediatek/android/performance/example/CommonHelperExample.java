/*
 * Times two launches of ExampleActivity through CommonServiceBindHelper directly: it names the
 * listened activity, starts listening and log recording, starts and finishes the activity twice,
 * asks for the first result and then for two results (each with a 5000 ms timeout), and dumps
 * three module results.
 */
package com.mediatek.android.performance.example;

import android.content.ComponentName;
import android.content.Intent;
import android.test.InstrumentationTestCase;

import com.mediatek.android.performance.util.CommonServiceBindHelper;

/**
 * A test author's timing through CommonServiceBindHelper, without BasePerformanceTestCase.
 */
public class CommonHelperExample extends InstrumentationTestCase {

    public void testTwoLaunches() {
        CommonServiceBindHelper helper = CommonServiceBindHelper.newInstance(
                getInstrumentation().getTargetContext());
        Intent intent = ExampleActivity.newIntent(getInstrumentation().getTargetContext());
        ComponentName cn = intent.getComponent();
        helper.setListenedActivity(cn.getPackageName(), cn.getShortClassName());
        helper.start();
        helper.startRecordLog();
        getInstrumentation().startActivitySync(intent).finish();
        long first = helper.getTimeResultWithTimeout(5000);
        getInstrumentation().startActivitySync(intent).finish();
        long[] both = helper.getTimeResultArrayWithTimeout(2, 5000);
        helper.stopRecordLog();
        helper.stop();
        long[] recordTime = helper.getRecordTime();
        helper.dumpResult("example_common_first", (int) first);
        helper.dumpResult("example_common_second", (int) both[1]);
        // recordTime holds the recording's start and stop times, so their difference spans both
        // launches, and ExampleTest expects the two launch times to fit within it.
        helper.dumpResult("example_common_recorded", (int) (recordTime[1] - recordTime[0]));
        helper.onTearDown();
    }
}
