/*
 * Exercises the app's database layer under Robolectric. DataStore.database is used to save,
 * update, query and delete WallpaperBean rows, and a separately opened mxdownload database checks
 * that a registered converter stores DownloadTask's state. The folders and DataStore.database
 * already exist when each test starts, so they are made at app start rather than by the test. The
 * row counts of 1 assume every test begins with an empty WallpaperBean table.
 */
package com.melvolio.launcher.wallpaperstore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvolio.launcher.wallpaperstore.beans.WallpaperBean;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadState;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadStateConverter;
import com.melvolio.launcher.wallpaperstore.mxdownload.DownloadTask;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbHelper;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.DbManager;
import com.melvolio.launcher.wallpaperstore.mxdownload.lib.db.convert.ConverterRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Builds a bean with only the thumbnail URL and the file path set, leaving the id for save to
     * assign.
     */
    static WallpaperBean bean(String urLs, String file) {
        WallpaperBean bean = new WallpaperBean();
        bean.setUrLs(urLs);
        bean.setFile(file);
        return bean;
    }

    /**
     * Looks a row up by its id column; findFirst gives null when no row matches, which the delete
     * test relies on.
     */
    WallpaperBean byId(int id) throws Exception {
        return DataStore.database.selector(WallpaperBean.class).where("id", "=", id).findFirst();
    }

    @Test
    public void appStartMakesFoldersAndSaveSetsIdsAndUpdateWritesOnlyNamedColumns() throws Exception {
        assertTrue(new File(StorageUtil.logDir).isDirectory());
        // The storage and download paths must end in a slash as well as exist.
        for (String dir : new String[]{StorageUtil.getStorageDir(), StorageUtil.getDownloadDir()}) {
            assertTrue(dir.endsWith("/") && new File(dir).isDirectory());
        }
        WallpaperBean a = bean("a.s.jpg", "/a.jpg");
        WallpaperBean b = bean("b.s.jpg", "/b.jpg");
        // save writes the generated id back into the bean, so a and b come out with distinct
        // non-zero ids.
        DataStore.database.save(a);
        DataStore.database.save(b);
        assertNotEquals(0, a.getId());
        assertNotEquals(a.getId(), b.getId());
        a.setFile("/a2.jpg");
        a.setUrLs("changed.s.jpg");
        // Only the file column is written: the row keeps a.s.jpg even though the bean now holds
        // changed.s.jpg.
        DataStore.database.update(a, "file");
        WallpaperBean stored = byId(a.getId());
        assertEquals("/a2.jpg", stored.getFile());
        assertEquals("a.s.jpg", stored.getUrLs());
    }

    @Test
    public void saveOrUpdateInsertsThenUpdatesTheSameRow() throws Exception {
        WallpaperBean bean = bean("c.s.jpg", "/c.jpg");
        // The first call inserts and assigns an id; the second, with that id set, updates the same
        // row, so findAll sees one row holding /c2.jpg rather than two rows.
        DataStore.database.saveOrUpdate(bean);
        assertNotEquals(0, bean.getId());
        bean.setFile("/c2.jpg");
        DataStore.database.saveOrUpdate(bean);
        List<WallpaperBean> all = DataStore.database.findAll(WallpaperBean.class);
        assertEquals(1, all.size());
        assertEquals("/c2.jpg", all.get(0).getFile());
    }

    @Test
    public void whereNullMatchesNullFileAndDeleteRemovesTheRow() throws Exception {
        WallpaperBean noFile = bean("d.s.jpg", null);
        DataStore.database.save(noFile);
        DataStore.database.save(bean("e.s.jpg", "/e.jpg"));
        // Passing null with "=" must select the row whose file is null, so only d.s.jpg comes
        // back, not e.s.jpg.
        List<WallpaperBean> found = DataStore.database.selector(WallpaperBean.class).where("file", "=", null).findAll();
        assertEquals(1, found.size());
        assertEquals("d.s.jpg", found.get(0).getUrLs());
        // Removes only noFile's row: byId then gives null, and the e.s.jpg row remains.
        DataStore.database.delete(noFile);
        assertNull(byId(noFile.getId()));
        assertEquals(1, DataStore.database.findAll(WallpaperBean.class).size());
    }

    @Test
    public void downloadTaskStateRoundTripsThroughItsConverter() throws Exception {
        // Registered before the database is opened and the task saved, so the DownloadState field
        // has a converter when the row is written.
        ConverterRegistry.register(DownloadState.class, new DownloadStateConverter());
        DbManager db = DbHelper.open(new DbManager.Config().setDbName("mxdownload").setVersion(1));
        DownloadTask task = new DownloadTask();
        task.setUrl("http://host/f.png");
        task.setState(DownloadState.FINISHED);
        db.save(task);
        // Reads the row back by url and expects the same enum constant, so the converter's write
        // and read must agree.
        assertEquals(DownloadState.FINISHED, db.selector(DownloadTask.class).where("url", "=", "http://host/f.png").findFirst().getState());
    }
}
