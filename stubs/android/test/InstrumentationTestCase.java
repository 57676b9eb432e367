/*
 * Unlike Android's class, this one ignores @UiThreadTest.
 */
package android.test;

import android.app.Instrumentation;

import junit.framework.TestCase;

/**
 * Stand-in for the class that the device's test runner library supplies: a TestCase that the
 * runner hands an Instrumentation before runBare().
 */
public class InstrumentationTestCase extends TestCase {

    private Instrumentation mInstrumentation;

    public void injectInstrumentation(Instrumentation instrumentation) {
        mInstrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return mInstrumentation;
    }
}
