/*
 * Drives the menus by keys and checks the state, the sprite text and the scratchpad: cursor wrap,
 * acting on release, the stored score table, options that survive a restart, help paging, the quit
 * question, the * and # keys, and resume. Each test starts at the main menu on a new scratchpad
 * with its own server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.nio.file.Files;

import org.junit.Test;

import com.nttdocomo.ui.Display;

/** The menus: main menu, scores, options, help, quit, the * and # keys, and resume. */
public class MenuTest extends Phone.AtMenu {
	private static byte cursor() {
		return (Byte) get("menuCursor");
	}

	@Test
	public void mainMenuWrapsAndActsOnRelease() throws Exception {
		shows("moobsolo");
		key(UP);
		// Up from item 0 wraps to 5, so the menu has six items.
		assertEquals(5, cursor());
		key(DOWN);
		assertEquals(0, cursor());
		key(DOWN);
		key(DOWN);
		// A held select does nothing; the scores screen opens only once the key is released.
		Display.press(SELECT);
		Thread.sleep(300);
		assertEquals(0, state());
		Display.release(SELECT);
		until("scores screen", () -> state() == 36, 5000);
	}

	@Test
	public void scoresScreenShowsTheStoredTable() throws Exception {
		Phone.stop();
		final byte[] pad = scratchpad();
		// Score bytes 0x00001092 (4242) and the name overwrite entry 0 at offset 44 while the game
		// is stopped; on restart the screen lists it above the default 800.
		System.arraycopy(new byte[] {0, 0, 0x10, (byte) 0x92, 'Z', 'O', 'R', 'R', 'O', 0}, 0, pad, 44, 10);
		Files.write(Phone.pad.toPath(), pad);
		restart(server);
		until("main menu", () -> state() == 0, 60000);
		key(DOWN);
		key(DOWN);
		key(SELECT);
		shows("|zorro000004242|nomade000000800");
		shows("|nomade000000400");
	}

	@Test
	public void optionsSwitchTheFlagsWhichSurviveARestart() throws Exception {
		key(UP);
		key(UP);
		key(UP);
		key(SELECT);
		until("options", () -> state() == 1, 5000);
		key(SELECT);
		// Byte 3 holds the flags: the first item clears bit 1 (sound), leaving 2, and the second
		// clears bit 2 (vibrator), leaving 0.
		assertEquals(2, scratchpad()[3]);
		key(DOWN);
		key(SELECT);
		assertEquals(0, scratchpad()[3]);
		shows("sonoff");
		shows("vibreuroff");
		restart(server);
		until("main menu", () -> state() == 0, 60000);
		key(UP);
		key(UP);
		key(UP);
		key(SELECT);
		shows("sonoff");
		shows("vibreuroff");
		key(SELECT);
		assertEquals(1, scratchpad()[3]);
	}

	@Test
	public void helpTurnsFourPagesBothWays() throws Exception {
		key(UP);
		key(UP);
		key(SELECT);
		until("help", () -> state() == 40, 5000);
		shows("page1");
		key(RIGHT);
		shows("page2");
		key(LEFT);
		shows("page1");
		key(LEFT);
		shows("page4");
		key(RIGHT);
		shows("page1");
	}

	@Test
	public void quitAsksThenNonReturnsAndOuiEnds() throws Exception {
		key(SOFT1);
		until("quit screen", () -> state() == 20, 5000);
		shows("quitterlejeu");
		assertEquals("non", softLabel(0));
		assertEquals("oui", softLabel(1));
		key(SOFT1);
		until("main menu", () -> state() == 0, 5000);
		shows("moobsolo");
		key(SOFT1);
		until("quit screen", () -> state() == 20, 5000);
		key(SOFT2);
		until("the end", app::isTerminated, 5000);
	}

	@Test
	public void starAndHashSwitchSoundAndVibration() throws Exception {
		// Key 10 toggles the sound bit and key 11 the vibrator bit; the output is cleared so the
		// play line can only come from the second press.
		key(10);
		assertEquals(2, scratchpad()[3]);
		assertTrue(printed("sound stop"));
		out.setLength(0);
		key(10);
		assertEquals(3, scratchpad()[3]);
		assertTrue(printed("sound play scratchpad:///0;pos="));
		key(11);
		assertEquals(1, scratchpad()[3]);
		key(11);
		assertEquals(3, scratchpad()[3]);
	}

	@Test
	public void resumeRestartsTheTimerAndReplaysTheSound() throws Exception {
		Display.suspend();
		Thread.sleep(100);
		final int before = (Integer) get("elapsedMillis");
		Thread.sleep(300);
		// The counter is frozen during suspend.
		assertEquals(before, get("elapsedMillis"));
		out.setLength(0);
		Display.resume();
		until("frames", () -> (Integer) get("elapsedMillis") > before, 2000);
		until("music", () -> printed("sound play scratchpad:///0;pos="), 2000);
	}
}
