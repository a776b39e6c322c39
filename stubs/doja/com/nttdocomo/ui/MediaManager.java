// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaManager (the phone's own API is not rebuilt).
package com.nttdocomo.ui;

public class MediaManager {
	public static MediaImage getImage(String url) {
		return new MediaImage(url);
	}

	public static MediaSound getSound(String url) {
		return new MediaSound(url);
	}
}
