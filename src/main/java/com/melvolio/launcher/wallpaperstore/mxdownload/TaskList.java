/*
 * Ordered list of items paired with a key-to-item map that the mutating methods keep in step. Only
 * DownloadTask items get a map entry, keyed by URL, and add rejects a task whose URL is empty or
 * already present. Mutations lock the TaskList class object, shared by all instances and by
 * DownloadManager.pauseAll; getItems and getIndex hand out the live collections.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskList<K, V> {

    private final List<V> items = new ArrayList<V>();
    private final Map<K, V> index = new HashMap<K, V>();

    /**
     * Finds the entry by the task's URL but removes from the list through equals, which compares
     * ids.
     */
    private void removeByValue(V item) {
        if (item instanceof DownloadTask) {
            DownloadTask task = (DownloadTask) item;
            if (index.containsKey(task.getUrl())) {
                index.remove(task.getUrl());
                items.remove(task);
            }
        }
    }

    private void removeByKey(K key) {
        if (index.containsKey(key)) {
            V value = index.get(key);
            items.remove(value);
            index.remove(key);
        }
    }

    public Map<K, V> getIndex() {
        return index;
    }

    public void insertAt(int i, V item) {
        synchronized (TaskList.class) {
            items.add(i, item);

            if (item instanceof DownloadTask) {
                DownloadTask task = (DownloadTask) item;
                index.put((K) task.getUrl(), item);
            }
        }
    }

    public void add(V item) {
        synchronized (TaskList.class) {
            if (item instanceof DownloadTask) {
                DownloadTask task = (DownloadTask) item;
                String url = task.getUrl();
                if (TextUtils.isEmpty(url)) return;
                if (index.containsKey(url)) return;
                index.put((K) url, item);
            }
            items.add(item);
        }
    }

    public List<V> getItems() {
        return items;
    }

    public void remove(Object key) {
        synchronized (TaskList.class) {
            // A String argument is taken as a key, anything else as an item.
            if (key instanceof String) {
                removeByKey((K) key);
            } else {
                removeByValue((V) key);
            }
        }
    }

    public int indexOf(V item) {
        return items.indexOf(item);
    }
}
