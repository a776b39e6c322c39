// Stand-in for the DoJa runtime's com.nttdocomo.ui.Font: every face is one AWT font.
package com.nttdocomo.ui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/**
 * Every face gives the same 12-point sans-serif font here, unlike DoJa, where the face picks the
 * font.
 */
public class Font {
	private static final Font FACE = new Font();
	final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12);
	private final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(awt);

	public static Font getFont(int face) {
		return FACE;
	}

	public int getHeight() {
		return metrics.getHeight();
	}

	public int getAscent() {
		return metrics.getAscent();
	}

	public int stringWidth(String s) {
		return metrics.stringWidth(s);
	}
}
