/*
 * Passes track-details results for one AudioItem to owner: details go to
 * setTrackInfoFromItemAndDisplay, and on error only codes -1 and -3 store the returned text in
 * lastBadHtml.
 */
package com.SydaZo.music;

final class Audio566315_TrackDetailsListener implements TrackDetailsRequest.Listener
{
	final Audio566315 owner;
	final AudioItem item;
	
	Audio566315_TrackDetailsListener(Audio566315 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDetails(TrackDetails info)
	{
		owner.setTrackInfoFromItemAndDisplay(item, info);
    }
		
	@Override
	public final void onError(String trackInfo, int statusCode)
	{
		switch (statusCode)
		{
			case -1:
			case -3:
				owner.lastBadHtml = trackInfo;
				break;
		}
	}
}
