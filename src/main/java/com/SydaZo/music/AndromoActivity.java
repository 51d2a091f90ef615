package com.SydaZo.music;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's layout, makes its toolbar the action bar,
 * hands the toolbar's colours to the screen and asks for the delayed ad once after start-up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private static final long AD_DELAY_MILLIS = 1000;

	/**
	 * The first screen of R.array.activity_000_classes is the app's home and has no parent; the
	 * parent of every other screen is the home screen.
	 */
	public static class ParentChecker
	{
		/**
		 * navigationStyle names how the app navigates; every screen here shares one, so it
		 * does not change the answer.
		 */
		public boolean isReachable(Activity activity, String navigationStyle)
		{
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			return names.length > 0
					&& !activity.getClass().getName().equals(activity.getPackageName() + "." + names[0]);
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	/**
	 * swatchColor is the toolbar's background colour, or -1 when it has none; titleColor is the
	 * colour of its title.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing())
					onDelayedAdLoad();
			}
		}, AD_DELAY_MILLIS);
	}

	/**
	 * Runs once the screen's own onCreate has set up its views, so that they take the colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null)
		{
			Drawable background = toolbar.getBackground();
			onToolbarSwatchReady(
					background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
					ThemeUtils.getPrimaryTextColor(toolbar.getContext().getTheme()));
		}
	}

	/**
	 * Loads the ads that wait until the screen has started; the base shows none.
	 */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Ends the screen's onCreateOptionsMenu; addBaseItems would add the base's own items, and
	 * it has none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
}
