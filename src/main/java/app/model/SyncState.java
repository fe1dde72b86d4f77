package app.model;

/**
 * A row of the old userret table: a user's own settings for a reaction event type.
 */
public class SyncState
{
	public long id;
	public boolean isDirty;
	public boolean isSynced;
	public boolean isDeleted;
	public boolean isPending;
	public int retryCount;
	public long lastSyncTime;
	public long nextSyncTime;

	/**
	 * The flags are stored as given, and nothing keeps them consistent with each other.
	 */
	public SyncState( long id, boolean isDirty, boolean isSynced, boolean isDeleted, boolean isPending, int retryCount, long lastSyncTime, long nextSyncTime )
	{
		this.id = id;
		this.isDirty = isDirty;
		this.isSynced = isSynced;
		this.isDeleted = isDeleted;
		this.isPending = isPending;
		this.retryCount = retryCount;
		this.lastSyncTime = lastSyncTime;
		this.nextSyncTime = nextSyncTime;
	}
}
