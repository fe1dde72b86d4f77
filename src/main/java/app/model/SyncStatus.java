/*
 * Sync states of an item; IngestedItem stores the ordinal in cloudStatus.
 */
package app.model;

public enum SyncStatus
{
	LOCAL,
	INCLOUD,
	SENT,
	QUARANTINE
}
