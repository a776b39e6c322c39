// Stand-in for the DoJa runtime's com.nttdocomo.ui.Image, over an AWT image.
package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

public class Image {
	final BufferedImage awt;

	Image(BufferedImage awt) {
		this.awt = awt;
	}

	public int getWidth() {
		return awt.getWidth();
	}

	public int getHeight() {
		return awt.getHeight();
	}

	public void dispose() {
	}
}
