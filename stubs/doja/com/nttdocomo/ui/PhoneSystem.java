// Stand-in for the DoJa runtime's com.nttdocomo.ui.PhoneSystem: there is no vibrator here, so the
// vibrator attribute (1) is printed on standard output.
package com.nttdocomo.ui;

public class PhoneSystem {
	public static void setAttribute(int attribute, int value) {
		if (attribute == 1) {
			System.out.println("vibrator " + (value != 0 ? "on" : "off"));
		}
	}
}
