/*
 * Downloads one URL over HTTP into a local file by writing the body to a sibling ".download"
 * temporary file and renaming it onto the target path. run drives the work: it calls download, may
 * call it a second time against a changed host, sets the inherited task state and reports the
 * integer status to the listener. download returns 0 for a new file, 1 when an existing file
 * already matches the reported length, and other codes for storage, network, HTTP or file errors.
 * The url field is reassigned before a retry, so later logging and the listener see the changed
 * address.
 */
package io.dcloud.streamdownload;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.DownloadLog;
import io.dcloud.streamdownload.utils.NetworkUtils;
import io.dcloud.streamdownload.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Subclass that replaces both the run sequence and the download body of StreamDownloadTask; the
 * constructor only forwards its arguments.
 */
public class StreamJsonDownloadTask extends StreamDownloadTask {
    private final String logTag = "StreamJsonDownloadTask";

    public StreamJsonDownloadTask(Context context, String url, String filePath, int priority, String hash, boolean replace, DownloadListener listener, String md5, boolean must) {
        super(context, url, filePath, priority, hash, replace, listener, md5, must);
    }

    @Override
    public void run() {
        if (this.canStart()) {
            this.state = TaskState.UNFINISHED_EXECUTING;
            int status = this.download();
            // 超时或域名解析失败时切换备用域名重试一次
            if ((status == 7 || status == 8 || status == 21) && StringConst.canChangeHost(this.url)) {
                this.url = StringConst.changeHost(this.url);
                status = this.download();
            }

            // finish() runs before the state is set and before the listener is called on both
            // outcomes.
            this.finish();
            // Both 0 and 1 count as success. Failures pass listener result 3 for a 404 (status 5)
            // and 2 for anything else; the raw status is always passed as the last argument.
            if (status != 0 && status != 1) {
                Logger.d(logTag, "receive other error!!!status>>>" + status + ";url=" + this.url);
                this.state = TaskState.FINISHED_FAIL;
                if (this.listener != null) {
                    this.listener.onDownloadResult(this.url, this.filePath, this.hash, status == 5 ? 3 : 2, status);
                }
            } else {
                this.state = TaskState.FINISHED_SUCCESS;
                if (this.listener != null) {
                    this.listener.onDownloadResult(this.url, this.filePath, this.hash, 1, status);
                }
            }

        }
    }

    @Override
    protected int download() {
        DownloadLog.log(logTag + "--Download task begin : " + this.url);

        // Storage is checked before the network, so with no writable card the result is 4 even
        // when offline.
        if (!StorageUtils.isSDCardPresent() || !StorageUtils.isSdCardWrittenable()) {
            DownloadLog.log(logTag + "--sdcard error.");
            return 4;
        }

        String url = this.url;
        // For example, filePath "/sdcard/a.json" is written first to "/sdcard/a.json.download".
        String tempPath = this.filePath + ".download";

        if (!NetworkUtils.isNetworkAvailable(this.context)) {
            DownloadLog.log(logTag + "--network error." + url);
            return 20;
        } else if (!StorageUtils.checkAvailableStorage()) {
            DownloadLog.log(logTag + "--ERROR --- SD卡内存空间不足10M" + url);
            return 9;
        } else {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // Everything from opening the connection to the rename sits inside this try, so
                // exceptions are turned into the status codes in the catch blocks below.
                HttpURLConnection conn = openConnection(url);
                conn.setRequestProperty("Connection", "Keep-Alive");
                int statusCode = conn.getResponseCode();
                // Only 200 and 206 are read as a body; any other response code goes to the else
                // branch.
                if (statusCode == 206 || statusCode == 200) {
                    input = conn.getInputStream();
                    // This is the header value and is -1 when the server sends no length.
                    long contentLength = conn.getContentLength();

                    String encoding = conn.getContentEncoding();
                    // After wrapping, input refers to the gzip stream, and closing it in finally
                    // also closes the connection stream beneath it.
                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        //采用的是gzip解压流
                        input = new GZIPInputStream(new BufferedInputStream(input));
                    }

                    File targetFile = new File(filePath);
                    if (targetFile.exists()) {//已存在且大小一致则不再下载，否则删除后重新下载
                        // Returns 1 before any temp file is made. A length of -1 never equals a
                        // file length, so in that case an existing file is always deleted and
                        // downloaded again.
                        if (targetFile.length() == contentLength) {
                            return 1;
                        } else {
                            targetFile.delete();
                        }
                    }

                    File tmpFile = null;
                    try {
                        tmpFile = new File(tempPath);
                        if (tmpFile.exists()) {
                            //临时文件已存在则删除重新下载
                            tmpFile.delete();
                        }

                        //判断文件夹是否存在，不存在则创建
                        File parent = tmpFile.getParentFile();
                        if (!parent.exists()) {
                            try {
                                // The call's return value is not used; unless the BaseInfo check
                                // on the context returns true, getExternalCacheDir is called
                                // before mkdirs, and on Android it creates the app's external
                                // cache directory when it is missing.
                                if (!BaseInfo.isForQihooHelper(this.context)) {
                                    context.getExternalCacheDir();
                                }
                            } catch (Exception e) {
                            }
                            parent.mkdirs();
                        }
                        // A false result gets one more createNewFile call and a 5 ms pause before
                        // the output stream is opened.
                        boolean result = tmpFile.createNewFile();
                        if (!result) {
                            Logger.d("createNewFile false wait 5ms ");
                            tmpFile.createNewFile();
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                            }
                        }
                        output = new FileOutputStream(tmpFile);
                    } catch (FileNotFoundException e) {
                        // A FileNotFoundException from opening the stream gets one more
                        // create-and-open attempt; if that fails too, the result is 13.
                        try {
                            Logger.d("FileNotFoundException createNewFile false wait 5ms ");
                            tmpFile.createNewFile();
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e1) {
                            }
                            output = new FileOutputStream(tmpFile);
                        } catch (FileNotFoundException ex) {
                            Logger.d("FileNotFoundException 文件创建失败" + ex.getMessage());
                            return 13;
                        }
                    }
                    byte[] buffer = new byte[4096];
                    int readLen = 0;
                    // read returns -1 only at end of stream, and each pass writes just the readLen
                    // bytes actually filled.
                    while ((readLen = input.read(buffer)) != -1) {
                        output.write(buffer, 0, readLen);
                    }//输出
                    output.flush();
                    // The target was already deleted earlier if it existed, so the rename normally
                    // succeeds on its first try.
                    boolean rename = tmpFile.renameTo(targetFile);
                    if (!rename) {
                        // If another writer already put a file of the same length at the target,
                        // this is reported as success and the temp file stays where it is.
                        if (targetFile.exists() && targetFile.length() == tmpFile.length()) {
                            DownloadLog.log("Download task success : " + url);
                            return 0;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Otherwise the target is deleted after a 10 ms wait and the rename is
                        // tried once more; a second failure returns 12.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        rename = tmpFile.renameTo(targetFile);
                        if (!rename) {
                            Logger.d("FileNotFoundException 文件重命名 错误");
                            return 12;
                        }
                    }
                    DownloadLog.log("Download task success : " + url);
                    return 0;
                } else {
                    Log.e(logTag, "getStatusCode：" + statusCode);
                    DownloadLog.log("FileDownloadTask#download : StatusCode is not 200, return error " + url);
                    // A 404 gives 5, which run turns into listener result 3; every other response
                    // code gives 2.
                    if (statusCode == 404) {
                        return 5;
                    }
                    return 2;
                }

            } catch (UnknownHostException e) {
                DownloadLog.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ",3");
                e.printStackTrace();
                return 21;
            } catch (IllegalArgumentException e) {
                DownloadLog.log("Download fail : illegal url : " + e.getMessage() + ";" + url + ",3");
                e.printStackTrace();
                return 3;
            } catch (SocketException e) {
                DownloadLog.log("Download fail : SocketException : " + e.getMessage() + ";" + url + ",3");
                e.printStackTrace();
                return 16;
            } catch (ConnectTimeoutException e) {
                DownloadLog.log("Download fail : ConnectTimeoutException : " + e.getMessage() + ";" + url + ",7");
                e.printStackTrace();
                return 7;
            } catch (SocketTimeoutException e) {
                DownloadLog.log("Download fail : SocketTimeoutException : " + e.getMessage() + ";" + url + ",8");
                e.printStackTrace();
                return 8;
            } catch (IOException e) {
                DownloadLog.log("Download fail : IOException : " + e.getMessage() + e.toString() + url + ",路径=" + tempPath + "错误号=10");
                e.printStackTrace();
                return 10;
            } catch (Exception e) {
                DownloadLog.log("Download fail : Exception 未知错误 : " + e.getMessage() + url + ",6");
                e.printStackTrace();
                return 6;
            } finally {
                // Errors while closing are ignored, so the status already chosen by the try or a
                // catch block is still returned.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }
}
