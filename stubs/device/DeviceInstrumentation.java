package device;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

/**
 * Stand-in for what the device does and Robolectric does not: wraps Robolectric's
 * Instrumentation. Its target context binds an implicit service intent to the service that the
 * package manager resolves (as Android does for apps targeting SDK < 21) and treats a started
 * HOME intent as the HOME key. A key goes to the resumed activity; when that activity finishes,
 * or on HOME, it is paused, HomeActivity comes up, then it is stopped (and destroyed when
 * finishing).
 */
public class DeviceInstrumentation extends Instrumentation {

    private final Instrumentation mRobolectric;
    private final Context mTargetContext;
    /** The activity started last, which is the resumed one. */
    private volatile Activity mResumed;

    public DeviceInstrumentation(Instrumentation robolectric) {
        mRobolectric = robolectric;
        mTargetContext = new ContextWrapper(robolectric.getTargetContext()) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                ResolveInfo info = getPackageManager().resolveService(service, 0);
                if (info == null) {
                    return false;
                }
                Intent explicit = new Intent(service).setClassName(info.serviceInfo.packageName,
                        info.serviceInfo.name);
                return super.bindService(explicit, conn, flags);
            }

            @Override
            public void startActivity(Intent intent) {
                if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                    leave(mResumed);
                } else {
                    super.startActivity(intent);
                }
            }
        };
    }

    @Override
    public Context getTargetContext() {
        return mTargetContext;
    }

    @Override
    public Activity startActivitySync(Intent intent) {
        mResumed = mRobolectric.startActivitySync(intent);
        return mResumed;
    }

    /**
     * Unlike the platform's sendKeySync, which injects the event through the input system into the
     * focused window, this dispatches it on the main thread to the activity last started by
     * startActivitySync.
     */
    @Override
    public void sendKeySync(KeyEvent event) {
        Activity activity = mResumed;
        mRobolectric.runOnMainSync(() -> activity.dispatchKeyEvent(event));
        if (activity.isFinishing()) {
            leave(activity);
        }
    }

    /** Pauses the activity, brings up the home activity, then stops the activity. */
    private void leave(Activity activity) {
        mRobolectric.runOnMainSync(() -> mRobolectric.callActivityOnPause(activity));
        startActivitySync(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        mRobolectric.runOnMainSync(() -> {
            mRobolectric.callActivityOnStop(activity);
            if (activity.isFinishing()) {
                mRobolectric.callActivityOnDestroy(activity);
            }
        });
    }
}
