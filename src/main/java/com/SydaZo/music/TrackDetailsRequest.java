package com.SydaZo.music;

/**
 * A request for a track's details, whose listener hears the details or an error with the text
 * and status code that came back.
 */
final class TrackDetailsRequest
{
	private TrackDetailsRequest() {}

	interface Listener
	{
		void onDetails(TrackDetails details);

		void onError(String text, int statusCode);
	}
}
