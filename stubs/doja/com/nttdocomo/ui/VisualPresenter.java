// Stand-in for the DoJa runtime's com.nttdocomo.ui.VisualPresenter: shows one still image.
package com.nttdocomo.ui;

public class VisualPresenter extends Component implements MediaPresenter {
	Image image;

	public void setImage(MediaImage media) {
		image = media.getImage();
		width = image == null ? 0 : image.getWidth();
		height = image == null ? 0 : image.getHeight();
	}

	public void play() {
		Display.refresh();
	}

	public void stop() {
	}

	public void setMediaListener(MediaListener listener) {
	}
}
