// Stand-in for the DoJa runtime's com.nttdocomo.ui.Graphics: draws into the frame's screen image;
// unlock(true) shows it in the window.
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;

public class Graphics {
	private final Graphics2D g;

	Graphics(Graphics2D g) {
		this.g = g;
	}

	public static int getColorOfRGB(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public void lock() {
	}

	public void unlock(boolean flush) {
		if (flush) {
			Display.refresh();
		}
	}

	public void setColor(int rgb) {
		g.setColor(new Color(rgb));
	}

	public void setFont(Font font) {
		g.setFont(font.awt);
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public void drawString(String s, int x, int y) {
		g.drawString(s, x, y);
	}

	public void drawImage(Image image, int x, int y) {
		g.drawImage(image.awt, x, y, null);
	}
}
