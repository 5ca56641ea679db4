/*
 * Callback that receives an entry together with a Boolean state.
 */
package com.dalvino.downloader.notify;

import com.dalvino.downloader.entities.DownloadEntry;

public interface UpdateListen {
        public void onUpdate(Boolean state, DownloadEntry downloadEntry);
    }
