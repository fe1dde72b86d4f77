package app.reaction.load;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseUpgrader;
import app.db.dao.AnalysisConfigDao;
import app.db.dao.IngestedStore;
import app.diary.ScreenFragment;
import app.diary.analysis.DiaryAnalysisTask;
import app.diary.analysis.ReactionScoreRepository;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.ReactionStat;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.SymptomRowBarView;

import java.util.ArrayList;

/**
 * The results tab: runs the analysis each time it shows, then lists each symptom with reports
 * and the items most linked to it, each item's bar relative to the symptom's top score. The
 * first row opens the date range, a symptom its analysis settings and an item its result detail.
 */
public class ResultsFragment extends ScreenFragment implements BooleanListener, AdapterView.OnItemClickListener {
	/** The result list type that lists the top average scores; any other lists the top proxScores. */
	private static final int AVERAGE_LIST = 1;
	private ListView listView;
	/** The rows shown, and for each the symptom it belongs to (null for the date range row). */
	private final ArrayList<View> rows = new ArrayList<View>();
	/**
	 * Kept parallel to rows, index for index; onItemClick reads both at the tapped position, so
	 * rows are only added through addRow.
	 */
	private final ArrayList<IngestedEntry> rowSymptoms = new ArrayList<IngestedEntry>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.screen_list, container, false);
		trackScreen("ResultsFragment");
		listView = (ListView) rootView.findViewById(R.id.sl_list);
		listView.setOnItemClickListener(this);
		rootView.findViewById(R.id.infoButton).setOnClickListener(new UserGuideButtonListener(this));
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Started in onStart, so the analysis runs again whenever the tab comes back, not just
		// once.
		new DiaryAnalysisTask(DatabaseUpgrader.database, getActivity(), this).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		((MySymptomsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Results");
	}

	/**
	 * Lists the scores the analysis left, whether it finished or was cancelled.
	 */
	@Override
	public void onValueChanged(boolean finished) {
		// The analysis may finish after the fragment is detached; inflating or listing then would
		// fail.
		if (!isAdded()) {
			return;
		}
		// Both lists are rebuilt from scratch on every result, so repeated runs never stack rows.
		rows.clear();
		rowSymptoms.clear();
		View dateRange = getLayoutInflater().inflate(R.layout.row_daterange, listView, false);
		((TextView) dateRange.findViewById(R.id.dr_text)).setText("Date Range");
		// The date range row is always at position 0, with a null symptom.
		addRow(dateRange, null);
		ReactionScoreRepository repository = new ReactionScoreRepository(DatabaseUpgrader.database);
		AnalysisConfigDao configDao = new AnalysisConfigDao(DatabaseUpgrader.database, SessionManager.createSessionStore());
		IngestedStore itemStore = new IngestedStore(DatabaseUpgrader.database, SessionManager.createSessionStore());
		long userId = SessionManager.getInstance().getSession().id;
		// The general config (-1) gives the period the report counts cover.
		ArrayList symptoms = repository.refreshReportCounts(configDao.getOrCreate(-1L, userId).periodPreset);
		for (Object found : symptoms) {
			IngestedEntry symptom = (IngestedEntry) found;
			SymptomRowBarView symptomRow = new SymptomRowBarView(getActivity(), null);
			symptomRow.data = symptom;
			symptomRow.text = symptom.name;
			symptomRow.score = symptom.rank;
			// Every symptom bar is scaled against the first symptom's rank; the loop never runs on
			// an empty list, so get(0) is only reached when one exists.
			symptomRow.maxScore = ((IngestedEntry) symptoms.get(0)).rank;
			addRow(symptomRow, symptom);
			// Each symptom's own config chooses its list type.
			boolean average = configDao.getOrCreate(symptom.id, userId).sortOrder == AVERAGE_LIST;
			ArrayList scores = average ? repository.getTopAverageScores(symptom) : repository.getTopProxScores(symptom);
			// An average list is ordered by its average score, so its first row holds the top one.
			float maxScore = average && scores.size() > 0 ? ((ReactionStat) scores.get(0)).averageScore : repository.maxScore(scores);
			for (Object scored : scores) {
				ReactionStat stat = (ReactionStat) scored;
				// The signed-in user's copy of the item, not the factory row under the same uuid
				IngestedItem item = itemStore.findByUuid(stat.ingestedUuid);
				SymptomRowBarView itemRow = new SymptomRowBarView(getActivity(), item);
				itemRow.data = item;
				itemRow.text = item.name;
				itemRow.count = item.servingCount;
				itemRow.maxScore = maxScore;
				// Score is a fraction of the list's top: 0.3 against a top of 0.6 gives 0.5; a top
				// of 0 gives 0 rather than dividing by it.
				itemRow.score = maxScore > 0 ? (average ? stat.averageScore : stat.proxScore) / maxScore : 0;
				// Percent uses the raw score, not the scaled one: 0.456 gives 46.
				itemRow.percent = Math.round(100 * (average ? stat.averageScore : stat.proxScore));
				addRow(itemRow, symptom);
			}
		}
		// Resource 0 is never inflated because getView hands back the prebuilt row itself.
		listView.setAdapter(new ArrayAdapter<View>(getActivity(), 0, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItem(position);
			}
		});
	}

	private void addRow(View row, IngestedEntry symptom) {
		rows.add(row);
		rowSymptoms.add(symptom);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MySymptomsActivity activity = (MySymptomsActivity) getActivity();
		IngestedEntry symptom = rowSymptoms.get(position);
		// Only bar rows carry data; the date range row gives null.
		Object data = rows.get(position) instanceof SymptomRowBarView ? ((SymptomRowBarView) rows.get(position)).data : null;
		// Item rows are tested first because they also carry their symptom in rowSymptoms.
		if (data instanceof IngestedItem) {
			activity.pushFragmentAnimated(ResultDetailFragment.newInstance((IngestedItem) data, symptom), true);
		} else if (symptom != null) {
			activity.pushFragmentAnimated(ConfigureAnalysisFragment.newInstance(symptom), true);
		} else {
			activity.pushFragmentAnimated(new DateRangeConfigFragment(), true);
		}
	}
}
