/*
 * Downloads one numbered page of the remote wallpaper list, parses it into WallpaperBean entries
 * and hands them to a WallpaperListListener. loadWallpapers builds the page URL from
 * ConfigLoader.baseUrl, so the same system property sets the host for both the config and the
 * lists. download then follows the same sequence as ConfigLoader. It uses a time-named file and
 * makes one listener call per outcome. It then removes the task by URL and deletes the file after
 * parsing.
 */
package com.melvolio.launcher.wallpaperstore.remote;

import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadCallback;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadManager;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadTask;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception.DownloadException;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;
import com.melvolio.launcher.wallpaperstore.util.StorageUtil;
import com.melvolio.launcher.wallpaperstore.util.XmlParser;

import java.io.File;
import java.util.List;

public class WallpaperListLoader {
    WallpaperListListener listener;
    public WallpaperListLoader(WallpaperListListener listener){
        this.listener = listener;
    }

    public void loadWallpapers(int page){
        // Page 2, for example, becomes the base URL followed by wallpaper2.xml; the page number is
        // used as given, with no range check.
        String url = ConfigLoader.baseUrl() + "wallpaper"+page+".xml";
        download(url);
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

    void download(final String url){
        // A name taken from the current time in milliseconds keeps successive downloads apart; a
        // leftover file of that name is removed first.
        String name = System.currentTimeMillis() + ".xml";
        String folder = StorageUtil.getDownloadDir();
        try {
            File file = new File(folder, name);
            if (file.exists()) {
                file.delete();
            }
            DownloadManager.getInstance().startDownload(url, name, folder + name, false, false, new DownloadCallback<File>() {
                @Override
                public void onStop(DownloadTaskInfo.DownloadError error) {
                    super.onStop(error);
                    if(listener != null){
                        listener.onLoadFailed();
                    }
                    cancelDownload(url);
                }

                @Override
                public void onFinish(File result) {
                    super.onFinish(result);
                    if (listener != null) {
                        if (!result.exists()) {
                            listener.onLoadFailed();
                        } else {
                            // A null list from the parser is reported as failure, while an empty
                            // list still goes to onWallpapersLoaded.
                            List<WallpaperBean> list = XmlParser.parseWallpapers(result.getAbsolutePath());
                            if (list != null) {
                                listener.onWallpapersLoaded(list);
                            }
                            else
                                listener.onLoadFailed();
                        }
                    }
                    // The task is removed by URL after the listener returns and the file is then
                    // deleted, so listeners get only the parsed beans.
                    cancelDownload(url);
                    if(result != null && result.exists())
                        result.delete();
                }

                @Override
                public void onError(Throwable e, boolean isOnCallbackError) {
                    super.onError(e, isOnCallbackError);
                    if(listener != null){
                        listener.onLoadFailed();
                    }
                    cancelDownload(url);
                }

            });
        }catch (DownloadException ex) {
            // A DownloadException thrown while starting is logged and reported as failure straight
            // away.
            ex.printStackTrace();
            if(listener != null){
                listener.onLoadFailed();
            }
        }
    }
}
