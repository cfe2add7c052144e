// Writes blank placeholder art and data for the game's resource files src/main/resources/0..6.
import java.awt.Color;
import java.awt.image.*;
import java.io.*;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Fills the files 0..6 in turn; each is a run of length-prefixed entries, mostly PNGs, in the
 * order main writes them.
 */
public class GenResources {
	/**
	 * Counts the colours handed out by col, so each call gets the next hue.
	 */
	static int n;
	/**
	 * The file being written; open swaps it and main closes the last one.
	 */
	static DataOutputStream o;

	static void open(int f) throws IOException {
		// Closing the previous file flushes its buffered bytes before the next one is started.
		if (o != null) o.close();
		new File("src/main/resources").mkdirs();
		o = new DataOutputStream(new FileOutputStream("src/main/resources/" + f));
	}

	// One entry: unsigned 16-bit big-endian length, then the bytes (kept under 32 KB for signed skips).
	static void e(byte[] b) throws IOException {
		if (b.length > 32767) throw new IOException("entry too long: " + b.length);
		o.writeShort(b.length);
		o.write(b);
	}

	static void e(BufferedImage i) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(i, "png", b);
		e(b.toByteArray());
	}

	// A different opaque colour per image.
	static int col() {
		// The hue steps by the golden-ratio fraction, so n = 0, 1, 2 give hues 0, 0.618 and 0.236,
		// spread apart.
		return Color.HSBtoRGB(n++ * 0.618034f % 1, 0.6f, 0.9f) | 0xFF000000;
	}

	// k flat opaque images of w x h.
	static void img(int w, int h, int k) throws IOException {
		while (k-- > 0) {
			BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int c = col();
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) i.setRGB(x, y, c);
			e(i);
		}
	}

	// Format 0 MIDI: tempo, piano program, four notes with note on/off, end of track.
	static byte[] midi() throws IOException {
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		t.write(new byte[] { 0, -1, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0 });
		for (int k : new int[] { 60, 64, 67, 72 })
			t.write(new byte[] { 0, (byte) 0x90, (byte) k, 100, 96, (byte) 0x80, (byte) k, 64 });
		t.write(new byte[] { 0, -1, 0x2F, 0 });
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		d.writeInt(6);
		// Header fields: format 0, one track, 96 ticks per quarter note.
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(96);
		d.writeBytes("MTrk");
		d.writeInt(t.size());
		t.writeTo(d);
		return b.toByteArray();
	}

	public static void main(String[] a) throws IOException {
		open(0);
		img(6, 7, 2);
		img(19, 19, 11);
		img(12, 10, 46); // button sets 9,4 (3 each), 5-8 and 0-3 (5 each)
		img(60, 8, 1);
		img(70, 11, 1);
		img(28, 7, 1);
		img(77, 11, 1);
		img(12, 12, 10);
		img(8, 8, 1);
		// A zero where an entry length would stand, then the table size 64 and its values.
		o.writeShort(0);
		o.writeInt(64);
		// loadAll stores the table from its last entry down, so it holds a falling quarter wave
		for (int i = 64; i-- > 0;) o.writeInt((int) Math.round(1024 * Math.cos(i * Math.PI / 2 / 64)));
		o.writeInt(1024);
		e(midi());

		open(1);
		for (int s = 0; s < 8; s++) {
			img(80, 12, 1);
			img(40, 12, 7);
		}
		img(20, 10, 2);
		img(60, 10, 1);
		img(24, 10, 1);
		img(100, 120, 2);
		img(55, 7, 1);

		open(2);
		img(32, 43, 1);
		img(100, 14, 1);
		img(40, 14, 2);
		img(16, 60, 1);
		img(12, 46, 1);
		img(60, 12, 3);
		img(20, 20, 3);
		img(100, 12, 1);
		img(30, 8, 3);
		img(14, 20, 1);
		img(40, 10, 1);
		img(10, 10, 1);
		// ARGB pixels start fully transparent, so only the 6-pixel border is coloured and the 120
		// x 164 inside stays clear.
		BufferedImage f = new BufferedImage(132, 176, BufferedImage.TYPE_INT_ARGB);
		int c = col();
		for (int y = 0; y < 176; y++)
			for (int x = 0; x < 132; x++)
				if (x < 6 || y < 6 || x >= 126 || y >= 170) f.setRGB(x, y, c);
		e(f);
		img(19, 19, 1);

		open(3);
		img(132, 176, 1);
		img(68, 40, 3);
		img(90, 20, 2);
		img(68, 40, 3);
		img(50, 20, 7);
		img(30, 20, 4);
		img(20, 20, 1);

		open(4);
		for (int k = 0; k < 5; k++) {
			c = col();
			// A two-entry palette with the new colour at index 0 and black at index 1; a new
			// indexed image is all index 0, so it shows only that colour.
			byte[] r = { (byte) (c >> 16), 0 }, g = { (byte) (c >> 8), 0 }, b = { (byte) c, 0 };
			e(new BufferedImage(25, 28, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 2, r, g, b)));
		}
		img(25, 28, 2);
		img(58, 12, 1);
		img(33, 40, 1);
		img(55, 10, 1);
		img(9, 157, 2);
		img(132, 15, 1);
		img(20, 5, 1);
		img(8, 6, 2);

		open(5);
		img(180, 240, 5);

		open(6);
		img(100, 60, 1);
		img(132, 176, 1);
		img(38, 25, 1);
		img(123, 23, 1);
		img(6, 8, 2);
		img(80, 12, 2);
		byte[] noise = new byte[256];
		// Seed 1 makes every run write the same 256 bytes.
		new Random(1).nextBytes(noise);
		e(noise);
		img(19, 19, 2);
		for (int k = 0; k < 7; k++) {
			img(80, 12, 1);
			img(40, 12, 1);
		}
		img(132, 176, 1);
		img(15, 10, 5);
		o.close();
	}
}
