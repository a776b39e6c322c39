// Stand-in for the DoJa runtime's com.nttdocomo.ui.Canvas: paint draws into the screen image, and
// repaint(x, y, w, h) repaints only that rectangle.
package com.nttdocomo.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public abstract class Canvas extends Frame {
	final BufferedImage screen = new BufferedImage(Display.WIDTH, Display.HEIGHT, BufferedImage.TYPE_INT_RGB);

	public abstract void paint(Graphics g);

	public void repaint() {
		repaint(0, 0, Display.WIDTH, Display.HEIGHT);
	}

	public void repaint(int x, int y, int w, int h) {
		final Graphics2D g = screen.createGraphics();
		g.clipRect(x, y, w, h);
		paint(new Graphics(g));
		g.dispose();
		Display.refresh();
	}

	public Graphics getGraphics() {
		return new Graphics(screen.createGraphics());
	}

	public int getKeypadState() {
		return Display.keypad;
	}

	public void processEvent(int type, int param) {
	}
}
