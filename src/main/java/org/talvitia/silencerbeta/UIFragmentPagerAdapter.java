/*
 * Supplies the pager's three fixed pages, main switch, sensitivity and notifications, creating
 * each fragment by position and titling it from string resources. The constructor stores the
 * activity in a static field that getPageTitle uses for resources and that UIMainFragment reads to
 * reach the activity, so an adapter must be built before those fragments create their views.
 */
package org.talvitia.silencerbeta;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

// ------------------------------------------------------------------------------------------------
// UIFragmentPagerAdapter is an adapter between the Android UI and the ViewPager.
// ------------------------------------------------------------------------------------------------
public class UIFragmentPagerAdapter extends FragmentPagerAdapter
{
	/** the activity */
	static SilencerActivity activity;

	public UIFragmentPagerAdapter(SilencerActivity activity, FragmentManager fm)
	{
		super(fm);
		UIFragmentPagerAdapter.activity = activity;
	}
	
	// --------------------------------------------------------------------------------------------
	// Implementation of FragmentPagerAdapter.
	// --------------------------------------------------------------------------------------------
	@Override
	public Fragment getItem(int item)
	{
		Fragment f;
		// Positions 0 to 2 must stay in step with getCount; any other position throws.
		switch (item)
		{
		case 0	: f = new UIMainFragment(); break;
		case 1	: f = new UISensitivenessFragment(); break;
		case 2	: f = new UINotificationFragment(); break;
		default : throw new IllegalArgumentException("getItem( " + item + " ) is unexpected argument");
		}
		
		return f;
	}

	@Override
	public int getCount() { return 3; }

	@Override
	public CharSequence getPageTitle(int position)
	{
		String title;
		// Titles are read through the static activity, that is, whichever activity built the
		// latest adapter.
		switch (position)
		{
		case 0	: title = activity.getString(R.string.silencer); break;
		case 1	: title = activity.getString(R.string.sensitiveness); break;
		case 2	: title = activity.getString(R.string.notifications); break;
		default :
			throw new IllegalArgumentException("getPageTitle( " + position + " ) is unexpected argument");
		}
		
		return title;
	}
}
