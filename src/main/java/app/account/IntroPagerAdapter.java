/*
 * Pager adapter that supplies twelve tip pages, each an inflated page layout whose image is picked
 * by page position. Whether the regular or the lite image set is used depends on the global
 * MySymptomsApplication.sessionStarted flag, read each time a page is created, so pages built
 * before and after the flag changes can differ. The page view itself is the key object:
 * instantiateItem adds it to the pager and returns it, destroyItem removes it, and
 * isViewFromObject compares by identity.
 */
package app.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsApplication;

public class IntroPagerAdapter extends PagerAdapter
{
	/**
	 * Used only to look up drawables; the inflater comes from the pager's own context instead.
	 */
	private Context context;

	public IntroPagerAdapter(Context ctx)
	{
		context = ctx;
	}

	/**
	 * Uses the View-based overload; the collection must be a ViewPager because of the cast when
	 * the page is added.
	 */
	@Override
	public Object instantiateItem(View collection, int position)
	{
		LayoutInflater inflater = (LayoutInflater) collection.getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Stays null for any position outside 0 to 11, which leaves the page's image view empty.
		Drawable drawable = null;
		// Inflated with no parent because the page is attached to the pager explicitly further
		// down.
		View view = inflater.inflate(R.layout.screen_intro_page, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tipsimage);

		// Example: position 2 gives tips_03 when a session has started, otherwise tips_03_lite;
		// both sets map position n to image n+1.
		if(MySymptomsApplication.sessionStarted) {
		switch(position)
		{
			case 0:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_01);
				break;
			}
			case 1:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_02);
				break;
			}
			case 2:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_03);
				break;
			}
			case 3:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_04);
				break;
			}
			case 4:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_05);
				break;
			}
			case 5:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_06);
				break;
			}
			case 6:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_07);
				break;
			}
			case 7:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_08);
				break;
			}
			case 8:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_09);
				break;
			}
			case 9:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_10);
				break;
			}
			case 10:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_11);
				break;
			}
			case 11:
			{
				drawable = context.getResources().getDrawable(R.drawable.tips_12);
				break;
			}
		}
		} else {
			switch(position)	{
				case 0:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_01_lite);
					break;
				}
				case 1:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_02_lite);
					break;
				}
				case 2:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_03_lite);
					break;
				}
				case 3:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_04_lite);
					break;
				}
				case 4:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_05_lite);
					break;
				}
				case 5:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_06_lite);
					break;
				}
				case 6:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_07_lite);
					break;
				}
				case 7:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_08_lite);
					break;
				}
				case 8:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_09_lite);
					break;
				}
				case 9:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_10_lite);
					break;
				}
				case 10:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_11_lite);
					break;
				}
				case 11:
				{
					drawable = context.getResources().getDrawable(R.drawable.tips_12_lite);
					break;
				}
			}
		}
		iv.setImageDrawable(drawable);

		((ViewPager) collection).addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(View collection, int position, Object view)
	{
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == ((View) object);
	}

	@Override
	public int getCount()
	{
		// Must match the twelve cases in instantiateItem; a larger count would produce pages with
		// no image.
		return 12;
	}

	@Override
	public Parcelable saveState()
	{
		// No adapter state is saved, so pages are always rebuilt from their position alone.
		return null;
	}
}
