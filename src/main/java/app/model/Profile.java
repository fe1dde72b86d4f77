package app.model;

/**
 * The appconfig row: data version and upgrade step, when to ask for a review, the terms and beta
 * flags, the default login user and the owning user.
 */
public class Profile
{
	/**
	 * Unlike BaseRecord, id has no -1 default; the only constructor sets every field from its
	 * arguments.
	 */
	public long id;
	public float version;
	public int patch;
	public int reviewAtEventNumber;
	public long revision;
	public long userId;
	public boolean acceptedTerms;
	public boolean acceptedBeta;

	public Profile( long id, float version, int patch, int reviewAtEventNumber, long revision, long userId, boolean acceptedTerms, boolean acceptedBeta )
	{
		this.id = id;
		this.version = version;
		this.patch = patch;
		this.reviewAtEventNumber = reviewAtEventNumber;
		this.revision = revision;
		this.userId = userId;
		this.acceptedTerms = acceptedTerms;
		this.acceptedBeta = acceptedBeta;
	}
}
