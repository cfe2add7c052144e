/*
 * Holds MIDI tracks read by loadTracks and plays one at a time through a single Player. Track 0
 * loops and is gated by musicOn, while other ids are gated by sfxOn. current lets Game.paint call
 * play(0) every frame without restarting the music.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Music {
	private static byte[][] tracks;
	private static Player player;
	private static int current = -1;
	public static int volume = 50;
	public static boolean musicOn = true;
	public static boolean sfxOn = true;
	public static boolean enabled;
	
	public static final void loadTracks(DataInputStream dis) throws IOException {
		String platform = System.getProperty("microedition.platform");
		// Platforms whose name starts with this prefix get full volume.
		if(platform != null && platform.startsWith("SIE-SL75"))
			volume = 100;
		tracks = new byte[1][];
		for(int i = -1; ++i < tracks.length; ) {
			tracks[i] = new byte[dis.readUnsignedShort()];
			dis.readFully(tracks[i]);
		}
	}
	
	public static final void play(int id) {
		try {
			// Track 0 already playing is left running, so repeated per-frame calls cost nothing.
			if(current == id && current == 0) return;
			stop();
			if(id == -1) return;
			if(id == 0 ? !musicOn :
					!sfxOn) return;
			byte[] data = tracks[current = id];
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if(control != null) control.setLevel(volume);
			if(id == 0) {
				player.setLoopCount(-1);
			}
			player.start();
		} catch(Exception ex) {
			// Not playing, so the next call tries again.
			current = -1;
		}
	}
	
	public static final void stop() {
		if(player != null) {
			try {
				player.deallocate();
				player.close();
			} catch(Exception ex) {}
			player = null;
			current = -1;
		}
	}
}
