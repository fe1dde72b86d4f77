/*
 * Shows how one ingested item relates to one symptom type in three stacked panels: a detail panel
 * with score, confidence, suspect and onset figures, an onset-hour histogram, and a trends chart
 * over a chosen month range. onCreate reads the item and symptom from the arguments written by
 * newInstance and loads the matching analysis filter. onCreateView inflates the three panels into
 * the main layout, then fills them in the order detail, histogram, trends. ComputeTask and
 * DateRangeLoadTask are started behind the histogramLoadable and trendsLoadable flags.
 * drawHistogram plots hourCounts and drawTrendsChart plots itemCounts and symptomCounts, so those
 * tables must be filled before the draw methods run.
 */
package app.reaction.load;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.diary.ScreenFragment;

import chart.ChartFactory;
import chart.GraphicalView;
import chart.core.data.XyDataset;
import chart.core.data.XySeries;
import chart.core.render.BasicStroke;
import chart.core.render.SimpleSeriesRenderer;
import chart.core.render.XyRenderer;
import chart.core.render.XySeriesRenderer;
import chart.core.types.PointStyle;
import chart.core.types.RangeProvider;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class ResultDetailFragment extends ScreenFragment {
	app.model.IngestedEntry reaction;
	/**
	 * Per-bucket trend counts for the item (itemCounts) and the symptom (symptomCounts);
	 * drawTrendsChart and maxValue cast their keys to Integer and their values to Float, so
	 * entries of any other type fail at the cast.
	 */
	Hashtable itemCounts;
	Hashtable symptomCounts;
	private SQLiteDatabase database;
	app.model.IngestedItem ingested;  
	private GraphicalView chartView;
	/**
	 * Its periodBucketCount result sets the right end of the trends x axis.
	 */
	public app.diary.analysis.SymptomTrendAnalyzer dateCalculator;
	/**
	 * Origin for both the trends bucket count and the x-axis date labels.
	 */
	Date startDate;
	Date endDate;
	/**
	 * The default of 1 matches the default selectedRangeId of btn_1month; selectRange keeps the
	 * two in step after that.
	 */
	int monthSpan = 1;
	/**
	 * Onset counts keyed by hour after the item, with Integer keys and Float values, read by
	 * drawHistogram.
	 */
	Hashtable hourCounts;
	private View mainView;
	private View detailView;
	private View histogramView; 
	private View trendsView;  
	/**
	 * histogramTask holds the DateRangeLoadTask started with the trends progress bar; detailTask
	 * holds the ComputeTask started with the histogram progress bar.
	 */
	public DateRangeLoadTask histogramTask;
	public ComputeTask detailTask;
	private app.model.ReactionStat summary;
	/**
	 * Loads start only while these flags are true, and each flag is cleared as its task starts; no
	 * method of this class sets them back to true.
	 */
	public boolean trendsLoadable = true;
	public boolean histogramLoadable = true;
	private int selectedRangeId = R.id.btn_1month;
	/**
	 * -1 matches no button id, so the first selectRange call always counts as a range change.
	 */
	private int loadedRangeId = -1;
	/**
	 * Stays null when onCreate finds no filter row, and then the threshold, window and onset-time
	 * texts are left unset.
	 */
	app.model.AnalysisFilter latestReaction;

	static {
		// Runs once when the class loads, over the shared database; the instance is not kept.
		new IconResolver(app.db.DatabaseUpgrader.database);
	}

	private void populateDetail() {
		ImageView info = (ImageView)detailView.findViewById(R.id.infoButton);
		info.setOnClickListener(new ResultDetailGuideListener(this));
		// Selects the score row for this item, this user and this symptom type.
		String whereClause = "ingesteduuid='" + ingested.uuid + "' AND user_id=" + SessionManager.getInstance().getSession().id
				+ " AND reactioneventtype_id=" + reaction.id;
		app.db.dao.ScoreDao scoreDao = new app.db.dao.ScoreDao(database);
		ArrayList scores = scoreDao.findWhere(whereClause);
		// Only the first matching row is used; bindScore, bindSuspects and bindSymptomsAppear all
		// read fields of summary.
		if(scores.size() > 0) {
			
			summary = (app.model.ReactionStat)scores.get(0);
			
		}
		
		app.db.dao.AnalysisConfigDao analysisConfigDao = new app.db.dao.AnalysisConfigDao(database, SessionManager.createSessionStore());
		app.diary.analysis.DateRangeHelper dateRangeHelper = new app.diary.analysis.DateRangeHelper(database, SessionManager.createSessionStore());
		// Fetches the filter row stored under id -1 for the current user, creating it if needed;
		// its start and end times bound the range shown in the header.
		app.model.AnalysisFilter analysisConfig = 
				analysisConfigDao.getOrCreate(-1L, SessionManager.getInstance().getSession().id);
		
		long start = dateRangeHelper.getStartTime(analysisConfig);
		long end = dateRangeHelper.getEndTime(analysisConfig);
		String rangeName = "";
		// Either helper returning -1 means there is no range, and the label stays empty.
		if(start != -1 && end != -1) {
			SimpleDateFormat fm = new SimpleDateFormat("EE dd MMM yyyy");
			// The long is boxed, and DateFormat.format(Object) treats a Number as epoch
			// milliseconds; the pattern gives weekday abbreviation, day, month abbreviation and
			// four-digit year.
			rangeName = "("+fm.format(start) + " - " + fm.format(end) + ")";
		}
		TextView daterange = (TextView)detailView.findViewById(R.id.daterange);
		daterange.setText(rangeName);
		
		TextView customHeader1 = (TextView)detailView.findViewById(R.id.item_name);
		TextView customHeader1TypeName = (TextView)detailView.findViewById(R.id.symptom_name);
		TextView thresholdHeader = (TextView)detailView.findViewById(R.id.intensity_threshold);
		TextView analysisWindowHeader = (TextView)detailView.findViewById(R.id.analysis_window);
		
		customHeader1.setText(ingested.name);
		IconResolver iconResolver = new IconResolver(database);
		iconResolver.iconForItem(ingested);
		customHeader1TypeName.setText(reaction.name);
		
		if(latestReaction != null) {
			// For example, greaterThan true with threshold 3 shows ">= 3", and a window of 24
			// shows "24 hours".
			thresholdHeader.setText((latestReaction.greaterThan == true ? ">= " : "<= ") + latestReaction.intensityThreshold);	
			analysisWindowHeader.setText(latestReaction.analysisWindow + " hours");
		}
		bindScore();
		bindConfidence();
		bindSuspects();
		bindSymptomsAppear();
	}
	
	private void populateHistogram() {
		TextView srh_header = (TextView)histogramView.findViewById(R.id.srh_header);
		TextView srh_title = (TextView)histogramView.findViewById(R.id.srh_title);
		srh_header.setText(reaction.name.toUpperCase() + " ONSET");
		srh_title.setText("after " +  ingested.name.toUpperCase());
		
		app.diary.analysis.DateRangeHelper dateRangeHelper = new app.diary.analysis.DateRangeHelper(database, SessionManager.createSessionStore());
		app.db.dao.AnalysisConfigDao analysisConfigDao = new app.db.dao.AnalysisConfigDao(database, SessionManager.createSessionStore());
		app.model.AnalysisFilter analysisConfig = 
				analysisConfigDao.getOrCreate(-1L, SessionManager.getInstance().getSession().id);	
		long start = dateRangeHelper.getStartTime(analysisConfig);
		long end = dateRangeHelper.getEndTime(analysisConfig);
		String rangeName = "";
		if(start != -1 && end != -1) {
			SimpleDateFormat fm = new SimpleDateFormat("EE dd MMM yyyy");
			rangeName = "("+fm.format(start) + " - " + fm.format(end) + ")";
		}
		TextView daterange = (TextView)histogramView.findViewById(R.id.srh_daterange);
		daterange.setText(rangeName);
		
		ImageView info = (ImageView)histogramView.findViewById(R.id.infoButton);
		info.setOnClickListener(new ResultDetailHelpListener(this));
		
		// Only the first call while histogramLoadable is true starts ComputeTask; the progress bar
		// shown here is hidden again at the end of drawHistogram.
		if(histogramLoadable) {
			histogramLoadable = false;
			ProgressBar progressBar = (ProgressBar)histogramView.findViewById(R.id.progressBar);
			progressBar.setVisibility(ProgressBar.VISIBLE);
			detailTask = new ComputeTask(this);
			detailTask.execute();			
		}
	}
	
	private void populateTrends() {
		RadioGroup toggleGroup = (RadioGroup)trendsView.findViewById(R.id.toggleGroup);
	    toggleGroup.setOnCheckedChangeListener(new ResultSortListener(this));
	    ImageView info = (ImageView)trendsView.findViewById(R.id.infoButton);
		info.setOnClickListener(new ResultDetailGuideListener2(this));
	    // Restores the stored range on every view creation; selectRange itself may already start
	    // the trends load.
	    selectRange(toggleGroup, selectedRangeId);
	    if(trendsLoadable && loadedRangeId != selectedRangeId) {
	    	trendsLoadable = false;
	    	loadedRangeId = selectedRangeId;
	    	ProgressBar progressBar = (ProgressBar)trendsView.findViewById(R.id.progressBar);
		    progressBar.setVisibility(ProgressBar.VISIBLE);
	    	histogramTask = new DateRangeLoadTask(this);
			histogramTask.execute();
	    }
	}
	
	private void bindConfidence() {
		int confidenceValue = ingested.servingCount;
		String confidenceString = "";
		// Buckets by serving count: 0–16 is Low, 17–34 Medium, 35 and up the third label; a
		// negative count leaves the text empty.
		if(confidenceValue >= 0 && confidenceValue < 17) {
			confidenceString = "Low";
		}
		else if(confidenceValue >= 17 && confidenceValue < 35) {
			confidenceString = "Medium";
		}
		else if(confidenceValue >= 35) {
			confidenceString = "HIgh";
		}
		
		TextView confidenceText = (TextView)detailView.findViewById(R.id.srd_confidence_text);
		confidenceText.setText(confidenceString);
		
		String confidenceEventsString = confidenceValue + " events";
		TextView confidenceEvents = (TextView)detailView.findViewById(R.id.srd_confidence_events);
		confidenceEvents.setText(confidenceEventsString);
		
		// Progress is scaled against 50 events
		float scaled = 1;		
		// Counts above 50 keep scaled at 1 and fill the bar; for example 20 events gives 20 / 50 =
		// 0.4 and progress 40.
		if(confidenceValue > 0 && confidenceValue <= 50) {
			scaled = confidenceValue / (float)50;
		}
		ProgressBar progressBar = (ProgressBar)detailView.findViewById(R.id.srd_progress_confidence);
		progressBar.setMax(100);
		progressBar.setProgress((int)(scaled * 100));
	}
	
	private void bindScore() {
		float scoreValue = summary.proxScore;
		String scoreString = "";
		// For example 0.45 falls in the 0.33–0.66 band and shows Medium.
		if(scoreValue < 0.33f) {
			scoreString = "Low";
		}
		else if(scoreValue >= 0.33f && scoreValue < 0.66f) {
			scoreString = "Medium";
		}
		else if(scoreValue >= 0.66f) {
			scoreString = "High";
		}		
		
		TextView scoreText = (TextView)detailView.findViewById(R.id.srd_score_text);
		scoreText.setText(scoreString);
		
		float scaled = 1;
		// Scores at or below 0 give an empty bar and scores above 1 keep scaled at 1; in between
		// the score maps straight to percent, so 0.45 becomes 45.
		if(scoreValue <= 0){
			scaled = 0;
		}
		else if(scoreValue > 0 && scoreValue <= 1) {
			scaled = scoreValue / (float)1;
		}
		
		ProgressBar progressBar = (ProgressBar)detailView.findViewById(R.id.srd_progress_score);
		progressBar.setMax(100);
		progressBar.setProgress((int)(scaled * 100));
	}
	
	private void bindSuspects() {
		float suspectEventsValue = summary.numberOfEventsAssoc;
		// The float numerator makes this a floating division; 6 associated events out of 20
		// servings gives 0.3 and progress 30.
		float scaled = suspectEventsValue/ingested.servingCount;
		
		String suspectEventsString = "Suspects: " + summary.numberOfEventsAssoc;
		TextView suspectsText = (TextView)detailView.findViewById(R.id.srd_suspect_suspects);
		suspectsText.setText(suspectEventsString);	
		
		// With 6 associated events out of 20 servings this shows "Clear: 14".
		String clearEventsString = "Clear: " + (ingested.servingCount - summary.numberOfEventsAssoc);
		TextView clearText = (TextView)detailView.findViewById(R.id.srd_suspect_clear);
		clearText.setText(clearEventsString);
		
		ProgressBar progressBar = (ProgressBar)detailView.findViewById(R.id.srd_progress_suspectevents);
		progressBar.setMax(100);
		progressBar.setProgress((int)(scaled * 100));
	}
	
	private void bindSymptomsAppear() {
		// mean is taken as the share of the analysis window left when the symptom
		// appeared. For example, a window of 24 hours with fraction 0.25 gives 24 × 0.75 = 18.0
		// hours. Like the header code, the text is left unset when latestReaction is null.
		if(latestReaction != null) {
			float symptomAppearsValue = latestReaction.analysisWindow * (1f - summary.mean);
			String symptomAppearsString = "";
			symptomAppearsString = String.format("%.1f hours later (average)", symptomAppearsValue);
				
			TextView symptomAppearsText = (TextView)detailView.findViewById(R.id.srd_symptomsappear_text);
			symptomAppearsText.setText(symptomAppearsString);  
		}
		
		// The bar is set even when latestReaction is null; a mean of 0.25 gives 0.75 and progress
		// 75.
		float scaled = 1 - summary.mean;
		ProgressBar progressBar = (ProgressBar)detailView.findViewById(R.id.srd_progress_symptomsappear);
		progressBar.setMax(100);
		progressBar.setProgress((int)(scaled * 100));
	}

	
	final void drawTrendsChart() {
	  	// Without an attached activity there are no resources or context to build the chart, so
	  	// drawing is skipped.
	  	if(getActivity() == null)
		  return;
		LinearLayout layout = (LinearLayout)trendsView.findViewById(R.id.srt_chart);
		// Removes the previous chart so a redraw after a range change does not stack a second
		// chart in the layout.
		layout.removeAllViews(); //force clean
		
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
	    // 14 sp for titles and 12 sp for labels, converted to pixels for this screen's density.
	    float axisTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);   
	    float labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics); 
	    
        XyRenderer renderer = new XyRenderer();
        renderer.setAxisTitleTextSize(axisTextSize);
        renderer.setChartTitleTextSize(axisTextSize);
        renderer.setLabelsTextSize(labelTextSize);
        renderer.setLegendTextSize(labelTextSize);
        renderer.setPointSize(10.0f);
        renderer.setShowLegend(false);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);

        renderer.setGridColor(Color.argb(100, 120, 120, 120));
        
        renderer.setShowGrid(true);
        renderer.setMargins(new int[] {20, 80, 50, 80});
        
        // First series style: solid, thick line in the score colour.
        XySeriesRenderer r = new XySeriesRenderer();
        r.setColor(getResources().getColor(R.color.results_score));
        r.setPointStyle(PointStyle.POINT);
        r.setFillPoints(true);
        r.setLineWidth(8.0f);
        renderer.addSeriesRenderer(r);
        
        // Second series style: dashed, thinner line in the item colour.
        XySeriesRenderer r2 = new XySeriesRenderer();
        r2.setColor(getResources().getColor(R.color.results_item));
        r2.setStroke(BasicStroke.DASHED);
        r2.setPointStyle(PointStyle.POINT);
        r2.setFillPoints(true);
        
        r2.setLineWidth(6.0f);
        
        renderer.addSeriesRenderer(r2);
        
        renderer.setPanEnabled(false, false);
                         
        XyDataset dataset = new XyDataset();      

        Enumeration hourlyDatas = symptomCounts.keys();
        Enumeration hourlyItemDatas = itemCounts.keys();
        double maxY = 0;
        
        double maxHour = dateCalculator.periodBucketCount(startDate, monthSpan);      
        // maxValue never returns less than 5, so maxY is at least 5 and the ratio below is at
        // least 1, which keeps i % ratio from dividing by zero.
        maxY = Math.max(maxValue(symptomCounts), maxValue(itemCounts));
        
        if(selectedRangeId == R.id.btn_1month) {
        	renderer.setXTitle("Day of month");
        }
        else {
        	renderer.setXTitle("Month");
        }
        renderer.setYTitle("Number of events");
        
        double minY = 0;

        renderer.setXAxisMin(0.0);
        renderer.setXAxisMax(maxHour);
              
        renderer.setYAxisMin(minY);       
        renderer.setYAxisMax(maxY);
        renderer.setXLabels(0);
        
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
       
        renderer.setAxesColor(Color.DKGRAY);
        renderer.setLabelsColor(Color.DKGRAY);
        renderer.setXLabelsColor(Color.DKGRAY);
        renderer.setYLabelsColor(0, Color.DKGRAY);    
        
        renderer.setBackgroundColor(0);
        
        ArrayList<String> testHours = null;
        int[] override = null;
        
        // Each range pairs a label list with x positions of equal length: five weekly day numbers
        // at 1, 8, 15, 22 and 29 for one month; month names every 4 buckets for three and six
        // months; month initials at 1–12 for twelve months.
        if(selectedRangeId == R.id.btn_1month) {
        	testHours =  buildDateLabels(startDate, 5, "D");
        	override = new int[] {1, 8, 15, 22, 29};
        }
        else if(selectedRangeId == R.id.btn_3months) {
        	testHours =  buildDateLabels(startDate, 3, "MMM");
        	override = new int[] {1, 5, 9};
        }
        else if(selectedRangeId == R.id.btn_6months) {
        	testHours =  buildDateLabels(startDate, 6, "MMM");
        	override = new int[] {1, 5, 9, 13, 17, 21};
        }
        else if(selectedRangeId == R.id.btn_12months) {
        	testHours =  buildDateLabels(startDate, 12, "M");
        	override = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        }
        
        // Only the four range button ids fill testHours and override, and the loop relies on both
        // having the same length.
        for(int i = 0; i < testHours.size(); i++) {
        	renderer.addXTextLabel(0 + override[i], testHours.get(i));
        }
      
        renderer.setXLabelsAlign(Paint.Align.LEFT);
        renderer.setYLabelsPadding(20.0f);
        
        int labels = (int)maxY; //display only integral labels
        // With maxY 23, ratio is 4 and labels appear at 0, 4, 8, 12, 16 and 20.
        int ratio = labels / 5;
        renderer.setYLabels(0);
        for(int i = 0; i < (int)maxY; i++) { //display only integral labels
        	if(i % ratio != 0)
        		continue;
        	
        	renderer.addYTextLabel(i, i + " ");
        }
        // A blank label just above maxY adds one more label position without showing a number.
        double maxVal = maxY + 1;
        renderer.addYTextLabel(maxVal, "");
       
        // Series x values are shifted by one
        XySeries hourlySeries = new XySeries("");
        // Bucket i is plotted at x = i + 1, so bucket 0 lines up with the first label position at
        // 1.
        while(hourlyItemDatas.hasMoreElements()) {
        	int i = (Integer)hourlyItemDatas.nextElement();
        	float y1 = (Float)itemCounts.get(i);
        	hourlySeries.add(i + 1, y1);    
        }
               
        // Series are added in the same order as the two series renderers: item counts first, then
        // symptom counts.
        dataset.addSeries(hourlySeries);

        XySeries symptommealSeries = new XySeries("");
        while(hourlyDatas.hasMoreElements()) {
        	int i = (Integer)hourlyDatas.nextElement();
        	
        	float y1 = (Float)symptomCounts.get(i);        	

        	symptommealSeries.add(i + 1, y1);    
        }
        
        dataset.addSeries(symptommealSeries);  
       
        chartView = ChartFactory.createXyChart(getActivity(), dataset, renderer, 0.1f);
        
        TextView symptom_name = (TextView)trendsView.findViewById(R.id.symptom_name);
        ImageView symptom_icon = (ImageView)trendsView.findViewById(R.id.symptom_icon);
        TextView item_name = (TextView)trendsView.findViewById(R.id.item_name);
        ImageView item_icon = (ImageView)trendsView.findViewById(R.id.item_icon);
        
        // Fills the legend row with the symptom and item names and their fixed key icons.
        symptom_name.setText(reaction.name.toUpperCase());
        int symptom_iconRes = R.drawable.symptomkey;
        symptom_icon.setBackgroundResource(symptom_iconRes);
        
        item_name.setText(ingested.name.toUpperCase());
        int item_iconRes = R.drawable.ingestedkey;
        item_icon.setBackgroundResource(item_iconRes);
        
        // The chart goes into the cleared layout and the progress bar shown when the load started
        // is hidden.
        layout.addView(chartView);
        ProgressBar progressBar = (ProgressBar)trendsView.findViewById(R.id.progressBar);
	    progressBar.setVisibility(ProgressBar.INVISIBLE);
	}

	/**
	 * Builds count label strings starting at originDate; the format argument only picks a branch
	 * and is not used as a pattern.
	 */
	private ArrayList<String> buildDateLabels(Date originDate, int count, String format) {
		ArrayList<String> result = new ArrayList<String>();
		GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance(); 
		cal.setTime(originDate);
		
		if(format.equals("D")) {
			// Day labels start one day after the origin and step 7 days, so an origin on the last
			// day of a 31-day month gives 1, 8, 15, 22, 29.
			cal.add(Calendar.DATE, 1);
		}
		
		for(int i = 0; i < count; i++) {
			if(format.equals("D")) {				
				CharSequence dateString = android.text.format.DateFormat.format("d", cal.getTime());		
				result.add(dateString.toString());
				cal.add(Calendar.DATE, 7);
		    }
			else if(format.equals("M")) {
				CharSequence dateString = android.text.format.DateFormat.format("MMM", cal.getTime());		
				// Keeps only the first letter of the abbreviated month, which keeps twelve labels
				// short.
				result.add(dateString.toString().substring(0, 1));
				cal.add(Calendar.MONTH, 1);
			}
			else {
				CharSequence dateString = android.text.format.DateFormat.format("MMM", cal.getTime());		
				result.add(dateString.toString());
				cal.add(Calendar.MONTH, 1);
			}
		}
		
		return result;
	}
	
	// Largest value in the table, never below 5
	private float maxValue(Hashtable table) {
		// An empty table returns 5; every key is cast to Integer and every value to Float.
		float max = 5;
		Enumeration en = table.keys();
		while(en.hasMoreElements()) {
			int i = (Integer)en.nextElement();
			float st = (Float)table.get(i);
			if(st > max)
				max = st;
		}
		return max;
	}

	private void populateViews() {
		// Each populate method looks up widgets inside the panel views inflated in onCreateView,
		// so this must run after they are created.
		populateDetail();
		populateHistogram();
		populateTrends();
	}

    @Override  
    public void onPause() {
        super.onPause();
    }
  
    @Override
    public void onResume() {
        super.onResume();
        ((MySymptomsActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Results Detail");
        // Unlike populateTrends and selectRange, this starts a new DateRangeLoadTask on every
        // resume without checking trendsLoadable.
        histogramTask = new DateRangeLoadTask(this);
		histogramTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    public void drawHistogram() {
    	if(getActivity() == null)
  		  return;
    		// The x axis covers 48 hours with a label every 4 hours, at 0, 4, …, 44.
    		int displayRange = 48;
    		int step = 4;
    	    DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
    	    float axisTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);   
    	    float labelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics); 
    	    
    	    LinearLayout layout = (LinearLayout)histogramView.findViewById(R.id.srh_chart);
    	    
	        XyRenderer renderer = new XyRenderer();
	        renderer.setAxisTitleTextSize(axisTextSize);
	        renderer.setChartTitleTextSize(axisTextSize);
	        renderer.setLabelsTextSize(labelTextSize);
	        renderer.setLegendTextSize(labelTextSize);
	        renderer.setShowLegend(false);
	        
	        renderer.setGridColor(Color.argb(100, 120, 120, 120));
	              
	        renderer.setShowGrid(true);
	        renderer.setMargins(new int[] {20, 80, 15, 80});
	        renderer.setPanEnabled(false, false);
	        renderer.setBarSpacing(0.1);
	        
	        renderer.setXTitle("Hours after event");
	        renderer.setYTitle("Number of events");
	        // Starting at -0.5 leaves room to the left of the bar at hour 0.
	        renderer.setXAxisMin(-0.5);
	        renderer.setXAxisMax((double)displayRange);
	        renderer.setYAxisMin(0.0);     	
	        renderer.setYLabelsAlign(Paint.Align.RIGHT);
	         	        
	        renderer.setBarWidth(8.0f);
	        
	        renderer.setXLabels(0);
	        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));
	            	        
	        renderer.setAxesColor(Color.DKGRAY);
	        renderer.setLabelsColor(Color.DKGRAY);
	       
	        XyDataset renderer2 = new XyDataset();

	        Enumeration hourlyDatas = hourCounts.keys();
	        renderer.setBackgroundColor(0);
	        
	        for(int i = 0; i < displayRange; i += step) {
	            renderer.addXTextLabel(i, "" + i);
	        } 
	       
	        // maxValue already floors at 5, so maxY is at least 5 and ratio below is at least 1.
	        double maxY = Math.max(5.0f, maxValue(hourCounts));
	        
	        SimpleSeriesRenderer r = new SimpleSeriesRenderer();
	        r.setColor(getResources().getColor(R.color.results_score));
	        renderer.addSeriesRenderer(r);
	        
	        renderer.setYAxisMax(maxY);       
	        int labels = (int)maxY; //display only integral labels
	        int ratio = labels / 5;
	        renderer.setYLabels(0);
	        for(int i = 0; i < (int)maxY; i++) { //display only integral labels
	        	if(i % ratio != 0)
	        		continue;
	        	
	        	renderer.addYTextLabel(i, i + " ");
	        }
	        
	        renderer.addYTextLabel(maxY + 1, "");
	      
	        renderer.setXLabelsColor(Color.DKGRAY);
	        renderer.setYLabelsColor(0, Color.DKGRAY);     
	       
	        XySeries histogramSeries = new XySeries("");
	        while(hourlyDatas.hasMoreElements()) {
	        	int i = (Integer)hourlyDatas.nextElement();
	        	
	        	float y1 = (Float)hourCounts.get(i); 
	        	// Hour keys are plotted as they are, unlike the trends series, which shift by one.
	        	histogramSeries.add(i , y1);
	        } 
	        
	        renderer2.addSeries(histogramSeries);
	        
	        // The dataset, not a renderer, goes as the second argument despite the local name.
	        chartView = ChartFactory.createXyChartWithRange(getActivity(), renderer2, renderer, RangeProvider.DEFAULT);
	
	        layout.addView(chartView);
	        ProgressBar progressBar = (ProgressBar)histogramView.findViewById(R.id.progressBar);
		    progressBar.setVisibility(ProgressBar.INVISIBLE);
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        database = app.db.DatabaseUpgrader.database;
        Bundle bundle =  getArguments();          
        // Keys "INGESTED" and "RET" must match those written by newInstance; a fragment built
        // without these arguments has no bundle to read.
        ingested = (app.model.IngestedItem)bundle.getSerializable("INGESTED");
        reaction = (app.model.IngestedEntry)bundle.getSerializable("RET");
        
        app.db.dao.ReactionEventTypeDao ret = new app.db.dao.ReactionEventTypeDao(database, SessionManager.createSessionStore());
        
        dateCalculator = new app.diary.analysis.SymptomTrendAnalyzer(database);	
   	 	
   	 	// Matches filter rows for this symptom type and current user; the first match becomes
   	 	// latestReaction.
   	 	String whereClause2 = "reactioneventtype_id=" + reaction.id
   	 			+ " AND user_id=" + SessionManager.getInstance().getSession().id;

   	 	app.db.dao.AnalysisConfigDao configDao = new app.db.dao.AnalysisConfigDao(database, SessionManager.createSessionStore());
   	 	ArrayList configs = configDao.findWhere(whereClause2);
   	 	if(configs.size() > 0) {
   	 		latestReaction = (app.model.AnalysisFilter)configs.get(0);
   	 	}
    }

    public static final ResultDetailFragment newInstance(app.model.IngestedItem ingested, app.model.IngestedEntry reaction)
    {
    	ResultDetailFragment f = new ResultDetailFragment();
        // The capacity is only an initial size; both entries are stored.
        Bundle bdl = new Bundle(1);
        bdl.putSerializable("INGESTED", ingested);
        bdl.putSerializable("RET", reaction);
        f.setArguments(bdl);
        return f;
    } 
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);	        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only this screen's items in the options menu.
        menu.clear();
        inflater.inflate(R.menu.menu_result_detail, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.menu_events) {
    		((MySymptomsActivity)getActivity()).pushFragmentAnimated(OccurrencesFragment.newInstance(ingested, reaction), true);
    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mainView = inflater.inflate(R.layout.screen_resultdetail_vertical, container, false);
    	this.trackScreen("ResultsVerticalDetailFrag");
    	 
    	// Each panel is inflated without a parent and then added to its container in the main
    	// layout, so the populate methods can find their widgets.
    	detailView = inflater.inflate(R.layout.screen_lightresults_detail, null);
    	histogramView = inflater.inflate(R.layout.screen_lightresults_histogram, null);
    	trendsView = inflater.inflate(R.layout.screen_lightresult_trends, null);
    	((ViewGroup)mainView.findViewById(R.id.rel_detail)).addView(detailView);
    	((ViewGroup)mainView.findViewById(R.id.rel_histogram)).addView(histogramView);
    	((ViewGroup)mainView.findViewById(R.id.rel_trends)).addView(trendsView);
    	 
    	 populateViews();
    	 
    	return mainView;    	
    }
    
    /**
     * Checks only the button whose id matches, disables it so it cannot be chosen again, and maps
     * the id to monthSpan as 1, 3, 6 or 12 months; an unknown id leaves monthSpan as it was.
     */
    void selectRange(RadioGroup group, int id) {
	    for(int i = 0; i < group.getChildCount(); i++) {
	    	ToggleButton t = (ToggleButton)group.getChildAt(i);
	    	t.setChecked(t.getId() == id);
	    	t.setEnabled(!(t.getId() == id));
	    }
	    selectedRangeId = id;
	    
	    if(selectedRangeId == R.id.btn_1month) {
	     	monthSpan = 1;       
	    }
	    else if(selectedRangeId == R.id.btn_3months) {
	    	monthSpan = 3;      
	    }
	    else if(selectedRangeId == R.id.btn_6months) {
	    	monthSpan = 6;      
	    }
	    else if(selectedRangeId == R.id.btn_12months) {
	    	monthSpan = 12;       
	    }
	    
	    // Reloads only when loading is allowed and the range differs from the last one loaded;
	    // while trendsLoadable is false, further range changes start nothing.
	    if(trendsLoadable && loadedRangeId != selectedRangeId) {
	    	trendsLoadable = false;
	    	loadedRangeId = selectedRangeId;
	    	ProgressBar progressBar = (ProgressBar)trendsView.findViewById(R.id.progressBar);
		    progressBar.setVisibility(ProgressBar.VISIBLE);
	    	histogramTask = new DateRangeLoadTask(this);
			histogramTask.execute();
	    }
	 }
}
