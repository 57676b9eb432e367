package helper;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.mediatek.android.performance.IRemoteService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the performance helper app that answers ServiceBindHelper.ACTION on a device. It
 * measures in this process, from the activity lifecycle callbacks, in wall-clock milliseconds.
 * Its settings (SETTINGS_FILE) and results (RESULT_FILE) lie in its files dir.
 */
public class PerformanceHelperService extends Service {

    public static final String SETTINGS_FILE = "performance_settings.properties";
    public static final String RESULT_FILE = "performance_result.txt";
    private static final String LOG_TAG = "PerformanceHelper";
    private static final String RESUMED = "resumed";
    private static final String PAUSED = "paused";

    private Helper mHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mHelper = new Helper();
        getApplication().registerActivityLifecycleCallbacks(mHelper);
    }

    @Override
    public void onDestroy() {
        getApplication().unregisterActivityLifecycleCallbacks(mHelper);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mHelper;
    }

    /** One lifecycle event of the recorded log. */
    private static class Event {
        final long mTime = System.currentTimeMillis();
        final String mName;
        final Activity mActivity;

        Event(String name, Activity activity) {
            mName = name;
            mActivity = activity;
        }
    }

    /**
     * Calls come from the test thread and callbacks from the main thread, so every method locks
     * the helper.
     */
    private class Helper extends IRemoteService.Stub implements Application.ActivityLifecycleCallbacks {

        private String mModuleName;
        private String mDescription;
        private String mPackageName;
        private String mActivityName;
        private boolean mStarted;
        private long mCreateTime;
        private final List<Integer> mResults = new ArrayList<Integer>();
        private boolean mRecording;
        private final List<Event> mLog = new ArrayList<Event>();
        private final long[] mRecordTime = new long[2];
        private final Properties mSettings = new Properties();
        private final List<byte[]> mBlocks = new ArrayList<byte[]>();

        public synchronized void setModuleName(String moduleName) {
            mModuleName = moduleName;
        }

        public synchronized void setDescription(String description) {
            mDescription = description;
        }

        public synchronized void setListenedActivity(String packageName, String activityName) {
            mPackageName = packageName;
            mActivityName = activityName;
        }

        public synchronized void start() {
            mStarted = true;
        }

        public synchronized void stop() {
            mStarted = false;
        }

        public synchronized void reset() {
            mResults.clear();
            mLog.clear();
        }

        public synchronized int getResultCount() {
            return mResults.size();
        }

        public synchronized int getResult(int index) {
            return mResults.get(index);
        }

        public synchronized int getTotalTestCount() {
            return Integer.parseInt(mSettings.getProperty("count", "10"));
        }

        public synchronized void loadExpectedResult() {
            mSettings.clear();
            try (Reader reader = new FileReader(new File(getFilesDir(), SETTINGS_FILE))) {
                mSettings.load(reader);
            } catch (IOException e) {
                Log.w(LOG_TAG, "no settings: " + e);
            }
        }

        public synchronized boolean isExpectedResult() {
            String limit = mSettings.getProperty(mPackageName + "/" + mActivityName);
            return limit == null || average() <= Integer.parseInt(limit);
        }

        private int average() {
            int total = 0;
            for (int result : mResults) {
                total += result;
            }
            return mResults.isEmpty() ? 0 : total / mResults.size();
        }

        public synchronized void startRecordLog() {
            mLog.clear();
            mRecording = true;
            mRecordTime[0] = System.currentTimeMillis();
        }

        public synchronized void stopRecordLog() {
            mRecording = false;
            mRecordTime[1] = System.currentTimeMillis();
        }

        public synchronized long[] getRecordTime() {
            return mRecordTime.clone();
        }

        public synchronized int analysisBackKeyLog() {
            return analysisLeaveLog();
        }

        public synchronized int analysisHomeKeyLog() {
            return analysisLeaveLog();
        }

        /**
         * Milliseconds from the pause of the first activity resumed in the log to the next resume
         * of another activity, or -1 when the log lacks them.
         */
        private int analysisLeaveLog() {
            Activity first = null;
            long pauseTime = -1;
            for (Event event : mLog) {
                if (first == null && RESUMED.equals(event.mName)) {
                    first = event.mActivity;
                } else if (pauseTime < 0 && event.mActivity == first && PAUSED.equals(event.mName)) {
                    pauseTime = event.mTime;
                } else if (pauseTime >= 0 && event.mActivity != first && RESUMED.equals(event.mName)) {
                    return (int) (event.mTime - pauseTime);
                }
            }
            return -1;
        }

        public synchronized void dumpResult() {
            StringBuilder line = new StringBuilder(mModuleName + "\t" + mDescription + "\t"
                    + mPackageName + "/" + mActivityName);
            for (int result : mResults) {
                line.append('\t').append(result);
            }
            dumpResultStr(line.append('\t').append(average()).toString());
        }

        public synchronized void dumpModuleResult(String module, int time) {
            dumpResultStr(module + "\t" + time);
        }

        public synchronized void dumpResultStr(String resultStr) {
            Log.d(LOG_TAG, resultStr);
            try (Writer writer = new FileWriter(new File(getFilesDir(), RESULT_FILE), true)) {
                writer.write(resultStr + "\n");
            } catch (IOException e) {
                Log.e(LOG_TAG, "cannot write result", e);
            }
        }

        public synchronized boolean makeLowMemory() {
            Runtime runtime = Runtime.getRuntime();
            try {
                while (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()
                        >= runtime.maxMemory() / 4) {
                    mBlocks.add(new byte[1 << 20]);
                }
            } catch (OutOfMemoryError e) {
                return false;
            }
            return true;
        }

        public synchronized void releaseLowMemory() {
            mBlocks.clear();
        }

        public long getTimeResult() {
            return getTimeResultWithTimeout(Long.MAX_VALUE);
        }

        public synchronized long getTimeResultWithTimeout(long timeout) {
            waitForResults(1, timeout);
            return mResults.isEmpty() ? 0 : mResults.get(mResults.size() - 1);
        }

        public synchronized long[] getTimeResultArrayWithTimeout(int length, int timeout) {
            waitForResults(length, timeout);
            long[] results = new long[Math.min(length, mResults.size())];
            for (int i = 0; i < results.length; i++) {
                results[i] = mResults.get(i);
            }
            return results;
        }

        private void waitForResults(int count, long timeout) {
            long end = System.currentTimeMillis() + timeout;
            try {
                for (long left = timeout; mResults.size() < count && left > 0;
                        left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        private boolean isListened(Activity activity) {
            ComponentName cn = activity.getComponentName();
            return cn.getPackageName().equals(mPackageName)
                    && cn.getShortClassName().equals(mActivityName);
        }

        private void record(String name, Activity activity) {
            if (mRecording) {
                mLog.add(new Event(name, activity));
            }
        }

        @Override
        public synchronized void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            if (mStarted && isListened(activity)) {
                mCreateTime = System.currentTimeMillis();
            }
        }

        public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            record("created", activity);
        }

        public synchronized void onActivityStarted(Activity activity) {
            record("started", activity);
        }

        public synchronized void onActivityResumed(Activity activity) {
            record(RESUMED, activity);
            if (mStarted && mCreateTime > 0 && isListened(activity)) {
                mResults.add((int) (System.currentTimeMillis() - mCreateTime));
                mCreateTime = 0;
                notifyAll();
            }
        }

        public synchronized void onActivityPaused(Activity activity) {
            record(PAUSED, activity);
        }

        public synchronized void onActivityStopped(Activity activity) {
            record("stopped", activity);
        }

        public synchronized void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public synchronized void onActivityDestroyed(Activity activity) {
            record("destroyed", activity);
        }
    }
}
