// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaSound: there is no sound device, so a sound is
// only its URL.
package com.nttdocomo.ui;

public class MediaSound {
	final String url;

	MediaSound(String url) {
		this.url = url;
	}

	public void use() {
	}
}
