// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaPresenter (the phone's own API is not rebuilt).
package com.nttdocomo.ui;

public interface MediaPresenter {
	void play();

	void stop();

	void setMediaListener(MediaListener listener);
}
