/*
 * Handles a finished TrackInfo lookup for one AudioItem by removing owner's dialog 3, filling
 * owner's track-info fields and then showing dialog 2. Title and description always come from the
 * item. Artist, album and year come from trackInfo, or are set to empty strings when it is null.
 */
package com.SydaZo.music;

final class Audio566315_TrackInfoListener implements TrackInfoListener
{
	final Audio566315 owner;
	final AudioItem item;
	
	Audio566315_TrackInfoListener(Audio566315 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearLogTitle();
		owner.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.getTrackInfoLinks();
		owner.showingTrackInfo = true;
		owner.setLogButtonEnables();
        owner.showDialog(2);
	}
}
