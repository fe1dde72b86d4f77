/*
 * Builds a paginated PDF diary of the session user's ingested events and reactions, optionally
 * limited to a time range, and writes it under external storage in /mhs/temp. export resets the
 * layout, starts page 1, loads the merged and sorted entries, and draws the page frame.
 * drawEntries then writes a date header whenever the day changes, followed by rows for each event.
 * All drawing shares the current canvas and the cursorY position. Before each block,
 * drawWrappedText checks whether it would pass y 720; if so it finishes the page and starts a
 * framed new one, so callers rebuild their bounds afterwards.
 */
package app.export;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;

import app.db.DatabaseUpgrader;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.EventTypeStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ServingSizeDao;
import app.model.DatedRecord;
import app.model.FoodItem;
import app.model.IngestedDetail;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class PdfReportGenerator implements Exporter
{
	/**
	 * Mixed list of TrackedEvent and Reaction objects from loadEntries; drawEntries treats every
	 * element that is not a TrackedEvent as a Reaction.
	 */
	private ArrayList entries = null;
    /**
     * Canvas of the current page; startPage replaces it, so every drawing helper draws on the
     * newest page.
     */
    private Canvas canvas = null;
    private PdfDocument.Page page = null;
    private PdfDocument document = null;
    private Context context;

    private int marginLeft;
    private int valueColumnX;
    private int contentRight;
    /**
     * Vertical position in points where the next row starts; it only grows within a page and is
     * reset to 75 on a page break.
     */
    private int cursorY;
    /**
     * Height of the last drawn text block, or 20 after a date header. It is reused as the advance
     * for events with no lines and to place the rule under each event.
     */
    private int rowHeight;
    private int pageNumber;

    /**
     * Epoch milliseconds; the range applies only when neither bound is -1, otherwise the whole
     * diary is reported.
     */
    private long rangeStart;
    private long rangeEnd;

    // DAO references
    private ReactionDao reactionDetailDao;
    private ServingSizeDao unitDao;
    private ReactionEventTypeDao symptomDao;
    private ReactionEventDao reactionEventDao;
    private IngestedLinkDao ingestedParentDao;
    private IngestedDetailDao ingestedDetailDao;
    private EventTypeStore categoryDao;
    private IngestedEventStore eventDao;
    private IngestedStore ingestedItemDao;

    public PdfReportGenerator(SQLiteDatabase database, Context ctx)
    {
        super();
        context = ctx;

        // All DAOs share this single session store.
        IngestedRef sessionStore = SessionManager.createSessionStore();

        ingestedItemDao = new IngestedStore(database, sessionStore);
        eventDao = new IngestedEventStore(database, sessionStore);
        categoryDao = new EventTypeStore(database);
        ingestedDetailDao = new IngestedDetailDao(database, sessionStore);
        ingestedParentDao = new IngestedLinkDao(database, sessionStore);

        reactionEventDao = new ReactionEventDao(database, sessionStore);
        reactionDetailDao = new ReactionDao(database, sessionStore);
        symptomDao = new ReactionEventTypeDao(database, sessionStore);
        unitDao = new ServingSizeDao(database, sessionStore);
    }

    /**
     * Maps a category or symptom name to a drawable id through IconResolver on the static
     * DatabaseUpgrader.database, not the constructor's database argument.
     */
    private Drawable loadIcon(String name)
    {
        int drawableId = 0;
        IconResolver iconResolver = new IconResolver(DatabaseUpgrader.database);

        drawableId = iconResolver.iconForName(name); 
       
        return context.getResources().getDrawable(drawableId );
    }
    
    /**
     * Draws an outlined box spanning y 727 to 757 with the clinician notice centred at 11 pt. The
     * text runs from x 20 for 577 points, so it ends at the box's right edge at 597.
     */
    private void drawFooter()
    {
        Rect box;
        LayoutBounds bounds;
        Paint paint;
        String footerText = "Are you a clinician? Interested in viewing your patient diaries directly online? " +
        		"Visit us for more information at: www.diary-portal.example/clinician";
        int height = 0;

        box = new Rect(10, 727, 597, 757);
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(box, paint);

        bounds = new LayoutBounds(20, 730, 577,0);
        
        height = drawText(footerText, bounds, 11, Layout.Alignment.ALIGN_CENTER);
    }

    /**
     * Page size 612 by 792 points is US Letter at 72 points per inch; the page must later be
     * closed with document.finishPage before another page starts or the document is written.
     */
    private void startPage(int pageNumber)
    {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(612, 792, pageNumber).create();
        page = document.startPage(pageInfo);
        canvas = page.getCanvas();
        canvas.drawARGB(0,255,255,255);
    }

    /**
     * Draws the title image between x 96 and 516 and y 10 and 45. Beneath it, a centred line gives
     * the date range, or today's date when no range is set.
     */
    private void drawHeader()
    {
        Drawable d;
        Drawable logoPath;
        SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");
        GregorianCalendar calendar = (GregorianCalendar)GregorianCalendar.getInstance();
        Date date = calendar.getTime();
        String dateText;

        logoPath = context.getResources().getDrawable(R.drawable.mysymptoms_reporttitle);

        d = logoPath;
        d.setBounds(96, 10, 516, 45);
        d.draw(canvas);

        if (rangeStart != -1 && rangeEnd != -1) {
            // SimpleDateFormat.format accepts a Long as epoch milliseconds, so the raw range
            // bounds format directly.
            dateText = "Date Range: " + df.format(rangeStart) + " - " + df.format(rangeEnd);
        }
        else {
            dateText = "All of diary to date: " + df.format(date);
        }

        LayoutBounds bounds = new LayoutBounds(0, 50, 592,0);

        int height = drawText(dateText, bounds, 11, Layout.Alignment.ALIGN_CENTER );
    }

    /**
     * The grey line at y 70 separates the header from the entries; rows start below it (first
     * header at 75, and cursorY 75 after a page break).
     */
    private void drawDivider()
    {
        Paint paint = new Paint();

        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(10, 70, 592, 70, paint);
    }

    /**
     * Draws the fixed frame of a page; export calls it for page 1 and drawWrappedText calls it for
     * every later page.
     */
    private void drawPage()
    {
        drawPageNumber(pageNumber);
        drawBorder();
        drawHeader();
        drawDivider();
        drawFooter();
    }

    /**
     * Selects non-deleted events of the session user, inclusive of both range ends when a range is
     * set, and passes the same where clause to both DAOs.
     */
    private ArrayList loadEntries()
    {
        ArrayList mergedEventList;
        ArrayList<TrackedEvent> entries;
        ArrayList reactions;
        String where;

        mergedEventList = new ArrayList();
        where = "user_id=" + SessionManager.getInstance().getSession().id  + " AND deleted = 0";

        if (rangeStart != -1 && rangeEnd != -1) {
            where += " AND datetime>=" + rangeStart + " AND datetime<=" + rangeEnd;
        }

        entries = eventDao.queryActiveWhere( where );
        reactions = reactionEventDao.findNotDeleted(where);
            
        mergedEventList.addAll(entries);
        mergedEventList.addAll(reactions);

        // Uses the elements' natural ordering. drawEntries prints a date header whenever
        // consecutive entries differ in day, so this order decides how days are grouped.
        Collections.sort( mergedEventList );

        return mergedEventList;
    }

    /**
     * The left column holds time, icon and category; detail text starts at valueColumnX + 10 = 230
     * with width contentRight - valueColumnX = 350. cursorY starts at 50, and the first date
     * header adds 25, placing it at 75 below the divider.
     */
    private void initLayout()
    {
        marginLeft = 20;
        valueColumnX = 220;
        contentRight = 570;
        cursorY = 50;
        rowHeight = 30;
    }

    /**
     * The order matters: the layout and page must exist before loadEntries and drawing, and
     * drawEntries finishes the last page before writeTo runs.
     */
    @Override
    public File export(String fileName, long rangeStart, long rangeEnd)
    {
    	this.rangeStart = rangeStart;
    	this.rangeEnd = rangeEnd;

        initLayout();

        File pdfFolder = new File(Environment.getExternalStorageDirectory().toString() + "/mhs/temp");

        pdfFolder.mkdirs();
        String _pdfPath = pdfFolder.toString();

        File pdfFile = new File(_pdfPath, fileName);
        document = new PdfDocument();

        pageNumber = 1;
        startPage(pageNumber);
        entries = loadEntries();
        drawPage();
        drawEntries();

        try {
            FileOutputStream out = new FileOutputStream(pdfFile);
            document.writeTo(out);
            document.close();

            out.close();
        } catch(IOException ioe) {

        }

        document.close();

        return pdfFile;
    }

    /**
     * lastDate starts null so the first entry always gets a date header; after that a header is
     * drawn only when isSameDay reports a different day.
     */
    private void drawEntries()
    {
        Date lastDate = null;

        for(int i=0; i<entries.size(); ++i) {
            DatedRecord thisEvent = (DatedRecord)entries.get(i);

            if (lastDate == null || isSameDay( lastDate, thisEvent.date) == false) {
                this.drawDateHeader(thisEvent);
            }

            if (thisEvent instanceof TrackedEvent) {
                this.drawIngestedEvent((TrackedEvent) thisEvent);
            }
            else {
                this.drawReactionEvent((Reaction) thisEvent);
            }

            lastDate = thisEvent.date;
        }

        // Only the final page is finished here; earlier pages are finished by drawWrappedText when
        // it breaks.
        document.finishPage(page);
    }

    /**
     * Builds the same StaticLayout as drawText (same width, spacing 1.0, no extra, no padding), so
     * the measured height equals the height later drawn.
     */
    private int measureTextHeight(String text, LayoutBounds bounds, int textSize, Layout.Alignment alignment)
    {
        TextPaint textPaint;
        StaticLayout textLayout;
        int totalHeight;

        textPaint = new TextPaint();
        textPaint.setTextSize(textSize);

        textLayout = new StaticLayout( text, textPaint, bounds.width, alignment, 1.0f, 0.0f, false);

        totalHeight = textLayout.getHeight();
        return totalHeight;
    }

    /**
     * Builds at most one string: every resolvable item joined with a comma and newline, followed
     * by one intensity/duration suffix. Details whose ingestedUuid is "-1" contribute only that
     * suffix, and a detail whose item is not found is skipped.
     */
    private ArrayList buildIngestedLines(TrackedEvent trackedEvent)
    {
        ArrayList lines = new ArrayList();
        ArrayList details;

        String eventLine = "";
        boolean firstItem = true;

        String whereDetails = "ingestedevent_id=" + trackedEvent.id;

        String moreInfo = "";

        details = ingestedDetailDao.queryDetails(whereDetails);
        for(int d=0; d<details.size(); ++d) {
            IngestedDetail detail = (IngestedDetail)details.get(d);

            if (detail.ingestedUuid.equalsIgnoreCase("-1") == false) {
                IngestedItem item = ingestedItemDao.findByUuid( detail.ingestedUuid );
                if (item == null) {
                    continue;
                }

                FoodItem serving = null;
                String servingText = "";
                float quantity = detail.quantity;

                serving = unitDao.findByUuid( detail.servingSizeUuid );
                if (serving != null) {

                    // The stored quantity counts servings, so it is scaled by the serving's size
                    // and shown with up to two decimals; e.g. quantity 3 of a size-50 "g" serving
                    // gives " [ 150 g ]".
                    quantity = quantity * serving.size;
                    DecimalFormat df = new DecimalFormat("#.##");

                    servingText = df.format( quantity );

                    // For this one serving-size uuid the amount is shown as a count, e.g. " [ x 2
                    // ]", instead of being followed by the unit name.
                    if (detail.servingSizeUuid.equalsIgnoreCase("c00351be-741b-4462-b3b4-9333aec2bac0")) {
                        servingText = "x " + servingText;
                    }
                    else {
                        servingText = servingText + " " + serving.name;
                    }

                    servingText = " [ " + servingText + " ]";
                }

                String itemName = item.name;

                itemName = itemName + servingText;

                if (firstItem == false) {
                    eventLine = eventLine + ",\n" + itemName;
                }
                else {
                    eventLine = eventLine + itemName;
                    firstItem = false;
                }

                if (detail.ingestedUuid.equalsIgnoreCase("ff09015d-0ea0-4345-99b9-5010fd326900")) {
                    // moreInfo is overwritten by each matching detail, so only the last one's
                    // suffix is appended, once, after all items.
                    moreInfo = buildDurationText( detail );
                }

                // Appends the item's nested ingredients, starting at level 1 of
                // buildChildrenText's depth limit.
                eventLine += buildChildrenText( item, 1 );
            }
            else {
                moreInfo = buildDurationText( detail );
            }
        }

        if (eventLine.length() > 0) {
            eventLine += moreInfo;
            lines.add( eventLine );
        }

        return lines;
    }

    /**
     * Centres "Page n" horizontally as (612 - textWidth) / 2 and puts its baseline one font
     * spacing above the page bottom; at 12 pt that lands below the border's bottom edge at 762.
     */
    private void drawPageNumber( int pageNumber )
    {
        String pageText = "Page " + pageNumber;
        float sx = 0f;
        float sy = 0f;
        float textWidth = 0f;
        float textHeight = 0f;

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);

        textWidth =  paint.measureText(pageText);
        textHeight = paint.getFontSpacing();

        sx = (612 - textWidth) / 2;
        sy = 792 - textHeight;

        canvas.drawText(pageText, sx, sy, paint);
    }

    private void drawBorder()
    {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(5, 5, 602, 762, paint);
    }

    /**
     * Returns true when both dates format to the same yyyyMMdd string in the default time zone, so
     * times on one calendar day match.
     */
    private boolean isSameDay(Date date1, Date date2 )
    {
        boolean notSame;
        String convertFormat = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(convertFormat);

        notSame = sdf.format(date1).equals( sdf.format(date2));

        return notSame;
    }

    /**
     * Leaves a 25-point gap, runs the page-break check, then draws a shaded 20-point box across x
     * 20 to 590 with the date at x 230.
     */
    private void drawDateHeader(DatedRecord event)
    {
        SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");

        cursorY = cursorY + 25;
        String dateText = df.format(event.date);

        LayoutBounds bounds;

        bounds = new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0);
        drawWrappedText(dateText, bounds, 12);

        // Setting rowHeight to 20 also changes the advance of a following event that has no lines,
        // and where its rule is placed.
        rowHeight = 20;

        Rect box = new Rect(marginLeft, cursorY, marginLeft + contentRight, cursorY + rowHeight);
        drawBox(box);

        // Bounds are rebuilt because the page-break check may have reset cursorY to 75.
        bounds = new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0);
        dateText = df.format(event.date);
        int height = drawText(dateText, bounds, 12, Layout.Alignment.ALIGN_NORMAL );

        cursorY = cursorY + rowHeight;
    }
    

    /**
     * Returns one line per reaction detail whose symptom is found, e.g. "Headache   (Intensity: 4
     * and Duration: 1 hrs 35 mins)"; the parentheses appear only if intensity or duration is
     * positive.
     */
    private ArrayList buildReactionLines(Reaction reaction)
    {
        ArrayList lines = new ArrayList();
        ArrayList reactions;

        String whereDetails = "reactionevent_id=" + reaction.id;

        reactions = reactionDetailDao.queryReactions( whereDetails );
        for(int d=0; d<reactions.size(); ++d) {
            ReactionDetail detail = (ReactionDetail) reactions.get(d);
            IngestedEntry symptom = symptomDao.findActiveById( detail.symptomId );

            if (detail == null || symptom == null || symptom.name == null) {
                continue;
            }

            String reactionLine = symptom.name;

            if (detail.intensity > 0 || detail.eventId > 0) {
                reactionLine += "   (";
            }

            if (detail.intensity > 0) {
                // These three symptoms relabel intensity as "Bristol scale" or "Level"; names are
                // compared without regard to case.
                if (symptom.name.equalsIgnoreCase("Bowel Movement") ) {
                    reactionLine += "Bristol scale: " + detail.intensity;
                }
                else if (symptom.name.equalsIgnoreCase("Energy") ) {
                    reactionLine += "Level: " + detail.intensity;
                }
                else if (symptom.name.equalsIgnoreCase("Sleep Quality") ) {
                    reactionLine += "Level: " + detail.intensity;
                }
                else {
                    reactionLine += "Intensity: " + detail.intensity;
                }
            }

            if (detail.intensity > 0 && detail.eventId > 0) {
                reactionLine += " and ";
            }

            if (detail.eventId > 0) {
                // detail.eventId is read as minutes here, e.g. 95 becomes "1 hrs 35 mins".
                int duration = (int) detail.eventId;

                int hours = ( duration / 60 );
                int minutes = (duration % 60);

                reactionLine += "Duration: " + hours + " hrs " + minutes + " mins";
            }

            if (detail.intensity > 0 || detail.eventId > 0) {
                reactionLine += ")";
            }

            lines.add( reactionLine );
        }

        return lines;
    }

    /**
     * Draws nothing: it measures the text and, if it would reach y 720 (above the footer box at
     * 727), finishes the page, starts and frames the next one, and moves cursorY to 75. Returns
     * true only when it started a new page.
     */
    private boolean drawWrappedText(String text, LayoutBounds bounds, int textSize)
    {
        boolean splitTextAcrossPages = false;
        StaticLayout textLayout;
        int totalHeight = measureTextHeight(text, bounds, textSize, Layout.Alignment.ALIGN_NORMAL);

        if (totalHeight + cursorY >= 720) {
            document.finishPage(page);
            startPage(++pageNumber);
            drawPage();

            splitTextAcrossPages = true;
            cursorY = 75;
        }

        return splitTextAcrossPages;
    }

    /**
     * Fills the box with light grey first so the black outline drawn second stays visible.
     */
    private void drawBox(Rect box)
    {
        Paint paint = new Paint();

        paint.setColor(Color.parseColor("#F3F3F4") );
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(box, paint);

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawRect(box, paint);
    }

    /**
     * Draws a horizontal line at bounds.top + bounds.height. Callers pass top cursorY - rowHeight
     * + 2 with height rowHeight, so the line lands 2 points below cursorY; e.g. cursorY 300 and
     * rowHeight 12 give top 290 and a line at 302.
     */
    private void drawRule(LayoutBounds bounds)
    {
        Paint paint = new Paint();

        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawLine(bounds.left, bounds.top + bounds.height, bounds.left + bounds.width, bounds.top + bounds.height, paint);
    }

    /**
     * Draws wrapped text with its top-left at the bounds origin (bounds.height is not used). save,
     * translate and restore keep the shift from affecting later drawing. The returned height is
     * what callers add to cursorY.
     */
    private int drawText(String text, LayoutBounds bounds, int textSize, Layout.Alignment alignment)
    {
        TextPaint textPaint;
        StaticLayout textLayout;
        int totalHeight;

        canvas.save();

        textPaint = new TextPaint();

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        textPaint.setLinearText(true);

        textLayout = new StaticLayout( text, textPaint, bounds.width, alignment, 1.0f, 0.0f, false);

        canvas.translate(bounds.left, bounds.top);
        textLayout.draw(canvas);
        canvas.restore();

        totalHeight = textLayout.getHeight();
        return totalHeight;
    }

    /**
     * Draws one ingested event: the time, icon and category on the first line, then each detail
     * line, then any notes, then a rule. Each block advances cursorY by its height plus 3.
     */
    private void drawIngestedEvent(TrackedEvent trackedEvent)
    {
        SimpleDateFormat timeFormat;
        String timeText;

        ArrayList eventLines;
        LayoutBounds bounds;
        Drawable icon;
        int backgroundColor;
        boolean firstLine = true;

        if (DateFormat.is24HourFormat(context)) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        else {
            timeFormat = new SimpleDateFormat("h:mm a");
        }

        timeText = timeFormat.format(trackedEvent.date);
        String categoryName = categoryDao.findTypeById(trackedEvent.typeId).name;

        icon = loadIcon(categoryName);
        eventLines = buildIngestedLines( trackedEvent);
        // An empty line is added when there are notes but no item lines, so the time, icon and
        // category are still drawn.
        if (eventLines.size() == 0 && trackedEvent.notes != null && trackedEvent.notes.length() > 0) {
            eventLines.add("");
        }

        if (eventLines.size() > 0) {
            for (int j = 0; j < eventLines.size(); ++j) {
                String line = (String) eventLines.get(j);

                bounds = new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0);
                drawWrappedText(line, bounds, 10);

                // The tint is drawn before the text so the text sits on top of it; it is sized
                // from the same measured height.
                if (categoryName.equalsIgnoreCase("Medication")) {

                    backgroundColor = Color.parseColor("#f5fff5");

                    int height = measureTextHeight(line, bounds, 10, Layout.Alignment.ALIGN_NORMAL );
                    drawRowBackground(height, cursorY, backgroundColor);
                }

                if (firstLine) {
                    // Time is right-aligned in a 50-point column at x 30, the 12-point icon sits
                    // at x 90, and the category starts at x 110.
                    bounds = new LayoutBounds(marginLeft + 10, cursorY + 3, 50, 0);
                    drawText(timeText, bounds, 10, Layout.Alignment.ALIGN_OPPOSITE);

                    Rect iconBox = new Rect(marginLeft + 70, cursorY + 3, marginLeft + 70 + 12, cursorY + 3 + 12);
                    icon.setBounds(iconBox);
                    icon.draw(canvas);

                    bounds = new LayoutBounds(marginLeft + 90, cursorY + 3, valueColumnX, 0);
                    drawText(categoryName, bounds, 10, Layout.Alignment.ALIGN_NORMAL);
                }

                bounds = new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0);
                rowHeight = drawText(line, bounds, 10, Layout.Alignment.ALIGN_NORMAL);

                cursorY += (rowHeight + 3);
                firstLine = false;
            }
        }
        else {
            // With no lines and no notes, the event still advances by the previous rowHeight plus
            // 3.
            cursorY += (rowHeight + 3);
        }

        if ( trackedEvent.notes != null && trackedEvent.notes.length() > 0) {

            String noteLine = "Notes: " + trackedEvent.notes;

            drawWrappedText(noteLine, new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0), 10);

            bounds = new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0);
            if (firstLine == false && categoryName.equalsIgnoreCase("Medication")) {

                backgroundColor = Color.parseColor("#f5fff5");
                int height = measureTextHeight(noteLine, bounds, 10, Layout.Alignment.ALIGN_NORMAL );
                drawRowBackground(height, cursorY, backgroundColor);
            }

            rowHeight = drawText(noteLine, bounds, 10, Layout.Alignment.ALIGN_NORMAL);
            cursorY += (rowHeight + 3);
        }

        // Underlines the event's last row across the full content width.
        drawRule( new LayoutBounds(marginLeft, cursorY - rowHeight + 2, contentRight, rowHeight));
    }

    /**
     * Draws one reaction event. The label defaults to "Symptom". When there is exactly one detail
     * and it is a special symptom, that symptom's name gives the label, and the icon comes from
     * either its name or a mood level.
     */
    private void drawReactionEvent(Reaction event)
    {
        SimpleDateFormat timeFormat;
        String text;
        ArrayList eventLines;
        boolean firstLine = true;

        if (DateFormat.is24HourFormat(context)) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        else {
            timeFormat = new SimpleDateFormat("h:mm a");
        }

        String timeText = timeFormat.format(event.date);

        String categoryName = "Symptom";
        String moodBasePath = "Symptom";

        String whereRed = "reactionevent_id=" + event.id;
        ArrayList reactions = reactionDetailDao.queryReactions( whereRed );

        if (reactions.size() == 1) {
            ReactionDetail reaction = (ReactionDetail) reactions.get(0);
            IngestedEntry symptom = symptomDao.findActiveById( reaction.symptomId );

            if (symptom != null && symptom.name != null && (symptom.name.equalsIgnoreCase("Sleep Quality") || symptom.name.equalsIgnoreCase("Energy") || symptom.name.equalsIgnoreCase("Bowel Movement") || symptom.uuid.equalsIgnoreCase("dd1d0031-d558-47a0-a4c5-f6a6fa545fb8")) ) {

                // For this symptom uuid the icon comes from getMoodIconBase using the detail's
                // intensity; the other special symptoms use their own name for the icon.
                if (symptom.uuid.equalsIgnoreCase("dd1d0031-d558-47a0-a4c5-f6a6fa545fb8")) {
                    moodBasePath = getMoodIconBase( reaction.intensity );
                    categoryName =  symptom.name;
                }
                else {
                    categoryName = symptom.name;
                    moodBasePath = symptom.name;
                }
            }
        }

        eventLines = buildReactionLines(event);
        LayoutBounds bounds;

        text = timeText;

        drawWrappedText(text, new LayoutBounds(marginLeft + 10, cursorY + 3, 50, 0), 10);

        bounds = new LayoutBounds(marginLeft + 10, cursorY + 3, 50, 0);
        // Only the default "Symptom" label gets the pink tint. This first tint is sized from the
        // time text and covers the first detail line, which is why the loop tints only later
        // lines.
        if (categoryName.equalsIgnoreCase("Symptom")) {

            int backgroundColor = Color.parseColor("#fff5f5");
            int height = measureTextHeight(text, bounds, 10, Layout.Alignment.ALIGN_NORMAL );
            drawRowBackground(height, cursorY, backgroundColor);
        }

        drawText(text, bounds, 10, Layout.Alignment.ALIGN_OPPOSITE);

        Drawable d = loadIcon( moodBasePath );

        Rect box = new Rect(marginLeft + 70, cursorY + 3, marginLeft + 70 + 12, cursorY + 3 + 12);
        d.setBounds(box);
        d.draw(canvas);

        // The label is drawn once, beside the first row, whatever the number of detail lines.
        drawText(categoryName, new LayoutBounds(marginLeft + 90, cursorY + 3, valueColumnX, 0), 10, Layout.Alignment.ALIGN_NORMAL);

        if (eventLines.size() > 0) {
            for(int j=0; j<eventLines.size(); ++j) {
                String line = (String) eventLines.get(j);

                drawWrappedText(line, new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0), 10);

                bounds = new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0);
                if (firstLine == false && categoryName.equalsIgnoreCase("Symptom")) {

                    int backgroundColor = Color.parseColor("#fff5f5");
                    int height = measureTextHeight(line, bounds, 10, Layout.Alignment.ALIGN_NORMAL );
                    drawRowBackground(height, cursorY, backgroundColor);
                }

                rowHeight = drawText(line, bounds, 10, Layout.Alignment.ALIGN_NORMAL);

                cursorY += (rowHeight + 3);
                firstLine = false;
            }
        }
        else {
            cursorY += (rowHeight + 3);
        }

        if (event.notes != null && event.notes.length() > 0) {
            String noteLine = "Notes: " + event.notes;

            drawWrappedText(noteLine, new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0), 10);

            bounds = new LayoutBounds(valueColumnX + 10, cursorY + 3, contentRight - valueColumnX, 0);
            if (firstLine == false && categoryName.equalsIgnoreCase("Symptom")) {

                int backgroundColor = Color.parseColor("#fff5f5");
                int height = measureTextHeight(noteLine, bounds, 10, Layout.Alignment.ALIGN_NORMAL );
                drawRowBackground(height, cursorY, backgroundColor);
            }

            rowHeight = drawText(noteLine, bounds, 10, Layout.Alignment.ALIGN_NORMAL);
            cursorY += (rowHeight + 3);
        }

        drawRule(new LayoutBounds(marginLeft, cursorY - rowHeight + 2, contentRight, rowHeight));

    }

    /**
     * Maps odd intensities to five mood icons: 1, 3, 5, 7 and 9 give Mood1 to Mood5, e.g. 5 gives
     * Mood3. Any other value, e.g. 4, falls back to "Mood".
     */
    private String getMoodIconBase( int intensity )
    {
        String basePath = "Mood";

        switch(intensity) {
            case 1:
                basePath = "Mood1"; break;
            case 3:
                basePath = "Mood2"; break;
            case 5:
                basePath = "Mood3"; break;
            case 7:
                basePath = "Mood4"; break;
            case 9:
                basePath = "Mood5"; break;
        }

        return basePath;
    }

    /**
     * Builds an optional suffix such as "   (Intensity: 2 and Duration: 0 hrs 45 mins)". When both
     * values are zero or below it returns an empty string.
     */
    private String buildDurationText(IngestedDetail detail)
    {
        String _duration = "";

        if (detail.intensity > 0 || detail.durationMinutes > 0) {
            _duration += "   (";
        }

        if (detail.intensity > 0) {
            _duration += "Intensity: " + detail.intensity;
        }

        if (detail.intensity > 0 && detail.durationMinutes > 0) {
            _duration += " and ";
        }

        if (detail.durationMinutes > 0) {
            int duration = detail.durationMinutes;

            int hours = ( duration / 60 );
            int minutes = (duration % 60);

            _duration += "Duration: " + hours + " hrs " + minutes + " mins";
        }

        if (detail.intensity > 0 || detail.durationMinutes > 0) {
            _duration += ")";
        }

        return _duration;
    }

    /**
     * Fills a band from top + 2 down by height + 3 across x 20 to 590, e.g. top 200 and height 12
     * fill 202 to 217. The local rowHeight leaves the field unchanged.
     */
    private void drawRowBackground(int height, int top, int backgroundColor)
    {
        int rowTop = top + 2;
        int rowHeight = height + 3;

        Rect box = new Rect(marginLeft, top + 2, marginLeft + contentRight, (rowTop + rowHeight));
        Paint paint = new Paint();

        paint.setColor(backgroundColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(box, paint);
    }

    /**
     * Recursively lists ingredients linked to this item as " (child [ amount ], ...)". Each child
     * gets its own nested list, and children whose item is not found are skipped.
     */
    private String buildChildrenText(IngestedItem parentIngredient, int level)
    {
        String childrenText = "";

        // Nested ingredients are listed at most 5 levels deep
        if (level > 5) return "";

        // The uuid is quoted and escaped with sqlEscapeString before it goes into the where
        // clause.
        String whereParent = "ingestedparentuuid=" + DatabaseUtils.sqlEscapeString(String.valueOf(parentIngredient.uuid));
        ArrayList resultSets = ingestedParentDao.findLinks( whereParent );
        if (resultSets.size() > 0) {
            childrenText += " (";
            boolean firstChild = true;

            for(int c=0; c<resultSets.size(); ++c) {
                IngredientLink link = ( IngredientLink) resultSets.get(c);
                IngestedItem ingredient = ingestedItemDao.findByUuid( link.childUuid );

                if (ingredient == null) {
                    continue;
                }

                if (firstChild == false) {
                    childrenText += ", ";
                }
                else {
                    firstChild = false;
                }

                float quantity = link.quantity;
                FoodItem unit = unitDao.findByUuid(link.servingSizeId);

                // Amounts follow the same rules as buildIngestedLines: quantity times the unit's
                // size, with an "x " count format for that one serving-size uuid, and no bracket
                // at all when the unit is not found.
                if (unit != null) {
                    quantity = quantity * unit.size;
                    DecimalFormat df = new DecimalFormat("#.##");

                    String quantityText = df.format( quantity );

                    if (link.servingSizeId.equalsIgnoreCase("c00351be-741b-4462-b3b4-9333aec2bac0")) {
                        quantityText = "x " + quantityText;
                    }
                    else {
                        quantityText = quantityText + " " + unit.name;
                    }

                    childrenText += ingredient.name;
                    childrenText += " [ " + quantityText + " ]";
                }
                else {
                    childrenText += ingredient.name;
                }

                childrenText += buildChildrenText( ingredient,level + 1 );
            }

            childrenText += ")";
        }

        return childrenText;
    }
}
