import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads the resource files: each entry is an unsigned 16-bit length and that many bytes. One
 * stream is open at a time; the seven shared images stay as bytes for later calls.
 */
public abstract class ResourceReader {
	private static DataInputStream stream;
	private static byte[][] shared;

	public static final void open(String name) {
		stream = new DataInputStream(ResourceReader.class.getResourceAsStream(name));
	}

	public static final void skip(int n) throws IOException {
		GameCanvas.skipEntries(stream, n);
	}

	public static final byte[] readBytes() throws IOException {
		byte[] data = new byte[stream.readUnsignedShort()];
		stream.readFully(data);
		return data;
	}

	public static final Image readImage() throws IOException {
		return GameCanvas.readImage(stream);
	}

	public static final void close() {
		try {
			stream.close();
		} catch (IOException e) {
		}
		stream = null;
	}

	/**
	 * Keeps the block of seven shared images: 0 menu background, 1 thumb bar, 2 cursor bar, 3 and
	 * 4 the arrows, 5 and 6 the sound labels.
	 */
	public static final void loadShared() throws IOException {
		shared = new byte[7][];
		for (int i = 0; i < shared.length; i++)
			shared[i] = readBytes();
	}

	public static final Image sharedImage(int n) {
		return Image.createImage(shared[n], 0, shared[n].length);
	}
}
