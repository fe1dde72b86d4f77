/*
 * Plain holder for one score row, with no logic of its own: the constructor takes all eighteen
 * values in field order and copies each one, so any score must be worked out before an instance is
 * built.
 */
package app.model;

/**
 * A row of the scores table: how strongly an item is linked to a reaction event type for a user.
 */
public class ReactionStat
{
	/**
	 * The class does not extend BaseRecord, so this id has no default of -1; it is whatever the
	 * caller passes.
	 */
	public long id;
	public float averageScore;
	public boolean causal;
	public float confidenceRating;
	public float ingestedDiff;
	public float ingestedInReactions;
	public float mean;
	public int numberOfEventsAssoc;
	public int numberOfReactionEvents;
	public float proxScore;
	public float standardDeviation;
	public float totalScore;
	public float cumDelay;
	public float cumIntensity;
	public float cumPeers;
	/**
	 * The item is held by its uuid text, while the reaction event type and the user below are held
	 * by numeric row ids.
	 */
	public String ingestedUuid;
	public long reactionEventTypeId;
	public long userId;

	/**
	 * Neighbouring parameters share types (runs of floats, two ints, three longs), so swapped
	 * arguments still compile; callers must keep this exact order.
	 */
	public ReactionStat( long id, float averageScore, boolean causal, float confidenceRating, float ingestedDiff, float ingestedInReactions,
			float mean, int numberOfEventsAssoc, int numberOfReactionEvents, float proxScore, float standardDeviation, float totalScore,
			float cumDelay, float cumIntensity, float cumPeers, String ingestedUuid, long reactionEventTypeId, long userId )
	{
		this.id = id;
		this.averageScore = averageScore;
		this.causal = causal;
		this.confidenceRating = confidenceRating;
		this.ingestedDiff = ingestedDiff;
		this.ingestedInReactions = ingestedInReactions;
		this.mean = mean;
		this.numberOfEventsAssoc = numberOfEventsAssoc;
		this.numberOfReactionEvents = numberOfReactionEvents;
		this.proxScore = proxScore;
		this.standardDeviation = standardDeviation;
		this.totalScore = totalScore;
		this.cumDelay = cumDelay;
		this.cumIntensity = cumIntensity;
		this.cumPeers = cumPeers;
		this.ingestedUuid = ingestedUuid;
		this.reactionEventTypeId = reactionEventTypeId;
		this.userId = userId;
	}
}
