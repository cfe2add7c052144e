/*
 * Drives a screen of six buttons in two rows of three, plus an exit item at index -1, where coins
 * buy locked buttons and an unlocked one leads through a wipe to a full scene image that the arrow
 * keys pan. paint runs once per frame and advances the state machine held in state and counter: 0
 * is the menu, 1 the purchase animation, 2 the wipe out, 4 the scene load, 3 panning, and 5 the
 * wipe back. onKeyPressed and onKeyReleased change selected, the velocities and the state. init
 * must run before paint, because it loads the icons and header buffer that the drawing methods
 * use; releaseAssets drops them on exit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Game {
	/**
	 * Twenty images: 0-4 button art, 7 the menu background (freed while a scene is shown), 11 a
	 * digit strip and 15 a spark sheet.
	 */
	public static Image[] icons;
	/**
	 * Darkened copies of buttons 0-4 with their price drawn on them, used while a button is
	 * locked; slot 5 reuses icons[6].
	 */
	public static Image[] altIcons;
	public static Image scene;
	public static Image headerImage;
	public static Graphics headerGraphics;
	/**
	 * Scratch buffer of 628 ints, which fits both dimmed border strips: 4x157 = 628 and 114x4 =
	 * 456.
	 */
	public static int[] pixels;
	/**
	 * Bit i is set once button i is unlocked; bit 5 is set automatically when bits 0-4 are all
	 * set.
	 */
	public static int unlockedMask;
	/**
	 * -1 is the exit item and 0-5 are the buttons; while a scene is shown, it is the scene's index
	 * in resource "/5".
	 */
	public static int selected;
	/**
	 * Added to coins in the header and cleared at the start of every paint.
	 */
	public static int scrollOffset;
	public static int state;
	public static int camX;
	public static int camY;
	public static int velX;
	public static int velY;
	/**
	 * Zero while no arrow is held; otherwise it counts frames to ramp the pan speed.
	 */
	public static int motionTimer;
	private static boolean fromMenu;
	public static int counter;
	public static int frame;
	/**
	 * Two spark trails, each holding 10 particles of five ints: life, x drift, y drift, x, y.
	 */
	public static int[][] particles = new int[2][25*2];
	public static int animTick;
	public static int blinkTick;
	public static final int[] COSTS = {1000, 3000, 5000, 7000, 9000};
	// Starting camera per scene: x in the low 16 bits, y in the high 16 bits
	public static final int[] PACKED_POS = {
		34 | (5 << 16),
		34,
		38,
		25,
		32 | (14 << 16)
	};
	
	/**
	 * The null check on icons makes repeated init calls cheap; only releaseAssets forces a reload.
	 */
	public static final void loadAssets() throws Exception {
		if(icons == null) {
			ResourceReader.open("/4");
			icons = new Image[20];
			altIcons = new Image[6];
			pixels = new int[157*4];
			for(int i = -1; ++i < 20; ) if(i < 5) {
				byte[] buf = ResourceReader.readBytes();
				icons[i] = Image.createImage(buf, 0, buf.length);
				// Palette target 0 with gain 128 halves every palette byte, for example 200
				// becomes 100, which gives the locked button its dark look.
				Rng.tweak(buf, 0, 128);
				altIcons[i] = Image.createImage(buf, 0, buf.length);
			} else {
				int pieceType = -1;
				switch(i) {
					case 7: pieceType = 0; break;
					case 9: pieceType = 1; break;
					case 16: pieceType = 3; break;
					case 17: pieceType = 4; break;
				}
				icons[i] = pieceType < 0 ? ResourceReader.readImage() : ResourceReader.sharedImage(pieceType);
			}
			altIcons[5] = icons[6];
			for(int i = 5; --i >= 0; ) {
				Image canvas = Image.createImage(25, 28);
				Graphics g = canvas.getGraphics();
				g.drawImage(altIcons[i], 0, 0, 0);
				// Centres the price across the 25-pixel width at y 9.
				drawNumber(g, COSTS[i], 25, 9);
				altIcons[i] = canvas;
			}
			headerGraphics = (headerImage = Image.createImage(122, 20)).getGraphics();
			ResourceReader.close();
		}
	}
	
	public static final void restart() {
		init(fromMenu);
	}
	/**
	 * State 21 is set before loading; if loading fails, the app quits instead of painting with
	 * null icons.
	 */
	public static final void init(boolean returnToMenu) {
		GameCanvas.instance.renderBuffer(GameCanvas.coins);
		fromMenu = returnToMenu;
		GameCanvas.instance.setState(21);
		clearParticles();
		try {
			loadAssets();
		} catch(Exception ex) {
			App.quit();
		}
	}
	public static final void releaseAssets() {
		altIcons = null;
		icons = null;
		headerImage = null;
		scene = null;
		headerGraphics = null;
		pixels = null;
	}
	
	public static final void paint(Graphics g) {
		// Safe to call every frame, because Music.play returns early while track 0 is already
		// current.
		Music.play(0);
		scrollOffset = 0;
		// An offset of 1 hides the header or the side bars; an offset of 0 or less draws them
		// shifted by that amount.
		int headerOffset = 0;
		int sceneOffset = 0;
		switch(state) {
			case 0:
				sceneOffset = 1;
				headerOffset = 1;
				drawMenu(g);
				break;
			case 1:
				// counter runs from 40 down to 0 during the purchase animation, then the wipe out
				// starts.
				if(counter-- == 0) {
					beginTransition();
					sceneOffset = 1;
					headerOffset = 1;
					drawMenu(g);
				} else {
					// The header shows GameCanvas.coins plus this, so the price already deducted counts down.
					// A cost of 3000 at counter 20 adds 1500.
					scrollOffset = COSTS[selected]*counter / 40;
					sceneOffset = 1;
					headerOffset = 1;
					drawMenu(g);
				}
				break;
			case 2: {
				sceneOffset = 1;
				headerOffset = 1;
				for(int x = 132; --x >= 0; ) {
					g.setColor(0);
					int y;
					// The black curtain edge falls from about y -20 at counter 25 to y 216 at
					// counter 0; the signed noise bytes add up to ±15 px each for a ragged edge,
					// with a 3-pixel yellow fringe below it.
					g.drawLine(x, y = 0xd8 - counter*236/25 + Rng.noise[counter*20 + x*3 & 255] * 15/127 + Rng.noise[x*7 & 255] * 15/127, x, 0);
					g.setColor(0xFFFF00);
					g.drawLine(x, y, x, y + 2);
				}
				// For counter 11 down to 4, the header slides from -15 to -1; for 3 down to 0, the
				// side bars slide from -9 to 0.
				if(counter <= 11) if(counter > 3) {
					headerOffset = (3 - counter) * 15/8;
				} else {
					headerOffset = 0;
					sceneOffset = counter*-9/3;
				}
				if(counter > 0) counter--;
				else state = 4;
				break;
			}
			case 3: {
				if(motionTimer > 0) {
					// The speed ramps as the timer grows: 2 px at timer 1-2, 3 px at 3, and capped
					// at 6 px from 12 on; each velocity keeps its sign.
					int speed = Math.min(Math.abs(motionTimer++/3) + 2, 6);
					if(velX != 0) velX = velX/Math.abs(velX) * speed;
					if(velY != 0) velY = velY/Math.abs(velY) * speed;
				}
				// Keeps the camera within 0..58 horizontally and 0..69 vertically.
				camX = Math.min(116/2, Math.max(0, camX + velX));
				camY = Math.min(138/2, Math.max(0, camY + velY));
				break;
			}
			case 4:
				if(counter-- == 0) {
					// The old scene and the menu background are freed before the new image is
					// read, so both are never held at once; the background is restored when the
					// user leaves the scene.
					scene = null;
					icons[7] = null;
					System.gc();
					Thread.yield();
					ResourceReader.open("/5");
					try {
						ResourceReader.skip(selected);
						scene = ResourceReader.readImage();
					} catch(Exception ex) {
						App.quit();
					}
					ResourceReader.close();
					state = 3;
					motionTimer = 0;
					// For example, scene 0 unpacks to camX 34 and camY 5.
					camX = PACKED_POS[selected];
					camY = camX >>> 16;
					velY = velX = 0;
					camX &= 65535;
				} else {
					scene = null;
					g.setColor(0);
					g.fillRect(0, 0, 132, 176);
				}
				break;
			case 5: {
					scene = null;
					headerOffset = 1;
					sceneOffset = 1;
					clearParticles();
					if(counter-- == 0) {
						state = 0;
					} else {
						int edge;
						// The edge starts at about -38 and moves down as counter falls; the menu
						// is revealed above it, with a 40-pixel black band and a yellow fringe
						// trailing it.
						g.setClip(0, 0, 132, edge = 0xe2 - counter*276/25);
						if(edge > 0) drawMenu(g);
						g.setClip(0, 0, 132, 176);
						for(int x = 132; --x >= 0; ) {
							g.setColor(0);
							int y;
							g.drawLine(x, y = 20 + edge + Rng.noise[counter*20 + x*3 & 255] * 15/127 + Rng.noise[x*7 & 255] * 15/127, x, y - 40);
							g.setColor(0xFFFF00);
							g.drawLine(x, y, x, y + 2);
						}
					}
				}
				break;
		}
		if(scene != null) {
			g.drawImage(scene, 9 - camX, 15 - camY, 0);
			// Dim the left and top border strips over the scene
			for(int i = -1; ++i < 2; ) {
				int w = i == 0 ? 4 : 114;
				int h = i == 0 ? 157 : 4;
				int y = i == 0 ? 19 : 15;
				// Masking each channel's low bit before the shift keeps halved values from
				// bleeding into the next channel; alpha is dropped, so drawRGB ignores it.
				scene.getRGB(Game.pixels, 0, w, camX, y - 15 + camY, w, h);
				for(int j = w*h; --j >= 0; ) Game.pixels[j] = (Game.pixels[j] & 0xfefefe) >> 1;
				g.drawRGB(Game.pixels, 0, w, 9, y, w, h, false);
			}
		}
		if(headerOffset <= 0) {
			g.drawImage(icons[14], 0, headerOffset, 0);
		}
		if(sceneOffset <= 0) {
			g.drawImage(icons[12], sceneOffset, 15, 0);
			g.drawImage(icons[13], 132-9 - sceneOffset, 15, 0);
		}
		// The arrows blink every 500 ms and show only the directions the camera can still move.
		if(state == 3 && (System.currentTimeMillis()/500 & 1) != 0) {
			if(camX < 116/2) g.drawImage(icons[17], 3 + 121, 16 + 68, 0);
			if(camX > 0) g.drawImage(icons[16], 0, 16 + 68, 0);
			if(camY > 0) g.drawImage(icons[18], 62, 0, 0);
			if(camY < 138/2) g.drawImage(icons[19], 62, 18 + 150, 0);
		}
	}
	
	public static final void drawMenu(Graphics g) {
		g.drawImage(icons[7], 0, 0, 0);
		g.drawImage(icons[8], 37, 2, 0);
		g.drawImage(icons[9], 47, 151, 0);
		drawHeader(g);
		int bx = -23-6;
		int by = 40;
		// Produces the repeating sequence 4,3,2,1,0,1,2,3, which bobs the thumb when the exit item
		// is selected.
		int yOffset = Math.abs((++frame >> 1)%8 - 4);
		int destX = -255;
		int destY = -255;
		for(int i = -1; ++i < 6; ) {
			bx += 12 + 22 + 5;
			// During state 1, the button being bought, and button 5 once all six bits are set,
			// dissolve with an offset of 40 - counter.
			drawButton(g, i, bx, by, i == selected || (i == 5 && (~unlockedMask & 63) == 0) ? state == 1 ? 40 - counter : 0 : 0, (unlockedMask & (1 << i)) != 0);
			if(i == selected) {
				destX = bx;
				destY = by;
			}
			if(i == 2) {
				bx = -23-6;
				by += 31 + 20;
			}
		}
		// With nothing selected, destX and destY stay at -255, so the sparks animate off-screen.
		if(state != 5) drawSparksAt(g, 4 + destX, 9 + destY, yOffset);
		drawThumb(g, selected < 0 ? yOffset : 0);
	}
	
	public static final void drawThumb(Graphics g, int yOffset) {
		Object object;
		// Each frame is either an Image or a 19x19 ARGB array drawn with alpha.
		if((object = Rng.thumbs[yOffset]) instanceof Image) {
			g.drawImage((Image)object, 56, 154, 0);
		} else {
			int[] argb = (int[])object;
			g.drawRGB(argb, 0, 19, 56, 154, 19, 19, true);
		}
	}
	public static final void drawSparksAt(Graphics g, int x, int y, int offset) {
		if(state != 5) drawSparks(g, x, y, offset);
	}
	
	public static final void clearParticles() {
		for(int i = particles[0].length; --i >= 0; ) {
			particles[0][i] = 0;
			particles[1][i] = 0;
		}
	}
	public static final void drawSparks(Graphics g, int x, int y, int offset) {
		x -= 2;
		y -= 2;
		animTick += 3;
		blinkTick++;
		for(int j = -1; ++j < 2; ) {
			int[] particlesCurrent = particles[j];
			// The second spark sits at the point reflection of the first on the 24x27 outline, so
			// the two circle opposite each other.
			int pos = particlePos();
			int sx = pos & 65535;
			int sy = pos >>> 16;
			if(j == 1) {
				sx = 24 - sx;
				sy = 27 - sy;
			}
			sx += x;
			sy += y;
			g.drawRegion(icons[15], (blinkTick & 4) == 0 ? 15 : 10, 0, 5, 5, 0, sx, sy, 0);
			int i = particlesCurrent.length - 1;
			boolean spawned = false;
			while(i > 0) {
				int p = particlesCurrent[i];
				// Only the first free slot is filled on each call, so each trail spawns at most
				// one particle per frame.
				if(p == 0) if(!spawned) {
					particlesCurrent[i--] = 5*2;
					particlesCurrent[i--] = Rng.next(18) - 9;
					particlesCurrent[i--] = Rng.next(18) - 9;
					particlesCurrent[i--] = sx;
					particlesCurrent[i--] = sy;
					spawned = true;
				} else {
					i -= 5;
				} else {
					particlesCurrent[i--] = --p;
					final int ox = particlesCurrent[i--];
					final int oy = particlesCurrent[i--];
					// The drift applies in proportion to age, and y also gains (10-p)/5 per frame
					// as a fall; frames at p 5-9 use sheet x 5 and the rest use x 0.
					final int px = particlesCurrent[i--] + ox*(5*2 - p)/(5*2);
					int py = particlesCurrent[i--] += (5*2 - p)/5;
					py += oy*(5*2 - p)/(5*2);
					g.drawRegion(icons[15], 5*(2*p/(5*2)), 0, 5, 5, 0, px, py, 0);
				}
			}
		}
	}
	// Walks the outline of a 24x27 rectangle; x in the low 16 bits, y in the high 16 bits
	public static final int particlePos() {
		// The perimeter is 102 steps; for example, animTick 60 lies on the bottom edge at x 15, y
		// 27.
		int v = animTick % (24 + 27 + 24 + 27);
		int x, y;
		if(v < 24) {
			x = v;
			y = 0;
		} else if(v < 24 + 27) {
			x = 24;
			y = v - 24;
		} else if(v < 24 + 27 + 24) {
			x = 24 - (v - 24 - 27);
			y = 27;
		} else {
			x = 0;
			y = 27 - (v - 24 - 27 - 24);
		}
		return x | y << 16;
	}
	
	/**
	 * flag means unlocked and picks which image is shown; a nonzero yOffset overlays the other
	 * image column by column.
	 */
	public static final void drawButton(Graphics g, int id, int bx, int by, int yOffset, boolean flag) {
		g.drawImage(icons[10], bx, by, 0);
		Image img = flag ? icons[id] : altIcons[id];
		g.drawImage(img, bx += 4, by += 9, 0);
		if(yOffset != 0) {
			img = flag ? altIcons[id] : icons[id];
			for(int x = 25; --x >= 0; ) {
				// The clip top moves down 2 px per step, with noise making it ragged, so the
				// overlay recedes over 40 steps and reveals the image beneath.
				g.setClip(bx + x, by + yOffset*2 - 16 + Rng.noise[yOffset*13 + x*10 & 255] * 4/127 + Rng.noise[x*28 & 255] * 7/127, 1, 28*2);
				g.drawImage(img, bx, by, 0);
			}
			g.setClip(0, 0, 132, 176);
		}
	}
	/**
	 * The coin text is composed in the 122x20 offscreen buffer over a crop of the background, then
	 * blitted at (5,8).
	 */
	public static final void drawHeader(Graphics g) {
		headerGraphics.setClip(0, 0, 122, 20);
		headerGraphics.drawImage(icons[7], -5, -8, 0);
		GameCanvas.instance.drawPanelText(headerGraphics, 61, 10, GameCanvas.coins + scrollOffset);
		g.drawImage(headerImage, 5, 8, 0);
	}
	/**
	 * Digits are 5 px wide with a 1 px gap and are cut from icons[11] at -5*digit; cell 10 is the
	 * minus sign. For 3000, length has fallen to 4 by the first digit, so xs = (25-23)>>1 = 1. The
	 * i == 1 check prints a lone 0 for zero.
	 */
	private static void drawNumber(Graphics g, int value, int xPos, int y) {
		boolean negative;
		if(negative = value < 0) value *= -1;
		int length = negative ? 11 : 10;
		for(int i = 1000000000, xs = -1; i != 0; ) {
			int digit;
			if((digit = value / i) != 0 || i == 1) {
				if(xs < 0) xs = xPos - (length*(5+1) - 1) >> 1;
				g.setClip(xs, y, 5, 10);
				g.drawImage(icons[11], xs + ((negative ? 10 : digit%10) * -5), y, 0);
				xs += 5+1;
				if(negative) {
					negative = false;
					continue;
				}
			}
			length--;
			i /= 10;
		}
	}
	private static void beginTransition() {
		Game.state = 2;
		Game.counter = 25;
	}
	public static final void onKeyPressed(int key) {
		int action;
		switch(Game.state) {
			default: break;
			case 0: {
					int selectedId;
					switch(key) {
						case Canvas.UP:
							switch(Game.selected) {
								case -1: Game.selected = 3; break;
								case 0:
								case 1:
								case 2:
									Game.selected = -1;
									break;
								case 3:
								case 4:
								case 5:
									Game.selected -= 3;
									break;
							}
						break;
						case Canvas.LEFT:
							// Steps back two, then falls through to step forward one
							Game.selected = (Game.selected + 6)%7 - 1;
						// The selection cycles through -1..5 as a ring of seven; RIGHT from 5
						// wraps to -1.
						case Canvas.RIGHT:
							Game.selected = (Game.selected + 2)%7 - 1;
							break;
						case Canvas.DOWN:
							switch(Game.selected) {
								case -1: Game.selected = 0; break;
								case 0:
								case 1:
								case 2:
									Game.selected += 3;
									break;
								case 3:
								case 4:
								case 5:
									Game.selected = -1;
									break;
							}
						break;
						case Canvas.FIRE:
							if(Game.selected < 0) {
								Game.releaseAssets();
								if(Game.fromMenu) {
									ScreenRenderer.showScreen(MenuScreens.screens[2], 2);
								} else {
									GameCanvas.instance.setState(4);
								}
							} else if((Game.unlockedMask & (1 << (selectedId = Game.selected))) != 0) {
								if(selectedId == 5) {
									GameCanvas.instance.setState(24);
								} else {
									beginTransition();
								}
							} else if(Game.selected < 5 && GameCanvas.coins >= COSTS[Game.selected]) {
								GameCanvas.instance.renderBuffer(GameCanvas.coins -= COSTS[Game.selected]);
								Game.state = 1;
								Game.counter = 40;
								Game.unlockedMask |= 1 << selectedId;
								if((~Game.unlockedMask & 31) == 0) Game.unlockedMask |= (1 << 5);
							}
						break;
						case 13:
							Game.releaseAssets();
							if(Game.fromMenu) {
								ScreenRenderer.showScreen(MenuScreens.screens[2]);
							} else {
								GameCanvas.instance.setState(4);
							}
						break;
					}
				} break;
			// In animation states, any key sets counter to 0, which skips to the end on the next
			// paint.
			case 1: Game.counter = 0; break;
			case 2:
			case 5:
				Game.counter = 0;
			break;
			case 3: {
					if(Game.motionTimer == 0) ++Game.motionTimer;
					action = 0;
					switch(key) {
						case Canvas.UP: Game.velY = -1; break;
						case Canvas.LEFT: Game.velX = -1; break;
						case Canvas.RIGHT: Game.velX = 1; break;
						case Canvas.DOWN: Game.velY = 1; break;
						case 13:
						case Canvas.FIRE:
							Game.scene = null;
							// Restores the menu background that state 4 freed, then wipes back to
							// the menu.
							Game.icons[7] = ResourceReader.sharedImage(0);
							Game.counter = 25;
							Game.state = 5;
						break;
						case Canvas.GAME_A: action = 4; break;
						case Canvas.GAME_B: action = 1; break;
					}
					// No arrow is held, so the timer that the press started does not run on.
					if(Game.velX == 0 && Game.velY == 0) Game.motionTimer = 0;
					if(action != 0) {
						int target = Game.selected;
						int value = 6;
						while(--value >= 0) {
							// An action of 4 steps back by one modulo 5; after six tries with no
							// other unlocked scene, the target is back at selected and nothing
							// changes.
							target = (target + action) % 5;
							if((Game.unlockedMask & (1 << target)) != 0) break;
						}
						if(Game.selected != target) {
							Game.selected = target;
							// A counter of 1 gives one black frame before the new scene loads.
							Game.counter = 1;
							Game.state = 4;
						}
					}
				} break;
		}
	}
	public static final void reset() {
		unlockedMask = 0;
		selected = 0;
	}
	/**
	 * Writes three bytes, which load must read back in the same order; selected is read as signed
	 * so -1 survives.
	 */
	public static final void save(DataOutputStream dos) throws Exception {
		dos.writeByte(MenuScreens.language);
		dos.writeByte(selected);
		dos.writeByte(unlockedMask);
	}
	public static final void load(DataInputStream dis) throws Exception {
		MenuScreens.language = dis.readUnsignedByte();
		selected = dis.readByte();
		unlockedMask = dis.readUnsignedByte();
	}
	public static final void onKeyReleased(int key) {
		switch(key) {
			case Canvas.UP:
			case Canvas.DOWN:
				Game.velY = 0;
				// The timer resets only when both axes have stopped, so the next press ramps up
				// from slow again.
				if(Game.velX == 0) Game.motionTimer = 0;
			break;
			case Canvas.LEFT:
			case Canvas.RIGHT:
				Game.velX = 0;
				if(Game.velY == 0) Game.motionTimer = 0;
			break;
		}
	}
}
