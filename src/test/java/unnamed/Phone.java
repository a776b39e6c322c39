package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Launcher;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/**
 * Test helper: starts the game as the launcher does, on a scratchpad file of its own, sends keys as
 * the window does and reads what the program shows: standard output (server requests, sounds,
 * vibrator, dialogs), the scratchpad bytes and, where nothing else shows a state, the canvas's
 * fields.
 */
public final class Phone {
	public static final int SELECT = 20, UP = 17, DOWN = 19, LEFT = 16, RIGHT = 18, SOFT1 = 21, SOFT2 = 22;
	public static final int EMPTY = 33554432, OBSTACLE = 50331648, JOKER = 0x20000, BOMB = 0x80000;
	static final StringBuffer out = new StringBuffer();
	static File pad;
	static IApplication app;

	static {
		final PrintStream real = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				real.write(b);
				out.append((char) b);
			}
		}, true));
	}

	/** A first start: a new, unwritten scratchpad. */
	public static IApplication start(HttpServer server) throws Exception {
		pad = File.createTempFile("scratchpad", ".bin");
		pad.delete();
		pad.deleteOnExit();
		System.setProperty("doja.scratchpad", pad.getPath());
		return restart(server);
	}

	/** A later start on the same scratchpad. */
	public static IApplication restart(HttpServer server) throws Exception {
		stop();
		out.setLength(0);
		app = Launcher.start("com.dalnevia.mooD.BaseMOO", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		return app;
	}

	/** Ends the running game, and waits for its loading thread. */
	public static void stop() throws Exception {
		if (app != null) {
			app.terminate();
			((Thread) get("gameThread")).join(30000);
			app = null;
		}
	}

	/** Starts the game and waits for the main menu. */
	public static void toMenu(HttpServer server) throws Exception {
		start(server);
		until("main menu", () -> state() == 0, 60000);
	}

	public static MoobizCanvas canvas() {
		return (MoobizCanvas) Display.getCurrent();
	}

	public static int state() {
		return (Integer) get("screenState");
	}

	public static String softLabel(int key) {
		return Display.getCurrent().getSoftLabel(key);
	}

	/** The text the sprite list shows: glyphs of both fonts as letters, other sprites as '|'. */
	public static String shown() {
		final MoobizCanvas c = canvas();
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < c.spriteCount; i++) {
			final int id = c.spriteList[i][3];
			s.append(id >= 12 && id <= 95 ? "abcdefghijklmnopqrstuvwxyz0123456789/:><[]".charAt((id - 12) % 42) : '|');
		}
		return s.toString();
	}

	public static void shows(final String text) throws Exception {
		until("the screen to show " + text + " (shows " + shown() + ")", () -> shown().contains(text), 10000);
	}

	/** Press, then release, as the window sends a key. */
	public static void key(int key) throws Exception {
		Display.press(key);
		Thread.sleep(80);
		Display.release(key);
		Thread.sleep(250);
	}

	public static void until(String what, BooleanSupplier condition, long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; output:\n" + out);
			}
			Thread.sleep(20);
		}
	}

	public static boolean printed(String text) {
		return out.indexOf(text) >= 0;
	}

	public static byte[] scratchpad() throws Exception {
		return Files.readAllBytes(pad.toPath());
	}

	public static int intAt(byte[] b, int at) {
		return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
	}

	private static Field field(String name) throws Exception {
		final Field f = MoobizCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A field of the canvas (static or of the current canvas). */
	public static Object get(String name) {
		try {
			return field(name).get(canvas());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(canvas(), value);
	}

	/** Calls a private method of the canvas. */
	public static Object call(String name, Object... args) throws Exception {
		for (Method m : MoobizCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas(), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Lays out the board: cells[row][col] as the grid holds them, placed with placeBlock. */
	public static void board(int[][] cells) throws Exception {
		final int[][] grid = (int[][]) get("grid");
		final Object[] blocks = (Object[]) get("blocks");
		final Constructor<?> block = Class.forName("unnamed.MoobizCanvas$Block").getDeclaredConstructor(MoobizCanvas.class, int.class, int.class, int.class);
		block.setAccessible(true);
		for (int i = 0; i < 49; i++) {
			grid[i / 7][i % 7] = EMPTY;
			blocks[i] = block.newInstance(canvas(), EMPTY, -1, -1);
		}
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 7; c++) {
				if (cells[r][c] != EMPTY) {
					call("placeBlock", cells[r][c], r, c);
				}
			}
		}
	}

	/** Tests that start each on a new scratchpad, at the main menu, against a server of their own. */
	public abstract static class AtMenu {
		protected HttpServer server;

		@org.junit.Before
		public void setUp() throws Exception {
			server = GameServer.start(0, "ZORRO", null);
			toMenu(server);
		}

		@org.junit.After
		public void tearDown() throws Exception {
			Phone.stop();
			server.stop(0);
		}
	}

	/** A board of empty cells. */
	public static int[][] empty() {
		final int[][] cells = new int[7][7];
		for (int[] row : cells) {
			java.util.Arrays.fill(row, EMPTY);
		}
		return cells;
	}
}
