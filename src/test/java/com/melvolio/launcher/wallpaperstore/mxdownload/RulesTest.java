/*
 * Robolectric unit tests that need no network: how TaskList adds and removes tasks, when
 * DownloadListener counts as inactive, DownloadState code round trips and the MD5 helpers behind
 * file names.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvolio.launcher.wallpaperstore.util.Md5Utils;
import com.melvolio.launcher.wallpaperstore.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The small rules the download jobs rest on: TaskList, task states and file names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a task with a chosen id by setting the private id field through reflection.
     */
    static DownloadTask task(long id, String url) {
        DownloadTask task = new DownloadTask();
        try {
            java.lang.reflect.Field field = DownloadTask.class.getDeclaredField("id");
            field.setAccessible(true);
            field.setLong(task, id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        task.setUrl(url);
        return task;
    }

    @Test
    public void taskListIgnoresEmptyAndDuplicateUrlsAndRemovesByUrlOrTask() {
        TaskList<String, DownloadTask> list = new TaskList<String, DownloadTask>();
        DownloadTask a = task(1, "http://a");
        list.add(a);
        // The same URL again and an empty URL are both dropped, leaving one item.
        list.add(task(2, "http://a"));
        list.add(task(3, ""));
        assertEquals(1, list.getItems().size());
        list.add(task(4, "http://b"));
        // Removing by URL clears the entry from both the item list and the URL index.
        list.remove("http://a");
        assertEquals(1, list.getItems().size());
        assertFalse(list.getIndex().containsKey("http://a"));
        // A new task object with the same id and URL still removes the stored one, so removal does
        // not rely on object identity.
        list.remove(task(4, "http://b"));
        assertTrue(list.getItems().isEmpty());
        assertTrue(list.getIndex().isEmpty());
    }

    @Test
    public void listenerIsInactiveWhenPausedOrPastStarted() {
        DownloadTask task = task(1, "http://a");
        DownloadListener listener = new DownloadListener(task, null);
        task.setState(DownloadState.STARTED);
        assertFalse(listener.isInactive());
        task.setState(DownloadState.WAITING);
        assertFalse(listener.isInactive());
        // pause makes the listener inactive even in WAITING; after resume, the FINISHED state
        // alone makes it inactive.
        listener.pause();
        assertTrue(listener.isInactive());
        listener.resume();
        task.setState(DownloadState.FINISHED);
        assertTrue(listener.isInactive());
    }

    @Test
    public void stateCodesReadBackAndUnknownIsStopped() {
        for (DownloadState state : DownloadState.values()) {
            assertEquals(state, DownloadState.fromCode(state.getCode()));
        }
        // 9 is outside the defined codes, and it falls back to STOPPED instead of throwing.
        assertEquals(DownloadState.STOPPED, DownloadState.fromCode(9));
    }

    @Test
    public void fileNamesAreTheUrlsMd5() {
        // A fixed digest for "abc" checks that both helpers agree.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UrlUtil.toFileName("abc"));
        // Each byte becomes two lowercase hex digits with zero padding, so 0 gives 00 and 0xff
        // gives ff.
        assertEquals("00ff", Md5Utils.toHex(new byte[]{0, (byte) 0xff}));
        assertNull(UrlUtil.toFileName(null));
        assertNull(Md5Utils.toHex(null));
    }
}
