/*
 * Runnable that removes owner's dialog 3 and resets the log title and buttons. It then shows
 * dialog 2 with track info built from the AudioItem alone: title and description come from the
 * item, and artist, album, year and shoutcast are blank.
 */
package com.SydaZo.music;

final class Audio566315_BasicTrackInfo implements Runnable
{
	final Audio566315 owner;
	final AudioItem item;
	
	Audio566315_BasicTrackInfo(Audio566315 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() 
    {
		owner.removeDialog(3);
		owner.clearLogTitle();
		owner.setLogButtonEnables();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.getTrackInfoLinks();
		owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
}
