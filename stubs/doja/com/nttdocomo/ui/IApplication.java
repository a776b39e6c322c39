// Stand-in for the DoJa runtime's com.nttdocomo.ui.IApplication: the phone's host creates it and calls
// start(). terminate() stops its timers and closes its window; started by the Launcher, the
// process then exits.
package com.nttdocomo.ui;

import com.nttdocomo.io.Schemes;
import com.nttdocomo.util.Timer;

public abstract class IApplication {
	static {
		Schemes.register();
	}

	private static IApplication current;
	static String sourceUrl;
	private volatile boolean terminated;

	protected IApplication() {
		current = this;
	}

	public abstract void start();

	public void resume() {
	}

	public String getSourceURL() {
		return sourceUrl;
	}

	public static IApplication getCurrentApp() {
		return current;
	}

	public void terminate() {
		terminated = true;
		Timer.stopAll();
		Display.close();
		if (Launcher.exitOnTerminate) {
			System.exit(0);
		}
	}

	public boolean isTerminated() {
		return terminated;
	}
}
