package io.dcloud.streamdownload;

interface IDownloadService {
    String getAppRootUrl(String appid);
    void addSimpleFileTask(String url, int priority, String filePath, String hash);
    void resetSimpleFileTaskPriority(String url, int priority);
    void addWgtFileTask(String appid, String url, int priority, String hash);
    void resetWgtFileTaskPriority(String appid, int priority);
    void scheduleAppTask(String appid, String hash, String policy);
    void downloadPages(String appid);
    boolean setCurrentPage(String url);
    void removeAppTask(String appid);
    void resumeDownload(String appid);
    void commitPointData0(String appid, int type, int code, String data);
    void commitPointData(String appid, String yaoqingA, String action, int actionType, String activateType, String activateData);
    void commitActivateData(String appid, String data);
}
