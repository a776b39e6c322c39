/*
 * Checks loading from launch to the main menu: a first start that fetches the infos and every pack
 * chunk into the scratchpad, a later start with no requests, a cut download that fetches only the
 * missing chunks, a missing server ending in an error dialog, and the Infos panel. Each test
 * starts its own server and its own scratchpad, and stopping both after every test keeps runs
 * apart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;

import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/** Loading: first start, later start, load failure and the Infos panel. */
public class StartTest {
	private HttpServer server;

	@After
	public void tearDown() throws Exception {
		Phone.stop();
		server.stop(0);
	}

	@Test
	public void firstStartDownloadsThePackAndReachesTheMainMenu() throws Exception {
		server = GameServer.start(0, "ZORRO", null);
		toMenu(server);
		assertTrue(printed("/infos.php?"));
		final byte[] pad = scratchpad();
		final byte[] pack = GameServer.buildPack();
		// The chunk count rounds up: a 20481-byte pack gives (20481 + 10239) / 10240 = 3 chunks.
		final int chunks = (pack.length + 10239) / 10240;
		for (int n = 0; n < chunks; n++) {
			assertTrue(printed("/data.php?uid=UIDREQUEST&dm=1&cj=moo&l=fr&n=" + n));
		}
		for (int i = 0; i < pack.length; i++) {
			assertEquals(pack[i], pad[164 + i]);
		}
		// Byte 0 is 1, the later-run marker; byte 3 is 3, sound and vibrator on; and the ints at
		// 0x08 and 0x0C both equal the chunk count once every chunk is stored.
		assertEquals(1, pad[0]);
		assertEquals(3, pad[3]);
		assertEquals(chunks, intAt(pad, 0x08));
		assertEquals(chunks, intAt(pad, 0x0C));
		for (int j = 0; j < 5; j++) {
			assertEquals(200 * (5 - j), intAt(pad, 44 + 12 * j));
			assertEquals("NOMADE", new String(pad, 48 + 12 * j, 6, "US-ASCII"));
		}
	}

	@Test
	public void laterStartDownloadsNothingAndAnInterruptedOneOnlyTheMissingChunks() throws Exception {
		server = GameServer.start(0, "ZORRO", null);
		toMenu(server);
		restart(server);
		until("main menu", () -> state() == 0, 60000);
		assertFalse(printed("/infos.php"));
		assertFalse(printed("/data.php"));
		// A download cut off after chunk 0: the scratchpad holds that chunk and the count 1.
		Phone.stop();
		final byte[] pad = scratchpad();
		final byte[] cut = java.util.Arrays.copyOf(pad, 164 + 10240);
		// 0x0F is the low byte of the int at 0x0C, so the stored count becomes 1 with the pack cut
		// after chunk 0; chunks 1 and 2 are fetched again, and the file ends up byte for byte as
		// before.
		cut[0x0F] = 1;
		java.nio.file.Files.write(Phone.pad.toPath(), cut);
		restart(server);
		until("main menu", () -> state() == 0, 60000);
		assertFalse(printed("/infos.php"));
		assertFalse(printed("&n=0"));
		assertTrue(printed("&n=1"));
		assertTrue(printed("&n=2"));
		assertTrue(java.util.Arrays.equals(pad, scratchpad()));
		// A pack of one chunk, none of it stored yet: the only chunk is fetched, then the game loads.
		Phone.stop();
		final byte[] one = pad.clone();
		// The low bytes of the ints at 0x08 and 0x0C make a total of 1 chunk with none stored, so
		// chunk 0 alone is requested.
		one[0x0B] = 1;
		one[0x0F] = 0;
		java.nio.file.Files.write(Phone.pad.toPath(), one);
		restart(server);
		until("main menu", () -> state() == 0, 30000);
		assertTrue(printed("&n=0"));
	}

	@Test
	public void firstStartWithoutTheServerEndsInTheCoverageDialog() throws Exception {
		server = GameServer.start(0, "ZORRO", null);
		// Stopping the server leaves its port closed, so every request made during the first start
		// fails.
		server.stop(0);
		final IApplication app = start(server);
		until("the end", app::isTerminated, 40000);
		assertTrue(printed("dialog Erreur: Relancez le jeu en zone de couverture afin qu'il fonctionne."));
	}

	@Test
	public void infosPanelShowsTheServerTextThenAKeyLoadsTheGame() throws Exception {
		server = GameServer.start(0, "ZORRO", "Nouveau niveau");
		start(server);
		until("Infos panel", () -> Display.getCurrent() instanceof com.nttdocomo.ui.Panel, 30000);
		// The ticker's text is read through the panel's private component list.
		final java.lang.reflect.Field components = com.nttdocomo.ui.Panel.class.getDeclaredField("components");
		components.setAccessible(true);
		final Object ticker = ((java.util.List<?>) components.get(Display.getCurrent())).get(0);
		final java.lang.reflect.Field text = ticker.getClass().getDeclaredField("text");
		text.setAccessible(true);
		assertEquals("Nouveau niveau", ((String) text.get(ticker)).trim());
		assertTrue(printed("/pub.php?"));
		assertEquals("Jouer", softLabel(1));
		key(SELECT);
		until("main menu", () -> Display.getCurrent() instanceof MoobizCanvas && state() == 0, 60000);
	}
}
