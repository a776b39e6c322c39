// Stand-in for the DoJa runtime's com.nttdocomo.ui.Display, and the phone around it: the current frame,
// the keypad, the event thread that runs the application's key callbacks (never Swing's), and a
// Swing window (none when headless) that shows the frame with its soft-key labels beneath.
// Keyboard: arrows, Enter = select, digits, * and #, F1/F2 = soft keys 1/2. Minimising the window
// suspends the application (its timers stop) and restoring it calls IApplication.resume().
package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JFrame;

import com.nttdocomo.util.Timer;

public class Display {
	public static final int WIDTH = 240;
	public static final int HEIGHT = 240;
	public static final int KEY_SOFT1 = 21;
	public static final int KEY_SOFT2 = 22;
	static volatile int keypad;
	static JFrame window;
	private static volatile Frame current;
	private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
		final Thread t = new Thread(r, "doja-events");
		t.setDaemon(true);
		return t;
	});

	public static void setCurrent(Frame frame) {
		current = frame;
		if (window == null && !GraphicsEnvironment.isHeadless()) {
			openWindow();
		}
		refresh();
	}

	public static Frame getCurrent() {
		return current;
	}

	/** A key goes down: its bit 1 << key is set in the keypad, then the frame hears of it. */
	public static void press(int key) {
		key(true, key);
	}

	/** A key comes up: its bit is cleared, then the frame hears of it. */
	public static void release(int key) {
		key(false, key);
	}

	private static void key(final boolean down, final int key) {
		events.execute(() -> {
			keypad = down ? keypad | 1 << key : keypad & ~(1 << key);
			final Frame f = current;
			if (f instanceof Canvas) {
				((Canvas) f).processEvent(down ? 0 : 1, key);
			} else if (f instanceof Panel) {
				((Panel) f).key(down, key);
			}
		});
	}

	/** The phone's suspend: every timer stops. */
	public static void suspend() {
		Timer.stopAll();
	}

	/** The phone's resume: the application's resume() runs on the event thread. */
	public static void resume() {
		events.execute(() -> IApplication.getCurrentApp().resume());
	}

	static void refresh() {
		if (window != null) {
			window.repaint();
		}
	}

	static void close() {
		if (window != null) {
			window.dispose();
		}
	}

	private static void openWindow() {
		final JComponent screen = new JComponent() {
			protected void paintComponent(java.awt.Graphics g) {
				final Frame f = current;
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, getWidth(), getHeight());
				if (f instanceof Canvas) {
					g.drawImage(((Canvas) f).screen, 0, 0, null);
				} else if (f instanceof Panel) {
					final Panel p = (Panel) f;
					g.setColor(new Color(p.background));
					g.fillRect(0, 0, Display.WIDTH, Display.HEIGHT);
					g.setColor(Color.WHITE);
					g.drawString(p.title, 4, 14);
					for (Component c : p.components) {
						if (c instanceof VisualPresenter && c.visible && ((VisualPresenter) c).image != null) {
							g.drawImage(((VisualPresenter) c).image.awt, c.x, c.y, null);
						} else if (c instanceof Ticker) {
							g.drawString(((Ticker) c).text.trim(), c.x + 2, c.y + c.height - 3);
						}
					}
				}
				if (f != null) {
					g.setColor(Color.WHITE);
					g.drawString(f.getSoftLabel(0) == null ? "" : f.getSoftLabel(0), 4, Display.HEIGHT + 15);
					final String right = f.getSoftLabel(1) == null ? "" : f.getSoftLabel(1);
					g.drawString(right, Display.WIDTH - 4 - g.getFontMetrics().stringWidth(right), Display.HEIGHT + 15);
				}
			}
		};
		screen.setPreferredSize(new Dimension(WIDTH, HEIGHT + 20));
		window = new JFrame("DoJa");
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		window.add(screen);
		window.pack();
		window.setResizable(false);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			final int key = keyOf(e);
			if (key >= 0 && e.getID() == KeyEvent.KEY_PRESSED && (keypad & 1 << key) == 0) {
				press(key);
			} else if (key >= 0 && e.getID() == KeyEvent.KEY_RELEASED) {
				release(key);
			}
			return false;
		});
		window.addWindowListener(new WindowAdapter() {
			public void windowIconified(WindowEvent e) {
				suspend();
			}

			public void windowDeiconified(WindowEvent e) {
				resume();
			}

			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		window.setVisible(true);
	}

	private static int keyOf(KeyEvent e) {
		final char c = e.getKeyChar();
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		if (c == '*') {
			return 10;
		}
		if (c == '#') {
			return 11;
		}
		switch (e.getKeyCode()) {
		case KeyEvent.VK_LEFT:
			return 16;
		case KeyEvent.VK_UP:
			return 17;
		case KeyEvent.VK_RIGHT:
			return 18;
		case KeyEvent.VK_DOWN:
			return 19;
		case KeyEvent.VK_ENTER:
			return 20;
		case KeyEvent.VK_F1:
			return KEY_SOFT1;
		case KeyEvent.VK_F2:
			return KEY_SOFT2;
		default:
			return -1;
		}
	}
}
