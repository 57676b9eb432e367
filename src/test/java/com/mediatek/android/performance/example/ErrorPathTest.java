/*
 * Checks two failures of ExamplePerformanceCase.testLaunch. With no helper service installed,
 * binding fails with the library's message. With a limit of -1 for the example activity, the
 * expected-average check fails, yet the launch line is still written.
 */
package com.mediatek.android.performance.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;

import com.mediatek.android.performance.util.CommonServiceBindHelper;

import junit.framework.AssertionFailedError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * The library's error paths, on the example's device.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ErrorPathTest {

    @Test
    public void bindFailsWithoutHelper() throws Exception {
        // Null settings leave the helper service and its ACTION filter uninstalled, so nothing
        // resolves the bind intent.
        Instrumentation device = ExampleTest.installDevice(null);
        AssertionFailedError error = assertThrows(AssertionFailedError.class,
                () -> ExampleTest.run(new ExamplePerformanceCase(), "testLaunch", device));
        assertEquals("bind performance helper fail", error.getMessage());
        assertThrows(RuntimeException.class,
                () -> CommonServiceBindHelper.newInstance(device.getTargetContext()));
        // The test expects that each of the two failed binds, from runBare and from newInstance,
        // was followed by an unbindService call, which Robolectric records.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections().size());
    }

    @Test
    public void launchAboveExpectedAverageFails() throws Exception {
        // count=1 asks for one launch, and the limit -1 is below any average of non-negative
        // times.
        Instrumentation device = ExampleTest.installDevice(
                "count=1\n" + ExampleTest.ACTIVITY + "=-1\n");
        AssertionFailedError error = assertThrows(AssertionFailedError.class,
                () -> ExampleTest.run(new ExamplePerformanceCase(), "testLaunch", device));
        // Unlike the bind failure, this assertion failure carries no message.
        assertNull(error.getMessage());
        assertTrue(ExampleTest.results().startsWith(ExampleTest.MODULE + "\tlaunch\t"));
    }
}
