/*
 * Hands every Message delivered on the given Looper's thread, unchanged, to the sync service's
 * handleSyncMessage.
 */
package com.teldanex.mysymptomsbase.synccloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Forwards every message it receives to the sync service.
 */
final class SyncHandler extends Handler {
    final SyncCloudService4 service;

    public SyncHandler(SyncCloudService4 service, Looper loop) {
        // The supplied Looper decides which thread handleMessage runs on.
        super(loop);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        service.handleSyncMessage(msg);
    }
}
