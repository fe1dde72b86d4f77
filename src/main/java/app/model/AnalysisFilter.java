/*
 * Holds the settings of one saved analysis filter (date range, intensity threshold, window, period
 * preset, confidence and target symptom) and turns them into a JSON object. Records are built from
 * stored values with the long constructor. toJson then reads those fields and resolves the numeric
 * symptomId into the symptom's uuid through a lazily created DAO, so serializing touches the
 * database. analysisType, sortOrder, rangeType and filterId are held but not written to the JSON.
 */
package app.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.DatabaseUpgrader;
import app.db.dao.ReactionEventTypeDao;

public class AnalysisFilter extends BaseRecord 
{
    public int sortOrder;
    public int analysisType;
    public boolean useDateRange;
    public long startAnalysisDate;
    public long endAnalysisDate;
    public boolean useIntensity;
    public int intensityThreshold;
    public int analysisWindow;
    public int periodPreset;
    public int rangeType;
    /**
     * Boxed, so it can be null. The org.json put behind accumulate drops a key whose value is
     * null, so a null here leaves greaterThan out of the JSON.
     */
    public Boolean greaterThan;
    public int confidenceSetting;
    public long filterId;
    /**
     * Row id of the target symptom, with -1 meaning no symptom is set; toJson maps it to a uuid.
     */
    public long symptomId;
    /**
     * Created on the first toJson call with that call's context and reused afterwards, so contexts
     * passed to later calls are not used for the lookup.
     */
    private ReactionEventTypeDao symptomDao;

    public AnalysisFilter(){}

    public JSONObject toJson(IngestedRef context)
    {
        if( symptomDao == null ) {
            symptomDao = new ReactionEventTypeDao( DatabaseUpgrader.database, context );
        }
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.accumulate( "id", uuid );
            json.accumulate( "lastModified", lastModified.getTime() );
            json.accumulate( "deleted", deleted );
            // The default "-1" is sent both when no symptom is set and when the id no longer finds
            // an active symptom. For example, symptomId 42 with no active row still gives "-1".
            String symptomUUID = "-1";
            if( symptomId != -1 ) {
                IngestedEntry symptom = symptomDao.findActiveById( symptomId );
                if( symptom != null )
                    symptomUUID = symptom.uuid;
            }
            json.accumulate( "symptom", symptomUUID);
            json.accumulate( "analysisWindow", analysisWindow );
            json.accumulate( "confidenceSetting", confidenceSetting );
            json.accumulate( "filter", false );
            json.accumulate( "greaterThan", greaterThan);
            json.accumulate( "intensityThreshold", intensityThreshold );
            json.accumulate( "startAnalysisDate", startAnalysisDate );
            json.accumulate( "endAnalysisDate",endAnalysisDate );
            json.accumulate( "useDateRange", useDateRange );
            json.accumulate( "useIntensity", useIntensity );
            json.accumulate( "periodPreset", periodPreset );
        } catch (JSONException e) {
            // On a JSON error the object built so far is returned, not null.
            e.printStackTrace();
        }
        return json;
    }

    public AnalysisFilter( long id, 
	                       Date lastModified,
			               int revision,
			               boolean deleted,
			               String uuid,
			               int analysisType,
			               int sortOrder,
			               boolean useIntensity,
			               int analysisWindow,
			               long startAnalysisDate,
			               long endAnalysisDate,
			               boolean useDateRange,
			               int intensityThreshold,
			               int periodPreset,
			               int confidenceSetting,
			               int rangeType,
			               Boolean greaterThan,
			               long filterId,
			               long symptomId )
    {
        this.id = id;
        this.uuid = uuid;
        this.analysisType = analysisType;
        this.sortOrder = sortOrder;
        this.useIntensity = useIntensity;
        this.filterId = filterId;
        this.useDateRange = useDateRange;
        this.analysisWindow = analysisWindow;
        this.startAnalysisDate = startAnalysisDate;
        this.endAnalysisDate = endAnalysisDate;
        this.intensityThreshold = intensityThreshold;
        this.periodPreset = periodPreset;
        this.confidenceSetting = confidenceSetting;
        this.rangeType = rangeType;
        this.greaterThan = greaterThan;
        this.symptomId = symptomId;
        this.lastModified = lastModified;
        this.revision = revision;
        this.deleted = deleted;
    }

}
