/*
 * Downloads the remote config.xml into a time-named local file, parses it into a ConfigBean and
 * reports the outcome to a ConfigListener. loadConfig starts the download through the shared
 * DownloadManager. Its callback reports success or failure and removes the task for the URL, and
 * on finish it also deletes the downloaded file. When a listener is set, every failure path ends
 * in onConfigFailed: a stop, an error, a missing file, a null parse or a DownloadException at
 * start.
 */
package com.melvolio.launcher.wallpaperstore.remote;

import com.melvolio.launcher.wallpaperstore.beans.ConfigBean;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadCallback;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadManager;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadTask;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception.DownloadException;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;
import com.melvolio.launcher.wallpaperstore.util.StorageUtil;
import com.melvolio.launcher.wallpaperstore.util.XmlParser;

import java.io.File;

public class ConfigLoader {
    /**
     * May be null; the callbacks then report nothing but still remove the download task.
     */
    ConfigListener listener;
    public ConfigLoader(ConfigListener listener){
        this.listener = listener;
    }

    /**
     * The wallpaper host's base URL: system property wallpaperstore.host, read at each load.
     */
    static String baseUrl() {
        return System.getProperty("wallpaperstore.host", "https://raw.githubusercontent.com/example-user/example-repo/master/app/src/main/res/xml/");
    }

    public void loadConfig(){
        final String url = baseUrl() + "config.xml";
        // Named by the current time in milliseconds so each load writes a new file; any leftover
        // file of that name is deleted first.
        String name = System.currentTimeMillis() + ".xml";
        String folder = StorageUtil.getDownloadDir();
        try {
            File file = new File(folder, name);
            if (file.exists()) {
                file.delete();
            }
            DownloadManager.getInstance().startDownload(url,
                    name, folder + name, false, false, new DownloadCallback<File>() {
                @Override
                public void onStop(DownloadTaskInfo.DownloadError error) {
                    super.onStop(error);
                    if(listener != null){
                        listener.onConfigFailed();
                    }
                    // Drops the task registered for this URL from the manager once the outcome has
                    // been reported.
                    cancelDownload(url);
                }

                @Override
                public void onFinish(File result) {
                    super.onFinish(result);
                    if (listener != null) {
                        if (!result.exists()) {
                            listener.onConfigFailed();
                        } else {
                            // A null result from the parser counts as failure, so the listener
                            // gets exactly one of its two calls here.
                            ConfigBean configBean = XmlParser.parseConfig(result.getAbsolutePath());
                            if (configBean != null) {
                                listener.onConfigLoaded(configBean);
                            }
                            else
                                listener.onConfigFailed();
                        }
                    }
                    // Cleanup runs after the listener returns, so the listener must take what it
                    // needs from the ConfigBean rather than from the file, which is deleted next.
                    cancelDownload(url);
                    if(result != null && result.exists())
                        result.delete();
                }

                @Override
                public void onError(Throwable e, boolean isOnCallbackError) {
                    super.onError(e, isOnCallbackError);
                    if(listener != null){
                        listener.onConfigFailed();
                    }
                    cancelDownload(url);
                }

            });
        }catch (DownloadException ex) {
            ex.printStackTrace();
            if(listener != null){
                listener.onConfigFailed();
            }
        }
    }

    void cancelDownload(String url){
        DownloadTask task = DownloadManager.getInstance().findTaskByUrl(url);
        if(task !=  null) {
            try {
                DownloadManager.getInstance().removeTask(task);
            } catch (DownloadException e) {
                e.printStackTrace();
            }
        }
    }
}
