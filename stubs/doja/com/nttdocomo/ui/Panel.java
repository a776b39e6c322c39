// Stand-in for the DoJa runtime's com.nttdocomo.ui.Panel: a title, components, and listeners that get
// the keys (soft keys to the SoftKeyListener, the others to the KeyListener).
package com.nttdocomo.ui;

import java.util.ArrayList;
import java.util.List;

public class Panel extends Frame {
	String title = "";
	final List<Component> components = new ArrayList<Component>();
	private KeyListener keyListener;
	private SoftKeyListener softKeyListener;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLayoutManager(LayoutManager manager) {
	}

	public void add(Component component) {
		components.add(component);
	}

	public void setKeyListener(KeyListener listener) {
		keyListener = listener;
	}

	public void setSoftKeyListener(SoftKeyListener listener) {
		softKeyListener = listener;
	}

	void key(boolean down, int key) {
		if (key == Display.KEY_SOFT1 || key == Display.KEY_SOFT2) {
			if (softKeyListener != null) {
				if (down) {
					softKeyListener.softKeyPressed(key - Display.KEY_SOFT1);
				} else {
					softKeyListener.softKeyReleased(key - Display.KEY_SOFT1);
				}
			}
		} else if (keyListener != null) {
			if (down) {
				keyListener.keyPressed(this, key);
			} else {
				keyListener.keyReleased(this, key);
			}
		}
	}
}
