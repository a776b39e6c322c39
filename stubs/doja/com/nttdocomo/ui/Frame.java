// Stand-in for the DoJa runtime's com.nttdocomo.ui.Frame: a 240x240 screen with two soft-key labels.
package com.nttdocomo.ui;

public abstract class Frame {
	private final String[] softLabels = new String[2];
	int background;

	public void setSoftLabel(int key, String label) {
		softLabels[key] = label;
		Display.refresh();
	}

	public String getSoftLabel(int key) {
		return softLabels[key];
	}

	public void setBackground(int rgb) {
		background = rgb;
	}

	public int getWidth() {
		return Display.WIDTH;
	}

	public int getHeight() {
		return Display.HEIGHT;
	}
}
