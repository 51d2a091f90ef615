package com.SydaZo.music;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest
{
	@Test
	public void firstStartBuildsShowsAndSavesThePlaylist()
	{
		AndroidHost host = new AndroidHost();
		ActivityController<Audio566315> controller = Robolectric.buildActivity(Audio566315.class).setup();
		host.settle();
		Audio566315 screen = controller.get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals(PlaylistStatus.SAVED, Audio566315_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio566315_playlist.json").exists());
		assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.track_item_title)).getText().toString());
	}
}
