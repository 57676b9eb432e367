/*
 * Runs ExamplePerformanceCase and CommonHelperExample the way the device's test runner would,
 * under Robolectric. setUp installs the activities and a helper service configured with count=2.
 * run names a test method, injects a DeviceInstrumentation and calls runBare. Each test then reads
 * the helper's result file, either whole through results or one "key<TAB>number" line through
 * value. printResults echoes the file after every test.
 */
package com.mediatek.android.performance.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.test.InstrumentationTestCase;

import com.mediatek.android.performance.util.ServiceBindHelper;

import device.DeviceInstrumentation;
import device.HomeActivity;
import helper.PerformanceHelperService;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs the example as the device's test runner does, and checks what each test method put in
 * the helper's result file.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleTest {

    static final String MODULE = "example";
    /**
     * org.robolectric.default is the package Robolectric gives its default test application, so
     * this is the package/class key that results and limits use.
     */
    static final String ACTIVITY = "org.robolectric.default/" + ExampleActivity.class.getName();

    private Instrumentation mDevice;

    @Before
    public void setUp() throws Exception {
        // With count=2, the launch line is expected to end in two launch times and their average.
        mDevice = installDevice("count=2\n");
    }

    @After
    public void printResults() throws Exception {
        System.out.print(results());
    }

    /**
     * The device's part: installs the example activity, the home activity and, unless settings
     * is null, the helper with those settings. Returns the device's Instrumentation.
     */
    static Instrumentation installDevice(String settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Robolectric's package manager only knows registered components, so both activities are
        // added before anything starts them.
        packageManager.addActivityIfNotPresent(new ComponentName(app, ExampleActivity.class));
        ComponentName home = new ComponentName(app, HomeActivity.class);
        packageManager.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // This filter lets the HOME intent that DeviceInstrumentation starts resolve to
        // HomeActivity.
        packageManager.addIntentFilterForActivity(home, homeFilter);
        if (settings != null) {
            ComponentName helper = new ComponentName(app, PerformanceHelperService.class);
            packageManager.addServiceIfNotPresent(helper);
            // The ACTION filter lets DeviceInstrumentation's bindService resolve the implicit
            // intent to this service.
            packageManager.addIntentFilterForService(helper,
                    new IntentFilter(ServiceBindHelper.ACTION));
            // Under INSTRUMENTATION_TEST looper mode the test body runs off the main thread, so
            // the service is created on the main thread. Its onCreate registers the lifecycle
            // callbacks before onBind hands out the binder that every bind then receives.
            ShadowInstrumentation.getInstrumentation().runOnMainSync(() -> shadowOf(app)
                    .setComponentNameAndServiceForBindService(helper, Robolectric
                            .setupService(PerformanceHelperService.class).onBind(null)));
            // The settings go into the one application's files dir, where the helper reads them.
            Files.writeString(new File(app.getFilesDir(),
                    PerformanceHelperService.SETTINGS_FILE).toPath(), settings);
        }
        // The module name is set statically, and the tests expect it as the first field of every
        // result line.
        ServiceBindHelper.setModuleName(MODULE);
        // Each call wraps a fresh DeviceInstrumentation, so no resumed activity carries over
        // between tests.
        return new DeviceInstrumentation(ShadowInstrumentation.getInstrumentation());
    }

    /** Runs one test method as the device's test runner does. */
    static void run(InstrumentationTestCase testCase, String name, Instrumentation device)
            throws Throwable {
        // setName picks the method that runBare's runTest calls by reflection.
        testCase.setName(name);
        // Injection must come before runBare, because setUp and the test methods call
        // getInstrumentation.
        testCase.injectInstrumentation(device);
        testCase.runBare();
    }

    static String results() throws Exception {
        // The helper appends to this file. Reading it before anything was written throws
        // NoSuchFileException.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                PerformanceHelperService.RESULT_FILE);
        return Files.readString(file.toPath());
    }

    /** The value of the result line "key<TAB>value". */
    private static int value(String key) throws Exception {
        String results = results();
        // (?m) anchors ^ and $ at every line, so the key must be a whole first field. For example,
        // "example_common_first\t12" yields 12. Pattern.quote keeps the dots and slash of ACTIVITY
        // literal.
        Matcher matcher = Pattern.compile("(?m)^" + Pattern.quote(key) + "\t(-?\\d+)$")
                .matcher(results);
        // A missing line fails with the whole file in the message.
        assertTrue(key + " in " + results, matcher.find());
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    public void launchTestDumpsEachMeasuredLaunch() throws Throwable {
        run(new ExamplePerformanceCase(), "testLaunch", mDevice);
        // The whole file must be exactly one line: module, description, activity key and three
        // tab-separated numbers.
        assertTrue(results(), results().matches(
                MODULE + "\tlaunch\t" + Pattern.quote(ACTIVITY) + "(\t\\d+){3}\n"));
    }

    @Test
    public void backKeyTestDumpsTheTimeToHome() throws Throwable {
        run(new ExamplePerformanceCase(), "testBackKey", mDevice);
        // The key is the activity key plus _backkey, and only a non-negative time passes.
        assertTrue(value(ACTIVITY + "_backkey") >= 0);
    }

    @Test
    public void homeKeyTestDumpsTheTimeToHome() throws Throwable {
        run(new ExamplePerformanceCase(), "testHomeKey", mDevice);
        assertTrue(value(ACTIVITY + "_homekey") >= 0);
    }

    @Test
    public void lowMemoryLaunchIsDumpedAsModuleResult() throws Throwable {
        run(new ExamplePerformanceCase(), "testLowMemoryLaunch", mDevice);
        // Unlike the key tests, this one requires a time above zero.
        assertTrue(value("example_lowmemory_launch") > 0);
    }

    @Test
    public void commonHelperMeasuresLaunchesWithinTheRecording() throws Throwable {
        run(new CommonHelperExample(), "testTwoLaunches", mDevice);
        // Both launches fall between startRecordLog and stopRecordLog, so their sum cannot exceed
        // the recorded span.
        assertTrue(value("example_common_first") + value("example_common_second")
                <= value("example_common_recorded"));
    }
}
