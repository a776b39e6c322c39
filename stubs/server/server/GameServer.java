// Stand-in for the game's server (it is not rebuilt), on this machine's loopback. It answers what
// BaseMOO reads: infos.php, data.php (the resource pack of blank placeholders, 10240 bytes a
// chunk), score.php (the score's rank among those sent to it so far) and pub.php (the ad image),
// and prints each request. Usage: GameServer [port, default 8080] [--name NAME] [--info TEXT]
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public final class GameServer {
	public static final int CHUNK = 10240;

	public static void main(String[] args) throws IOException {
		int port = 8080;
		String name = "JOUEUR";
		String info = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--name")) {
				name = args[++i];
			} else if (args[i].equals("--info")) {
				info = args[++i];
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		final HttpServer server = start(port, name, info);
		System.out.println("serving http://localhost:" + server.getAddress().getPort() + "/");
	}

	/** Starts the server on the loopback; port 0 takes a free one. info null sends the flag 0. */
	public static HttpServer start(int port, final String name, final String info) throws IOException {
		final byte[] pack = buildPack();
		final List<Integer> scores = new ArrayList<Integer>();
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final String query = exchange.getRequestURI().getRawQuery();
			System.out.println("server " + path + "?" + query);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			if (path.endsWith("/infos.php")) {
				out.writeInt((pack.length + CHUNK - 1) / CHUNK);
				out.write(ascii(name.length() > 7 ? name.substring(0, 7) : name));
				out.write(new byte[] {0, (byte) (info == null ? 0 : 1), 0, 0});
				if (info != null) {
					out.write(ascii(info));
				}
			} else if (path.endsWith("/data.php")) {
				final int from = Math.min(pack.length, Integer.parseInt(param(query, "n")) * CHUNK);
				out.write(pack, from, Math.min(CHUNK, pack.length - from));
			} else if (path.endsWith("/score.php")) {
				final int score = Integer.parseInt(param(query, "s"));
				int rank = 1;
				synchronized (scores) {
					for (int s : scores) {
						if (s > score) {
							rank++;
						}
					}
					scores.add(score);
					out.write(new byte[] {1, 0});
					out.write(ascii("Rang " + rank + " sur " + scores.size()));
				}
			} else if (path.endsWith("/pub.php")) {
				out.write(gif(120, 80, 0x808080));
			}
			final byte[] body = bytes.toByteArray();
			exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			final OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		return server;
	}

	private static String param(String query, String key) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(key + "=")) {
				return pair.substring(key.length() + 1);
			}
		}
		return "0";
	}

	/** Single-byte text with its NUL terminator. */
	private static byte[] ascii(String s) {
		final byte[] b = new byte[s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	/** A GIF of one flat colour. */
	static byte[] gif(int w, int h, int rgb) throws IOException {
		final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}

	/**
	 * Image sizes laid out for the 240x240 canvas: 2 background, 3 title icon, 4-11 progress and
	 * clock, 12-53 large and 54-95 small font (a-z, 0-9, / : > < [ ]), 96-100 cursors, 101-104
	 * messages, 105-222 blocks, 223-230 a board and a score panel per level, 231 the end image.
	 */
	private static int[] size(int id) {
		if (id == 2) {
			return new int[] {240, 240};
		} else if (id == 3) {
			return new int[] {120, 60};
		} else if (id <= 11) {
			return new int[] {16, 16};
		} else if (id <= 95) {
			final boolean large = id <= 53;
			final int glyph = (id - 12) % 42;
			return new int[] {large ? 8 : 6, (large ? 12 : 8) >> (glyph >= 40 ? 1 : 0)};
		} else if (id <= 100) {
			return new int[] {16, 16};
		} else if (id <= 104) {
			return new int[] {120, 20};
		} else if (id <= 222) {
			return new int[] {16, 16};
		} else if (id <= 230) {
			return (id & 1) == 1 ? new int[] {240, 240} : new int[] {96, 24};
		}
		return new int[] {160, 80};
	}

	/**
	 * The pack: an int, the offset table's length in bytes (4 x entry count), then the offsets of
	 * entries 1.. from the pack's start; entry 0 (empty) follows the table. Entry 1 holds eight
	 * ints, offsets from the board's corner: grid origin, score, next colour and clock. Then the
	 * images 2-231 and the sounds 232-238 (2048 placeholder bytes each: there is no sound device).
	 */
	public static byte[] buildPack() throws IOException {
		final int count = 239;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final int[] offsets = new int[count];
		final DataOutputStream out = new DataOutputStream(data);
		for (int id = 1; id < count; id++) {
			offsets[id] = 4 * count + data.size();
			if (id == 1) {
				for (int v : new int[] {8, 64, 180, 40, 150, 100, 200, 100}) {
					out.writeInt(v);
				}
			} else if (id <= 231) {
				final int[] wh = size(id);
				final int rgb = id == 2 ? 0x102040 : Color.HSBtoRGB(id * 0.618f % 1, 0.6f, 0.9f) & 0xffffff;
				out.write(gif(wh[0], wh[1], rgb));
			} else {
				out.write(Arrays.copyOf(ascii("sound " + id), 2048));
			}
		}
		final ByteArrayOutputStream pack = new ByteArrayOutputStream();
		final DataOutputStream table = new DataOutputStream(pack);
		table.writeInt(4 * count);
		for (int id = 1; id < count; id++) {
			table.writeInt(offsets[id]);
		}
		data.writeTo(pack);
		return pack.toByteArray();
	}
}
