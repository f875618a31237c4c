package com.melvolio.launcher.wallpaperstore.remote;

import com.melvolio.launcher.wallpaperstore.beans.ConfigBean;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadCallback;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadManager;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadTask;
import com.melvolio.launcher.wallpaperstore.mxdownload.common.exception.DownloadException;
import com.melvolio.launcher.wallpaperstore.mxdownload.common.task.DownloadTaskInfo;
import com.melvolio.launcher.wallpaperstore.util.StorageUtil;
import com.melvolio.launcher.wallpaperstore.util.XmlParser;

import java.io.File;

/**
 * Downloads the config XML into the download folder, parses it into a ConfigBean and reports the
 * outcome through ConfigListener.
 */
public class ConfigLoader {
    ConfigListener listener;
    public ConfigLoader(ConfigListener listener){
        this.listener = listener;
    }

    public void loadConfig(){
        // A timestamp name gives each load its own file; the file is deleted after parsing.
        String name = System.currentTimeMillis() + ".xml";
        String folder = StorageUtil.getDownloadDir();
        try {
            File file = new File(folder, name);
            // Clears any leftover file with the same name before downloading.
            if (file.exists()) {
                file.delete();
            }
            DownloadManager.getInstance().startDownload("https://raw.githubusercontent.com/example-user/example-repo/master/app/src/main/res/xml/config.xml",
                    name, folder + name, false, false, new DownloadCallback<File>() {
                @Override
                public void onFailure(DownloadTaskInfo.DownloadError error) {
                    super.onFailure(error);
                    if(listener != null){
                        listener.onConfigFailed();
                    }
                    // Every outcome removes the task stored under the config URL.
                    cancelDownload("https://raw.githubusercontent.com/example-user/example-repo/master/app/src/main/res/xml/config.xml");
                }

                @Override
                public void onSuccess(File result) {
                    super.onSuccess(result);
                    // Without a listener nothing is parsed; the file is only removed.
                    if (listener != null) {
                        if (!result.exists()) {
                            listener.onConfigFailed();
                        }
                        ConfigBean configBean = XmlParser.parseConfig(result.getAbsolutePath());
                        // A null parse result is reported as a failure.
                        if (configBean != null) {
                            listener.onConfigLoaded(configBean);
                        }
                        else
                            listener.onConfigFailed();
                    }
                    cancelDownload("https://raw.githubusercontent.com/example-user/example-repo/master/app/src/main/res/xml/config.xml");
                    if(result != null && result.exists())
                        result.delete();
                }

                @Override
                public void onError(Throwable e, boolean isOnCallbackError) {
                    super.onError(e, isOnCallbackError);
                    if(listener != null){
                        listener.onConfigFailed();
                    }
                    cancelDownload("https://raw.githubusercontent.com/example-user/example-repo/master/app/src/main/res/xml/config.xml");
                }

            });
        }catch (DownloadException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the task registered under url, if there is one; removal errors are only logged.
     */
    void cancelDownload(String url){
        DownloadTask task = DownloadManager.getInstance().getTask(url);
        if(task !=  null) {
            try {
                DownloadManager.getInstance().removeTask(task);
            } catch (DownloadException e) {
                e.printStackTrace();
            }
        }
    }
}
