// Stand-in for the phone's host (it is not rebuilt): creates the application class and calls
// start(). Usage: Launcher <application class> <source URL, the server's directory ending in />
package com.nttdocomo.ui;

public final class Launcher {
	static boolean exitOnTerminate;

	public static void main(String[] args) throws Exception {
		exitOnTerminate = true;
		start(args[0], args[1]);
		synchronized (Launcher.class) {
			Launcher.class.wait();
		}
	}

	public static IApplication start(String className, String sourceUrl) throws Exception {
		IApplication.sourceUrl = sourceUrl;
		final IApplication app = (IApplication) Class.forName(className).getDeclaredConstructor().newInstance();
		app.start();
		return app;
	}
}
