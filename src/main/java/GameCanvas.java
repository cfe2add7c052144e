/*
 * Runs a five-reel slot machine with a gamble round and three bonus mini-games on a 132 by 176
 * pixel screen. Each paint call forwards new key input, advances four timers and then draws the
 * screen chosen by the numeric state; that draw method reads the shared input fields, updates the
 * game values and calls setState to move on. setState frees the images of the screen being left,
 * loads or prepares those of the next one, restarts timers 0 and 1 and clears the input, so every
 * screen starts at elapsed time zero with no pending key. Images come from resource streams of
 * length-prefixed entries read in a fixed order; the main set is loaded by run() on a background
 * thread, and ready tells the loading screen when it is done. Coins, bet and line levels, the
 * volume and Game's data are kept in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, Tables {

	/**
	 * Quarter table read by loadAll; sine and cosine fold any angle onto it, so a full turn is
	 * four times its length in angle steps. sinPeriod is the full-scale value read after the
	 * entries, and callers multiply by a radius and divide by it.
	 */
	private static int[] sinTable;
	private static int sinPeriod;
	/**
	 * Added to a stopped reel's target and read from index 5 down to 0 through reelBounce, so the
	 * reel first sits 3 px past the target, swings to -2 and settles on 0 over six frames.
	 */
	private static final int[] bounceOffsets = {0, -1, -2, -1, 0, 3};

	/**
	 * Vertical offsets for a bounce, read at a positive jumpIdx that counts down to 0 once per
	 * frame.
	 */
	private static final int[] jumpOffsets = {0, 1, 1, 2, 3, 2};

	/**
	 * Offsets for a deeper wobble, read at -jumpIdx while jumpIdx counts up from -7 to 0.
	 */
	private static final int[] wobbleOffsets = {0, 1, 2, 4, 6, 7, 5, 3};

	/**
	 * Pin layouts for the throwing game: each row is a list of x, y pairs, so row 0 holds five
	 * pins and row 5 seven. loadPuzzle picks one row at random.
	 */
	private static int[][] dotPositions = new int[][]{
			{67, 140, 108, 160, 24, 160, 108, 120, 24, 120},
			{67, 137, 108, 120, 24, 120, 94, 160, 40, 160, 67, 101},
			{83, 160, 50, 160, 83, 101, 50, 101, 104, 131, 27, 131},
			{16, 131, 49, 101, 49, 131, 82, 131, 82, 160, 115, 131},
			{25, 159, 33, 121, 67, 160, 67, 101, 100, 139, 104, 105},
			{22, 160, 111, 160, 84, 101, 49, 101, 36, 131, 97, 131, 69, 152}
	};

	/**
	 * Two header sprite tracks read by drawSprite: values 0 and 1 are the centre, value 2 is the
	 * tick at which the centre sprite starts, and each later triple is an x, y offset and the
	 * single tick, 0 to 79, at which a sprite is drawn there.
	 */
	private static final int[][] popTracks = {
			{22, 38, 3, -13, 0, 1, -7, -10, 2, 7, -7, 3, 6, 2, 4, -7, -10, 5, 6, 2, 7, 7, -7, 8, -7, -10, 9, -13, 0, 10},
			{97, 36, -1, 0, 0, 3, -12, -3, 4, 6, 4, 5, -16, 6, 6, -5, -10, 7, -7, -7, 11, 5, -1, 12, -6, 6, 13, -16, -6, 14, -5, -13, 15},};

	/**
	 * Active paylines per lineLevel; level 0 has none, and levels 1 to 4 use the first 1, 3, 5 or
	 * 9 rows of paylines and trackPaths.
	 */
	private static final int[] lineCounts = new int[]{0, 1, 3, 5, 9};

	/**
	 * Stake per line for each betLevel; bet is this value times the line count, so betLevel 4 with
	 * lineLevel 4 stakes 5 times 9, which is 45.
	 */
	private static final int[] betMultipliers = new int[]{0, 1, 2, 3, 5};

	/**
	 * Per line, the value added to each reel's centre strip index. drawReels shows index r + 1 one
	 * row above the centre and r - 1 one row below, so 1 is the top row and -1 the bottom row; the
	 * order matches trackPaths, which draws the lines.
	 */
	private static final int[][] paylines = {
			{0, 0, 0, 0, 0},
			{1, 1, 1, 1, 1},
			{-1, -1, -1, -1, -1},
			{-1, -1, 0, 1, 1},
			{1, 1, 0, -1, -1},
			{1, 0, 0, 0, 1},
			{1, 0, -1, 0, 1},
			{-1, 0, 1, 0, -1},
			{-1, 0, 0, 0, -1}
	};

	/**
	 * Rows are grouped by symbol: five, four and three of a kind for each symbol bit from 0x1 up
	 * to 0x40. The first reel's mask never includes 0x80, so a line must start with the real
	 * symbol, and the 64 group does not accept symbol 7 on any reel.
	 */
	private static final int[][] payTable = {
			{1, 129, 129, 129, 129, 20},
			{1, 129, 129, 129, 65535, 15},
			{1, 129, 129, 65535, 65535, 5},
			{1, 129, 65535, 65535, 65535, 3},
			{2, 130, 130, 130, 130, 30},
			{2, 130, 130, 130, 65535, 20},
			{2, 130, 130, 65535, 65535, 10},
			{4, 132, 132, 132, 132, 50},
			{4, 132, 132, 132, 65535, 30},
			{4, 132, 132, 65535, 65535, 15},
			{8, 136, 136, 136, 136, 300},
			{8, 136, 136, 136, 65535, 100},
			{8, 136, 136, 65535, 65535, 25},
			{16, 144, 144, 144, 144, 3000},
			{16, 144, 144, 144, 65535, 500},
			{16, 144, 144, 65535, 65535, 100},
			{32, 160, 160, 160, 160, 5000},
			{32, 160, 160, 160, 65535, 1000},
			{32, 160, 160, 65535, 65535, 200},
			{64, 64, 64, 64, 64, 50000},
			{64, 64, 64, 64, 65535, 10000},
			{64, 64, 64, 65535, 65535, 5000}
	};

	/**
	 * Maps a symbol number from reelStrips to its bit: symbols 0 to 6 get 0x40 down to 0x1, symbol
	 * 7 gets 0x80 and symbols 8, 9 and 10 get the bonus bits 0x100, 0x200 and 0x400.
	 */
	private static final int[] symbolBits = new int[]{0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1, 0x80, 0x100, 0x200, 0x400};

	/**
	 * Five strips of 64 symbol numbers each; 64 is also written into stripHeight, drawReels and
	 * the stop-target code. Symbols 8 to 10 occur only on the middle strip, which rollReels scans
	 * for bonus symbols.
	 */
	private static final int[][] reelStrips = new int[][]{
			{0x6, 0x4, 0x6, 0x5, 0x6, 0x6, 0x3, 0x6, 0x6, 0x5, 0x6, 0x2,
					0x6, 0x6, 0x5, 0x4, 0x3, 0x4, 0x6, 0x5, 0x6, 0x6, 0x5, 0x6,
					0x4, 0x5, 0x6, 0x5, 0x6, 0x5, 0x0, 0x4, 0x6, 0x5, 0x6, 0x6,
					0x5, 0x1, 0x4, 0x6, 0x5, 0x6, 0x5, 0x1, 0x6, 0x3, 0x6, 0x5,
					0x3, 0x6, 0x4, 0x2, 0x6, 0x3, 0x5, 0x2, 0x6, 0x4, 0x5, 0x6,
					0x3, 0x6, 0x4, 0x6}, //1
			{0x6, 0x7, 0x4, 0x6, 0x6, 0x2, 0x6, 0x6, 0x1, 0x4, 0x6, 0x5,
					0x6, 0x5, 0x3, 0x6, 0x4, 0x6, 0x6, 0x2, 0x6, 0x5, 0x6, 0x3,
					0x6, 0x4, 0x5, 0x6, 0x1, 0x5, 0x4, 0x6, 0x4, 0x5, 0x6, 0x5,
					0x5, 0x4, 0x6, 0x5, 0x6, 0x5, 0x4, 0x5, 0x6, 0x5, 0x6, 0x5,
					0x3, 0x6, 0x5, 0x6, 0x3, 0x0, 0x6, 0x3, 0x6, 0x5, 0x6, 0x3,
					0x6, 0x4, 0x2, 0x6}, //2
			{0x5, 0x6, 0x6, 0x8, 0x6, 0x4, 0x5, 0x6, 0x2, 0x0, 0x6, 0x5,
					0x3, 0x4, 0x5, 0x6, 0x9, 0x6, 0x5, 0x6, 0x8, 0x6, 0x5, 0x3,
					0x4, 0x6, 0x4, 0x3, 0x4, 0x6, 0x9, 0x5, 0x5, 0x6, 0x8, 0x6,
					0x6, 0x2, 0x6, 0x5, 0x1, 0x4, 0x6, 0x5, 0x7, 0x6, 0x5, 0x2,
					0x4, 0x6, 0x5, 0x3, 0x6, 0x1, 0x3, 0x6, 0x5, 0x6, 0x3, 0x6,
					0x4, 0x6, 0xa, 0x6}, //3
			{0x1, 0x6, 0x5, 0x3, 0x5, 0x6, 0x5, 0x6, 0x2, 0x5, 0x6, 0x4,
					0x6, 0x6, 0x4, 0x5, 0x6, 0x2, 0x6, 0x5, 0x6, 0x3, 0x6, 0x4,
					0x6, 0x4, 0x5, 0x6, 0x4, 0x5, 0x6, 0x5, 0x3, 0x6, 0x0, 0x6,
					0x5, 0x1, 0x5, 0x6, 0x5, 0x6, 0x4, 0x6, 0x3, 0x6, 0x7, 0x6,
					0x6, 0x3, 0x6, 0x3, 0x6, 0x4, 0x5, 0x4, 0x6, 0x6, 0x2, 0x6,
					0x4, 0x5, 0x6, 0x5}, //4
			{0x5, 0x6, 0x6, 0x5, 0x6, 0x4, 0x2, 0x5, 0x3, 0x6, 0x5, 0x6,
					0x4, 0x6, 0x5, 0x6, 0x3, 0x6, 0x5, 0x3, 0x6, 0x5, 0x6, 0x5,
					0x6, 0x6, 0x4, 0x6, 0x7, 0x4, 0x6, 0x5, 0x3, 0x6, 0x4, 0x6,
					0x5, 0x6, 0x1, 0x2, 0x4, 0x6, 0x6, 0x3, 0x6, 0x3, 0x6, 0x4,
					0x5, 0x6, 0x5, 0x6, 0x1, 0x6, 0x4, 0x6, 0x5, 0x4, 0x2, 0x5,
					0x6, 0x0, 0x6, 0x5}  //5
	};

	/**
	 * Gradient lines made by makeGradient in loadAll: index 0 is 132 by 1 and index 1 is 1 by 176;
	 * drawHud draws each twice to frame all four edges.
	 */
	private Image[] borders;

	private Image titleImage;
	private Image[] cornerImages;

	private Image[] pegImages;
	private Image[] pinImages;

	private Image progressBar;

	private Image headerImage;

	private Image[] faceFrames;

	private Image shadeDark;
	private Image shadeLight;

	/**
	 * Indexed by blur level and symbol number: level 0 holds the images read from the resource and
	 * levels 1 and 2 vertically blurred copies made by outline; reelBlur chooses the level per
	 * reel.
	 */
	private Image[][] reelImages;
	private Image background;

	private Image digitBase;
	private Image digitShadow;
	private Image digitOrange;
	private Image digitRed;

	/**
	 * 121 by 65 off-screen picture of the reel window. drawMainMenu and drawReelSpin render the
	 * reels into it, dimBuffer darkens it, and the other slot screens copy it to 6, 46 instead of
	 * drawing the reels again.
	 */
	private Image blurBuffer;
	private Graphics blurGraphics;

	private Image gameOverFace;
	private Image winImage;
	private Image stageImage;

	private Image panel;

	private Image digitSheet;

	private Image[] indicatorImages;

	private Image[] faceCycle;

	private Image lamp;

	private Image[] winFaces;

	private Image titleBanner;

	private Image tileImage;

	private Image banner;

	private Image[] coinImages;

	private Image cursorImage;

	private Image gemImage;

	/**
	 * Panel with score captured by renderBuffer, panel width minus 12 by digit sheet height;
	 * shadedPixels has the same size and holds the copy with the shimmer stripe that drawPanel
	 * draws. Both are allocated on the first renderBuffer call only.
	 */
	private int[] pixels;

	private int[] shadedPixels;

	/**
	 * Two-image sources for the two choices of the reveal screen; the matching Frames arrays are
	 * four-step blends built on entering state 12 and dropped on leaving it.
	 */
	private Image[] flipA;
	private Image[] flipB;

	private Image[] flipBFrames;
	private Image[] flipAFrames;

	/**
	 * Four-step blends of the start button's first two images, from buttonStates 9 and 4;
	 * faceFrames points at one of these or at a fresh blend, and drawMenuButtons animates the
	 * selected button with it.
	 */
	private Image[] winFrames;
	private Image[] idleFrames;

	private Image popSprite;

	private Image faceShapes;
	private Image faceShapesAlt;

	private Image bubbleFrame;

	private Image cornerGlow;

	private Image bubbleSprite;

	/**
	 * Scroll position of each reel in pixels, from 0 to stripHeight - 1; position / symbolHeight
	 * is the strip index in the centre row and the remainder is the pixel offset inside that
	 * symbol.
	 */
	private int[] reels;

	/**
	 * Position each reel had when a spin started; drawReelSpin adds the travelled distance to it.
	 */
	private int[] reelStart;

	/**
	 * Stop position of each reel, always a whole number of symbols, chosen in drawSpinResult.
	 */
	private int[] reelTarget;

	/**
	 * Pixels in one full turn of a reel, symbolHeight times 64; positions are taken modulo this
	 * value.
	 */
	private int stripHeight;

	/**
	 * Row pitch of a reel and width of a symbol image, both taken from the first symbol image in
	 * loadAll.
	 */
	private int symbolHeight;
	private int symbolWidth;

	/**
	 * Blur level 0, 1 or 2 per reel, used as the first index of reelImages.
	 */
	private int[] reelBlur;

	/**
	 * Index into bounceOffsets per reel, set to 5 before a spin and lowered once per frame after
	 * the reel reaches its target.
	 */
	private int[] reelBounce;

	/**
	 * Four timers share these arrays. setState restarts 0 and 1, so they measure time in the
	 * current screen; keyPressed restarts 2, so it measures time since the last key press.
	 * startTimes holds the reset time.
	 */
	private long[] startTimes = new long[4];

	/**
	 * Time of the latest and the previous updateTimers call, from which delta is taken.
	 */
	private long[] currentTimes = new long[4];

	private long[] prevTimes = new long[4];

	/**
	 * Paint calls since the timer was reset; several screens ignore fire during the first 5 frames
	 * so a press from the previous screen is not taken again.
	 */
	private int[] frameCounts = new int[4];

	/**
	 * Milliseconds since the timer was reset; delta below is milliseconds since the previous
	 * paint, which the physics code multiplies by.
	 */
	private int[] elapsed = new int[4];

	private int[] delta = new int[4];

	/**
	 * Fire-hold countdown used by isFiring: 200 ms after a press, then lowered by the frame time
	 * while the key stays down, negative once the hold is long enough, and 0 when fire is not the
	 * current action.
	 */
	private int winHold;

	/**
	 * Set by keyReleased; paint then clears every input field after the frame in which the release
	 * was seen.
	 */
	private static boolean keyUp;

	/**
	 * Key code of the current press, 0 when no input is pending; most screens test it before
	 * reading gameAction.
	 */
	private int lastKey;

	private int gameAction;

	/**
	 * 0 for no input, 1 in the frame right after keyPressed, 2 on later frames while the key is
	 * held; screens that test 1 react once per press.
	 */
	private int keyState;

	/**
	 * State of nextRand; it starts at -1, so the first nextRand returns 124.
	 */
	private static int randomSeed = -1;

	/**
	 * Created in loadAll with the current time as seed; reel targets, prizes and other game draws
	 * come from it.
	 */
	private static Random rng;

	/**
	 * Screen number that paint switches on; change it only through setState, which frees and loads
	 * the images each screen expects.
	 */
	public int state;

	/**
	 * Set by the constructor so static code and run() reach the canvas.
	 */
	public static GameCanvas instance;

	/**
	 * Asks the screens that keep a static background to draw it once more; setState and showNotify
	 * set it.
	 */
	private boolean repaintNeeded;

	/**
	 * Set true as the last step of loadAll; drawLoading keeps drawing the loading screen until
	 * then.
	 */
	public static boolean ready = false;

	/**
	 * Number of images and steps loaded so far; readImage and loadAll increase it.
	 */
	public static int loadProgress;

	/**
	 * Bubble screen particles, each an int[14]: 0 to 2 position x, y and depth and 3 to 5
	 * velocity, all shifted left by 10; 6 to 8 a constant pull, 9 a time divisor and 10 a drag
	 * factor for the velocity update; 11 remaining life in ms; 12 kind, 0 for a bubble and 1 for a
	 * fragment; 13 the RGB colour.
	 */
	private Vector particles;

	/**
	 * Pixel arrays of each level-0 reel symbol plus bubbleSprite as the last entry;
	 * spawnFromPixels reads the chosen one as a 19 by 19 grid.
	 */
	private int[][] bubblePixels;

	/**
	 * How many pixels of the progress bar are hidden from its top; drawHud clips the bar by this
	 * amount.
	 */
	private int barFill;

	/**
	 * Index in pins of the pin hit by the last throw, shown bouncing and blinking before it is
	 * removed.
	 */
	private int pickIndex;

	/**
	 * Catching game paddle: tension grows with each catch and gem and slows the paddle, velocity
	 * is in 1/10000 px per ms, and offset is the paddle's x offset from the centre in 1/10000 px.
	 */
	private int tension;
	private int velocity;
	private int offset;

	/**
	 * Coin chosen in the coin choice game, 0 to 2 from left to right; loadBonus starts it on the
	 * middle coin.
	 */
	private int choice;

	/**
	 * Bonus symbol bit found by rollReels, 0 if there was none; drawSelect maps 256, 512 and 1024
	 * to states 14, 16 and 18.
	 */
	private int winMask;

	/**
	 * Paddle or pin animation step: positive counts down through jumpOffsets and negative counts
	 * up through wobbleOffsets, 0 when still.
	 */
	private int jumpIdx;

	/**
	 * Payout animation step on the main menu; drawStatus shows faceCycle[anim / 2] and moves
	 * roundScore into coins on odd steps.
	 */
	private int anim;

	/**
	 * Pins of the throwing game, each int[3] of x, y and point value.
	 */
	private Vector pins = new Vector();

	/**
	 * Position of the thrown ball relative to the swing centre, kept multiplied by sinPeriod for
	 * precision; dragVel is its velocity in the same scale per second.
	 */
	private int[] startPos = new int[2];

	private int[] dragVel = new int[2];

	/**
	 * Throwing game step: 0 while the ball swings, 1 while it flies, 2 while a hit pin is shown.
	 */
	private int phase;

	/**
	 * Mirrors the swing angle; it toggles after every throw so swings alternate sides.
	 */
	private boolean flip;

	/**
	 * Falling items of the catching game, each long[4]: kind (0 coin, 1 gem), x, spawn time in ms
	 * and the y drawn in the last frame.
	 */
	private Vector pops = new Vector();

	/**
	 * Payout per payline from the last rollReels, before the bet multiplier.
	 */
	private int[] payouts;

	/**
	 * Bet level 0 to 4, index into betMultipliers; 0 is replaced by 1 before a spin. spinDone
	 * marks the bet as confirmed for the next spin.
	 */
	private int betLevel;

	private boolean spinDone;

	/**
	 * Line level 0 to 4, index into lineCounts; lineDone marks the lines as confirmed for the next
	 * spin.
	 */
	private int lineLevel;

	private boolean lineDone;

	/**
	 * Part of the stake not yet taken from coins; drawSpinResult takes it a quarter at a time.
	 */
	private int pendingCoins;

	/**
	 * Winnings of the current round not yet in coins; drawStatus counts it into coins on the main
	 * menu, and leaving the main menu or opening the menu screen adds the rest at once.
	 */
	private int roundScore;

	/**
	 * Header animation index for states 9, 11 and 20, picked as 1 or 5 at random.
	 */
	private int pose;

	/**
	 * Header animation index for the other states; randomizeQuarter picks 0, 3 or 4.
	 */
	private int bgIndex;

	/**
	 * Spins left during which the middle reel may not stop with a bonus symbol in view; set to 10
	 * after a bonus and lowered on each entry to state 6.
	 */
	private int spinCooldown;

	/**
	 * Draw mode of each header segment: 0 hidden, 1 from faceShapes, 2 from faceShapesAlt; the
	 * values persist between drawCharacter calls.
	 */
	private int[] lineLit;

	/**
	 * Which of the two reveal-screen choices is selected; true leads to the gamble, false back to
	 * the main menu.
	 */
	private boolean swap;

	/**
	 * Gamble pointer: moves one step towards 0 per frame and restarts with a random size of
	 * opposite sign, so the mark drawn by drawStageMarks alternates sides. drawSelect treats a
	 * non-zero value as a won gamble.
	 */
	private int spinDir;

	/**
	 * Gambles won in the current round; more than 4 ends the round through state 20.
	 */
	private int stage;

	/**
	 * Coin total, shared with other classes; bet is the current total stake, the line count times
	 * betMultipliers[betLevel].
	 */
	public static int coins;
	private int bet;

	/**
	 * Text shown by the state 7 screen.
	 */
	private String errorText;

	/**
	 * Selected menu button: 0 to 3 line buttons, 4 start, 5 to 8 bet buttons; loadAll starts it at
	 * 4.
	 */
	private int menuIndex;

	/**
	 * Button images by button and state: 0 normal, 1 selected, 2 pressed, 3 active choice, 4
	 * inactive. Entries 4 and 9 are two looks of the start button and hold only states 0 to 2.
	 */
	private Image[][] buttonStates;

	/**
	 * Top-left corner of each of the nine buttons, in menuIndex order.
	 */
	private static final int[][] buttonPos = {
			{41, 116},
			{55, 116},
			{69, 116},
			{81, 116},
			{94, 116},
			{36, 127},
			{53, 127},
			{69, 127},
			{84, 127}
	};


	/**
	 * Light bar patterns: drawLightBar reads bits 0 to 4 for the first row, 8 to 12 for the second
	 * and 16 to 20 for the third. 1027 has bits 0, 1 and 10 set, lighting the first two lights of
	 * row one and the third of row two.
	 */
	private static final int[] lightMasks = new int[]{
			0, 1, 3, 7, 15, 31,
			256, 768, 1792, 3840, 7936, 65536, 196608, 458752, 983040, 2031616,
			1, 3, 1027, 525315, 1573891,
			16, 24, 1048, 132120, 197656,
			1, 513, 262657, 264705, 264721,
			1048576, 1050624, 1050628, 1051140, 1116676,
			1, 513, 1537, 3585, 1052161,
			16, 2064, 3088, 3600, 69136
	};


	/**
	 * Row the start button belongs to: left and right at the start button move into the line row
	 * when true and into the bet row when false; up and down set it.
	 */
	private boolean leftSide = true;

	/**
	 * Polyline of each payline in the reel window, drawn with an offset of 10, 56; each starts at
	 * x 0 and ends at x 94.
	 */
	private static final int[][][] trackPaths = {
			{{0, 25}, {94, 25}},
			{{0, 4}, {94, 4}},
			{{0, 46}, {94, 46}},
			{{0, 50}, {23, 50}, {73, 0}, {94, 0}},
			{{0, 0}, {23, 0}, {73, 50}, {94, 50}},
			{{0, 8}, {13, 8}, {33, 28}, {61, 28}, {81, 8}, {94, 8}},
			{{0, 12}, {14, 12}, {47, 45}, {80, 12}, {94, 12}},
			{{0, 38}, {14, 38}, {47, 5}, {80, 38}, {94, 38}},
			{{0, 42}, {13, 42}, {34, 21}, {60, 21}, {81, 42}, {94, 42}}
	};



	/**
	 * Registers the shared instance, starts in the boot state and switches to full screen mode.
	 */
	public GameCanvas() {
		instance = this;
		state = 1;
		setFullScreenMode(true);
	}

	/**
	 * Folds an angle given in table steps onto the quarter table: quarter 0 reads it forward,
	 * quarter 1 backward negated, quarter 2 forward negated and quarter 3 backward. With a
	 * 64-entry table, angle -10 is raised to 246, which lies in quarter 3 at offset 54, so the
	 * result is sinTable[9].
	 */
	private static int sine(int angle) {
		while (angle < 0) {
			angle += GameCanvas.sinTable.length * 4;
		}
		switch (angle / GameCanvas.sinTable.length % 4) {
		case 0: {
			return GameCanvas.sinTable[angle % GameCanvas.sinTable.length];
		}
		case 1: {
			return -GameCanvas.sinTable[GameCanvas.sinTable.length - 1 - angle % GameCanvas.sinTable.length];
		}
		case 2: {
			return -GameCanvas.sinTable[angle % GameCanvas.sinTable.length];
		}
		case 3: {
			return GameCanvas.sinTable[GameCanvas.sinTable.length - 1 - angle % GameCanvas.sinTable.length];
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Same folding as sine with the quarters shifted by one: quarter 0 reads backward, 1 forward,
	 * 2 backward negated and 3 forward negated. After negative angles are raised the quarter is
	 * always 0 to 3, so the default branch is not reached.
	 */
	private static int cosine(int angle) {
		while (angle < 0) {
			angle += GameCanvas.sinTable.length * 4;
		}
		switch (angle / GameCanvas.sinTable.length % 4) {
		case 0: {
			return GameCanvas.sinTable[GameCanvas.sinTable.length - 1 - angle % GameCanvas.sinTable.length];
		}
		case 1: {
			return GameCanvas.sinTable[angle % GameCanvas.sinTable.length];
		}
		case 2: {
			return -GameCanvas.sinTable[GameCanvas.sinTable.length - 1 - angle % GameCanvas.sinTable.length];
		}
		case 3: {
			return -GameCanvas.sinTable[angle % GameCanvas.sinTable.length];
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Resets the timer at the given index to the current system time. If the index is less than 0, resets all four timers.
	 * @param timerIndex the index of the timer to reset
	 */
	private void resetTimers(int timerIndex) {
		// startTimes, currentTimes and prevTimes all get the same time, so elapsed and delta
		// restart at 0 and the next updateTimers measures from now.
		long nowTime = System.currentTimeMillis();
		if (timerIndex < 0) {
			for (int i = 4; i-- > 0;) {
				GameCanvas.this.prevTimes[i] = (GameCanvas.this.startTimes[i] = (GameCanvas.this.currentTimes[i] = nowTime));
				GameCanvas.this.elapsed[i] = (GameCanvas.this.delta[i] = 0);
				GameCanvas.this.frameCounts[i] = 0;
			}
			return;
		}
		GameCanvas.this.prevTimes[timerIndex] = (GameCanvas.this.startTimes[timerIndex] = (GameCanvas.this.currentTimes[timerIndex] = nowTime));
		GameCanvas.this.elapsed[timerIndex] = (GameCanvas.this.delta[timerIndex] = 0);
		GameCanvas.this.frameCounts[timerIndex] = 0;
	}

	/**
	 * Called once per paint, so delta is the frame time and frameCounts counts frames; the int
	 * casts hold for timers younger than about 24 days.
	 */
	private void updateTimers() {
		long nowTime = System.currentTimeMillis();
		for (int i = 4; i-- > 0;) {
			GameCanvas.this.frameCounts[i]++;
			GameCanvas.this.prevTimes[i] = GameCanvas.this.currentTimes[i];
			GameCanvas.this.currentTimes[i] = nowTime;
			GameCanvas.this.elapsed[i] = (int) (GameCanvas.this.currentTimes[i] - GameCanvas.this.startTimes[i]);
			GameCanvas.this.delta[i] = (int) (GameCanvas.this.currentTimes[i] - GameCanvas.this.prevTimes[i]);
		}
	}

	/**
	 * Quits the application through App.quit; paint calls it when drawing throws.
	 */
	public final void fail(String description) {
		App.quit();
	}

	/**
	 * Advances the pseudo random seed.
	 * @return the absolute value of the new seed minus one
	 */
	public static final int nextRand() {
		// Multiplies the seed by 125 modulo 2796203; the remainder keeps the seed below 2796203 in
		// size, so the product stays within int range (125 times 2796203 is 349525375). The result
		// is at least -1, so x % n on it can come out as -1.
		return Math.abs(randomSeed = randomSeed * 125 % 2796203) - 1;
	}

	/**
	 * Handles pending input, updates the timers and draws the screen of the current state.
	 * @param g the graphics
	 */
	public final void paint(Graphics g) {
		// Input is handled before the timers advance, so handlers see the timer values of the
		// previous frame.
		handleInput();
		updateTimers();
		try {
			switch (state) {
			case 4: {
				drawMainMenu(g);
				break;
			}
			case 18: {
				drawRound(g);
				break;
			}
			case 13: {
				drawSpinning(g);
				break;
			}
			case 11: {
				drawSelect(g);
				break;
			}
			case 17: {
				drawQuiz(g);
				break;
			}
			case 16: {
				drawPuzzle(g);
				break;
			}
			case 14: {
				drawSpin(g);
				break;
			}
			case 15: {
				drawWait(g);
				break;
			}
			case 19: {
				drawResult(g);
				break;
			}
			case 1: {
				drawBoot(g);
				break;
			}
			case 2: {
				drawLoading(g);
				break;
			}
			case 20: {
				drawIntro(g);
				break;
			}
			case 5: {
				drawReelSpin(g);
				break;
			}
			case 12: {
				drawReveal(g);
				break;
			}
			case 9: {
				drawCountdown(g);
				break;
			}
			case 10: {
				drawCheer(g);
				break;
			}
			case 6: {
				drawSpinResult(g);
				break;
			}
			case 7: {
				g.setColor(16777215);
				g.fillRect(0, 0, 132, 176);
				g.setColor(0);
				g.drawString("Error: " + errorText, 0, 0, 20);
				break;
			}
			case 23: {
				ScreenRenderer.draw(g);
				break;
			}
			case 24: {
				drawBubbles(g);
				break;
			}
			case 21: {
				Game.paint(g);
				break;
			}
			default: {
				break;
			}
			}
			// After the first frame of a press keyState becomes 2, so code testing for 1 acts only
			// once per press.
			if (keyState == 1) {
				keyState = 2;
			}
			// A release is seen by exactly one frame, after which every input field is reset.
			if (keyUp) {
				clearInput();
			}
			App.afterPaint();
		} catch (Exception e) {
			e.printStackTrace();
			fail(e.getMessage());
		}

	}

	/**
	 * Boot state: resets the game values, loads the saved settings and starts the bonus module; quits the application on failure.
	 * @param g the graphics
	 */
	private void drawBoot(Graphics g) {
		try {
			// resetGame sets the defaults first so that loadSettings overrides them only when the
			// saved record can be read.
			resetGame();
			loadSettings();
			MenuScreens.start();
		} catch (Exception e) {
			App.quit();
		}
	}

	/**
	 * Loading state: draws the loading screen until loadAll() has finished, then notifies the bonus module.
	 * @param g the graphics
	 */
	private void drawLoading(Graphics g) {
		if (!GameCanvas.ready) {
			ScreenRenderer.draw(g);
			return;
		}
		MenuScreens.onLoaded();
	}

	/**
	 * Breaks a bubble into one fragment per pixel with alpha above 96 of a randomly chosen image.
	 * Each fragment starts at the bubble's position with its velocity plus 10 units per pixel of
	 * distance from the grid centre 9, 9 in x and y; the depth velocity adds a random slope and a
	 * random bowl shape across the grid, so the picture spreads in depth. Fragments have kind 1,
	 * so they are never broken up again, and live 5000 ms.
	 */
	private void spawnFromPixels(int[] slot) {
		int seed = Math.abs(GameCanvas.rng.nextInt()) % GameCanvas.this.bubblePixels.length;
		int rand1 = GameCanvas.nextRand() % 10 - 5;
		int rand2 = GameCanvas.nextRand() % 10 - 5;
		int rand3 = GameCanvas.nextRand() % 2 + 1;
		for (int y = 19; y-- > 0;) {
			for (int x = 19; x-- > 0;) {
				if ((GameCanvas.this.bubblePixels[seed][y * 19 + x] >> 24 & 255) > 96) {
					int newParticle[] = new int[14];
					newParticle[0] = slot[0];
					newParticle[1] = slot[1];
					newParticle[2] = slot[2];
					newParticle[12] = 1;
					newParticle[9] = 3000;
					newParticle[13] = GameCanvas.this.bubblePixels[seed][y * 19 + x] & 0xFFFFFF;
					newParticle[3] = slot[3] + ((x - 9) * 10 << 10);
					newParticle[4] = slot[4] + ((y - 9) * 10 << 10);
					newParticle[5] = slot[5] + (((y - 9) * rand2 + (x - 9) * rand1 + ((y - 9) * (y - 9) + (x - 9) * (x - 9)) * rand3 / 4) << 10);
					newParticle[7] = 30720;
					newParticle[10] = 5;
					newParticle[11] = 5000;
					particles.addElement(newParticle);
				}
			}
		}
	}

	/**
	 * Launches one bubble at y 117 and depth 100 from an x near 44 to 109. Its horizontal velocity
	 * of 16 minus half the offset points towards the middle: offset 0 gives 16 and offset 64 gives
	 * -16. It starts moving up while slot[7] pulls the velocity down through the weak drag of
	 * divisor 100000, so drawBubbles breaks it up once it turns downward.
	 */
	private void addBubble() {
		int slot[] = new int[14];
		int offsetX = GameCanvas.nextRand() % 66;
		final int startX = 44 + offsetX;
		slot[0] = startX << 10;
		slot[1] = 117 << 10;
		slot[2] = 100 << 10;
		slot[12] = 0;
		slot[9] = 100000;
		slot[13] = 0xFF0000;
		slot[3] = 16 + -offsetX / 2 << 10;
		slot[4] = -79 - GameCanvas.nextRand() % 176 / 16 << 10;
		slot[5] = -17 + GameCanvas.nextRand() % 8 << 10;
		slot[7] = 5120000;
		slot[10] = 10;
		slot[11] = 5000;
		particles.addElement(slot);
	}

	private void drawBubbles(Graphics g) {
		Music.play(0);
		int deltaTime = delta[0];
		g.setColor(0);
		g.fillRect(0, 0, 132, 176);
		// lowestY ends as the longest remaining life among the particles kept this frame; once it
		// falls below 2000 ms a new bubble is launched.
		int lowestY = 0;
		for (int i = 0; i < particles.size(); ++i) {
			int slot[] = (int[]) particles.elementAt(i);
			// A bubble whose vertical velocity has turned positive, downward on screen, is
			// replaced by its fragments; i-- keeps the loop on the next element after a removal.
			if (slot[4] > 0 && slot[12] == 0) {
				spawnFromPixels(slot);
				particles.removeElementAt(i--);
				continue;
			}
			if (slot[11] < 0) {
				particles.removeElementAt(i--);
				continue;
			}
			if (slot[11] > lowestY) lowestY = slot[11];
			slot[11] -= deltaTime;
			// Each velocity moves towards pull / drag at a rate of deltaTime / divisor, then the
			// position advances by the per-second velocity times deltaTime / 1000.
			slot[3] += (slot[6] - slot[3] * slot[10]) * deltaTime / slot[9];
			slot[4] += (slot[7] - slot[4] * slot[10]) * deltaTime / slot[9];
			slot[5] += (slot[8] - slot[5] * slot[10]) * deltaTime / slot[9];
			slot[0] += slot[3] * deltaTime / 1000;
			slot[1] += slot[4] * deltaTime / 1000;
			slot[2] += slot[5] * deltaTime / 1000;
			if (!drawParticle(g, slot)) particles.removeElementAt(i--);
		}
		if (lowestY < 2000) addBubble();
		if (particles.size() < 1 && GameCanvas.nextRand() % 20 == 0) {
			addBubble();
		}
		g.drawImage(bubbleFrame, 0, 0, 20);
		// A new key press leaves this screen through Game.restart.
		if (keyState == 1) Game.restart();
	}

	/**
	 * Brightness is 512 times remaining life over depth squared, clamped to 255: life 5000 at
	 * depth 100 gives 256, so 255. The point is projected with scale 100 / depth around world
	 * point 66, 88 (67584 and 90112 are these shifted by 10), which lands at screen 66, 88.
	 * Returns false, so the caller drops the particle, once life is negative or the point leaves
	 * the screen on the left, right or bottom.
	 */
	private boolean drawParticle(Graphics g, int slot[]) {
		int depth = (slot[2] >> 10);
		int alpha = 2 * 256 * slot[11] / (depth * depth);
		if (alpha < 0) {
			return false;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		// perspective projection around the screen centre
		int x = (slot[0] - 67584) * 100 / slot[2] + 66;
		int y = (slot[1] - 90112) * 100 / slot[2] + 88;
		if (!(x >= 0 && x <= 132 && y <= 176)) {
			return false;
		}
		int baseColor = slot[13];
		int resultColor = 0;
		// Each of the red, green and blue bytes is scaled by alpha / 255, and the particle is
		// drawn as a small plus sign.
		for (int i = 24; (i -= 8) >= 0;) {
			int component = baseColor >> i & 255;
			for (int j = 1; j-- > 0;) {
				component = component * alpha / 255;
			}
			if (component < 0) {
				component = 0;
			}
			resultColor += (component & 255) << i;
		}
		g.setColor(resultColor);
		g.fillRect(x, y - 1, 1, 3);
		g.fillRect(x - 1, y, 3, 1);
		return true;
	}

	public final void setState(int state) {
		// The first switch looks at this.state, the screen being left, and frees what only that
		// screen used; the parameter is the next screen. Through the fall-through below, leaving
		// 15 frees the coin, pin and shared mini-game images, leaving 17 the pin and shared ones
		// and leaving 19 only the shared ones.
		switch (this.state) {
		case 4: {
			// Leaving the main menu adds the rest of the round's winnings to coins at once.
			coins += roundScore;
			roundScore = 0;
			anim = 0;
			break;
		}
		case 5: {
			// Leaving the reel spin snaps every reel onto its target so later screens read the
			// final symbols.
			for (int i = 5; i-- > 0;) {
				this.reelBlur[i] = 0;
				this.reels[i] = this.reelTarget[i];
			}
			break;
		}
		case 12: {
			flipBFrames = null;
			flipAFrames = null;
			break;
		}
		// a mini-game keeps its images when it moves on to its own result screen
		case 14:
			if (state == 15) {
				break;
			}
		case 16:
			if (state == 17) {
				break;
			}
		case 18:
			if (state == 19) {
				break;
			}
		case 15:
			coinImages = null;
			banner = null;
		case 17:
			pinImages = null;
		case 19:
			pegImages = null;
			cursorImage = null;
			gemImage = null;
			tileImage = null;
			headerImage = null;
			cornerImages = null;
			titleImage = null;
			progressBar = null;
			titleBanner = null;
			break;
		case 21: {
			Game.releaseAssets();
			break;
		}
		case 23: {
			// Only a switch to a different screen resets the renderer and frees the menu screen
			// images.
			if (state != this.state) {
				if (GameCanvas.ready) {
					ScreenRenderer.showScreen(null, 2);
				}
				MenuScreens.releaseImages();
			}
			break;
		}
		case 24: {
			bubblePixels = null;
			bubbleFrame = null;
			bubbleSprite = null;
			break;
		}
		default: {
			break;
		}
		}
		// Gives the collector a chance to reclaim the old screen's images before the next screen
		// loads its own.
		System.gc();
		Thread.yield();
		// A fire hold from the previous screen is forgotten, so isFiring starts from scratch.
		winHold = 0;
		switch (state) {
		case 2: {
			// Loading runs in run() on its own thread while paint keeps drawing the loading
			// screen.
			new Thread(instance).start();
			break;
		}
		case 4: {
			MenuScreens.started = true;
			loadMenu();
			break;
		}
		case 5: {
			randomizeQuarter();
			break;
		}
		case 6: {
			// Each spin started while the cooldown runs lowers it by one.
			if (this.spinCooldown > 0) {
				--this.spinCooldown;
			}
			this.faceFrames = this.idleFrames;
			// The whole stake becomes pending; drawSpinResult takes it from coins.
			this.pendingCoins = this.bet;
			break;
		}
		case 7: {
			App.quit();
			break;
		}
		case 9: {
			if (Math.abs(GameCanvas.rng.nextInt()) % 2 == 0) {
				this.pose = 1;
				break;
			}
			this.pose = 5;
			break;
		}
		case 10: {
			randomizeQuarter();
			this.faceFrames = this.idleFrames;
			this.roundScore = 0;
			break;
		}
		case 11: {
			if (Math.abs(GameCanvas.rng.nextInt()) % 2 == 0) {
				this.pose = 1;
			} else {
				this.pose = 5;
			}
			this.faceFrames = this.idleFrames;
			break;
		}
		case 12: {
			randomizeQuarter();
			this.swap = true;
			this.flipBFrames = this.blendFrames(this.flipB[0], this.flipB[1], 2);
			this.flipAFrames = this.blendFrames(this.flipA[0], this.flipA[1], 2);
			this.faceFrames = this.winFrames;
			// Prepares the shimmering panel with the current score; drawReveal renders it again
			// while it adds up the payouts.
			renderBuffer(this.roundScore);
			break;
		}
		case 13: {
			randomizeQuarter();
			// nextInt() % 2 gives -1, 0 or 1, so the pointer may start on either side or at rest.
			this.spinDir = GameCanvas.rng.nextInt() % 2;
			this.faceFrames = this.idleFrames;
			break;
		}
		case 14: {
			loadBonus();
			break;
		}
		case 15: {
			renderBuffer(this.roundScore);
			break;
		}
		case 16: {
			loadPuzzle();
			break;
		}
		case 17: {
			renderBuffer(this.roundScore);
			break;
		}
		case 18: {
			loadSpin();
			break;
		}
		case 19: {
			renderBuffer(this.roundScore);
			break;
		}
		case 20: {
			renderBuffer(this.roundScore);
			if (Math.abs(GameCanvas.rng.nextInt()) % 2 == 0) {
				this.pose = 1;
				break;
			}
			this.pose = 5;
			break;
		}
		case 24: {
			try {
				// Skips the first 19 entries of /2, which the mini-game loaders read, to reach the
				// bubble screen's frame and sprite.
				DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/2"));
				skipEntries(dis, 19);
				this.bubbleFrame = readImage(dis);
				this.bubbleSprite = readImage(dis);
				dis.close();
			} catch (Exception e) {
			}
			// One pixel array per level-0 reel symbol and one more, the last, for bubbleSprite.
			this.bubblePixels = new int[this.reelImages[0].length + 1][];
			// f starts at length - 2 because the last slot is filled from bubbleSprite below.
			for (int f = this.bubblePixels.length - 1; f-- > 0;) {
				this.bubblePixels[f] = new int[this.reelImages[0][f].getWidth() * this.reelImages[0][f].getHeight()];
				this.reelImages[0][f].getRGB(this.bubblePixels[f], 0, this.reelImages[0][f].getWidth(), 0, 0, this.reelImages[0][f].getWidth(), this.reelImages[0][f].getHeight());
			}
			this.bubblePixels[this.bubblePixels.length - 1] = new int[this.bubbleSprite.getWidth() * this.bubbleSprite.getHeight()];
			this.bubbleSprite.getRGB(this.bubblePixels[this.bubblePixels.length - 1], 0, this.bubbleSprite.getWidth(), 0, 0, this.bubbleSprite.getWidth(), this.bubbleSprite.getHeight());
			this.particles.removeAllElements();
			addBubble();
			break;
		}
		default: {
			break;
		}
		}
		// The new state is stored only after both switches, so the first switch still sees the old
		// one.
		this.state = state;
		System.gc();
		Thread.yield();
		// Timers 0 and 1 restart so every screen's elapsed time starts at 0; timer 2, the idle
		// time, keeps running.
		resetTimers(0);
		resetTimers(1);
		System.gc();
		Thread.yield();
		this.repaintNeeded = true;
		// Drops the key that triggered the switch so the new screen does not act on it.
		clearInput();
	}

	/**
	 * Frees the slot machine screen images that loadMenu loads; loadMenu reloads them the next
	 * time it finds background null.
	 */
	private void releaseImages() {
		this.background = null;
		this.winFaces = null;
		this.faceShapes = null;
		this.faceShapesAlt = null;
		this.gameOverFace = null;
		this.winImage = null;
		this.stageImage = null;
		this.faceCycle = null;
		this.flipA = null;
		this.flipB = null;
		this.blurBuffer = null;
		this.cornerGlow = null;
		this.blurGraphics = null;
		this.winFrames = null;
		this.idleFrames = null;
		this.faceFrames = null;
		System.gc();
	}

	/**
	 * Reads /3 only when background is null, in the fixed order of its entries, and builds
	 * winFrames and idleFrames from button images loaded by loadAll, so loadAll must have
	 * finished. It then picks the header animation and the selected button's animation and clears
	 * both confirmations, so the next spin shows the line and bet confirmation again.
	 */
	private void loadMenu() {
		DataInputStream dis;
		if (this.background == null) {
			try {
				dis = new DataInputStream(this.getClass().getResourceAsStream("/3"));
				this.background = readImage(dis);
				this.winFaces = readImages(dis, 3);
				this.faceShapes = readImage(dis);
				this.faceShapesAlt = readImage(dis);
				this.gameOverFace = readImage(dis);
				this.winImage = readImage(dis);
				this.stageImage = readImage(dis);
				this.faceCycle = readImages(dis, 7);
				this.flipA = readImages(dis, 2);
				this.flipB = readImages(dis, 2);
				this.blurBuffer = Image.createImage(121, 65);
				this.blurGraphics = this.blurBuffer.getGraphics();
				this.cornerGlow = readImage(dis);
				this.winFrames = this.blendFrames(this.buttonStates[9][0], this.buttonStates[9][1], 2);
				this.idleFrames = this.blendFrames(this.buttonStates[4][0], this.buttonStates[4][1], 2);
				dis.close();
			} catch (Exception e) {
			}
		}
		Music.stop();
		randomizeQuarter();
		// The start button's blend is shared; another button gets a blend from its selected to its
		// active image.
		if (this.menuIndex == 4) {
			this.faceFrames = this.winFrames;
		} else {
			this.faceFrames = this.blendFrames(this.buttonStates[this.menuIndex][1], this.buttonStates[this.menuIndex][3], 2);
		}
		this.lineDone = false;
		this.spinDone = false;
	}

	/**
	 * Each entry is a 16-bit length followed by that many bytes, the layout readImage reads.
	 */
	public static final void skipEntries(DataInputStream dis, int n) throws IOException {
		while (n-- > 0) {
			dis.skip(dis.readShort());
		}
	}

	/**
	 * Entries of /2 are read by position: 0 to 5 are shared by all three mini-games and each
	 * loader skips the entries of the others. Here 8 is the banner, 13 to 15 the paddle layers and
	 * 17 and 18 the coin frames and the gem.
	 */
	private void loadSpin() {
		releaseImages();
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/2"));
			this.tileImage = readImage(dis);
			this.headerImage = readImage(dis);
			this.cornerImages = readImages(dis, 2);
			this.titleImage = readImage(dis);
			this.progressBar = readImage(dis);
			skipEntries(dis, 2);
			this.titleBanner = readImage(dis);
			skipEntries(dis, 4);
			this.pegImages = readImages(dis, 3);
			skipEntries(dis, 1);
			this.cursorImage = readImage(dis);
			this.gemImage = readImage(dis);
			dis.close();
		} catch (Exception e) {
		}
		// Score, falling items, tension and velocity restart at zero.
		this.roundScore = 0;
		this.pops.removeAllElements();
		this.tension = 0;
		this.velocity = 0;
	}

	/**
	 * Reads entry 7 as the banner, 14 and 16 as the two pin layers and 17 as the ball frames, then
	 * places the pins of a random layout 10 px higher than listed. Each pin is worth 10, 20 or 30
	 * times the bet multiplier: at betLevel 2 that is 20, 40 or 60.
	 */
	private void loadPuzzle() {
		releaseImages();
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/2"));
			this.tileImage = readImage(dis);
			this.headerImage = readImage(dis);
			this.cornerImages = readImages(dis, 2);
			this.titleImage = readImage(dis);
			this.progressBar = readImage(dis);
			skipEntries(dis, 1);
			this.titleBanner = readImage(dis);
			skipEntries(dis, 6);
			this.pinImages = new Image[2];
			this.pinImages[1] = readImage(dis);
			skipEntries(dis, 1);
			this.pinImages[0] = readImage(dis);
			this.cursorImage = readImage(dis);
			dis.close();
		} catch (Exception e) {
		}
		this.roundScore = 0;
		this.flip = true;
		this.phase = 0;
		this.pins.removeAllElements();
		int delta = Math.abs(GameCanvas.rng.nextInt()) % GameCanvas.dotPositions.length;
		int n = GameCanvas.dotPositions[delta].length / 2;
		while (n-- > 0) {
			int pin[] = new int[3];
			pin[0] = GameCanvas.dotPositions[delta][n * 2] + 0;
			pin[1] = GameCanvas.dotPositions[delta][n * 2 + 1] - 10;
			pin[2] = (Math.abs(GameCanvas.rng.nextInt()) % 3 + 1) * 10 * GameCanvas.betMultipliers[this.betLevel];
			pins.addElement(pin);
		}
	}

	/**
	 * Reads entry 6 as the banner, 9 to 11 as the coin images and 12 as the image drawn behind the
	 * coins, and starts the choice on the middle coin.
	 */
	private void loadBonus() {
		releaseImages();
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/2"));
			tileImage = readImage(dis);
			headerImage = readImage(dis);
			cornerImages = readImages(dis, 2);
			titleImage = readImage(dis);
			progressBar = readImage(dis);
			titleBanner = readImage(dis);
			skipEntries(dis, 2);
			coinImages = readImages(dis, 3);
			banner = readImage(dis);
			dis.close();
		} catch (Exception e) {
		}
		roundScore = 0;
		choice = 1;
	}

	/**
	 * Covers the play area with a 4 by 4 grid of tiles starting at 2, 2.
	 */
	private void drawBackground(Graphics g) {
		int tileWidth = this.tileImage.getWidth();
		int tileHeight = this.tileImage.getHeight();
		for (int i = 4; i-- > 0;) {
			for (int j = 4; j-- > 0;) {
				g.drawImage(this.tileImage, 2 + i * tileWidth, 2 + j * tileHeight, 20);
			}
		}
	}

	/**
	 * Draws the mini-game frame and status. The progress bar is clipped to start barFill pixels
	 * below its top, so it empties from the top as time passes, and once barFill passes three
	 * quarters of its height it shows only in the second half of every 500 ms. Coins appear in the
	 * left corner and the round score at x 125.
	 */
	private void drawHud(Graphics g, int style) {
		g.setClip(0, 0, 132, 176);
		g.drawImage(borders[0], 0, 0, 20);
		g.drawImage(borders[1], 0, 0, 20);
		g.drawImage(borders[0], 0, 175, 20);
		g.drawImage(borders[1], 131, 0, 20);
		g.setColor(0);
		g.drawRect(1, 1, 129, 173);
		g.drawImage(this.headerImage, (132 - this.headerImage.getWidth()) / 2, 1, 20);
		g.drawImage(this.titleBanner, (132 - this.titleBanner.getWidth()) / 2, 2, 20);
		g.drawImage(this.cornerImages[0], 2, 2, 20);
		g.drawImage(this.cornerImages[1], 130 - this.cornerImages[1].getWidth(), 2, 20);
		int starting = 4 + this.cornerImages[1].getHeight();
		g.drawImage(this.titleImage, 132 - this.titleImage.getWidth() - 3, starting, 20);
		if (GameCanvas.this.barFill < GameCanvas.this.progressBar.getHeight() * 3 / 4 || this.elapsed[0] % 500 > 250) {
			g.setClip(0, starting + 14 + GameCanvas.this.barFill, 132, this.titleImage.getHeight());
			g.drawImage(progressBar, 132 - this.titleImage.getWidth() - 1, starting + 14, 20);
		}
		drawNumber(g, coins, 5, this.cornerImages[0].getWidth() - 8, this.cornerImages[0].getHeight() - 2, 0);
		drawNumber(g, GameCanvas.this.roundScore, 5, 125, this.cornerImages[0].getHeight() - 2, 0);
	}

	/**
	 * Shows the round result panel and returns to the main menu on fire or after 3 seconds.
	 * @param g the graphics
	 */
	private void drawIntro(Graphics g) {
		// keyState != 0 accepts a held key as well as a fresh press.
		if (keyState != 0 && isFiring()) {
			setState(4);
			return;
		}
		if (this.elapsed[0] > 3000) {
			setState(4);
			return;
		}
		drawFrame(g);
		drawPanel(g, 55, 68);
	}

	/**
	 * Catching game: updates the progress bar, moves the paddle with left/right keys and drops coins and gems that can be caught for 30 seconds.
	 * @param g the graphics
	 */
	private void drawRound(Graphics g) {


		// barFill grows linearly over the 30 s round: at 15 s it is half the bar height.
		if (elapsed[0] < 30000) {
			barFill = elapsed[0] * progressBar.getHeight() / 30000;
		} else {
			barFill = progressBar.getHeight();
		}

		// The round ends only when time is over and the last item has fallen.
		if (pops.size() == 0 && elapsed[0] > 30000) {
			setState(19);
			return;
		}

		// Largest paddle offset in pixels that keeps it 5 px inside the screen.
		final int maxOffset = (132 - pegImages[0].getWidth()) / 2 - 5;

		// Tension is capped at 50. tensionLimit is the key acceleration per ms: 20 at tension 0
		// and 20 * (100 - 71) / 100 = 5 at tension 50.
		if (tension > 50) {
			tension = 50;
		}
		final int tensionLimit = 20 * (100 - tension * 10 / 7) / 100;

		// Splits the frame time into steps of under 50 ms; a 120 ms frame runs 3 steps of 40 ms.
		int substeps = delta[0] / 50 + 1;
		int stepDt = delta[0] / substeps;
		while (substeps-- > 0) {
			if (lastKey != 0) {
				if (gameAction == LEFT) {
					velocity -= stepDt * tensionLimit;
				} else if (gameAction == RIGHT) {
					velocity += stepDt * tensionLimit;
				}
			}

			// The velocity keeps 70% per step at tension 0 and 90% at tension 50 (springK 2000),
			// so more tension means less acceleration but longer glides.
			final int springK = 20000 * tension / 500;
			velocity = velocity * (7000 + springK) / 10000;
			offset += velocity * stepDt;

			// The offset is clamped to the screen; the velocity is left as it is.
			if (offset < -(maxOffset * 10000)) {
				offset = -maxOffset * 10000;
			}
			if (offset > maxOffset * 10000) {
				offset = maxOffset * 10000;
			}

			// Each step has a one in ten chance to drop an item until 28 s, leaving time for the
			// last ones to fall before the round ends.
			if (elapsed[0] < 28000 && GameCanvas.nextRand() % 10 == 0) {
				final long bubble[] = new long[4];
				// One item in twenty is a gem; x lies between 15 and 116.
				bubble[0] = Math.abs(GameCanvas.nextRand() % 20) == 0 ? 1 : 0;
				bubble[1] = Math.abs(GameCanvas.nextRand() % 102) + 10 + 5;
				bubble[2] = System.currentTimeMillis();
				pops.addElement(bubble);
			}
		}

		final int panelOffset = offset / 10000;

		drawBackground(g);
		g.setClip(0, 0, 132, 176);

		// A positive jumpIdx counts down through jumpOffsets (a coin bounce) and a negative one
		// counts up through wobbleOffsets (a gem wobble). The back layer is drawn before the items and
		// the front layer after, so items appear between them.
		if (jumpIdx >= 0) {
			g.drawImage(pegImages[0], (132 - pegImages[0].getWidth()) / 2 + panelOffset, 140 + jumpOffsets[jumpIdx], 20);
		} else if (jumpIdx < 0) {
			g.drawImage(pegImages[0], (132 - pegImages[0].getWidth()) / 2 + panelOffset, 140 + wobbleOffsets[-jumpIdx], 20);
		}

		for (int i = pops.size(); i-- > 0;) {
			final long[] pop = (long[]) pops.elementAt(i);
			final int currentTime = (int) (System.currentTimeMillis() - pop[2]);
			// Falls as t squared / 20000: 50 px after 1 s, and the catch line y = 150 is reached
			// after about 1.73 s.
			final int drawY = currentTime * currentTime / 2 / 10000 - 10 + 10;

			// The catch test runs only on the frame the item crosses y = 150 and needs it within
			// 15 px of the paddle centre 66 + panelOffset. A gem adds 40 tension and starts a
			// wobble; a coin adds 1 tension, scores 5 times the bet multiplier and starts a
			// bounce.
			if (pop[3] <= 150 && drawY >= 150) {
				final int dx = Math.abs(panelOffset + 66 - (int) pop[1]);
				final int hitBox = 15;
				if (dx < hitBox) {
					if (pop[0] == 1) {
						tension += 40;
						jumpIdx = -(wobbleOffsets.length - 1);
					} else {
						tension++;
						roundScore += GameCanvas.betMultipliers[this.betLevel] * 5;
						jumpIdx = jumpOffsets.length - 1;
					}
					pops.removeElementAt(i);
					continue;
				}
			}

			pop[3] = drawY;

			if (drawY > 176) {
				pops.removeElementAt(i);
				continue;
			}

			if (pop[0] == 0) {
				final int frameCount = 100;
				// Each coin's four-frame spin is offset by its index so coins do not turn in step.
				final int frameIdx = (elapsed[0] + i * 120) / frameCount % 4;
				g.setClip((int) pop[1] - 5, drawY - 5, 10, 10);
				// The strip holds 10 px frames; the 10 by 10 clip shows the one at frameIdx.
				g.drawImage(cursorImage, (int) pop[1] - 5 - frameIdx * 10, drawY - 5, 20);
				continue;
			}
			g.setClip(0, 0, 132, 176);
			g.drawImage(gemImage, (int) pop[1] - gemImage.getWidth() / 2, drawY - gemImage.getHeight() / 2, 20);
		}

		g.setClip(0, 0, 132, 176);

		g.drawImage(pegImages[2], (132 - pegImages[2].getWidth()) / 2 + panelOffset, 165, 20);

		if (jumpIdx >= 0) {
			g.drawImage(pegImages[1], (132 - pegImages[0].getWidth()) / 2 + panelOffset, 140 + jumpOffsets[jumpIdx], 20);
		} else if (jumpIdx < 0) {
			g.drawImage(pegImages[1], (132 - pegImages[0].getWidth()) / 2 + panelOffset, 140 + wobbleOffsets[-jumpIdx], 20);
		}

		// The bounce or wobble steps one entry towards rest per frame.
		if (jumpIdx > 0) {
			jumpIdx--;
		} else if (jumpIdx < 0) {
			jumpIdx++;
		}

		drawHud(g, 2);
	}

	/**
	 * Result screen of the catching game: shows the paddle and the score panel, then returns to the main menu.
	 * @param g the graphics
	 */
	private void drawResult(Graphics g) {
		final int timeMs = 100;
		// A press 100 ms into the screen ends it early.
		if (keyState == 1 && elapsed[0] > timeMs) {
			setState(4);
			return;
		}

		drawBackground(g);
		int panelOffset = offset / 10000;
		// The paddle layers are drawn lower than during play, partly below the screen.
		g.drawImage(pegImages[2], (132 - pegImages[2].getWidth()) / 2 + panelOffset, 210, 20);
		g.drawImage(pegImages[0], (132 - pegImages[0].getWidth()) / 2 + panelOffset, 175, 20);
		g.drawImage(pegImages[1], (132 - pegImages[0].getWidth()) / 2 + panelOffset, 175, 20);
		// The score panel shows from 250 to 2750 ms and the screen returns to the main menu after
		// 3000 ms.
		if (elapsed[0] > 250 && elapsed[0] < 2750) {
			drawPanel(g, 66, 56);
		}
		else if (elapsed[0] > 3000) {
			setState(4);
			return;
		}
		drawHud(g, 2);
	}

	/**
	 * Result screen of the throwing game: shows the remaining pins and the score panel, then returns to the main menu.
	 * @param g the graphics
	 */
	private void drawQuiz(Graphics g) {
		final int timeMs = 100;
		if (keyState == 1 && elapsed[0] > timeMs) {
			setState(4);
			return;
		}

		drawBackground(g);

		for (int i = pins.size(); i-- > 0;) {
			final int[] pin = (int[]) pins.elementAt(i);
			g.drawImage(pinImages[1], pin[0], pin[1], 3);
			g.drawImage(pinImages[0], pin[0], pin[1], 3);
		}

		if (elapsed[0] > 250 && elapsed[0] < 2750) {
			drawPanel(g, 66, 56);
		}
		else if (elapsed[0] > 3000) {
			setState(4);
			return;
		}
		drawHud(g, 1);
	}

	/**
	 * Gets the triangle wave value for the given position.
	 * @param x the function parameter
	 * @param amplitude the function amplitude, also half of the period
	 * @return amplitude - Math.abs(x % (amplitude * 2) - amplitude)
	 */
	public static final int triangle(int x, int amplitude) {
		// With amplitude 3, x from 0 to 6 gives 0, 1, 2, 3, 2, 1, 0. A negative x keeps a negative
		// remainder, so x = -1 gives -1.
		return amplitude - Math.abs(x % (amplitude * 2) - amplitude);
	}

	/**
	 * Throwing game: a ball swings on an arc, the fire key throws it and pins hit by it add their value to the score.
	 * @param g the graphics
	 */
	private void drawPuzzle(Graphics g) {
		int y;
		int x;

		drawBackground(g);

		// The bar fills over 30 s, as in the catching game.
		if (elapsed[0] < 30000) {
			barFill = elapsed[0] * progressBar.getHeight() / 30000;
		} else {
			barFill = progressBar.getHeight();
		}

		x = -10;
		y = -10;
		int moveRawX = -10;
		int moveRawY = -10;
		boolean xBased = false;
		// While swinging, the angle first grows one step per 10 ms for half a table length, then
		// swings back and forth through triangle between half a table and one and a half tables.
		// flip mirrors it to twice the table length minus the angle.
		if (phase == 0) {
			int angle;
			if (elapsed[1] / 10 < GameCanvas.sinTable.length / 2) {
				angle = elapsed[1] / 10;
				xBased = true;
			} else {
				angle = triangle(elapsed[1] / 10 - GameCanvas.sinTable.length / 2, GameCanvas.sinTable.length)
						+ GameCanvas.sinTable.length / 2;
			}
			if (flip) angle = GameCanvas.sinTable.length * 2 - angle;

			// Ball position on a 26 px arm around the swing centre.
			x = GameCanvas.sine(angle) * 26 / GameCanvas.sinPeriod;
			y = GameCanvas.cosine(angle) * 26 / GameCanvas.sinPeriod;

			// Fire is taken only after the first sweep and only on a fresh press.
			if (lastKey != 0 && elapsed[1] / 10 > GameCanvas.sinTable.length / 2 &&
					gameAction == FIRE && keyState == 1) {
				// The ball leaves along the arm's direction at 100 times that direction per
				// second, with position and velocity kept scaled by sinPeriod.
				startPos[0] = x * GameCanvas.sinPeriod;
				startPos[1] = y * GameCanvas.sinPeriod;
				dragVel[0] = 100 * GameCanvas.sine(angle);
				dragVel[1] = 100 * GameCanvas.cosine(angle);
				phase = 1;
			}
		} else if (phase == 1) {
			// moveRaw holds the position before this frame's step, used for the swept hit test.
			moveRawX = startPos[0] / GameCanvas.sinPeriod;
			moveRawY = startPos[1] / GameCanvas.sinPeriod;
			startPos[0] += dragVel[0] * delta[1] / 1000;
			startPos[1] += dragVel[1] * delta[1] / 1000;
			x = startPos[0] / GameCanvas.sinPeriod;
			y = startPos[1] / GameCanvas.sinPeriod;

			// A ball that leaves through the bottom or a side is a miss; the swing restarts
			// mirrored.
			if (y > 176 || x < -66 || x > 66) {
				flip = !flip;
				phase = 0;
				resetTimers(1);
			}
		}
		// Moves the swing centre to screen x 66 and 2 px above the top edge.
		x += 66;
		y -= 2;
		moveRawX += 66;
		moveRawY -= 2;

		if (phase < 2) {
			// Two passes, so the back layer of every pin lies under the front layer of every pin.
			for (int i = pins.size(); i-- > 0;) {
				final int[] pin = (int[]) pins.elementAt(i);
				g.drawImage(pinImages[0], pin[0], pin[1], 3);
			}
			for (int i = pins.size(); i-- > 0;) {
				final int[] pin = (int[]) pins.elementAt(i);
				g.drawImage(pinImages[1], pin[0], pin[1], 3);
				if (phase == 1) {
					final int hitLine = pin[1] - pinImages[0].getHeight() / 4;
					final int hitBoxFactor = pinImages[0].getWidth() * 3 / 8;
					// A hit needs the ball to cross the pin's hit line, a quarter of the pin
					// height above its centre, between the last frame and this one, with either
					// position within 3/8 of the pin width sideways.
					if ((y >= hitLine && moveRawY <= hitLine)
							&& (Math.abs(x - pin[0]) < hitBoxFactor || Math.abs(moveRawX - pin[0]) < hitBoxFactor)) {
						roundScore += pin[2];
						jumpIdx = jumpOffsets.length - 1;
						phase = 2;
						pickIndex = i;
						resetTimers(1);
					}
				}
			}
			if (phase == 1) {
				final int frameIdx = elapsed[1] / 50 % 4;

				g.setClip(x - 5, y - 5, 10, 10);
				g.drawImage(cursorImage, x - frameIdx * 10 - 5, y - 5, 20);

				g.setClip(0, 0, 132, 176);
			}
		} else {
			// The hit pin bounces, then blinks while its value rises, and is removed after 2 s;
			// other pins stay still.
			for (int i = pins.size(); i-- > 0;) {
				final int[] pin = (int[]) pins.elementAt(i);
				if (i == pickIndex) {
					if (elapsed[1] > 2000) {
						flip = !flip;
						pins.removeElementAt(pickIndex);
						phase = 0;
						resetTimers(1);
						continue;
					}

					if (jumpIdx > 0) {
						final int jumpY = jumpOffsets[jumpIdx--];
						g.drawImage(pinImages[0], pin[0], pin[1] + jumpY, 3);
						g.drawImage(pinImages[1], pin[0], pin[1] + jumpY, 3);
					} else if (elapsed[1] < 1500) {
						final int fallingSpeed = 100;
						// The value rises 100 px per 1250 ms, 40 px after 500 ms, and shows for
						// the first 750 ms.
						final int oy = pin[1] - fallingSpeed * elapsed[1] / 1250;
						// Steady for 500 ms, then shown only in the second half of each 500 ms.
						if (elapsed[1] < 500 || elapsed[1] % 500 > 250) {
							g.drawImage(pinImages[0], pin[0], pin[1], 3);
							g.drawImage(pinImages[1], pin[0], pin[1], 3);
						}

						if (elapsed[1] < 750) {
							drawDigits(g, pin[2], pin[0], oy);
						}
						g.setClip(0, 0, 132, 176);
					}
				} else {
					g.drawImage(pinImages[0], pin[0], pin[1], 3);
					g.drawImage(pinImages[1], pin[0], pin[1], 3);
				}
			}
		}

		drawHud(g, 1);

		if (phase == 0) {
			final int frameIdx = xBased ? 2 : elapsed[1] / 50 % 4;
			g.setClip(x - 5, y - 5, 10, 10);
			g.drawImage(cursorImage, x - frameIdx * 10 - 5, y - 5, 20);
			g.setClip(0, 0, 132, 176);
		}

		// An empty board ends the game at once; otherwise the time limit ends it only while no hit
		// pin is being shown.
		if (pins.size() == 0) {
			setState(17);
			return;
		}

		if (elapsed[0] > 30000 || pins.size() == 0) {
			if (phase != 2)
				setState(17);
		}
	}

	/**
	 * Result screen of the coin choice: reveals the chosen coin with its value, shows the score panel and returns to the main menu.
	 * @param g the graphics
	 */
	private void drawWait(Graphics g) {
		final int timeMs = 100;
		if (keyState == 1 && elapsed[0] > timeMs) {
			setState(4);
			return;
		}

		drawBackground(g);

		g.drawImage(this.banner, (132 - this.banner.getWidth()) / 2, 111, 20);
		for (int i = 3; i-- > 0;) {
			if (i == choice) {
				// The chosen coin shows image 2 if it won; when the 5 s ran out in drawSpin,
				// roundScore stays 0 and image 1 is shown.
				g.drawImage(coinImages[(roundScore > 0 ? 2 : 1)], 66 + (i - 1) * 40, 117, 3);
			} else {
				g.drawImage(coinImages[0], 66 + (i - 1) * 40, 117, 3);
			}
		}
		if (elapsed[0] < 500 && roundScore > 0) {
			final int lamp = 50;
			final int startPower = 100;
			// This value is passed as the y coordinate, so the won amount rises from y 100 to y 50
			// during the first 500 ms.
			final int alpha = startPower - lamp * elapsed[0] / 500;
			drawDigits(g, roundScore, 66 + (choice - 1) * 40, alpha);
		}
		else if (elapsed[0] > 1000 && elapsed[0] < 3000) {
			drawPanel(g, 66, 56);
		}
		else if (elapsed[0] >= 3000) {
			setState(4);
			return;
		}

		drawHud(g, 0);
	}

	/**
	 * Coin choice: left/right select one of three coins, fire picks it; after 5 seconds the current coin is taken.
	 * @param g the graphics
	 */
	private void drawSpin(Graphics g) {
		if (lastKey != 0) {
			if (gameAction == FIRE && keyState == 1 && frameCounts[0] > 5) {
				// The prize is 5, 10, 15 or 20 times the bet multiplier whichever coin is chosen;
				// at betLevel 3 that is 15 to 60.
				roundScore = (Math.abs(GameCanvas.rng.nextInt()) % 4 + 1) * 5 * GameCanvas.betMultipliers[betLevel];
				setState(15);
				return;
			}
			if (gameAction == LEFT && keyState == 1) {
				// The choice stops at the outer coins instead of wrapping.
				if (choice > 0) {
					choice--;
				}
			} else if (gameAction == RIGHT && keyState == 1 && choice < 2) {
				choice++;
			}
		}

		if (elapsed[0] < 5000) {
			barFill = elapsed[0] * progressBar.getHeight() / 5000;
		} else {
			barFill = progressBar.getHeight();
		}

		drawBackground(g);

		g.drawImage(this.banner, (132 - this.banner.getWidth()) / 2, 111, 20);
		for (int i = 3; i-- > 0;) {
			if (i == choice) {
				g.drawImage(coinImages[1], 66 + (i - 1) * 40, 117, 3);
			} else {
				g.drawImage(coinImages[0], 66 + (i - 1) * 40, 117, 3);
			}
		}

		drawHud(g, 0);

		// After 5 s the current coin is taken with roundScore still 0.
		if (elapsed[0] > 5000) {
			setState(15);
		}
	}

	/**
	 * Draws one pair of marks per won stage, stacked upward in 8 px steps from y 100; the next
	 * slot shows only the half matching the sign of spinDir, so it flickers as the gamble pointer
	 * moves.
	 */
	private void drawStageMarks(Graphics g) {
		g.setClip(0, 0, 132, 176);
		for (int i = stage; i-- > 0;) {
			g.drawImage(shadeDark, 114, 108 - 8 * (i + 1), 20);
			g.drawImage(shadeLight, 120, 108 - 8 * (i + 1), 20);
		}
		g.setClip(0, 0, 132, 176);
		if (spinDir > 0) g.drawImage(shadeLight, 120, 108 - 8 * (stage + 1), 20);
		else if (spinDir < 0) g.drawImage(shadeDark, 114, 108 - 8 * (stage + 1), 20);
	}

	private void drawSpinning(Graphics g) {
		// Fire after 100 ms decides the gamble: with spinDir 0 or above the round is lost through
		// state 10, which clears roundScore; with spinDir below 0 roundScore doubles and state 11
		// shows the win.
		if (lastKey != 0 && elapsed[0] > 100) {
			if (keyState == 1) {
				if (gameAction == FIRE) {
					if (spinDir >= 0) {
						spinDir = 1;
						setState(10);
						return;
					}
					roundScore = roundScore * 2;
					setState(11);
					return;
				}
			}
		}

		drawFrame(g);
		drawPanel(g, 57, 64);
		drawStageMarks(g);

		g.drawImage(lamp, 112, 47, 20);

		// spinDir moves one step towards 0 per frame and restarts with a size of 1 to 5 of the
		// opposite sign when it gets there: -2, -1, then for example +3, +2, +1 and a new negative
		// value, so it never stays at 0.
		boolean neg = spinDir < 0;
		spinDir += neg ? +1 : -1;
		if (spinDir == 0) {
			spinDir = Math.abs(GameCanvas.rng.nextInt() % 5) + 1;
			spinDir = neg ? (+spinDir) : (-spinDir);
		}

	}

	private void drawReveal(Graphics g) {
		// The payouts of the active lines are added only while roundScore is 0, as after a spin; a
		// score from a won gamble is kept as it is.
		if (roundScore == 0) {
			for (int i = GameCanvas.lineCounts[lineLevel]; i-- > 0;) {
				roundScore += payouts[i] * GameCanvas.betMultipliers[betLevel];
				renderBuffer(roundScore);
			}
		}

		if (lastKey != 0 && elapsed[0] > 100) {
			if ((gameAction == UP || gameAction == LEFT
					|| gameAction == DOWN || gameAction == RIGHT)
					&& keyState == 1) {
				// Any direction key switches between the two choices and the start button
				// animation that goes with them.
				if (swap) {
					faceFrames = idleFrames;
				} else {
					faceFrames = winFrames;
				}
				swap = !swap;
			} else if (isFiring()) {
				if (!swap) {
					setState(4);
					return;
				}
				setState(13);
				return;
			}
		}

		drawFrame(g);

		if (elapsed[0] % 500 > 250) {
			g.drawImage(lamp, 112, 47, 20);
		}
		drawStageMarks(g);

		// triangle gives 0, 1, 2, 3, 2, 1 in steps of 100 ms, picking a frame of the four-step
		// blend.
		int phase = triangle(elapsed[0] * 4 / 400, 3);
		if (!swap) {
			g.drawImage(flipAFrames[phase], 32, 92, 3);
			g.drawImage(flipB[0], 82, 92, 3);
		} else {
			g.drawImage(flipBFrames[phase], 82, 92, 3);
			g.drawImage(flipA[0], 32, 92, 3);
		}

		drawPanel(g, 57, 64);
	}

	private void drawSelect(Graphics g) {
		// Ends on fire after 5 frames or after 2.75 s. A non-zero spinDir means this screen
		// follows a won gamble, which adds a stage; more than 4 stages ends the round in state 20.
		// Otherwise a bonus symbol starts its mini-game and anything else goes to the reveal
		// screen.
		boolean done = false;
		if (lastKey != 0 && frameCounts[0] > 5 && isFiring()) {
			done = true;
		}
		if (elapsed[0] > 2750) {
			done = true;
		}
		if (done) {
			if (spinDir != 0) {
				spinDir = 0;
				stage++;
			}
			if (stage > 4) {
				setState(20);
				return;
			}
			if (winMask == 256) {
				setState(14);
				return;
			}
			if (winMask == 512) {
				setState(16);
				return;
			}
			if (winMask == 1024) {
				setState(18);
				return;
			}
			setState(12);
			return;
		}
		drawFrame(g);
		drawStageMarks(g);
		// For the first 2.25 s the result image blinks every 250 ms during the first second and
		// then stays; after a won gamble stageImage is drawn over winImage.
		if (elapsed[0] < 2250) {
			if (spinDir != 0) {
				g.drawImage(winImage, 32, 52, 20);
			}
			if ((elapsed[0] - 250) % 500 > 250 || elapsed[0] > 1000) {
				if (spinDir != 0) {
					g.drawImage(stageImage, 32, 52, 20);
					return;
				}
				if (winMask == 256) {
					g.drawImage(winFaces[0], 32, 52, 20);
					return;
				}
				if (winMask == 512) {
					g.drawImage(winFaces[1], 32, 52, 20);
					return;
				}
				if (winMask == 1024) {
					g.drawImage(winFaces[2], 32, 52, 20);
					return;
				}
				g.drawImage(winImage, 32, 52, 20);
			}
		}
	}

	private void drawFrame(Graphics g) {
		// The static background, light bar, buttons and numbers are drawn only on a repaint
		// request; every frame then redraws the reel picture, the buttons and the header strip.
		if (repaintNeeded) {
			g.drawImage(background, 0, 0, 20);
			g.drawImage(cornerGlow, 132, 176, 40);
			g.drawImage(indicatorImages[indicatorImages.length - 1], 19, 130, 20);
			drawLightBar(g, 20);
			drawAllButtons(g);
			drawNumber(g, bet, 2, 120, 38, 0);
			drawNumber(g, coins, 6, 76, 38, 0);
			repaintNeeded = false;
		}
		g.setClip(0, 0, 132, 176);
		g.drawImage(blurBuffer, 6, 46, 20);
		drawMenuButtons(g, true);
		// Redraws the header strip between x 21 and 156 and the top 23 rows, then the character
		// over it; states 9, 11 and 20 use pose, others bgIndex, and the frame advances every
		// second paint.
		g.setClip(21, 0, 135, 23);
		g.drawImage(background, 0, 0, 20);
		if (state != 9 && state != 20 && state != 11) {
			drawCharacter(g, bgIndex, frameCounts[0] / 2 % Tables.FRAME_COUNTS[bgIndex]);
			return;
		}
		drawCharacter(g, pose, frameCounts[0] / 2 % Tables.FRAME_COUNTS[pose]);
	}

	/**
	 * Darkens the reel area in the blur buffer to half brightness and frames it.
	 */
	private void dimBuffer() {
		blurGraphics.setClip(0, 0, 103, 65);
		int[] argb = new int[103 * 65];
		blurBuffer.getRGB(argb, 0, 103, 0, 0, 103, 65);
		for (int i = argb.length; i-- > 0;) {
			// Masking with 0xfefefe clears each channel's low bit so the shift cannot carry into
			// the next channel: 0x80FF40 becomes 0x407F20. The alpha byte is dropped, which
			// drawRGB ignores since processAlpha is false.
			argb[i] = (argb[i] & 0xfefefe) >> 1;
		}
		blurGraphics.drawRGB(argb, 0, 103, 0, 0, 103, 65, false);
		blurGraphics.setColor(15243533);
		blurGraphics.drawRect(0, 1, 102, 63);
	}

	/**
	 * After a line win the winning lines flash for 1 s over the reels, then the dimmed picture and
	 * the win screen follow; fire jumps straight to the reveal screen.
	 */
	private void drawCountdown(Graphics g) {
		if (lastKey != 0 && frameCounts[0] > 5 && isFiring()) {
			dimBuffer();
			setState(12);
		}
		drawFrame(g);
		if (elapsed[0] < 1000) {
			for (int i = GameCanvas.lineCounts[lineLevel]; i-- > 0;) {
				if (elapsed[0] % 500 > 250 && payouts[i] > 0) {
					drawPinLine(g, i);
				}
			}
			return;
		}
		dimBuffer();
		setState(11);
	}

	/**
	 * Shown after a spin without a win or a lost gamble: the game-over image blinks and then
	 * stays, and the screen returns to the main menu on fire after 5 frames or after 2.5 s.
	 */
	private void drawCheer(Graphics g) {
		if (lastKey != 0 && frameCounts[0] > 5 && isFiring()) {
			setState(4);
			return;
		}
		if (elapsed[0] > 2500) {
			setState(4);
			return;
		}
		drawFrame(g);
		drawStageMarks(g);
		if ((elapsed[0] - 250) % 500 > 250 || elapsed[0] > 1000) {
			g.drawImage(gameOverFace, 32, 52, 20);
		}
	}

	/**
	 * Evaluates the stopped reels and returns true on a bonus symbol or any paying line.
	 * roundScore, stage, spinDir and winMask are reset first, and a bonus returns before any
	 * payline is read.
	 */
	private boolean rollReels() {
		boolean wins = false;
		roundScore = 0;
		stage = 0;
		spinDir = 0;
		winMask = 0;

		// a bonus symbol anywhere in the visible window of the middle reel starts a bonus game
		int p = (reels[2] / symbolHeight - 1 + GameCanvas.reelStrips[2].length) % GameCanvas.reelStrips[2].length;
		// p is the centre strip index minus one, wrapped; the loop checks p, p + 1 and p + 2, the
		// three visible rows.
		for (int i = 0; i < 3; ++i) {
			int c = (p + i) % GameCanvas.reelStrips[2].length;
			// 1792 is 0x700. symbolBits maps symbols 8, 9 and 10 to 0x100, 0x200 and 0x400, so only
			// those three symbols match, and winMask keeps the single bit that later picks the
			// mini-game.
			if ((GameCanvas.symbolBits[GameCanvas.reelStrips[2][c]] & 1792) > 0) {
				winMask = GameCanvas.symbolBits[GameCanvas.reelStrips[2][c]];
				return true;
			}
		}

		int[] reelsSymbs = new int[5];

		// lineCounts gives the number of active lines per line level (1, 3, 5 or 9). paylines gives
		// each line's row offset on each reel.
		for (int i = GameCanvas.lineCounts[lineLevel]; i-- > 0;) {
			this.payouts[i] = 0;

			for (int j = GameCanvas.paylines[i].length; j-- > 0;) {
				// Strip index of reel j on this line: the centre index plus the line's row offset,
				// wrapped around the strip.
				int n = (reels[j] / symbolHeight + GameCanvas.paylines[i][j] + GameCanvas.reelStrips[j].length) % GameCanvas.reelStrips[j].length;
				reelsSymbs[j] = GameCanvas.reelStrips[j][n];
			}

			// The first matching row of payTable pays, so five-of-a-kind rows must come before
			// four and three. Columns 0 to 4 are bit masks per reel and column 5 is the payout.
			// 65535 accepts any symbol. Masks such as 129 (0x80 | 0x01) also accept symbol 7,
			// whose bit is 0x80. Worked example: symbols 6,6,6,2,5 have bits 1,1,1,0x10,4. Rows 0
			// and 1 fail on reel 3, and row 2 {1,129,129,65535,65535} pays 5.
			for (int t = 0; t < GameCanvas.payTable.length; ++t) {
				boolean win = true;
				for (int j = GameCanvas.paylines[i].length; j-- > 0;) {
					if ((GameCanvas.payTable[t][j] & GameCanvas.symbolBits[reelsSymbs[j]]) == 0) {
						win = false;
						break;
					}
				}
				if (win) {
					wins = true;
					this.payouts[i] = GameCanvas.payTable[t][5];
					break;
				}
			}
		}
		return wins;
	}

	/**
	 * State 6 confirms the stake before a spin: it flashes the active lines for 1 s, blinks the
	 * bet for 750 ms, takes pendingCoins from coins a quarter per frame, then picks the stop
	 * targets and starts the reels. A level still at 0 is raised to 1 first, and fire skips the
	 * two confirmations.
	 */
	private void drawSpinResult(Graphics g) {
		g.drawImage(background, 0, 0, 20);
		g.drawImage(cornerGlow, 132, 176, 40);
		g.drawImage(indicatorImages[indicatorImages.length - 1], 19, 130, 20);
		drawLightBar(g, 20);
		drawAllButtons(g);
		g.drawImage(blurBuffer, 6, 46, 20);
		drawNumber(g, coins, 6, 76, 38, 0);
		// fire skips the line and bet confirmation and pays the bet at once
		if (lastKey != 0 && isFiring()) {
			if (!lineDone) {
				if (lineLevel == 0) {
					lineLevel = 1;
					bet = GameCanvas.lineCounts[lineLevel] * GameCanvas.betMultipliers[1];
					pendingCoins = bet;
				}
				resetTimers(1);
				lineDone = true;
			}
			if (!spinDone) {
				if (betLevel == 0) {
					betLevel = 1;
					bet = GameCanvas.lineCounts[lineLevel] * GameCanvas.betMultipliers[betLevel];
					pendingCoins = bet;
				}
				resetTimers(1);
				spinDone = true;
			}
			if (pendingCoins > 0) {
				coins -= pendingCoins;
				pendingCoins = 0;
			}
		}
		if (!lineDone) {
			if (lineLevel == 0) {
				lineLevel = 1;
				bet = GameCanvas.lineCounts[lineLevel] * GameCanvas.betMultipliers[1];
				pendingCoins = bet;
			}
			if (elapsed[1] < 1000) {
				if (elapsed[1] % 500 > 250) {
					for (int i = GameCanvas.lineCounts[lineLevel]; i-- > 0;) {
						drawPinLine(g, i);
					}
				}
				drawNumber(g, bet, 2, 120, 38, 0);
				return;
			}
			resetTimers(1);
			lineDone = true;
			return;
		}
		if (spinDone) {
			if (pendingCoins > 0) {
				// A stake of 9 is taken as 2, 1, 1, 1, 1 and 3 over six frames; once fewer than 4
				// remain the rest goes at once.
				int progress = pendingCoins / 4;
				if (progress == 0) {
					progress = pendingCoins;
				}
				coins -= progress;
				pendingCoins -= progress;
				return;
			}
			drawNumber(g, bet, 2, 120, 38, 0);
			for (int i = 5; i-- > 0;) {
				// The target is a random strip index from 0 to 63 times the row pitch.
				reelTarget[i] = Math.abs(GameCanvas.rng.nextInt() % 64) * symbolHeight;
				if (i == 2 && spinCooldown > 0) {
					// while the cooldown runs the middle reel may not stop on a bonus symbol
					while (true) {
						// Same three-row window test as rollReels; a new target is drawn until no
						// bonus symbol is in view.
						int p = (reelTarget[i] / symbolHeight - 1 + 64) % 64;
						boolean bonus = false;
						for (int j = 0; j < 3; j++) {
							int c = (p + j) % GameCanvas.reelStrips[2].length;
							if ((GameCanvas.symbolBits[GameCanvas.reelStrips[2][c]] & 1792) > 0) {
								bonus = true;
							}
						}
						if (!bonus) {
							break;
						}
						reelTarget[i] = Math.abs(GameCanvas.rng.nextInt() % 64) * symbolHeight;
					}
				}
				// Starts one pixel behind the current position, wrapping by adding stripHeight - 1.
				// The bounce table is then read from index 5 down.
				reelStart[i] = reels[i] = (reels[i] + stripHeight - 1) % stripHeight;
				reelBounce[i] = 5;
			}
			setState(5);
			return;
		}
		if (betLevel == 0) {
			betLevel = 1;
			bet = GameCanvas.lineCounts[lineLevel] * GameCanvas.betMultipliers[betLevel];
			pendingCoins = bet;
		}
		if (elapsed[1] >= 750) {
			resetTimers(1);
			spinDone = true;
			return;
		}
		if (elapsed[1] % 500 > 250) {
			drawNumber(g, bet, 2, 120, 38, 0);
			return;
		}
	}

	/**
	 * State 5 moves each reel by a fixed timetable and stops all reels on fire or after 7.4 s.
	 */
	private void drawReelSpin(Graphics g) {
		boolean stop = false;
		if (lastKey != 0 && isFiring()) {
			stop = true;
		}
		for (int i = 5; i-- > 0;) {
			if (elapsed[0] < 3200) {
				// the reels start one after another and speed up
				if (i * 100 + 200 < elapsed[0]) {
					// Reel i starts at 200 + 100 * i ms and travels t squared / 3000 px, reaching
					// 963 px at t = 1700; from there it runs at 1700 / 1500 px per ms, the speed
					// the curve has at 1700 (2 * 1700 / 3000). Blur level 1 starts after 566 ms
					// and level 2 after 1275 ms.
					int t = elapsed[0] - i * 100 - 200;
					if (t < 1700) {
						reels[i] = (reelStart[i] + t * t / 3000) % stripHeight;
						if (t > 566) {
							reelBlur[i] = 1;
						}
						if (t > 1275) {
							reelBlur[i] = 2;
						}
						continue;
					}
					reels[i] = (reelStart[i] + 963 + (t - 1700) * 1700 / 1500) % stripHeight;
				}
				continue;
			}
			if (elapsed[0] < 7400) {
				// the reels slow down onto their targets and bounce there
				int t = 4900 - elapsed[0] + i * 500;
				// From 3.2 s each reel counts down t = 4900 - elapsed + 500 * i and sits t squared
				// / 3000 px behind its target plus 15. It stops once 4900 - elapsed is at most 150
				// - 500 * i, at 4750 ms for reel 0 and 6750 ms for reel 4, and then plays the
				// bounce.
				if (4900 - elapsed[0] > -i * 500 + 150) {
					reels[i] = (stripHeight - t * t / 3000 % stripHeight + reelTarget[i] + 15) % stripHeight;
					// The blur checks run from highest to lowest level, so the lowest matching one
					// wins: 0 when less than 850 remains.
					if (t < 1416) {
						reelBlur[i] = 2;
					}
					if (t < 1275) {
						reelBlur[i] = 1;
					}
					if (t < 850) {
						reelBlur[i] = 0;
					}
					continue;
				}
				reels[i] = reelTarget[i] + bounceOffsets[reelBounce[i]];
				if (reelBounce[i] > 0) {
					reelBounce[i]--;
				}
				reelBlur[i] = 0;
				continue;
			}
			// After 7.4 s the spin ends.
			stop = true;
		}
		// On a repaint request the static parts and the reel window background in blurBuffer are
		// drawn again.
		if (repaintNeeded) {
			g.drawImage(background, 0, 0, 20);
			g.drawImage(cornerGlow, 132, 176, 40);
			g.drawImage(indicatorImages[indicatorImages.length - 1], 19, 130, 20);
			drawLightBar(g, 20);
			drawAllButtons(g);
			drawNumber(g, bet, 2, 120, 38, 0);
			drawNumber(g, coins, 6, 76, 38, 0);
			blurGraphics.drawImage(background, -6, -46, 20);
			repaintNeeded = false;
		}
		drawFrame(g);
		drawReel(g);
		if (state != 9 && state != 20 && state != 11) {
			drawCharacter(g, bgIndex, frameCounts[0] / 2 % Tables.FRAME_COUNTS[bgIndex]);
		} else {
			drawCharacter(g, pose, frameCounts[0] / 2 % Tables.FRAME_COUNTS[pose]);
		}
		if (stop) {
			// Stopping snaps every reel to its target, clears both confirmations for the next
			// spin, draws the final reels into blurBuffer and scores them: a bonus sets a 10-spin
			// cooldown and goes to the dimmed win screen, a line win to state 9 and no win to
			// state 10.
			for (int i = 5; i-- > 0;) {
				reelBlur[i] = 0;
				reels[i] = reelTarget[i];
			}
			spinDone = false;
			lineDone = false;
			Music.stop();
			blurGraphics.drawImage(background, -6, -46, 20);
			drawReels(blurGraphics, -6, 2);
			if (rollReels()) {
				if (winMask != 0) {
					spinCooldown = 10;
					dimBuffer();
					setState(11);
					return;
				}
				setState(9);
				return;
			}
			dimBuffer();
			setState(10);
			return;
		}
	}

	private void drawAllButtons(Graphics g) {
		drawMenuButtons(g, true);
	}

	/**
	 * Draws the menu buttons with their current states.
	 * @param g the graphics
	 * @param drawAll if true draws all buttons, otherwise only the selected one
	 */
	private void drawMenuButtons(Graphics g, boolean drawAll) {
		g.setClip(0, 0, 132, 176);
		for (int i = 9; i-- > 0;) {
			if (!drawAll) {
				if (i != menuIndex) {
					continue;
				}
			}
			// buttonState is 1 when selected, 2 while fire is held on it, 3 for the current line
			// or bet choice unless pressed, and 4 for every button but start outside the main
			// menu.
			int buttonState = 0;
			if (menuIndex == i) {
				buttonState = 1;
				if (lastKey != 0 && gameAction == FIRE && !keyUp && keyState == 2) {
					buttonState = 2;
				}
			}
			// Bet buttons 5 to 8 stand for betLevel 1 to 4 and line buttons 0 to 3 for lineLevel 1
			// to 4; the start button matches neither, so it stays within states 0 to 2, the three
			// images it has.
			int lit = betLevel > 0 ? betLevel + 4 : -1;
			if (lit == i) {
				if (buttonState != 2) buttonState = 3;
			}
			if (lineLevel - 1 == i) {
				if (buttonState != 2) buttonState = 3;
			}
			int btnIdx = i;
			// The start button uses entry 9 on the main menu and in states 12 and 13, entry 4
			// elsewhere.
			if (i == 4) {
				if (GameCanvas.this.state == 4
						|| GameCanvas.this.state == 12
						|| GameCanvas.this.state == 13) {
					btnIdx = 9;
				} else {
					btnIdx = 4;
				}
			} else {
				if (GameCanvas.this.state != 4) {
					buttonState = 4;
				}
			}
			// The selected, unpressed button plays faceFrames, stepping 0, 1, 2, 3, 2, 1 every 100
			// ms.
			if (i == menuIndex && buttonState != 2) {
				int phase = triangle(elapsed[0] * 4 / 400, 3);
				g.drawImage(faceFrames[phase], buttonPos[i][0], buttonPos[i][1], 20);
			} else {
				g.drawImage(buttonStates[btnIdx][buttonState], buttonPos[i][0], buttonPos[i][1], 20);
			}
		}
	}

	/**
	 * Draws one header sprite track at tick idx from popSprite, a row of square frames. The centre
	 * sprite plays frames 0 to 3 and back to 0 from tick track[2], hidden before it and after six
	 * ticks; tick 8 with start 3 is step 5, frame 1. Each further triple draws frame 3 at its
	 * offset only on its own tick.
	 */
	private void drawSprite(Graphics g, int[] track, int idx) {
		int spriteSize = this.popSprite.getHeight();
		int px = track[0];
		int py = track[1];
		int j = -1;
		int i = -1;
		if ((i = track[2]) >= 0) {
			if ((j = (idx - i > 3 ? 6 - (idx - i) : idx - i)) >= 0) {
				g.setClip(px - spriteSize / 2, py - spriteSize / 2, spriteSize, spriteSize);
				g.drawImage(this.popSprite, px - spriteSize / 2 - j * spriteSize, py - spriteSize / 2, 20);
			}
		}
		for (int ii = track.length / 3; ii-- > 1;) {
			int nx = track[ii * 3 + 0];
			int ny = track[ii * 3 + 1];
			if (idx == track[ii * 3 + 2]) {
				g.setClip(px + nx - spriteSize / 2, py + ny - spriteSize / 2, spriteSize, spriteSize);
				g.drawImage(this.popSprite, px + nx - spriteSize / 2 - spriteSize * 3, py + ny - spriteSize / 2, 20);
			}
		}


	}

	/**
	 * Draws the character in the header: applies the animation keyframes up to the given frame and draws the segments in their current state.
	 * @param g the graphics
	 * @param animation the animation index
	 * @param frame the current frame
	 */
	private void drawCharacter(Graphics g, int animation, int frame) {
		int originX = 18;
		int originY = 3;
		// Column 1 values are summed down the rows, and a row applies once that running sum is at
		// or below frame; applied rows run in order, so the latest wins. Column 0 is a segment or
		// a negative value for all segments, column 2 the mode; segments no applied row touches
		// keep the mode from earlier calls.
		for (int i = 0, currentX = 0; i < Tables.KEYFRAMES[animation].length; ++i) {
			currentX += Tables.KEYFRAMES[animation][i][1];
			if (currentX <= frame) {
				if (Tables.KEYFRAMES[animation][i][0] < 0) {
					for (int j = lineLit.length; j-- > 0; ) {
						lineLit[j] = Tables.KEYFRAMES[animation][i][2];
					}
				} else {
					lineLit[Tables.KEYFRAMES[animation][i][0]] = Tables.KEYFRAMES[animation][i][2];
				}
			}
		}
		// Each segment is a list of rectangles; the full face image is drawn clipped to each one,
		// so only that part shows, and mode 0 draws nothing there.
		for (int i = Tables.SEGMENTS.length; i-- > 0;) {
			for (int j = Tables.SEGMENTS[i].length; j-- > 0;) {
				g.setClip(originX + Tables.SEGMENTS[i][j][0], originY + Tables.SEGMENTS[i][j][1], Tables.SEGMENTS[i][j][2], Tables.SEGMENTS[i][j][3]);
				if (lineLit[i] == 1) {
					g.drawImage(faceShapes, originX, originY, 20);
				} else if (lineLit[i] == 2) {
					g.drawImage(faceShapesAlt, originX, originY, 20);
				}
			}
		}

		g.setClip(0, 0, 132, 176);
	}

	/**
	 * Draws the status area of the main menu: indicator, light bar, payout animation, sprites and the character.
	 * @param g the graphics
	 */
	private void drawStatus(Graphics g) {
		g.setClip(0, 0, 132, 176);
		// While a bet button is selected the indicator steps through its images and back every 250
		// ms: with 10 images the position k = elapsed / 250 % 20 gives image 9 - |k - 9|, from 0
		// up to 9 and back, with k = 19 giving -1, which is skipped.
		if (menuIndex > 4 && menuIndex < 9) {
			final int delay = 250;
			int idx = indicatorImages.length - 1
					- Math.abs(elapsed[0] / delay
					%
					(indicatorImages.length * 2)
					-
					(indicatorImages.length - 1));
			if (idx >= 0)
				g.drawImage(indicatorImages[idx], 19, 130, 20);
		} else {
			g.drawImage(indicatorImages[indicatorImages.length - 1], 19, 130, 20);
		}

		if (menuIndex > -1 && menuIndex < 4) {
			// A selected line button cycles through all light patterns at 250 ms each; otherwise
			// pattern 20 is shown.
			drawLightBar(g, elapsed[0] / 250 % GameCanvas.lightMasks.length);
		} else {
			drawLightBar(g, 20);
		}


		// Payout animation: on each odd step a quarter of roundScore, or all of it when under 4,
		// moves to coins. While money remains the step loops 6 to 11; once roundScore is 0 it
		// jumps to 10 or 11, plays on to 13 and then returns to 0, ending the animation.
		if (anim > 0 || roundScore > 0) {
			g.drawImage(faceCycle[anim / 2], 41, 156, 20);
			if (anim % 2 == 1 && roundScore > 0) {
				int progress = roundScore / 4;
				if (progress == 0) progress = roundScore;
				coins += progress;
				roundScore -= progress;
			}

			if (roundScore <= 0 && anim >= 3) {
				if (++anim < 11) anim = 10 + anim % 2;
				else if (anim > 13) anim = 0;
			} else {
				if (++anim > 11) anim = 6;
			}
		}


		// The two tracks run an 8 s cycle of 100 ms ticks, half a cycle apart.
		drawSprite(g, GameCanvas.popTracks[0], elapsed[0] / 100 % 80);
		drawSprite(g, GameCanvas.popTracks[1], (elapsed[0] / 100 + 40) % 80);

		// After 5 s without a key press the header plays animation 2.
		if (elapsed[2] > 5000) {
			drawCharacter(g, 2, frameCounts[0] / 2 % Tables.FRAME_COUNTS[2]);
			return;
		}
		drawCharacter(g, bgIndex, frameCounts[0] / 2 % Tables.FRAME_COUNTS[bgIndex]);
	}

	/**
	 * Draws the light bar pattern with the given index.
	 * @param g the graphics
	 * @param score the index into the light masks
	 */
	private void drawLightBar(Graphics g, int score) {
		g.setColor(0);
		// Row j starts at x 31 - j and y 119 + 2 * j with lights 2 px apart; each row uses five
		// mask bits and then skips three, so rows start at bits 0, 8 and 16.
		for (int j = 0, mask = 1; j < 3; ++j) {
			final int startX = 29 + (2 - j) * 1;
			final int startY = 119 + j * 2;

			for (int i = 0, x = startX; i < 5; ++i, x += 2, mask <<= 1) {
				if ((GameCanvas.lightMasks[score] & mask) > 0) {
					g.drawLine(x, startY, x, startY);
				}
			}
			mask <<= 3;
		}
	}

	/**
	 * Sets the coins, bet and line values to their defaults.
	 */
	public final void resetGame() {
		coins = 100;
		betLevel = 1;
		spinDone = false;
		lineLevel = 1;
		lineDone = false;
		bet = 1;
	}

	private boolean isFiring() {

		// Fire counts either as a tap released within about 200 ms of pressing or as a hold past
		// 200 ms, and then on every frame while the key stays down. Reaching exactly 0 is turned
		// into -1 so the hold is not mistaken for no press. Any other action clears the hold, and
		// each call while fire is held lowers winHold again.
		if (gameAction != FIRE) {
			winHold = 0;
			return false;
		}
		if (gameAction == FIRE && keyState == 1) {
			winHold = 200;
		} else if (gameAction == FIRE && keyState == 2 && winHold > 0) {
			winHold -= delta[0];
			if (winHold == 0) {
				winHold = -1;
			}
		}
		if (gameAction == FIRE && keyUp && winHold > 0) {
			return true;
		}
		if (winHold < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Main menu: moves the selection between the line buttons (left group), the start button and the bet buttons (right group), applies line and bet choices and starts a spin on fire.
	 * @param g the graphics
	 */
	private void drawMainMenu(Graphics g) {
		if (lastKey != 0) {
			int prevButton = menuIndex;
			// Left and right move along the buttons and pass through the start button (4); from
			// the start button they enter the line row (0 to 3) or the bet row (5 to 8) by
			// leftSide: left goes to 3 or 8, right to 0 or 5.
			if (gameAction == LEFT && keyState == 1) {
				if (menuIndex == 4 && !leftSide) {
					menuIndex = 8;
				} else if (menuIndex > 0) {
					menuIndex--;
				} else {
					menuIndex = 4;
				}
			} else if (gameAction == RIGHT && keyState == 1) {
				if (menuIndex == 4 && leftSide) {
					menuIndex = 0;
				} else if (menuIndex < 8) {
					menuIndex++;
				} else {
					menuIndex = 4;
				}
			} else if (gameAction == UP && keyState == 1) {
				// Up and down move straight between a bet button and the line button above it and
				// record the row in leftSide; the start button does not move.
				if (menuIndex >= 5) {
					leftSide = true;
					menuIndex -= 5;
				}
			} else if (gameAction == DOWN && keyState == 1) {
				if (menuIndex < 4) {
					leftSide = false;
					menuIndex += 5;
				}
			} else if ((gameAction == FIRE) && keyState == 1) {
				// Fire on start only starts the hold tracking; the spin starts below once isFiring
				// reports fire after the first 5 frames. Fire on a bet or line button chooses it
				// and recomputes bet, so betLevel 3 with 5 lines gives 3 * 5 = 15, and prevButton
				// = -1 forces the button animation to be rebuilt.
				if (menuIndex == 4) {
					isFiring();
				} else if (menuIndex > 4 && menuIndex < 9) {
					betLevel = menuIndex - 4;
					bet = betMultipliers[betLevel] * lineCounts[(lineLevel == 0 ? 1 : lineLevel)];
					spinDone = true;
					prevButton = -1;
				} else if (menuIndex > -1 && menuIndex < 4) {
					lineLevel = menuIndex + 1;
					bet = betMultipliers[(betLevel == 0 ? 1 : betLevel)] * lineCounts[lineLevel];
					lineDone = true;
					prevButton = -1;
				}
			}

			if (isFiring() && frameCounts[0] > 5 && menuIndex == 4) {
				setState(6);
				return;
			}

			if (prevButton != menuIndex) {

				// The selected button's animation blends selected to active when it is the current
				// choice and normal to selected otherwise; the start button uses winFrames.
				if (betLevel == menuIndex - 4 && menuIndex > 4 && menuIndex < 9
						|| lineLevel == menuIndex + 1 && menuIndex > -1 && menuIndex < 4) {
					faceFrames = blendFrames(buttonStates[menuIndex][1], buttonStates[menuIndex][3], 2);
				} else if (menuIndex == 4) {
					faceFrames = winFrames;
				} else {
					faceFrames = blendFrames(buttonStates[menuIndex][0], buttonStates[menuIndex][1], 2);
				}
			}
		}

		// On a repaint request the reels are drawn once into blurBuffer, which later frames copy.
		if (repaintNeeded) {
			g.setClip(0, 0, 132, 176);
			blurGraphics.drawImage(background, -6, -46, 20);
			drawReels(blurGraphics, -6, 2);
			repaintNeeded = false;
		}

		g.drawImage(background, 0, 0, 20);
		g.drawImage(cornerGlow, 132, 176, 40);
		drawAllButtons(g);
		g.drawImage(blurBuffer, 6, 46, 20);
		// A selected bet button previews the stake it would set: steady in orange when it is the
		// current choice, blinking in the normal colour otherwise.
		if (menuIndex > 4 && menuIndex < 9) {
			int shownBet = GameCanvas.betMultipliers[menuIndex - 4] * GameCanvas.lineCounts[lineLevel == 0 ? 1 : lineLevel];
			if (betLevel == menuIndex - 4) {
				drawNumber(g, shownBet, 2, 120, 38, 0x0FF8000);
			} else if (((elapsed[0] % (500)) > 250)) {
				drawNumber(g, shownBet, 2, 120, 38, 0);
			}
		} else drawNumber(g, bet, 2, 120, 38, 0);
		// A selected line button previews its lines, blinking unless they are the current choice.
		if (menuIndex > -1 && menuIndex < 4) {
			if (((elapsed[0] % (500)) > 250)
					|| lineLevel == menuIndex + 1) {
				for (int i = GameCanvas.lineCounts[menuIndex + 1]; i-- > 0;) {
					drawPinLine(g, i);
				}
			}
		}
		drawNumber(g, GameCanvas.coins, 6, 76, 38, 0);

		drawStatus(g);
	}

	/**
	 * Draws the win line with the given index over the reels.
	 * @param g the graphics
	 * @param lineIdx the line index
	 */
	private void drawPinLine(Graphics g, int lineIdx) {
		g.setClip(0, 0, 132, 176);
		final int[] lightColors = {504844, 16777215, 47848, 1173729, 12124022, 410545, 16714242, 16504654, 16711896};
		final int stroke = 2;
		g.setColor(0);

		// The first pass draws a dark outline around each segment, with end caps on flat first and
		// last segments; the second draws the line in its colour. Slanted segments get a second
		// stroke 1 px to the side so they look as thick as flat ones.
		for (int i = GameCanvas.trackPaths[lineIdx].length - 1; i-- > 0;) {
			final int x1 = GameCanvas.trackPaths[lineIdx][i][0] + 10, y1 = GameCanvas.trackPaths[lineIdx][i][1] + 56;
			final int x2 = GameCanvas.trackPaths[lineIdx][i + 1][0] + 10, y2 = GameCanvas.trackPaths[lineIdx][i + 1][1] + 56;
			if (y1 != y2) {
				if (y1 > y2) {
					g.drawLine(x1, y1 - stroke, x2 - 1, y2 - 1);
				} else {
					g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
				}
			} else {
				g.drawLine(x1, y1 - 1, x2, y2 - 1);
				if (i == 0) {
					g.drawLine(x1 - 1, y1 - 1, x1 - 1, y1 + 1);
				}
				if (i + 2 == GameCanvas.trackPaths[lineIdx].length) {
					g.drawLine(x2 + 1, y1 - 1, x2 + 1, y1 + 1);
				}
			}
			g.drawLine(x1, y1 + 1, x2, y2 + 1);
		}
		g.setColor(lightColors[lineIdx]);

		for (int i = GameCanvas.trackPaths[lineIdx].length - 1; i-- > 0;) {
			final int x1 = GameCanvas.trackPaths[lineIdx][i][0] + 10, y1 = GameCanvas.trackPaths[lineIdx][i][1] + 56;
			final int x2 = GameCanvas.trackPaths[lineIdx][i + 1][0] + 10, y2 = GameCanvas.trackPaths[lineIdx][i + 1][1] + 56;
			if (y1 > y2) {
				g.drawLine(x1, y1 - 1, x2 - 1, y2);
			} else if (y1 < y2) {
				g.drawLine(x1 + 1, y1, x2 + 1, y2);
			}
			g.drawLine(x1, y1, x2, y2);
		}
	}

	public final void renderBuffer(int num) {
		// Draws the panel and the number into a scratch image and copies its pixels into pixels;
		// drawPanel reads them, so this must run first. The arrays are allocated once, which
		// relies on the panel and digit sheet sizes staying fixed.
		Image temp = Image.createImage(this.panel.getWidth() - 12, this.digitSheet.getHeight());
		Graphics tempGraphics = temp.getGraphics();
		tempGraphics.drawImage(this.panel, temp.getWidth() / 2, temp.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		// The number's bottom edge sits on the bottom of the scratch image.
		drawDigits(tempGraphics, num, temp.getWidth() / 2, temp.getHeight());
		if (this.pixels == null) {

			this.pixels = new int[temp.getWidth() * this.digitSheet.getHeight()];
			this.shadedPixels = new int[this.pixels.length];

		}

		temp.getRGB(this.pixels, 0, temp.getWidth(), 0, 0, temp.getWidth(), this.digitSheet.getHeight());
	}

	public final void drawPanelText(Graphics g, int x, int y, int score) {
		// Draws the panel and the number straight to g, without the shimmer, with the number's
		// bottom 5 px below the centre.
		g.drawImage(this.panel, x, y, Graphics.VCENTER | Graphics.HCENTER);
		drawDigits(g, score, x, y + 5);
	}

	public final void drawPanel(Graphics g, int x, int y) {
		// The panel is drawn first and the shimmered score pixels are placed over its middle,
		// centred on x, y; drawRGB with processAlpha false makes them opaque.
		g.drawImage(this.panel, x, y, Graphics.VCENTER | Graphics.HCENTER);
		shimmerPanel();
		int w = this.panel.getWidth() - 12;
		g.drawRGB(this.shadedPixels, 0, w, x - w / 2, y - this.digitSheet.getHeight() / 2, w, this.digitSheet.getHeight(), false);
	}

	/**
	 * Copies the rendered panel pixels and brightens the gold tones along a moving diagonal stripe.
	 */
	private void shimmerPanel() {
		int w = this.panel.getWidth() - 12;
		for (int i = w; i-- > 0;) {
			for (int j = digitSheet.getHeight(); j-- > 0;) {
				// Pixels where (frame + 2w - (i + j)) % 20 is under 5 form diagonal bands 5 px
				// wide every 20 px, moving one step per frame; abs keeps negative remainders in
				// the test.
				if (Math.abs((this.frameCounts[0] + w * 2 - (i + j)) % 20) < 5) {
					int r = this.pixels[j * w + i] >> 16 & 255;
					int g = this.pixels[j * w + i] >> 8 & 255;
					int b = this.pixels[j * w + i] >> 0 & 255;
					// Only warm colours, red above green above blue, are lit by 128 per channel
					// and clamped; 200, 150, 40 becomes 255, 255, 168.
					if ((r > b) && (g > b) && (r > g)) {
						r += 128;
						g += 128;
						b += 128;
						if (r > 255) {
							r = 255;
						}
						if (g > 255) {
							g = 255;
						}
						if (b > 255) {
							b = 255;
						}
						this.shadedPixels[j * w + i] = (r << 16) + (g << 8) + b;
					} else {
						this.shadedPixels[j * w + i] = this.pixels[j * w + i];
					}
				} else {
					this.shadedPixels[j * w + i] = this.pixels[j * w + i];
				}
			}
		}
	}

	/**
	 * Counts decimal digits of a non-negative number; 0 gives 1 and 1234 gives 4.
	 */
	private int digitCount(int number) {
		int d = 1;
		while ((number / 10) > 0) {
			number /= 10;
			d++;
		}
		return d;
	}

	/**
	 * Draws number centred on originX with its bottom at originY, from the right digit leftward:
	 * each digit is a 7 px cell of digitSheet placed 9 px apart, and cell 10 is the minus sign.
	 * More than 8 digits shows 99999999. For 250, d is 3, so the digits start at originX + 6,
	 * originX - 3 and originX - 12.
	 */
	private void drawDigits(Graphics g, int number, int originX, int originY) {
		int digit;
		int i = 0;
		int ox = originX;
		int d;
		boolean negative;
		if (negative = number < 0) {
			number = -number;
		}
		if ((d = digitCount(number)) > 8) {
			d = 8;
			number = 99999999;
		}
		if (negative) {
			d++;
		}
		while ((number > 0) || i == 0) {
			digit = number % 10;
			number /= 10;
			ox = originX - 9 * i - 7 + (d * 9 / 2);
			g.setClip(ox, originY - 11, 7, 11);
			g.drawImage(this.digitSheet, ox - digit * 7, originY - 11, 20);
			i++;
		}
		if (negative) {
			ox -= 9;
			g.setClip(ox, originY - 11, 7, 11);
			g.drawImage(this.digitSheet, ox - 10 * 7, originY - 11, 20);
		}
	}

	/**
	 * Draws number right-aligned in a field of d places ending at originX, 6 px glyphs 7 px apart,
	 * and fills unused leading places with digitShadow. Negative numbers use digitRed and get a
	 * minus bar in front; a non-zero color chooses digitOrange.
	 */
	private void drawNumber(Graphics g, int number, int d, int originX, int originY, int color) {
		int digit;
		int i = 0;
		int ox = originX - 6;
		boolean negative;
		if (negative = number < 0) {
			number = -number;
		}
		int overflow;
		int timer = 0;
		// on the main menu numbers wider than their field scroll back and forth
		if ((overflow = digitCount(number) - d) > 0 && state == 4) {
			// A 7-digit number in a 6-place field gives overflow 1 and travel 300, so in each 2600
			// ms cycle it waits 1 s, slides 7 px right over 300 ms to show the cut-off leading
			// digit, waits 1 s and slides back.
			int travel = overflow * 300;
			int t;
			if ((t = elapsed[0] % ((travel + 1000) * 2)) > 2000 + travel) {
				timer = (travel - (t - 2000 - travel)) * overflow * 7 / travel;
			} else if (t > 1000 + travel) {
				timer = overflow * 7;
			} else if (t > 1000) {
				timer = (t - 1000) * overflow * 7 / travel;
			}
		}
		int width = d * 7 - 1;
		while ((number > 0) || i == 0) {
			digit = number % 10;
			number /= 10;
			ox = originX - 7 * i - 6 + timer;
			// The field clip and the cell clip together keep a scrolled digit inside the field.
			g.setClip(originX - width, originY - 8, width, 8);
			g.clipRect(ox, originY - 8, 6, 8);
			if (negative) {
				g.drawImage(this.digitRed, ox - digit * 6, originY - 8, 20);
			} else if (color == 0) {
				g.drawImage(this.digitBase, ox - digit * 6, originY - 8, 20);
			} else {
				g.drawImage(this.digitOrange, ox - digit * 6, originY - 8, 20);
			}
			i++;
		}
		if (negative) {
			d--;
		}
		while (i < d) {
			ox = originX - 7 * i - 6;
			g.setClip(ox, originY - 8, 6, 8);
			g.drawImage(this.digitShadow, ox, originY - 8, 20);
			i++;
		}
		if (negative) {
			g.setColor(0);
			ox -= 7;
			g.setClip(ox, originY - 8, 6, 8);
			g.fillRect(ox + 1, originY - 4 - 1, 4, 2);
		}
	}

	private void drawReel(Graphics g) {
		drawReels(g, 0, 48);
	}

	/**
	 * Draws the five reels with the window's left edge at 10 + panelOffsetX and its top at
	 * starting - 1, clipped to 103 by 64. Each reel draws the centre symbol and two above and
	 * below, so symbols partly in view while scrolling are covered; images are centred on their
	 * row, which keeps the taller blurred copies aligned.
	 */
	private void drawReels(Graphics g, int panelOffsetX, int starting) {
		final int ox = panelOffsetX;
		final int y0 = starting;
		final int height = symbolHeight;
		final int x[] = {8, 28, 48, 68, 88};

		g.setClip(10 + ox, starting - 1, 103, 64);
		for (int i = 5; i-- > 0;) {
			int r = reels[i] / height;
			int y = reels[i] % height;
			final int base = x[i] + ox + 9 - symbolWidth / 2;
			for (int j = 3; j-- > -2;) {
				// j counts 2 down to -2; a positive j shows an earlier strip index lower on
				// screen.
				final Image img = this.reelImages[reelBlur[i]][reelStrips[i][(r + 64 - j) % 64]];
				g.drawImage(img, base, y0 + 32 + y + j * height - img.getHeight() / 2, 20);
			}
		}
	}

	/**
	 * Reads one entry, an unsigned 16-bit length and that many bytes of image data, and counts it
	 * in loadProgress; yield lets the paint thread run between images while loading.
	 */
	public static final Image readImage(DataInputStream dis) throws IOException {
		GameCanvas.loadProgress++;
		Thread.yield();
		byte[] buffer = new byte[dis.readUnsignedShort()];
		dis.readFully(buffer);
		Image res = Image.createImage(buffer, 0, buffer.length);
		return res;
	}

	public static final Image[] readImages(DataInputStream dis, int number) throws IOException {
		Image[] images = new Image[number];
		for (int f = 0; f < number; ++f) {
			images[f] = readImage(dis);
		}
		return images;
	}

	/**
	 * Returns frames + 2 images: the two inputs at the ends and linear blends between them, taking
	 * alpha from the start image. With frames 2, entry 1 is (2a + b) / 3 and entry 2 is (a + 2b) /
	 * 3 per channel, so 0 and 255 give 85 and 170. Both images must have the same size.
	 */
	private Image[] blendFrames(Image startFrame, Image endFrame, int frames) {
		int width = startFrame.getWidth();
		int height = startFrame.getHeight();
		int[] argb = new int[width * height];
		startFrame.getRGB(argb, 0, width, 0, 0, width, height);
		int[] endArgb = new int[width * height];
		endFrame.getRGB(endArgb, 0, width, 0, 0, width, height);
		Image[] result = new Image[2 + frames];
		result[0] = startFrame;
		result[1 + frames] = endFrame;
		int[] newargb = new int[argb.length];
		for (int f = frames; f-- > 0;) {
			for (int i = newargb.length; i-- > 0;) {
				newargb[i] = argb[i] & 0xFF000000;
				for (int a = 24, r1, r2, r; (a -= 8) >= 0;) {
					r1 = (argb[i] >> a & 0xFF) * (frames - f);
					r2 = (endArgb[i] >> a & 0xFF) * (f + 1);
					r = (r1 + r2) / (frames + 1) & 0xFF;
					newargb[i] += r << a;
				}
			}
			result[f + 1] = null;
			result[f + 1] = Image.createRGBImage(newargb, width, height, true);
		}
		return result;
	}

	/**
	 * Loads the images, the sine table and the audio data, prepares the blurred reel symbols, the digit tints and the borders.
	 * @throws Exception when loading fails
	 */
	private void loadAll() throws Exception {
		GameCanvas.loadProgress = 0;
		this.buttonStates = new Image[10][];
		this.menuIndex = 4;

		// /0 is read strictly in order; adding or moving an entry means changing these reads and
		// the resource together.
		DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/0"));

		shadeDark = readImage(dis);
		shadeLight = readImage(dis);

		reelImages = new Image[3][];
		reelImages[0] = readImages(dis, 11);
		buttonStates[9] = readImages(dis, 3);
		buttonStates[4] = readImages(dis, 3);

		buttonStates[5] = readImages(dis, 5);
		buttonStates[6] = readImages(dis, 5);
		buttonStates[7] = readImages(dis, 5);
		buttonStates[8] = readImages(dis, 5);

		buttonStates[0] = readImages(dis, 5);
		buttonStates[1] = readImages(dis, 5);
		buttonStates[2] = readImages(dis, 5);
		buttonStates[3] = readImages(dis, 5);

		digitBase = readImage(dis);
		// The tints OR a colour into every pixel, forcing those channel bits on; 16711680 is
		// 0xFF0000 and sets full red.
		digitShadow = tint(digitBase, 39710);
		digitOrange = tint(digitBase, 16744448);
		digitRed = tint(digitBase, 16711680);
		panel = readImage(dis);
		popSprite = readImage(dis);
		digitSheet = readImage(dis);
		indicatorImages = readImages(dis, 10);
		lamp = readImage(dis);

		// value not used
		dis.readUnsignedShort();

		// The table size, the entries and then the full-scale value. Music.loadTracks reads the rest of
		// this stream, so this must be read first.
		sinTable = new int[dis.readInt()];
		for (int i = GameCanvas.sinTable.length; i-- > 0;) {
			GameCanvas.sinTable[i] = dis.readInt();
		}
		GameCanvas.sinPeriod = dis.readInt();
		GameCanvas.loadProgress++;

		Music.loadTracks(dis);
		dis.close();

		GameCanvas.loadProgress++;
		GameCanvas.loadProgress++;

		// Seeds the generator behind the reel targets and other game draws with the current time.
		GameCanvas.rng = new Random(System.currentTimeMillis());

		reels = new int[5];
		reelStart = new int[5];
		reelTarget = new int[5];
		reelBlur = new int[5];
		reelBounce = new int[5];
		for (int i = 5; i-- > 0;) {
			reels[i] = 0;
			reelBlur[i] = 0;
		}

		symbolWidth = reelImages[0][0].getWidth();
		// Each symbol is followed by a 2 px gap. A reel strip is 64 symbols, so stripHeight is one
		// full turn in pixels.
		symbolHeight = reelImages[0][0].getHeight() + 2;
		stripHeight = symbolHeight * 64;
		GameCanvas.loadProgress++;

		reelImages[1] = new Image[11];
		reelImages[2] = new Image[11];
		for (int i = 11; i-- > 0;) {
			// Blur level 1 uses a 4 px window and level 2 an 8 px window.
			reelImages[2][i] = reelImages[1][i] = outline(reelImages[0][i], 4);
			reelImages[2][i] = outline(reelImages[0][i], 8);
		}

		GameCanvas.loadProgress++;

		this.pendingCoins = 0;

		// One payout slot per payline.
		this.payouts = new int[paylines.length];

		// drawCharacter indexes it by segment, so Tables.SEGMENTS may hold at most 13 segments.
		this.lineLit = new int[13];

		this.bgIndex = 0;

		GameCanvas.loadProgress++;

		borders = new Image[2];
		borders[0] = this.makeGradient(132, 1, 16754463, 16775922);
		borders[1] = this.makeGradient(1, 176, 16754463, 16775922);

		particles = new Vector();


		GameCanvas.loadProgress++;

		Music.musicOn = Music.sfxOn = Music.enabled;

		// ready is set last, so drawLoading moves on only when every field above is in place.
		GameCanvas.ready = true;
	}

	/**
	 * Fills the long side from both ends towards the middle: step is half the long side, and line
	 * n from each end gets startColor mixed n / step towards endColor, so the ends are startColor
	 * and the middle nearly endColor. The mirrored lines are placed from 132 or 176, the screen
	 * size; for width 132, step is 66 and n = 33 is the half-way colour at x 33 and x 99.
	 */
	private Image makeGradient(int width, int height, int startColor, int endColor) {
		int[] start = new int[3];
		int[] end = new int[3];
		for (int c = 0; c < 3; c++) {
			start[c] = startColor >> c * 8 & 0xFF;
			end[c] = endColor >> c * 8 & 0xFF;
		}
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		int step = width > height ? width / 2 : height / 2;
		for (int n = step; n-- > 0;) {
			int color = 0;
			for (int c = 0; c < 3; c++) {
				color += ((end[c] * n + start[c] * (step - n)) / step & 0xFF) << c * 8;
			}
			g.setColor(color);
			if (width > height) {
				g.drawLine(0 + n, 0, 0 + n + 1, height - 1);
				g.drawLine(132 - n, 0, 132 - n - 1, height - 1);
			} else {
				g.drawLine(0, 0 + n, width - 1, 0 + n + 1);
				g.drawLine(0, 176 - n, width - 1, 176 - n - 1);
			}
		}
		return image;
	}

	/**
	 * ORs the given colour into every pixel; the values loadAll passes fit in 24 bits, so alpha is
	 * kept.
	 */
	private Image tint(Image image, int and) {
		int[] arr = new int[image.getHeight() * image.getWidth()];
		image.getRGB(arr, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = arr.length; i-- > 0;) {
			arr[i] |= and;
		}
		return Image.createRGBImage(arr, image.getWidth(), image.getHeight(), true);
	}

	/**
	 * Creates a vertically blurred copy of the image, extended by the window size at the top and bottom.
	 */
	private Image outline(Image image, int window) {
		int height = image.getHeight();
		int width = image.getWidth();
		int[] argb = new int[width * height];
		int[] newargb = new int[width * (height + window * 2)];
		image.getRGB(argb, 0, width, 0, 0, height, width);
		// For each output row the average covers that row and window rows above and below; rows
		// outside the image count as transparent white. A neighbour with alpha under 240 adds grey
		// 223 instead of its colour, while the centre row always adds its own.
		for (int x = 0, y; x < width; ++x) {
			for (y = 0; y < height + window * 2; ++y) {
				int h;
				int color;
				int a = 0;
				int r = 0;
				int g = 0;
				int b = 0;
				if ((h = y - window) >= 0 && h < height)
					color = argb[x + h * width];
				else
					color = 0x0FFFFFF;
				a += (color & 0xFF000000) >> 24 & 0xFF;
				r += (color & 0x00FF0000) >> 16 & 0xFF;
				g += (color & 0x0000FF00) >> 8 & 0xFF;
				b += color & 0x000000FF;
				for (int i = window; i-- > 0;) {
					if (h - (i) >= 0 && h - (i) < height)
						color = argb[x + (h - (i)) * width];
					else
						color = 0x0FFFFFF;
					a += (color & 0xFF000000) >> 24 & 0xFF;
					if (((color & 0xFF000000) >> 24 & 0xFF) < 240) {
						r += 223;
						g += 223;
						b += 223;
					} else {
						r += (color & 0x00FF0000) >> 16 & 0xFF;
						g += (color & 0x0000FF00) >> 8 & 0xFF;
						b += (color & 0x000000FF);
					}
					if (h + (i) < height && (h + (i)) >= 0)
						color = argb[x + (h + (i)) * width];
					else
						color = 0x0FFFFFF;
					a += (color & 0xFF000000) >> 24 & 0xFF;
					if (((color & 0xFF000000) >> 24 & 0xFF) < 240) {
						r += 223;
						g += 223;
						b += 223;
					} else {
						r += (color & 0x00FF0000) >> 16 & 0xFF;
						g += (color & 0x0000FF00) >> 8 & 0xFF;
						b += (color & 0x000000FF);
					}
				}
				a /= (1 + window * 2);
				r /= (1 + window * 2);
				g /= (1 + window * 2);
				b /= (1 + window * 2);
				int alpha;
				// With window 4 nine samples are averaged; an average alpha under 96 leaves the
				// pixel transparent and anything else becomes opaque.
				if (a < 96) {
					alpha = 0;
				} else {
					// blend towards a light grey by the averaged opacity
					r = (r * a + 239 * (255 - a)) / 255;
					b = (b * a + 239 * (255 - a)) / 255;
					g = (g * a + 239 * (255 - a)) / 255;
					alpha = 255;
				}
				newargb[x + y * width] = (alpha << 24) + (r << 16) + (g << 8) + b;
			}
		}
		return Image.createRGBImage(newargb, width, height + window * 2, true);
	}

	/**
	 * Picks header animation 0, 3 or 4 from rng.
	 */
	private void randomizeQuarter() {
		switch (Math.abs(GameCanvas.rng.nextInt()) % 3) {
		case 0: {
			this.bgIndex = 0;
			break;
		}
		case 1: {
			this.bgIndex = 3;
			break;
		}
		case 2: {
			this.bgIndex = 4;
			break;
		}
		default: {
			break;
		}
		}
	}


	public final void keyPressed(int keyCode) {

		// # quits and 0 toggles sound without becoming input; codes -12 and -4 become action 13,
		// -1 becomes FIRE and keys 1, 3, 7 and 9 the four game actions, before the platform
		// mapping is asked. The press is then marked fresh and the idle timer restarts.
		lastKey = keyCode;
		if (lastKey == KEY_POUND) {
			App.quit();
			clearInput();
			return;
		}
		if (lastKey == KEY_NUM0) {
			Music.stop();
			// Both flags are switched off only if both were on; otherwise both are switched on.
			Music.sfxOn = (Music.musicOn = !(Music.sfxOn && Music.musicOn));
			clearInput();
			return;
		}
		if (lastKey == -12 || lastKey == -4) {
			gameAction = 13;
		} else if (lastKey == 0xFFFFFFFF) {
			gameAction = FIRE;
		} else if (lastKey == KEY_NUM1) {
			gameAction = GAME_A;
		} else if (lastKey == KEY_NUM3) {
			gameAction = GAME_B;
		} else if (lastKey == KEY_NUM7) {
			gameAction = GAME_C;
		} else if (lastKey == KEY_NUM9) {
			gameAction = GAME_D;
		} else {
			try {
				gameAction = this.getGameAction(lastKey);
			} catch (Exception e) {
			}
		}
		keyState = 1; // PRESSED
		resetTimers(2);
	}


	private void handleInput() {
		// Fresh presses go to ScreenRenderer in state 23 or Game in state 21, and releases to Game
		// in state 21; exceptions from them are ignored.
		try {
			if (keyState == 1) {
				if (state == 23) {
					ScreenRenderer.onKeyPressed(gameAction);
				}
				else if (state == 21) {
					Game.onKeyPressed(gameAction);
				}
			}
			if (keyUp && state == 21) {

				Game.onKeyReleased(gameAction);
			}
		} catch (Exception e) {
		}
		// On the main menu after 5 s without a key, a header animation is picked again on every
		// frame.
		if (this.state == 4 && this.elapsed[2] > 5000) {
			randomizeQuarter();
		}
		if (keyState == 1) {
			// Codes -12 and -4 open MenuScreens screen 2 from the slot machine screens, adding
			// roundScore to coins first; code 42 starts Game from the same screens. Loading, the
			// mini-games and states 21, 23 and 24 ignore both.
			switch (lastKey) {
			case -12:
			case -4:
				switch (state) {
				case 2:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 21:
				case 23:
				case 24: {
					return;
				}
				default: {
					coins += this.roundScore;
					roundScore = 0;
					releaseImages();
					setState(23);
					ScreenRenderer.showScreen(MenuScreens.screens[2]);
					return;
				}
				}
			case 42:
				switch (state) {
				case 2:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 21:
				case 23:
				case 24: {
					return;
				}
				default: {
					releaseImages();
					Game.init(false);
					break;
				}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resets every input field; paint calls it after a release, and setState and the special keys
	 * call it too.
	 */
	private void clearInput() {
		lastKey = 0;
		gameAction = 0;
		keyState = 0;
		GameCanvas.keyUp = false;
	}

	public final void keyReleased(int keyCode) {
		// A release counts only while a press is pending, so after # or 0, which clear the input,
		// it is ignored. The code is mapped as in keyPressed, and keyUp marks the release for one
		// frame.
		if (lastKey != 0) {
			lastKey = keyCode;
			if (lastKey == -12 || lastKey == -4) {
				gameAction = 13;
			} else if (lastKey == 0xFFFFFFFF) {
				gameAction = FIRE;
			} else if (lastKey == KEY_NUM1) {
				gameAction = GAME_A;
			} else if (lastKey == KEY_NUM3) {
				gameAction = GAME_B;
			} else if (lastKey == KEY_NUM7) {
				gameAction = GAME_C;
			} else if (lastKey == KEY_NUM9) {
				gameAction = GAME_D;
			} else {
				try {
					gameAction = this.getGameAction(lastKey);
				} catch (Exception e) {
				}
			}
			GameCanvas.keyUp = true;
		}
	}


	/**
	 * Body of the loader thread that setState(2) starts; any failure quits.
	 */
	public final void run() {
		try {
			instance.loadAll();
		} catch (Exception e) {
			App.quit();
		}
	}

	/**
	 * Reads the saved coins, bet and line levels, audio and menu settings from the record store.
	 */
	public final void loadSettings() {
		// Record 1 holds coins, bet level, line level, volume, the menu data and MenuScreens.started, in
		// the order saveSettings writes them. If the record is missing, the defaults from
		// resetGame stay.
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("parameters", true);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			GameCanvas.coins = dis.readInt();
			this.betLevel = dis.readInt();
			this.lineLevel = dis.readInt();
			// The stake is derived rather than stored: betLevel 2 with lineLevel 3 gives 2 * 5 =
			// 10.
			this.bet = GameCanvas.betMultipliers[this.betLevel] * GameCanvas.lineCounts[this.lineLevel];
			Music.volume = dis.readInt();
			Game.load(dis);
			MenuScreens.started = dis.readBoolean();
			store.closeRecordStore();

			dis.close();
		} catch (Exception e) {
			// On a first start record 1 is missing; the store opened above is closed here.
			try { store.closeRecordStore(); } catch (Exception e2) {}
		}

	}

	/**
	 * Writes the same fields in the order loadSettings reads them. The first save adds the record,
	 * which receives ID 1 in an empty store, and later saves overwrite record 1; errors are
	 * ignored.
	 */
	public final void saveSettings() {
		try {
			final RecordStore store = RecordStore.openRecordStore("parameters", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(GameCanvas.coins);
			dos.writeInt(this.betLevel);
			dos.writeInt(this.lineLevel);
			dos.writeInt(Music.volume);
			Game.save(dos);
			dos.writeBoolean(MenuScreens.started);
			final byte[] b = baos.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(b, 0, b.length);
			} else {
				store.setRecord(1, b, 0, b.length);
			}
			baos.close();
			dos.close();
			store.closeRecordStore();

		} catch (Exception e) {
		}
	}

	/**
	 * When the canvas is shown again, both this canvas and ScreenRenderer redraw their static
	 * backgrounds and the music stops.
	 */
	public final void showNotify() {
		this.repaintNeeded = true;
		ScreenRenderer.repaintNeeded = true;
		Music.stop();
	}

}
