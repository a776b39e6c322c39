// Stand-in for the DoJa runtime's com.nttdocomo.ui.KeyListener (the phone's own API is not rebuilt).
package com.nttdocomo.ui;

public interface KeyListener {
	void keyPressed(Panel panel, int key);

	void keyReleased(Panel panel, int key);
}
