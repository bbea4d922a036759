/*
 * Forwards each message whose what code is 100, whole, to the loader thread's scanDirectory.
 * Messages with any other code are ignored.
 */
package com.pelvavia.photoalarm.page;

import android.os.Handler;
import android.os.Message;

class FileLoaderHandler extends Handler {

    final FileExplorer.FileLoaderThread loader;

    FileLoaderHandler(FileExplorer.FileLoaderThread loader) {
        super();
        this.loader = loader;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 100)
            loader.scanDirectory(msg);
    }

}
