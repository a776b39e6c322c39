// Stand-in for the DoJa runtime's com.nttdocomo.util.TimerListener (the phone's own API is not rebuilt).
package com.nttdocomo.util;

public interface TimerListener {
	void timerExpired(Timer timer);
}
