package com.pelvavia.photoalarm.page;

import android.os.Handler;
import android.os.Message;

class FileExplorerHandler extends Handler {

    final FileExplorer explorer;

    /**
     * Created as a field of FileExplorer, so it is bound to the UI thread's Looper and
     * showFileList runs there.
     */
    FileExplorerHandler(FileExplorer explorer) {
        super();
        this.explorer = explorer;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only message 200, a finished scan, is shown; any other message is ignored.
        if (msg.what == 200)
            explorer.showFileList(msg);
    }

}
