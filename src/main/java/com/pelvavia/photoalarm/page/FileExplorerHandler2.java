package com.pelvavia.photoalarm.page;

import android.os.Handler;
import android.os.Message;

class FileExplorerHandler2 extends Handler {

    final FileExplorer.FileLoaderThread explorer;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * object, so scanDirectory runs on that thread.
     */
    FileExplorerHandler2(FileExplorer.FileLoaderThread explorer) {
        super();
        this.explorer = explorer;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only message 100 triggers a scan; any other message is ignored.
        if (msg.what == 100)
            explorer.scanDirectory(msg);
    }

}
