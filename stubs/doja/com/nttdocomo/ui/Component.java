// Stand-in for the DoJa runtime's com.nttdocomo.ui.Component (the phone's own API is not rebuilt).
package com.nttdocomo.ui;

public class Component {
	int x;
	int y;
	int width;
	int height;
	boolean visible = true;

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
