// Stand-in for the DoJa runtime's com.nttdocomo.ui.SoftKeyListener (the phone's own API is not rebuilt).
package com.nttdocomo.ui;

public interface SoftKeyListener {
	void softKeyPressed(int softKey);

	void softKeyReleased(int softKey);
}
