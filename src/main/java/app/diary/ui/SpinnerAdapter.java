/*
 * Shows IconTextRow items in a spinner, binding the closed view and the drop-down rows in the same
 * way. getRowView inflates a view when none is recycled and gets or creates the RowHolder kept in
 * its tag. It then fills the id, text, icon, alignment and background from the row at that
 * position.
 */
package app.diary.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptomsbase.rows.IconTextRow;

import java.util.ArrayList;

public final class SpinnerAdapter extends ArrayAdapter
{
	private final int layoutResId;
	
	public SpinnerAdapter(Context context, int layoutResId, ArrayList objects)
	{
		super(context,layoutResId,objects);
		this.layoutResId = layoutResId;
	}
	

	/**
	 * Inflates layoutResId only when no recycled view is given. Otherwise the given view is reused
	 * unchanged.
	 */
	private View inflateIfNeeded(View view)
	{
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId,null);
		}
		return view;
	}
	
	public View getRowView(int position, View view, ViewGroup parent)
	{
		view = inflateIfNeeded(view);
		
		RowHolder holder = getHolder(view);

		IconTextRow row = (IconTextRow)getItem(position);
		
		// Prefixing the empty string turns the numeric id into text.
		holder.idView.setText("" + row.id);
		
		holder.title.setText(row.text);
		holder.title.setTypeface(MySymptomsActivity.robotoRegular,Typeface.NORMAL);
		
		// -1 means no icon; the image is then cleared, so a recycled view does not keep its
		// previous icon.
		if (row.iconRes != -1) {
			holder.icon.setImageResource(row.iconRes);
		} else {
			holder.icon.setImageDrawable(null);
		}
		
		if (row.alignRight) {
			holder.title.setGravity(Gravity.RIGHT);
		}
		
		// A value of -1 keeps whatever background the view already has.
		if (row.backgroundColor != -1) {
			view.setBackgroundColor(row.backgroundColor);
		}
		
		return view;
	}
	
	@Override
	public View getDropDownView(int position, View view, ViewGroup parent)
	{
		// Drop-down rows go through exactly the same binding as the closed spinner view.
		view = getRowView(position,view,parent);
		return view;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		view = getRowView(position,view,parent);
		return view;
	}

	/**
	 * The holder is built once per view and stored as its tag, so later binds of that view skip
	 * the findViewById lookups.
	 */
	private RowHolder getHolder(View view)
	{
		RowHolder holder = null;
		Object obj = view.getTag();
		if (obj != null && obj instanceof RowHolder) {
			holder = (RowHolder)obj;
		} else {
			holder = new RowHolder();
			holder.idView = (TextView)view.findViewById(R.id.rit_id);
			holder.title = (TextView)view.findViewById(R.id.rit_text);
			holder.icon = (ImageView)view.findViewById(R.id.rit_icon);
			view.setTag(holder);
		}
		
		return holder;
	}
}
