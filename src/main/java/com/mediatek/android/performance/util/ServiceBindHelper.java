/*
 * Connects to the performance helper service by its action and exposes its IRemoteService calls as
 * plain methods. bindService makes the connection on a new thread that calls Context.bindService,
 * waits up to five seconds for onServiceConnected, then tells the listener whether a service proxy
 * was obtained. Every wrapper needs a completed bind. Each catches RemoteException and returns 0,
 * false or null instead, so a failed remote call looks like a zero or empty result. The module
 * name is static and shared by every instance.
 */
package com.mediatek.android.performance.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.mediatek.android.performance.IRemoteService;

public class ServiceBindHelper implements ServiceConnection {

    public static final String ACTION = "com.mtk.android.st.PERFORMANCE_HELPER_ACTION";
    private IRemoteService mService;
    private Context mContext;
    private boolean mIsBind;
    /**
     * Non-null while a bind attempt is running; a second bindService call in that window does
     * nothing.
     */
    private Thread mBindingThread;
    /**
     * Sent to the service on each connection, so it must be set before bindService to take effect.
     */
    private static String sModuleName;

    public static ServiceBindHelper newInstance(Context context) {
        return new ServiceBindHelper(context);
    }

    public static void setModuleName(String moduleName) {
        sModuleName = moduleName;
    }

    protected ServiceBindHelper(Context context) {
        mContext = context;
    }

    public void bindService() {
        if (mBindingThread == null) {
            mBindingThread = new Thread() {
                public void run() {
                    Intent intent = new Intent(ACTION);
                    // Cleared before binding, so the check below only sees a connection made by
                    // this attempt.
                    mIsBind = false;
                    mContext.bindService(intent, ServiceBindHelper.this, Context.BIND_AUTO_CREATE);
                    synchronized (ServiceBindHelper.this) {
                        // The flag is checked under the monitor in case the connection arrived
                        // first: its notify has already run, and waiting would only time out.
                        if (!mIsBind) {
                            try {
                                // A timeout, a notify and an interrupt all fall through to the
                                // same mService check.
                                ServiceBindHelper.this.wait(5000);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // The outcome is judged by mService, not mIsBind; with no listener set,
                    // nothing is reported.
                    if (mServiceHelperListener != null && mService != null) {
                        mServiceHelperListener.onServiceBindComplete();
                    } else if (mServiceHelperListener != null && mService == null) {
                        mServiceHelperListener.onBindFail();
                    }
                    // Cleared only when the attempt ends, so another bindService can start a new
                    // thread after that.
                    mBindingThread = null;
                }
            };
            mBindingThread.start();
        }
    }

    /**
     * ServiceConnection callbacks run on the main thread. Both fields are set before notify, so
     * the woken binding thread sees them.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (ServiceBindHelper.this) {
            mIsBind = true;
            mService = IRemoteService.Stub.asInterface(service);
            try {
                // A failure to pass the module name is ignored, and the bind still counts as a
                // success.
                mService.setModuleName(sModuleName);
            } catch (RemoteException e) {
            }
            ServiceBindHelper.this.notify();
        }
    }

    /**
     * Nothing is cleared here, so mService keeps the old proxy after a disconnect.
     */
    public void onServiceDisconnected(ComponentName name) {
    }

    public void start() {
        try {
            mService.start();
        } catch (RemoteException e) {
        }
    }

    public void reset() {
        try {
            mService.reset();
        } catch (RemoteException e) {
        }
    }

    public void setListenedActivity(String packageName, String activityName) {
        try {
            mService.setListenedActivity(packageName, activityName);
        } catch (RemoteException e) {
        }
    }

    public void unBind() {
        mContext.unbindService(this);
    }

    public void stop() {
        try {
            mService.stop();
        } catch (RemoteException e) {
        }
    }

    public int getResultCount() {
        try {
            return mService.getResultCount();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Returns 0 on failure, which looks the same as a zero-millisecond result.
     */
    public int getResult(int index) {
        try {
            return mService.getResult(index);
        } catch (RemoteException e) {
            return 0;
        }

    }

    /**
     * Returns 0 on failure, in which case the launch and key tests run no rounds.
     */
    public int getTotalTestCount() {
        try {
            return mService.getTotalTestCount();
        } catch (RemoteException e) {
            return 0;
        }
    }

    public void startRecordLog() {
        try {
            mService.startRecordLog();
        } catch (RemoteException e) {
        }
    }

    public void stopRecordLog() {
        try {
            mService.stopRecordLog();
        } catch (RemoteException e) {
        }
    }

    /**
     * Like the other int wrappers, returns 0 when the remote call fails.
     */
    public int analysisBackKeyLog() {
        try {
            return mService.analysisBackKeyLog();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * @param resultStr
     *            , key/value split by tab char,ex:key\tvalue
     * @deprecated DO NOT use this method
     *
     */
    @Deprecated
    public void dumpResultStr(String resultStr) {
        try {
            mService.dumpResultStr(resultStr);
        } catch (RemoteException e) {
        }
    }

    public int analysisHomeKeyLog() {
        try {
            return mService.analysisHomeKeyLog();
        } catch (RemoteException e) {
            return 0;
        }
    }

    private ServiceHelperListener mServiceHelperListener;

    public void setServiceHelperListener(ServiceHelperListener listener) {
        mServiceHelperListener = listener;
    }

    /**
     * One of the two is called on the binding thread for each bind attempt, provided a listener is
     * set when the wait ends.
     */
    public static interface ServiceHelperListener {
        public void onServiceBindComplete();

        public void onBindFail();
    }

    public void loadExpectedResult() {
        try {
            mService.loadExpectedResult();
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns false on failure, so a broken connection fails the launch test's assertion.
     */
    public boolean isExpectedResult() {
        try {
            return mService.isExpectedResult();
        } catch (RemoteException e) {
            return false;
        }
    }

    public void dumpResult() {
        try {
            mService.dumpResult();
        } catch (RemoteException e) {
        }
    }

    public boolean makeLowMemory() {
        try {
            return mService.makeLowMemory();
        } catch (RemoteException e) {
            return false;
        }
    }

    public void releaseLowMemory() {
        try {
            mService.releaseLowMemory();
        } catch (RemoteException e) {
        }
    }

    public void setDescription(String description) {
        try {
            mService.setDescription(description);
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns null on failure; callers must check before indexing.
     */
    public long[] getRecordTime() {
        try {
            return mService.getRecordTime();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Forwards to dumpModuleResult; this is separate from the no-argument dumpResult.
     */
    public void dumpResult(String module, int time) {
        try {
            mService.dumpModuleResult(module, time);
        } catch (RemoteException e) {
        }
    }

    @Deprecated
    public long getTimeResult() {
        try {
            return mService.getTimeResult();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * The timeout is passed to the service unchanged, and 0 comes back on failure.
     */
    public long getTimeResultWithTimeout(long timeout) {
        try {
            return mService.getTimeResultWithTimeout(timeout);
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Returns null on failure, like getRecordTime.
     */
    public long[] getTimeResultArrayWithTimeout(int length, int timeout) {
        try {
            return mService.getTimeResultArrayWithTimeout(length, timeout);
        } catch (RemoteException e) {
            return null;
        }
    }
}
