/*
 * Robolectric checks of the screen's look and set-up: toolbar title and colours, the cover's size
 * and place, the list letting go of its adapter when it leaves the window, and Glide's decode
 * format; launch() settles start-up work before each check.
 */
package com.SydaZo.music;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	private Audio566315 launch()
	{
		AndroidHost host = new AndroidHost();
		Audio566315 screen = Robolectric.buildActivity(Audio566315.class).setup().get();
		host.settle();
		return screen;
	}

	@Test
	public void screenTakesItsToolbarAndTheToolbarsColours()
	{
		Audio566315 screen = launch();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals("Music", toolbar.getTitle().toString());
		// The home-as-up bit is clear, so no back arrow is shown.
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		int toolbarColour = ((ColorDrawable) toolbar.getBackground()).getColor();
		assertEquals(toolbarColour, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
		// Opaque white, which the int -1 also stands for.
		assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	@Test
	public void coverShowsAtItsAspectRatioWithinItsCap()
	{
		Audio566315 screen = launch();
		View window = screen.getWindow().getDecorView();
		View cover = screen.findViewById(R.id.cover);
		for (int pass = 0; pass < 2; pass++)
		{
			cover.requestLayout();
			// Lays the whole window out at exactly 480 by 800 pixels.
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 480, 800);
		}
		Drawable image = ((AspectRatioImageView) cover).getDrawable();
		double ratio = (double) image.getIntrinsicWidth() / image.getIntrinsicHeight();
		// The cover keeps the image's width-to-height ratio within 0.02.
		assertEquals(ratio, (double) cover.getWidth() / cover.getHeight(), 0.02);
		// Height is capped at 30% of the main layout, plus one pixel for rounding, and above 29%
		// shows the cap is reached; e.g. a 700 px layout allows more than 203 and up to 211 px.
		assertTrue(cover.getHeight() <= 0.3 * screen.findViewById(R.id.main_layout).getHeight() + 1);
		assertTrue(cover.getHeight() > 0.29 * screen.findViewById(R.id.main_layout).getHeight());
		// The cover sits directly under the toolbar with no gap.
		assertEquals(0, cover.getTop() - screen.findViewById(R.id.toolbar).getBottom());
	}

	@Test
	public void listDropsItsAdapterWhenItLeavesTheWindow()
	{
		Audio566315 screen = launch();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		((ViewGroup) list.getParent()).removeView(list);
		// Taking the list out of its parent detaches it from the window, after which it holds no
		// adapter.
		assertNull(list.getAdapter());
	}

	@Test
	public void glideDecodesAsTheAppsModuleSays()
	{
		Audio566315 screen = launch();
		// Reads Glide's private decodeFormat field, which should be ARGB_8888.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(screen), "decodeFormat"));
	}
}
