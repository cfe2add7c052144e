/**
 * Holds shared random and image data: a multiplicative generator seeded from the clock, the noise
 * bytes and thumb frames read by load, and a CRC lookup table built once in the static block.
 * tweak finds a four-byte tag in encoded image bytes, pulls each following palette byte toward a
 * target colour by gain/256, and rewrites the four bytes after them with a CRC over the tag and
 * data.
 */
public abstract class Rng {
	public static int seed;
	public static byte[] noise;
	public static long[] crcTable = new long[256];
	public static Object[] thumbs;
	
	static {
		// Rejects seeds that make next() return -1, such as a zero state, which would stay zero
		// forever.
		do seed = (int)System.currentTimeMillis(); while(next() < 0);
		int crc;
		for(crc = 0; crc < 256; ++crc) {
			long j = crc;
			for(int k = 0; k < 8; ++k) {
				if((j & 1L) != 0L) {
					j = 3988292384L ^ j >> 1;
				} else {
					j >>= 1;
				}
			}
			crcTable[crc] = j;
		}
	}
	
	public static final void load() throws Exception {
		noise = ResourceReader.readBytes();
		thumbs = MenuScreens.blendFrames(ResourceReader.readImage(), ResourceReader.readImage(), 4);
	}
	
	public static final int next() {
		return Math.abs(seed = (seed * 125) % 2796203) - 1;
	}
	public static final int next(int max) {
		return next() % max;
	}
	
	public static final void tweak(byte[] data, int palette, int gain) {
		byte[] keywords = {80, 76, 84, 69};
		int i = 0, j = 0;
		int datalen = data.length;
		int[] paletteEntries = new int[3];
		for(int z = 3; --z >= 0; ) paletteEntries[z] = (palette >> ((2-z) << 3)) & 255;
		while(i < datalen && j < keywords.length) {
			if(data[i++] == keywords[j]) ++j;
			else j = 0;
		}
		if(i < datalen) {
			// Chunk length precedes the tag; the CRC covers the tag and the data
			int gamut = (data[i-5] & 255) + ((data[i-6] & 255) << 8);
			int start = i - 4;
			for(int channel = 0, z = -1; ++z < gamut; ) {
				int value = data[i] & 255;
				int target = paletteEntries[channel++ % 3];
				if(value < target) {
					data[i++] = (byte)(value + ((target - value) * gain >> 8));
				} else {
					data[i++] = (byte)(target + ((value - target) * (256 - gain) >> 8));
				}
			}
			// Written big-endian into the four bytes that follow the data.
			int crc = (int)crc(data, start, i - start);
			int z = 4;
			while(--z >= 0) {
				data[i++] = (byte)((crc >> (z << 3)) & 255);
			}
		}
	}
    /**
     * Table-driven CRC that starts from all ones and inverts the result at the end.
     */
    private static long crc(byte[] data, int i, int j) {
        long l = 0xffffffffL;
        for(int k = i; k < i + j; k++)
            l = crcTable[(int)(l ^ data[k]) & 255] ^ l >> 8;
        l ^= 0xffffffffL;
        return l;
    }
}
