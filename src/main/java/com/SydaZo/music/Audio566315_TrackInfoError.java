/*
 * Runnable that removes owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.SydaZo.music;

import android.widget.Toast;

final class Audio566315_TrackInfoError implements Runnable
{ 
	final Audio566315 owner;
	
	Audio566315_TrackInfoError(Audio566315 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
    {
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
