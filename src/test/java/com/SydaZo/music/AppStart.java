/*
 * Runs the app's main screen under Robolectric the way a launcher opens it and lets the host run
 * the services and tasks that start. It then prints the action bar title, each visible row and the
 * player's track and times, and draws the laid-out window into a PNG under target. The main method
 * lets the same test run as a plain program.
 */
package com.SydaZo.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher would, on Robolectric, prints what the screen shows and writes a
 * picture of the window to target/Audio566315.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppStart
{
	public static void main(String[] args)
	{
		// Runs the single test through JUnit so the class works as a program; the exit code is 0
		// only when it passes.
		Result result = JUnitCore.runClasses(AppStart.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		// The host must exist before the activity: its constructor clears the static state left by
		// an earlier run and installs the media and task hooks that the screen's services will
		// use.
		AndroidHost host = new AndroidHost();
		Audio566315 screen = Robolectric.buildActivity(Audio566315.class,
				getLaunchIntent()).setup().get();
		// Runs what setup started until the services, their workers, the tasks and the main looper
		// are quiet.
		host.settle();
		// Two frames: the cover's cap reads its ancestor's height of the frame before.
		View window = screen.getWindow().getDecorView();
		for (int frame = 0; frame < 2; frame++)
		{
			screen.findViewById(R.id.cover).requestLayout();
			// Advancing 20 ms lets the main looper run the layout pass that the request scheduled.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}

		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out are its children, so this lists what fits on
		// screen, not the whole playlist.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			System.out.println("Track " + (i + 1) + ": " + text(row, R.id.track_item_title)
					+ " - " + text(row, R.id.track_item_description));
		}
		System.out.println("Player: " + text(window, R.id.track_title) + "  "
				+ text(window, R.id.time_current) + " / " + text(window, R.id.time_total));

		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/Audio566315.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}

	private static android.content.Intent getLaunchIntent()
	{
		return new android.content.Intent(android.content.Intent.ACTION_MAIN)
				.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
	}

	private static String text(View parent, int id)
	{
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
