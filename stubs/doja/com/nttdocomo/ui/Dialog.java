// Stand-in for the DoJa runtime's com.nttdocomo.ui.Dialog: type 2 error/info, 3 yes/no. show() blocks
// and returns the button pressed (OK 1, YES 4, NO 8). Headless, it prints its title and text and
// answers its first button.
package com.nttdocomo.ui;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class Dialog {
	private final int type;
	private final String title;
	private String text = "";

	public Dialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setText(String text) {
		this.text = untilNul(text);
	}

	/** Text ends at its first NUL, as the phone reads it. */
	static String untilNul(String text) {
		return text.indexOf('\0') < 0 ? text : text.substring(0, text.indexOf('\0'));
	}

	public int show() {
		System.out.println("dialog " + title + ": " + text);
		if (type != 3) {
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog(Display.window, text, title, JOptionPane.INFORMATION_MESSAGE);
			}
			return 1;
		}
		if (GraphicsEnvironment.isHeadless()) {
			return 4;
		}
		return JOptionPane.showConfirmDialog(Display.window, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ? 4 : 8;
	}
}
