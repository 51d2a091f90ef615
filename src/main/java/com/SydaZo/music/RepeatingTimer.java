package com.SydaZo.music;

import android.os.Handler;

/**
 * Runs a runnable on the main thread every intervalMillis while running. The owner posts task to
 * start it and removes it from handler to stop it.
 */
public class RepeatingTimer
{
	public final Handler handler = new Handler();
	public long intervalMillis = 500;
	public boolean running;
	public final Runnable task;

	public RepeatingTimer(final Runnable runnable)
	{
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				if (running)
					handler.postDelayed(this, intervalMillis);
			}
		};
	}
}
