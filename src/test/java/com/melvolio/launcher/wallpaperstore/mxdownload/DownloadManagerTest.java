/*
 * Robolectric tests for DownloadManager run against the test host: a finished download and its
 * task state, two starts of one URL, an HTTP error, and a task restored after a process stopped
 * mid-download. Callbacks write into AtomicReferences because they run on the main thread while
 * idleUntil polls the values. Each test then checks the task that findTaskByUrl returns.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import static com.melvolio.launcher.wallpaperstore.TestSupport.host;
import static com.melvolio.launcher.wallpaperstore.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbHelper;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbManager;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.DownloadTaskInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * Files go under a dl subfolder of the cache dir, which HttpDownloader creates with mkdirs.
     */
    File target(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/" + name);
    }

    @Test
    public void downloadFinishesOnMainThreadAndRemoveForgetsTheTask() throws Exception {
        String url = host() + "blue.png";
        File file = target("blue.png");
        AtomicReference<File> done = new AtomicReference<>();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        DownloadManager manager = DownloadManager.getInstance();
        manager.startDownload(url, "blue", file.getPath(), false, false, new DownloadCallback<File>() {
            @Override public void onFinish(File result) {
                // Records whether onFinish ran on the main looper; HttpDownloader posts every
                // outcome to a main-thread Handler.
                onMain.set(Looper.myLooper() == Looper.getMainLooper());
                done.set(result);
            }
        });
        idleUntil(() -> done.get() != null);
        assertTrue(onMain.get());
        assertEquals(file.getAbsolutePath(), done.get().getAbsolutePath());
        // The byte length must match the source file under stubs/files, which shows the whole body
        // was written.
        assertEquals(new File("stubs/files/blue.png").length(), file.length());
        DownloadTask task = manager.findTaskByUrl(url);
        assertEquals(DownloadState.FINISHED, task.getState());
        // removeTask must also drop the task from the URL index, or findTaskByUrl would still
        // return it.
        manager.removeTask(task);
        assertNull(manager.findTaskByUrl(url));
    }

    @Test
    public void startingARunningUrlAgainHandsItsListenerToTheNewCallbackOnly() throws Exception {
        String url = host() + "green.png";
        File file = target("green.png");
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<String> second = new AtomicReference<>();
        AtomicReference<File> done = new AtomicReference<>();
        DownloadManager manager = DownloadManager.getInstance();
        manager.startDownload(url, "green", file.getPath(), false, false, new DownloadCallback<File>() {
            @Override public void onFinish(File result) { first.set("finish"); }
            @Override public void onError(Throwable ex, boolean isCallbackError) { first.set("error"); }
        });
        // The second start for the same URL comes while the first is still running, and only this
        // callback may hear the result.
        manager.startDownload(url, "green", file.getPath(), false, false, new DownloadCallback<File>() {
            @Override public void onFinish(File result) { done.set(result); }
            @Override public void onStop(DownloadTaskInfo.DownloadError error) { second.set("stop"); }
            @Override public void onError(Throwable ex, boolean isCallbackError) { second.set("error"); }
        });
        idleUntil(() -> done.get() != null);
        // Waits past the finish and idles once more, so that a late stop or error posted after
        // onFinish is delivered before the nulls are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The replaced first callback gets neither a finish nor an error.
        assertNull(first.get());
        // The second callback gets onFinish only, and no stop from the first transfer reaches it.
        assertNull(second.get());
        assertEquals(new File("stubs/files/green.png").length(), done.get().length());
    }

    @Test
    public void httpErrorReachesOnErrorAndMarksTheTask() throws Exception {
        String url = host() + "missing.png";
        AtomicReference<Throwable> error = new AtomicReference<>();
        DownloadManager.getInstance().startDownload(url, "missing", target("missing.png").getPath(), false, false,
                new DownloadCallback<File>() {
                    @Override public void onError(Throwable ex, boolean isCallbackError) {
                        error.set(ex);
                    }
                });
        idleUntil(() -> error.get() != null);
        // The task ends in ERROR, and no file exists at the target because a failed transfer
        // deletes its temp file and never renames it.
        assertEquals(DownloadState.ERROR, DownloadManager.getInstance().findTaskByUrl(url).getState());
        assertFalse(target("missing.png").exists());
    }

    @Test
    public void taskCutOffWhileStartedComesBackStopped() throws Exception {
        String url = host() + "cut-off.png";
        DownloadTask saved = new DownloadTask();
        saved.setUrl(url);
        saved.setState(DownloadState.STARTED);
        // Writes a STARTED task straight into the mxdownload database, as left by a process that
        // stopped mid-transfer.
        DbHelper.open(new DbManager.Config().setDbName("mxdownload").setVersion(1)).save(saved);
        // A fresh DownloadManager built through its private constructor, bypassing getInstance,
        // loads the saved tasks. taskList is read by reflection because the test has no accessor
        // for it.
        Constructor<DownloadManager> constructor = DownloadManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field field = DownloadManager.class.getDeclaredField("taskList");
        field.setAccessible(true);
        TaskList<String, DownloadTask> tasks = (TaskList<String, DownloadTask>) field.get(constructor.newInstance());
        DownloadTask restored = tasks.getIndex().get(url);
        assertNotNull(restored);
        // A task found STARTED on load comes back as STOPPED.
        assertEquals(DownloadState.STOPPED, restored.getState());
    }
}
