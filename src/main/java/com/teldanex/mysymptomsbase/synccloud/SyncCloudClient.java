/*
 * Declares two sync client values, UNKNOWN and ITEM_ASSOC.
 */
package com.teldanex.mysymptomsbase.synccloud;

public enum SyncCloudClient {
    UNKNOWN,
    ITEM_ASSOC
}
