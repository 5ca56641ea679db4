/*
 * Process-wide Observable that keeps download entries in memory by id and broadcasts their
 * changes. notifyEntryChanged stores the entry under its id and passes it to every observer; the
 * remove methods drop it from the map and delete its row through DBController. The map keeps
 * first-insertion order, so getPausedEntries lists paused entries in the order they were first
 * added.
 */
package com.dalvino.downloader.notify;

import android.content.Context;

import com.dalvino.downloader.db.DBController;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

public class DataChanger extends Observable {
    private final Context context;
    private static DataChanger instance;
    private LinkedHashMap<String, DownloadEntry> entries;

    private DataChanger(Context context) {
        this.context = context;
        entries = new LinkedHashMap<String, DownloadEntry>();
    }

    /**
     * The first context is kept for the life of the singleton; later arguments are ignored.
     */
    public static synchronized DataChanger getInstance(Context context) {
        if (null == instance) {
            instance = new DataChanger(context);
        }
        return instance;
    }


    public void notifyEntryChanged(DownloadEntry entry) {
        if(entry==null)return;
        entries.put(entry.id, entry);
        // Observable notifies only after setChanged, and notifyObservers clears the flag again, so
        // each change needs its own call.
        setChanged();
        notifyObservers(entry);
    }

    public void removeEntry(DownloadEntry entry) {
        entries.remove(entry.id);

        DBController.getInstance(context).delete(entry);
    }

    /**
     * Returns null rather than an empty list when no entry is paused.
     */
    public ArrayList<DownloadEntry> getPausedEntries() {
        ArrayList<DownloadEntry> pausedEntries = null;
        for (Map.Entry<String, DownloadEntry> item : entries.entrySet()) {
            if (item.getValue().status == DownloadStatus.paused) {
                if (null == pausedEntries) {
                    pausedEntries = new ArrayList<DownloadEntry>();
                }
                pausedEntries.add(item.getValue());
            }
        }

        return pausedEntries;
    }

    public DownloadEntry getEntry(String id) {
        return entries.get(id);
    }

    /**
     * Stores the entry without telling observers, and the key need not equal entry.id.
     */
    public void putEntry(String id, DownloadEntry entry) {
        entries.put(id, entry);
    }

    public boolean containsEntry(String id) {
        return entries.containsKey(id);
    }

    public void removeById(String id) {
        entries.remove(id);

        DBController.getInstance(context).deleteById(id);
    }
}
