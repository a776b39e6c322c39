// Stand-in for the DoJa runtime's com.nttdocomo.ui.MediaListener (the phone's own API is not rebuilt).
package com.nttdocomo.ui;

public interface MediaListener {
	void mediaAction(MediaPresenter source, int type, int param);
}
