/*
 * Checks the rules on one running game shared by all tests, started once before them. Each test
 * suspends the display first, so frames do not change the canvas fields while private methods are
 * called by reflection, and puts back the server URL that serve may redirect. It covers score
 * replies read from a raw socket, the first-run marker, the high-score table, match resolution,
 * block movement and text layout.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dalnevia.mooD.BaseMOO;
import com.nttdocomo.ui.Display;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/** The rules the jobs rest on: server replies, storage, high scores, matches, moves and text. */
public class RulesTest {
	private static HttpServer server;
	private static String sourceUrl;

	@BeforeClass
	public static void startGame() throws Exception {
		server = GameServer.start(0, "ZORRO", null);
		toMenu(server);
		// Kept so that each test can point the game back at the real server after serve has
		// redirected it.
		sourceUrl = BaseMOO.sURL;
	}

	@AfterClass
	public static void stopGame() throws Exception {
		Phone.stop();
		server.stop(0);
	}

	@Before
	public void suspend() throws Exception {
		Display.suspend();
		Thread.sleep(50);
		BaseMOO.sURL = sourceUrl;
	}

	/** A loopback server that answers each connection with the next raw reply, then closes it. */
	private static ServerSocket serve(final byte[]... replies) throws Exception {
		final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			for (byte[] reply : replies) {
				try (Socket s = socket.accept()) {
					final InputStream in = s.getInputStream();
					// Counts matching bytes of CR LF CR LF, resetting on any other byte, so the
					// reply is sent only after the request's headers have ended.
					for (int n = 0; n < 4;) {
						n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
					}
					final OutputStream out = s.getOutputStream();
					out.write(reply);
					out.flush();
				} catch (Exception e) {
					// Once the socket is closed, accept throws and the thread ends.
					return;
				}
			}
		}).start();
		BaseMOO.sURL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		return socket;
	}

	private static byte[] reply(int length, byte... body) {
		// The declared length may differ from the body sent, so a reply can promise more than it
		// delivers.
		final byte[] head = ("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + length + "\r\n\r\n").getBytes();
		final byte[] all = java.util.Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}

	@Test
	public void callurlGivesNineForAnEmptyBodyAndRetriesAShortRead() throws Exception {
		try (ServerSocket s = serve(reply(0))) {
			assertEquals(9, BaseMOO.submitScore(10, 0, 0, 0));
		}
		// The first reply promises 20 bytes but sends 3; the result 0 and "ok\0" come from the
		// second reply, fetched after a wait of at least 5 seconds.
		try (ServerSocket s = serve(reply(20, (byte) 1, (byte) 0, (byte) 'n'), reply(5, (byte) 1, (byte) 0, (byte) 'o', (byte) 'k', (byte) 0))) {
			final long start = System.currentTimeMillis();
			assertEquals(0, BaseMOO.submitScore(10, 0, 0, 0));
			assertTrue(System.currentTimeMillis() - start >= 5000);
			assertTrue(BaseMOO.sLASTRES0.startsWith("ok\0"));
		}
	}

	@Test
	public void repliesAreParsedByTheirLeadingBytes() throws Exception {
		try (ServerSocket s = serve(reply(3, (byte) 0, (byte) 0, (byte) 0), reply(2, (byte) 1, (byte) 1))) {
			// Body 0 0 0 gives 6, and body 1 1 gives 0 with an empty string field.
			assertEquals(6, BaseMOO.submitScore(10, 0, 0, 0));
			assertEquals(0, BaseMOO.submitScore(10, 0, 0, 0));
			assertEquals("\0", BaseMOO.sLASTRES0);
		}
		final Method field = BaseMOO.class.getDeclaredMethod("readStringField", DataInputStream.class, boolean.class);
		field.setAccessible(true);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] {'a', 0, 'b'}));
		// From bytes a, 0, b, a call with false gives "a\0\0", and the next call with true gives
		// "\0".
		assertEquals("a\0\0", field.invoke(null, in, false));
		assertEquals("\0", field.invoke(null, in, true));
	}

	@Test
	public void onlyAStoredOneMarksALaterRun() throws Exception {
		final String pad = System.getProperty("doja.scratchpad");
		final File other = File.createTempFile("scratchpad", ".bin");
		other.delete();
		// A new, absent file stands in for the scratchpad, so the game's own file stays untouched;
		// the finally restores the path.
		System.setProperty("doja.scratchpad", other.getPath());
		try {
			// Byte 0 marks a later run only when it holds 1: missing and 2 both count as a first
			// run.
			assertTrue(BaseMOO.isFirstRun());
			BaseMOO.writeByte2(0, (byte) 2);
			assertTrue(BaseMOO.isFirstRun());
			BaseMOO.writeByte2(0, (byte) 1);
			assertFalse(BaseMOO.isFirstRun());
		} finally {
			System.setProperty("doja.scratchpad", pad);
			other.delete();
		}
	}

	@Test
	public void aHigherScoreShiftsTheTableAndATieKeepsTheOlderEntry() throws Exception {
		set("score", 200);
		// 200 ties the last entry, and the older entry is kept, so the table and the
		// pending-submit flag are unchanged.
		call("insertHighScore");
		assertArrayEquals(new int[] {1000, 800, 600, 400, 200}, (int[]) get("highScores"));
		assertFalse((Boolean) get("scoreSubmitPending"));
		set("score", 900);
		// 900 enters slot 1, 800 to 400 shift down and 200 drops out; on disk offset 40 holds 1,
		// slot 1's score sits at 44 + 12 = 56 and slot 4's at 44 + 48 = 92.
		call("insertHighScore");
		assertArrayEquals(new int[] {1000, 900, 800, 600, 400}, (int[]) get("highScores"));
		assertArrayEquals(new String[] {"NOMADE", "ZORRO", "NOMADE", "NOMADE", "NOMADE"}, (String[]) get("highScoreNames"));
		assertTrue((Boolean) get("scoreSubmitPending"));
		final byte[] pad = scratchpad();
		assertEquals(1, intAt(pad, 40));
		assertEquals(900, intAt(pad, 56));
		assertEquals(400, intAt(pad, 92));
	}

	private static int resolve(int[][] cells) throws Exception {
		board(cells);
		set("roundScore", 0);
		return (Integer) call("resolveMatches");
	}

	@Test
	public void matchesScoreGroupsJokersAndBombs() throws Exception {
		int[][] cells = empty();
		// An L of four colour-4 blocks is one match worth 100, while the three colour-1 blocks are
		// left in place.
		cells[0][0] = cells[0][1] = cells[1][1] = cells[2][1] = 4;
		cells[3][3] = cells[3][4] = cells[4][4] = 1;
		assertEquals(1, resolve(cells));
		assertEquals(100, get("roundScore"));
		assertEquals(83886080, ((int[][]) get("grid"))[2][1]);
		assertEquals(1, ((int[][]) get("grid"))[3][3]);
		cells[0][0] = EMPTY;
		// A joker at [3][1] makes up the fourth block once [0][0] is emptied.
		cells[3][1] = JOKER;
		assertEquals(1, resolve(cells));
		assertEquals(100, get("roundScore"));
		assertEquals(83886080, ((int[][]) get("grid"))[3][1]);
		cells = empty();
		cells[3][3] = BOMB;
		cells[2][3] = 2;
		cells[3][4] = JOKER;
		cells[4][3] = OBSTACLE;
		// The bomb's grid cell and its colour and joker neighbours all become 0x1000000; the
		// obstacle below is kept.
		assertEquals(256, resolve(cells));
		final int[][] grid = (int[][]) get("grid");
		assertEquals(0x1000000, grid[2][3]);
		assertEquals(0x1000000, grid[3][4]);
		assertEquals(0x1000000, grid[3][3]);
		assertEquals(OBSTACLE, grid[4][3]);
		cells = empty();
		cells[5][5] = cells[5][6] = JOKER;
		// Two jokers side by side leave a bomb at [5][5].
		assertEquals(256, resolve(cells));
		assertEquals(BOMB, ((int[][]) get("grid"))[5][5]);
	}

	@Test
	public void blocksStopAtWallsAndObstaclesAndReverseWhenPushed() throws Exception {
		final int[][] cells = empty();
		cells[0][3] = 1;
		cells[2][3] = OBSTACLE;
		cells[4][4] = 50593792;
		board(cells);
		Object block = null;
		Object frozen = null;
		for (Object b : (Object[]) get("blocks")) {
			// The blocks are told apart by their public row field.
			final int row = b.getClass().getField("row").getInt(b);
			block = row == 0 ? b : block;
			frozen = row == 4 ? b : frozen;
		}
		final Method canMove = block.getClass().getMethod("canMove", int.class);
		canMove.setAccessible(true);
		set("pendingDirection", 3);
		assertFalse((Boolean) canMove.invoke(block, 0));
		assertTrue((Boolean) canMove.invoke(block, 2));
		assertFalse((Boolean) canMove.invoke(frozen, 2));
		set("pendingDirection", 1);
		assertTrue((Boolean) canMove.invoke(block, 0));
		call("placeBlock", 2, 1, 3);
		assertFalse((Boolean) canMove.invoke(block, 0));
		set("pendingDirection", 5);
		// Reset so that later tests start with no pending direction.
		assertTrue((Boolean) canMove.invoke(block, 0));
		set("pendingDirection", 0);
	}

	@Test
	public void textIsAnchoredByItsFlags() throws Exception {
		final MoobizCanvas canvas = canvas();
		canvas.spriteCount = 0;
		// With flags 15 the two 8-wide glyphs start at 100 - 8 = 92; with 14 they start at 100.
		// Both place y 50 at 44, and ids 12 and 13 are the glyphs for a and b.
		canvas.drawText("ab", 12, 100, 50, 15);
		assertArrayEquals(new int[] {92, 44, 1, 12}, canvas.spriteList[0]);
		assertArrayEquals(new int[] {100, 44, 1, 13}, canvas.spriteList[1]);
		canvas.spriteCount = 0;
		canvas.drawText("ab", 12, 100, 50, 14);
		assertArrayEquals(new int[] {100, 44, 1, 12}, canvas.spriteList[0]);
		assertArrayEquals(new int[] {108, 44, 1, 13}, canvas.spriteList[1]);
	}
}
