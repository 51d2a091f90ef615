/*
 * A stand-in for the ad service, which is not rebuilt here: it loads and shows no ad.
 */
package com.SydaZo.music;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
	private AdHelper() {}

	/**
	 * Would fill layout with a content ad; the layout stays empty.
	 */
	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
	}

	/**
	 * Would refresh the ads of a screen that comes back; there are none.
	 */
	public static void onActivityRestarted()
	{
	}
}
