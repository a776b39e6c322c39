// Stand-in for the DoJa runtime's com.nttdocomo.util.Timer: a thread that calls its listener every
// setTime ms while started. stopAll() is the host's part: suspend and terminate stop every timer.
package com.nttdocomo.util;

import java.util.ArrayList;
import java.util.List;

public class Timer {
	private static final List<Timer> running = new ArrayList<Timer>();
	private TimerListener listener;
	private int time;
	private boolean repeat;
	private Thread thread;

	public void setListener(TimerListener listener) {
		this.listener = listener;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		final Thread me = new Thread("doja-timer") {
			public void run() {
				do {
					try {
						Thread.sleep(time);
					} catch (InterruptedException e) {
						return;
					}
					if (thread != this) {
						return;
					}
					listener.timerExpired(Timer.this);
				} while (repeat && thread == this);
			}
		};
		thread = me;
		me.setDaemon(true);
		synchronized (running) {
			running.add(this);
		}
		me.start();
	}

	public synchronized void stop() {
		thread = null;
		synchronized (running) {
			running.remove(this);
		}
	}

	public static void stopAll() {
		Timer[] timers;
		synchronized (running) {
			timers = running.toArray(new Timer[0]);
		}
		for (Timer t : timers) {
			t.stop();
		}
	}
}
