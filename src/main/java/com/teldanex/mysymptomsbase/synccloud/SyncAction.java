/*
 * Enumerates eight named sync actions, including starting sync or push and stopping sync.
 */
package com.teldanex.mysymptomsbase.synccloud;

public enum SyncAction {
    ACTION_STATUS,
    ACTION_START_SYNC,
    ACTION_START_PUSH,
    ACTION_REST,
    ACTION_DEBUG_MESSAGE,
    ACTION_DIAGNOSTIC_REPORT,
    ACTION_SERVER_MESSAGE,
    ACTION_STOP_SYNC
}
