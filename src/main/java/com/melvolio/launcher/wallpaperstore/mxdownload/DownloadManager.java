/*
 * Process-wide singleton that starts, tracks, pauses and removes file downloads. Each DownloadTask
 * lives in two places: a row in the mxdownload database and an entry in an in-memory TaskList
 * keyed by URL, where the task also carries the live DownloadListener of its transfer. On first
 * use the constructor loads every saved row into the list. startDownload reuses the listed task
 * and listener for a known URL, otherwise creates and saves a new task, then starts the transfer
 * on a shared pool.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbHelper;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbManager;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.concurrent.ThreadPool;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.log.Logger;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.convert.ConverterRegistry;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.exception.DownloadException;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.http.RequestParams;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public final class DownloadManager {

    private static volatile DownloadManager instance;

    /**
     * Passed to every request built in startDownload, so all transfers share this pool.
     */
    private final Executor executor = new ThreadPool(2, true);

    private final TaskList<String, DownloadTask> taskList = new TaskList<String, DownloadTask>();

    private final ConcurrentHashMap<DownloadTask, Object> tags = new ConcurrentHashMap<DownloadTask, Object>(5);

    private final DbManager database;

    static {
        // Registered in the static initializer, before the constructor opens the database, so
        // DownloadTask's state column is stored as its integer code.
        ConverterRegistry.register(DownloadState.class, new DownloadStateConverter());
    }

    private DownloadManager() {
        database = DbHelper.open(
                new DbManager.Config()
                        .setDbName("mxdownload")
                        .setVersion(1)
        );

        try {
            List<DownloadTask> tasks = database.selector(DownloadTask.class).findAll();
            if (tasks != null) {
                for (DownloadTask task : tasks) {
                    // WAITING and STARTED (codes 0 and 1) are below FINISHED (2) and become
                    // STOPPED in memory only; the rows are not updated here, and FINISHED, STOPPED
                    // and ERROR keep their state.
                    if (task.getState().getCode() < DownloadState.FINISHED.getCode()) {
                        task.setState(DownloadState.STOPPED);
                    }
                    // TaskList.add skips empty URLs and URLs already listed, so of several rows
                    // with one URL only the first is listed.
                    taskList.add(task);
                }
            }
        } catch (DownloadException e) {
            Logger.error(e.getMessage(), e);
        }
    }

    public static DownloadManager getInstance() {
        // Double-checked locking over the volatile field, so only one instance is built even when
        // threads race on first use.
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Queries the database, not the in-memory list; returns null when no row matches or the query
     * throws.
     */
    public synchronized DownloadTask findTaskByUrl(String url) {
        DownloadTask task = null;
        try {
            task = database.selector(DownloadTask.class)
                    .where("url", "=", url).findFirst();
        } catch (DownloadException e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Updates the existing row; DownloadListener calls this on every state change it handles.
     */
    public void saveTask(DownloadTask task) throws DownloadException {
        database.update(task);
    }

    public synchronized void startDownload(String url, String label, String filePath,
                                           boolean autoResume, boolean autoRename, DownloadCallback<File> callback)
            throws DownloadException {
        DownloadTask task = null;
        // A null url skips both lookups, so a new task is created each time, and TaskList.add,
        // which ignores empty URLs, never lists it.
        if (url != null) {
            // The listed instance keeps the listener of a transfer that may still be running.
            task = taskList.getIndex().get(url);
            if (task == null) {
                task = database.selector(DownloadTask.class).where("url", "=", url).findFirst();
            }
        }
        File targetFile = new File(filePath);
        String targetPath = targetFile.getAbsolutePath();

        // first init
        if (task == null) {
            // Only for a brand-new task is an existing file at the path deleted; known tasks keep
            // their partial file for resuming.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            task = new DownloadTask();
            task.setUrl(url);
            task.setLabel(label);
            task.setAutoRename(autoRename);
            task.setAutoResume(autoResume);
            task.setFileSavePath(targetPath);
            database.save(task);
        }
        DownloadListener downloadListener = task.getCallback();
        if (downloadListener != null) {
            // A listener still active is paused first so its running transfer is told to stop
            // before a second one starts for the same task; then it is unpaused and rebound to the
            // new callback and task.
            if (!downloadListener.isInactive()) {
                downloadListener.pause();
            }
            downloadListener.setPaused(false);
            downloadListener.setCallback(callback);
            downloadListener.setTask(task);
        } else {
            downloadListener = new DownloadListener(task, callback);
            downloadListener.setManager(this);
        }
        task.setCallback(downloadListener);

        RequestParams request = new RequestParams(url);
        request.setAutoResume(task.isAutoResume());
        request.setAutoRename(task.isAutoRename());
        request.setSavePath(task.getFileSavePath());
        request.setExecutor(executor);
        request.setCancelable(true);

        // The returned Controller is stored so later pause calls reach the engine.
        DownloadTaskInfo.Controller cancelable = DbHelper.downloader().start(request, downloadListener);
        downloadListener.setCanceller(cancelable);
        // A known URL keeps its position: a task at index 3 is removed and reinserted at 3, and
        // the index now points at this instance.
        if (taskList.getIndex().containsKey(task.getUrl())) {
            int oldIndex = taskList.indexOf(task);
            taskList.remove(task);
            taskList.insertAt(oldIndex, task);
        } else {
            taskList.add(task);
        }
    }

    public void pauseAll() {
        // Holds the same class lock TaskList uses for its changes, so the list is not mutated
        // while this loop walks it.
        synchronized (TaskList.class) {
            for (DownloadTask task: taskList.getItems()){
                pauseTask(task);
            }
        }
    }

    public void pauseTask(DownloadTask task) {
        if (task != null) {
            DownloadListener listener = task.getCallback();
            if (listener != null) {
                listener.pause();
            }
        }
    }

    /**
     * Deletes the row first, then pauses any live transfer and drops the task from the list by its
     * URL.
     */
    public void removeTask(DownloadTask task) throws DownloadException {
        database.delete(task);
        pauseTask(task);
        taskList.remove(task);
    }
}
