package com.mediatek.android.performance;

/**
 * Interface of the performance helper app, which ServiceBindHelper binds through
 * ServiceBindHelper.ACTION.
 */
interface IRemoteService {
    void setModuleName(String moduleName);
    void start();
    void stop();
    void reset();
    void setListenedActivity(String packageName, String activityName);
    int getResultCount();
    int getResult(int index);
    int getTotalTestCount();
    void startRecordLog();
    void stopRecordLog();
    int analysisBackKeyLog();
    int analysisHomeKeyLog();
    void dumpResultStr(String resultStr);
    void loadExpectedResult();
    boolean isExpectedResult();
    void dumpResult();
    boolean makeLowMemory();
    void releaseLowMemory();
    void setDescription(String description);
    long[] getRecordTime();
    void dumpModuleResult(String module, int time);
    long getTimeResult();
    long getTimeResultWithTimeout(long timeout);
    long[] getTimeResultArrayWithTimeout(int length, int timeout);
}
