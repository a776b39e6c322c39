// Stand-in for the DoJa runtime's connection schemes, plugged into microemu's real
// javax.microedition.io.Connector: scratchpad (one file on disk, its path the system property
// doja.scratchpad, default scratchpad.bin in the current directory), resource (the class path) and
// http (the whole body is fetched on connect, so that one read returns all of it).
package com.nttdocomo.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public final class Schemes extends ConnectorAdapter {
	private static boolean registered;

	public static synchronized void register() {
		if (!registered) {
			for (String scheme : new String[] {"scratchpad", "resource", "http"}) {
				ImplFactory.registerGCF(scheme, new Schemes());
			}
			registered = true;
		}
	}

	public Connection open(String url, int mode, boolean timeouts) throws IOException {
		if (url.startsWith("http:")) {
			return new Http(url);
		}
		if (url.startsWith("resource:///")) {
			final InputStream in = Schemes.class.getResourceAsStream("/" + url.substring(12));
			if (in == null) {
				throw new IOException("no resource " + url);
			}
			return new Stream(in, null);
		}
		if (url.startsWith("scratchpad:///0")) {
			final int at = url.indexOf(";pos=");
			return new Scratchpad(at < 0 ? 0 : Integer.parseInt(url.substring(at + 5)));
		}
		throw new IOException("unknown scheme " + url);
	}

	/** A connection over a stream, or a writer into the scratchpad. */
	private static class Stream implements StreamConnection {
		final InputStream in;
		final OutputStream out;

		Stream(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		public InputStream openInputStream() throws IOException {
			return in;
		}

		public DataInputStream openDataInputStream() throws IOException {
			return new DataInputStream(openInputStream());
		}

		public OutputStream openOutputStream() throws IOException {
			return out;
		}

		public DataOutputStream openDataOutputStream() throws IOException {
			return new DataOutputStream(openOutputStream());
		}

		public void close() throws IOException {
		}
	}

	/** The scratchpad: reading past its end throws; writing at pos overwrites and extends. */
	private static final class Scratchpad extends Stream {
		Scratchpad(final int pos) throws IOException {
			super(null, null);
			this.pos = pos;
		}

		private final int pos;

		private RandomAccessFile file() throws IOException {
			final RandomAccessFile f = new RandomAccessFile(System.getProperty("doja.scratchpad", "scratchpad.bin"), "rw");
			f.seek(pos);
			return f;
		}

		public InputStream openInputStream() throws IOException {
			final RandomAccessFile f = file();
			return new InputStream() {
				public int read() throws IOException {
					final int b = f.read();
					if (b < 0) {
						throw new EOFException("past the end of the scratchpad");
					}
					return b;
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return f.read(b, off, len);
				}

				public void close() throws IOException {
					f.close();
				}
			};
		}

		public OutputStream openOutputStream() throws IOException {
			final RandomAccessFile f = file();
			return new OutputStream() {
				public void write(int b) throws IOException {
					f.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					f.write(b, off, len);
				}

				public void close() throws IOException {
					f.close();
				}
			};
		}
	}

	/** http: connect() fetches the whole body; getLength() is the Content-Length the server sent. */
	private static final class Http extends Stream implements HttpConnection {
		private final String url;
		private String method = GET;
		private byte[] body;
		private long length = -1;

		Http(String url) {
			super(null, null);
			this.url = url;
		}

		public void setRequestMethod(String method) {
			this.method = method;
		}

		public void connect() throws IOException {
			final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			final InputStream in = c.getInputStream();
			length = c.getContentLengthLong();
			final ByteArrayOutputStream got = new ByteArrayOutputStream();
			final byte[] b = new byte[4096];
			try {
				for (int n; (n = in.read(b)) > 0;) {
					got.write(b, 0, n);
				}
			} catch (IOException cut) {
				// A body cut short keeps what arrived, as the phone's stream would.
			}
			in.close();
			body = got.toByteArray();
		}

		public InputStream openInputStream() throws IOException {
			if (body == null) {
				connect();
			}
			return new ByteArrayInputStream(body);
		}

		public long getLength() {
			return length;
		}

		public String getType() {
			return null;
		}

		public String getEncoding() {
			return null;
		}
	}
}
