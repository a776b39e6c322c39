// Stand-in for the DoJa runtime's com.nttdocomo.ui.Ticker: a line of text across the panel.
package com.nttdocomo.ui;

public class Ticker extends Component {
	final String text;

	public Ticker(String text) {
		this.text = Dialog.untilNul(text);
		width = Display.WIDTH;
		height = Font.getFont(0).getHeight();
	}
}
