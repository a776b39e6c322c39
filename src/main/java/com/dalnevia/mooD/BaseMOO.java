/*
 * Runs the application: it shows the canvas, keeps settings and download progress in the
 * scratchpad, downloads a resource pack in chunks over HTTP, and plays sound and vibration when
 * the stored flags allow. loadAll drives start-up. On first run it seeds scratchpad defaults and
 * calls fetchInfo, which stores the chunk count. dloadRes then fetches each missing chunk through
 * callurl into the shared buffer and writes it into the scratchpad. loadResourceImage reads the
 * resulting offset table into position, which loadImage, loadSound and readOffsets index. The
 * network helpers all read and overwrite the same static buffer, buffer_off, reconnections and
 * _callurl_ret.
 */
package com.dalnevia.mooD;

import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

import unnamed.MoobizCanvas;

public class BaseMOO extends IApplication {

	public static String sURL;
	public static Image PATRESCREATOR = null;
	public static boolean iHASINFO = false;
	public static String sINFO = "";
	public static String sLASTRES0 = null;

	private static MoobizCanvas myMoobiz = null;
	public static AudioPresenter myPresenter = null;
	/**
	 * Scratchpad byte offset where downloaded chunk data starts; set to 164 in start, above the
	 * fixed slots 0x00 to 0x27 used for settings and progress.
	 */
	private static int offs;
	/**
	 * Number of chunks already stored; kept in step with the int at scratchpad 0x0C so an
	 * interrupted download resumes from there.
	 */
	private static int b_position;
	/**
	 * Total chunk count, read from the int at 0x08 that fetchInfo wrote.
	 */
	private static int b_taille_content;
	/**
	 * Absolute scratchpad offsets of resource entries, filled by loadResourceImage; loadImage,
	 * loadSound and readOffsets fail until it is set.
	 */
	private static int[] position;
	/**
	 * Bit 0x01 enables sound and bit 0x02 enables vibration; persisted as scratchpad byte 3.
	 */
	private static byte flags;
	/**
	 * Response buffer of 10240 bytes allocated in loadAll; callurl fills it and sets buffer_off to
	 * the byte count read.
	 */
	private static byte[] buffer = null;
	/**
	 * Status of the most recent callurl attempt, returned as-is once the retry limit is hit.
	 */
	private static int _callurl_ret;
	private static int reconnections;
	private static int buffer_off;
	/**
	 * Sound last started by playSound, so the same sound is not restarted and replaySound knows
	 * what to replay.
	 */
	private static MediaSound soundcurr = null;

	public final void start() {
		sURL = getSourceURL();
		offs = 164;
		try {
			myPresenter = AudioPresenter.getAudioPresenter();
		} catch(final Exception ex) {
		}
		try {
			myMoobiz = new MoobizCanvas(this, 40);
			Display.setCurrent(myMoobiz);
		} catch(final Exception eX) {
		}
	}

	public final void resume() {
		if(myMoobiz != null) {
			// The timer is static, so this only guards against resuming before the canvas was
			// built.
			MoobizCanvas.resumeTimer();
		}
	}

	public static final void replaySound() {
		// Restarts the current sound from the beginning, even if it is still playing.
		if((flags & 0x01) != 0 && soundcurr != null) {
			try {
				myPresenter.stop();
				myPresenter.setSound(soundcurr);
				myPresenter.play();
			} catch(final Exception ex) {
			}
		}
	}

	public static final void playSound(MediaSound my_sound) {
		if((flags & 0x01) != 0) {
			try {
				// Passing the sound that is already current does nothing, so repeated calls do not
				// restart it.
				if(soundcurr != my_sound) {
					myPresenter.stop();
					myPresenter.setSound(my_sound);
					myPresenter.play();
					soundcurr = my_sound;
				}
			} catch(final Exception ex) {
			}
		}
	}

	/**
	 * Always restarts and leaves soundcurr untouched, so a later playSound of the previous sound
	 * still counts as a repeat.
	 */
	public static final void playSoundNow(MediaSound my_sound) {
		if((flags & 0x01) != 0) {
			try {
				myPresenter.stop();
				myPresenter.setSound(my_sound);
				myPresenter.play();
			} catch(final Exception ex) {
			}
		}
	}

	public static final void stopSound() {
		if((flags & 0x01) != 0) {
			try {
				myPresenter.stop();
				// Cleared so the next playSound of any sound starts it again.
				soundcurr = null;
			} catch(final Exception ex) {
			}
		}
	}

	public static final void startVibrator() {
		if((flags & 0x02) != 0) {
			try {
				// Sets platform attribute 1 to 0x01 to turn the vibrator on, and to 0x00 in
				// stopVibrator; both do nothing while the vibration bit is clear.
				PhoneSystem.setAttribute(1, 0x01);
			} catch(final Exception ex) {
			}
		}
	}

	public static final void stopVibrator() {
		if((flags & 0x02) != 0) {
			try {
				PhoneSystem.setAttribute(1, 0x00);
			} catch(final Exception ex) {
			}
		}
	}

	public static final boolean isSoundEnabled() {
		if((flags & 0x01) != 0) {
			return true;
		}
		return false;
	}

	public static final void enableSound() {
		flags |= 0x01;
		saveFlags();
	}

	public static final void disableSound() {
		if((flags & 0x01) != 0) {
			stopSound();
			// Bit 0x01 is known to be set here, so subtracting one clears just that bit: 0x03
			// becomes 0x02.
			flags--;
		}
		saveFlags();
	}

	public static final boolean isVibrationEnabled() {
		if((flags & 0x02) != 0) {
			return true;
		}
		return false;
	}

	public static final void enableVibration() {
		flags |= 0x02;
		saveFlags();
	}

	public static final void disableVibration() {
		if((flags & 0x02) != 0) {
			stopVibrator();
			// Subtracting 0x02 clears only the vibration bit, because it is set: 0x03 becomes
			// 0x01.
			flags -= 0x02;
		}
		saveFlags();
	}

	public static final void saveFlags() {
		writeByte2(0x03, flags);
	}

	public static final void loadFlags() {
		flags = readByte2(0x03);
	}

	public static final String getInfoText() {
		return readString(0x10);
	}

	public static final Image loadResourceImage() {
		DataInputStream _dis = null;
		try {
			_dis = Connector.openDataInputStream("scratchpad:///0;pos=" + offs);
			// The first int is the table's byte length, so dividing by four gives the entry count:
			// 16 gives four entries, with position[0] = 164 + 16 = 180 and the rest read as
			// offsets relative to offs.
			position = new int[(_dis.readInt() >> 2)];
			position[0] = offs + (position.length << 2);
			for(int i = 1; i < position.length; i++) {
				position[i] = offs + _dis.readInt();
			}
			_dis.close();
			_dis = null;
		} catch(final Exception iX) {
			try {
				if(_dis != null) {
					_dis.close();
				}
			} catch(final Exception e) {
			}
		}
		// The image is loaded from the application resource even when the table read failed.
		final MediaImage mi = MediaManager.getImage("resource:///res.bin");
		try {
			mi.use();
		} catch(final Exception ex) {
		}
		return mi.getImage();
	}

	public static final Image loadImage(final int offset) {
		final MediaImage mi = MediaManager.getImage("scratchpad:///0;pos=" + position[offset]);
		try {
			mi.use();
		} catch(final Exception ex) {
		}
		return mi.getImage();
	}

	public static final MediaSound loadSound(final int offset) {
		final MediaSound ms = MediaManager.getSound("scratchpad:///0;pos=" + position[offset]);
		try {
			ms.use();
		} catch(final Exception ex) {
		}
		return ms;
	}

	public static final boolean isFirstRun() {
		byte funr = readByte2(0);
		// True unless byte 0 reads exactly 1, so a failed read, which returns 0, also counts as a
		// first run.
		if((funr == 0) || (funr != 1)) { // first run
			return true;
		}
		return false;
	}

	public static final void writeByte2(final int offset, final byte b) {
		DataOutputStream dos = null;
		try {
			dos = Connector.openDataOutputStream("scratchpad:///0;pos=" + offset);
			dos.writeByte(b);
			dos.close();
			dos = null;
		} catch(final Exception ex) {
			try {
				if(dos != null) {
					dos.close();
					dos = null;
				}
			} catch(final Exception e) {
			}
		}
	}

	public static final void writeInt2(final int offset, final int i) {
		DataOutputStream dos = null;
		try {
			dos = Connector.openDataOutputStream("scratchpad:///0;pos=" + offset);
			dos.writeInt(i);
			dos.close();
			dos = null;
		} catch(final Exception ex) {
			try {
				if(dos != null) {
					dos.close();
					dos = null;
				}
			} catch(final Exception e) {
			}
		}
	}

	public static final void writeString(final int offset, final String s) {
		OutputStream os = null;
		try {
			os = Connector.openOutputStream("scratchpad:///0;pos=" + offset);
			// Bytes in the default encoding followed by a zero terminator, the format readString
			// reads back.
			os.write(s.getBytes());
			os.write('\0');
			os.close();
			os = null;
		} catch(final Exception ex) {
			try {
				if(os != null) {
					os.close();
					os = null;
				}
			} catch(final Exception e) {
			}
		}
	}

	/**
	 * Returns 0 on success and 4 when len is not positive or the write fails; dloadRes stops on
	 * any nonzero value.
	 */
	private static int writeBytes(final int offset, final byte[] a, final int len) {
		DataOutputStream dos = null;
		try {
			if(len > 0) {
				dos = Connector.openDataOutputStream("scratchpad:///0;pos=" + offset);
				dos.write(a, 0, len);
				dos.close();
				dos = null;
				return 0;
			} else {
				return 4;
			}
		} catch(final Exception ex) {
			try {
				if(dos != null) {
					dos.close();
					dos = null;
				}
			} catch(final Exception e) {
			}
			return 4;
		}
	}

	public static final byte readByte2(final int offset) {
		DataInputStream dis = null;
		byte b = 0;
		try {
			dis = Connector.openDataInputStream("scratchpad:///0;pos=" + offset);
			b = dis.readByte();
			dis.close();
			dis = null;
		} catch(final Exception ex) {
			try {
				if(dis != null) {
					dis.close();
					dis = null;
				}
			} catch(final Exception e) {
			}
		}
		return b;
	}

	public static final int readInt2(final int offset) {
		DataInputStream dis = null;
		int i = 0;
		try {
			dis = Connector.openDataInputStream("scratchpad:///0;pos=" + offset);
			i = dis.readInt();
			dis.close();
			dis = null;
		} catch(final Exception ex) {
			try {
				if(dis != null) {
					dis.close();
					dis = null;
				}
			} catch(final Exception e) {
			}
		}
		return i;
	}

	public static final String readString(final int offset) {
		DataInputStream dis = null;
		int by = 0;
		final StringBuffer sb = new StringBuffer();
		try {
			dis = Connector.openDataInputStream("scratchpad:///0;pos=" + offset);
			// Each byte becomes one char until a zero byte; a read exception returns an empty
			// string instead of partial text.
			while((by = dis.read()) != 0) {
				sb.append((char) by);
			}
			dis.close();
			dis = null;
		} catch(final Exception ex) {
			try {
				if(dis != null) {
					dis.close();
					dis = null;
				}
			} catch(final Exception e) {
			}
			return "";
		}
		return sb.toString();
	}

	private static int dloadRes(final int[] inc) {
		int ret = 0;
		try {
			// The table at offs lives in chunk 0, so the resource image is loaded only after at
			// least one chunk is written.
			while(b_position < b_taille_content) {
				if(b_position > 0) {
					if(PATRESCREATOR == null) {
						PATRESCREATOR = loadResourceImage();
					}
				}
				// each downloaded chunk occupies 10240 bytes of the scratchpad
				final int off = offs + (b_position * 10240);
				reconnections = 0;
				ret = callurl(
						sURL + "data.php?uid=UIDREQUEST&dm=1&cj=" + "moo" + "&l=" + "fr" + "&n=" + b_position);
				if(ret != 0) {
					break;
				}
				ret = writeBytes(off, buffer, buffer_off);
				if(ret != 0) {
					break;
				}
				b_position++;
				// Progress is saved after each chunk, and inc[0] grows by 10 per chunk to match
				// the 10 per chunk that loadAll adds to CUR[1].
				writeInt2(0x0C, b_position);
				inc[0] += 10;
			}
			// A pack of a single chunk never comes back round the loop for the resource image.
			if(ret == 0 && PATRESCREATOR == null) {
				PATRESCREATOR = loadResourceImage();
			}
		} catch(final Exception e) {
		}
		return ret;
	}

	private static int callurl(final String urls) {
		InputStream is = null;
		HttpConnection r_hc = null;
		// Each retry recurses, so with reconnections reset to 0 a dead server gets three attempts:
		// calls 1 to 3 try to connect, and call 4 returns the code of the third (2 for a connect
		// failure, 8 for a short read).
		reconnections++;
		if(reconnections >= 4) {
			return _callurl_ret;
		}
		_callurl_ret = 0;
		try {
			r_hc = (HttpConnection) Connector.open(urls, Connector.READ, true);
			r_hc.setRequestMethod(HttpConnection.GET);
			r_hc.connect();
		} catch(final SecurityException eS) {
			try {
				if(r_hc != null) {
					r_hc.close();
					r_hc = null;
				}
			} catch(final Exception e) {
			}
			_callurl_ret = 3;
			return _callurl_ret;
		} catch(final Exception e) {
			try {
				if(r_hc != null) {
					r_hc.close();
					r_hc = null;
				}
			} catch(final Exception ex) {
			}
			_callurl_ret = 2;
			try {
				Thread.sleep(5000);
			} catch(final Exception ex) {
			}
			return callurl(urls);
		}
		// A zero length gives code 9; a length above the buffer size makes the read throw and
		// gives code 7.
		final int clen = (int) r_hc.getLength();
		if(clen == 0) {
			try {
				if(r_hc != null) {
					r_hc.close();
					r_hc = null;
				}
			} catch(final Exception ex) {
			}
			_callurl_ret = 9;
			return _callurl_ret;
		}
		try {
			is = r_hc.openInputStream();
			// A single read must return the whole body; fewer bytes count as a short read, retried
			// after five seconds with code 8.
			buffer_off = is.read(buffer, 0, clen);
		} catch(final Exception e) {
			try {
				if(is != null) {
					is.close();
					is = null;
				}
			} catch(final Exception iX) {
			}
			try {
				if(r_hc != null) {
					r_hc.close();
					r_hc = null;
				}
			} catch(final Exception iX) {
			}
			_callurl_ret = 7;
			return _callurl_ret;
		}
		if(buffer_off != clen) {
			try {
				if(is != null) {
					is.close();
					is = null;
				}
			} catch(final Exception e) {
			}
			try {
				if(r_hc != null) {
					r_hc.close();
					r_hc = null;
				}
			} catch(final Exception e) {
			}
			_callurl_ret = 8;
			try {
				Thread.sleep(5000);
			} catch(final Exception ex) {
			}
			return callurl(urls);
		}
		try {
			if(is != null) {
				is.close();
				is = null;
			}
		} catch(final Exception ex) {
		}
		try {
			if(r_hc != null) {
				r_hc.close();
				r_hc = null;
			}
		} catch(final Exception e) {
		}
		return _callurl_ret;
	}

	public static final int submitScore(final int score, final int level, final int score1, final int score2) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		boolean isempty;
		reconnections = 0;
		_callurl_ret = callurl(sURL + "score.php?uid=UIDREQUEST&cj=" + "moo" + "&s="
				+ score + "&t=" + level + "&nb=" + "&s1=" + score1 + "&s2=" + score2);
		if(_callurl_ret != 0) {
			return _callurl_ret;
		}
		try {
			bais = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bais);
		} catch(final Exception ex) {
			try {
				if(bais != null) {
					bais.close();
					bais = null;
				}
			} catch(final Exception ex2) {
			}
			try {
				if(dis != null) {
					dis.close();
					dis = null;
				}
			} catch(final Exception ex2) {
			}
			return 5;
		}
		try {
			// The first response byte must be 1, else code 6; a nonzero second byte marks an empty
			// text field.
			if(dis.readByte() != 1) {
				try {
					bais.close();
					bais = null;
				} catch(final Exception ex) {
				}
				try {
					dis.close();
					dis = null;
				} catch(final Exception ex) {
				}
				return 6;
			}
			sLASTRES0 = null;
			isempty = (dis.readByte() == 0) ? false : true;
			sLASTRES0 = readStringField(dis, isempty);
		} catch(final Exception ex) {
			// A malformed text field only clears sLASTRES0; the submission still returns 0.
			sLASTRES0 = null;
		}
		try {
			dis.close();
		} catch(final Exception ex) {
		}
		try {
			bais.close();
			bais = null;
		} catch(final Exception ex) {
		}
		return 0;
	}

	/**
	 * Each byte read is inserted before the seeded zero, so the terminator read is kept too: bytes
	 * A, B, 0 give "AB" plus two zero chars, and an empty field gives a single zero char.
	 */
	private static String readStringField(final DataInputStream dis, final boolean isempty) throws Exception {
		int b;
		final StringBuffer s0bf = new StringBuffer(256);
		try {
			s0bf.insert(0, '\0');
			int strpi = 0;
			if(!isempty) {
				do {
					b = dis.readByte();
					s0bf.insert(strpi++, (char) b);
				} while(b != 0);
			}
		} catch(final Exception rex) {
			throw rex;
		}
		return s0bf.toString();
	}

	private static int fetchInfo() {
		boolean hasInfo;
		String s;
		int pos;
		int lang;
		int level;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		reconnections = 0;
		// The ints at 0x24 and 0x20 are sent as the d and nb parameters, and byte 1 as ii; all are
		// reset or advanced below after a successful reply.
		level = readInt2(0x24);
		lang = readInt2(0x20);
		_callurl_ret = callurl(sURL + "infos.php?uid=UIDREQUEST&dm=1&cj=" + "moo" + "&l="
				+ "fr" + "&ii=" + readByte2(1) + "&nb=" + lang + "&d=" + level);
		if(_callurl_ret != 0) {
			return _callurl_ret;
		}
		try {
			bais = new ByteArrayInputStream(buffer);
			dis = new DataInputStream(bais);
		} catch(final Exception ex) {
			try {
				if(dis != null) {
					dis.close();
					dis = null;
				}
			} catch(final Exception ex1) {
			}
			try {
				if(bais != null) {
					bais.close();
					bais = null;
				}
			} catch(final Exception ex1) {
			}
			return 5;
		}
		sLASTRES0 = null;
		try {
			// Reply layout: chunk count int, text field, one skipped byte, info flag byte, two
			// skipped bytes, then the info text only when the flag is nonzero.
			pos = dis.readInt();
			s = readStringField(dis, false);
			dis.readByte();
			iHASINFO = hasInfo = (dis.readByte() == 0) ? false : true;
			dis.readByte();
			dis.readByte();
			if(hasInfo) {
				sLASTRES0 = sINFO = readStringField(dis, false);
			}
		} catch(final Exception wex) {
			try {
				dis.close();
			} catch(final Exception ex) {
			}
			try {
				bais.close();
			} catch(final Exception ex) {
			}
			return 6;
		}
		try {
			dis.close();
			dis = null;
		} catch(final Exception ex) {
		}
		try {
			bais.close();
			bais = null;
		} catch(final Exception ex) {
		}
		try {
			writeInt2(0x08, pos);
			writeString(0x10, s);
			// Byte 1 counts successful fetches and wraps from 0xFF back to 0.
			writeByte2(0x01, (byte) ((readByte2(0x01) + 1) & 0xFF));
			writeByte2(0x02, (byte) 0);
			writeInt2(0x00 + 0x20, 0);
			writeInt2(0x00 + 0x24, 0);
		} catch(final Exception iex) {
			return 4;
		}
		return _callurl_ret;
	}

	/**
	 * CUR[1] accumulates the total progress units and CUR[0] the units done, 10 per step.
	 */
	public final int loadAll(final int[] CUR) {
		int ret = 0;
		// load ressource
		CUR[1] += 10;
		try {
			buffer = new byte[10240];
		} catch(final Exception e) {
			return 5;
		}
		if(isFirstRun()) {
			writeInt2(0x00 + 0x20, 0);
			writeInt2(0x00 + 0x24, 0);
			writeInt2(0x0C, 0); // dload
			// Both flag bits set, so sound and vibration start enabled.
			writeByte2(0x03, (byte) 0x03); // sound+vibra enabled
			MoobizCanvas.resetHighScores();
			ret = fetchInfo();
			if(ret != 0) {
				return ret;
			}
			CUR[0] += 10;
			// Written only after fetchInfo succeeds, so a failed fetch repeats the whole first-run
			// setup next time.
			writeByte2(0, (byte) 0x01); // first run ok
		}
		loadFlags();
		b_taille_content = readInt2(0x08);
		b_position = readInt2(0x0C);
		// Adds 10 per remaining chunk: with 5 chunks and 2 stored, CUR[1] grows by 30.
		CUR[1] += (b_taille_content - b_position) * 10;
		if(b_position < b_taille_content) {
			ret = dloadRes(CUR);
			if(ret != 0) {
				return ret;
			}
		} else {
			if(b_taille_content == 0) {
				// Code 9 when every chunk is stored but the count is zero, as after a fetch that
				// reported no chunks.
				return 9;
			}
			if(PATRESCREATOR == null) {
				PATRESCREATOR = loadResourceImage();
			}
		}
		return ret;
	}

	public static final void readOffsets(final int[] offsets) {
		// position[1] points at eight consecutive ints; offsets must hold at least eight entries.
		int pos = position[1];
		for(int i = 0; i < 8; i++) {
			offsets[i] = readInt2(pos);
			pos += 4;
		}
	}
}
