/*
 * Builds the game's menu screens, loads their images from resource packs, and handles menu events
 * and frames through static state shared across methods. start() opens pack "/6" and shows the
 * splash in screens[8]. onFrame on that screen continues reading the pack through
 * loadStartScreens(), which builds the language menu screens[0], the sound menu screens[1] and the
 * loading screen screens[7]. An event on the loading screen releases the images and sets screens
 * to null. onLoaded() then calls loadImages(), which reads pack "/1", derives highlight frames
 * with outline() and blendFrames(), and has buildScreens() fill slots 2 to 6 with the main menu,
 * the settings screen and three confirm dialogs. drawPart() draws custom parts by type, including
 * an animated bar and meter that share one off-screen image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so one menu state serves the whole application.
 */
public abstract class MenuScreens extends ScreenRenderer {
    
    /**
     * Slots by role: 8 splash, 0 language menu, 1 sound menu, 7 loading screen, 2 main menu, 3
     * settings, and 4 to 6 the confirm dialogs for main menu items 1, 5 and 7. The array is
     * replaced or set to null between the start phase and the main phase, so a slot may be null
     * when read.
     */
    public static Vector[] screens;
    /**
     * Set by event 5 on the splash. Once more than 1500 ms have passed since then, onFrame presses
     * FIRE on the user's behalf.
     */
    private static long lastTouchTime;
    /**
     * Set at the end of loadStartScreens(). Event 2 is ignored until then, because screens[0] does
     * not exist yet.
     */
    public static boolean initialized;
    /**
     * images holds 14 entries in the start phase (language labels and tails, in pairs) and 31 in
     * the main phase, and the slot meanings differ between the two. icons holds six images:
     * icons[0] is the loading screen backdrop and the rest are the progress steps drawn by part
     * type 7.
     */
    public static Image[] icons, images;
    /**
     * Raw bytes for slots 24 and 25, decoded into an Image only when main menu item 4 or 6 opens
     * its screen.
     */
    public static byte[][] imageData;
    public static Vector refTable;
    /**
     * Eight Object[] entries from blendFrames(), one per main menu item, built from odd image
     * slots 1 to 15. Each serves as that item's highlight animation.
     */
    public static Object[] frames;
    /**
     * Becomes true when a game starts. From then on, main menu item 0 is enabled and item 1 asks
     * for confirmation in screens[4] before starting over.
     */
    public static boolean started = false;
    /**
     * When this is set while GameCanvas.ready is true, onFrame closes any open confirm dialog by
     * sending event 3, which returns to the main menu.
     */
    public static boolean menuActive;
    /**
     * Index picked on the language menu, 0 to 6 for its seven items. loadImages() skips that many
     * entries before each language-specific image.
     */
    public static int language;
    
    /**
     * Leaves pack "/6" open after reading the splash image, so loadStartScreens() must follow,
     * keep reading it and then close it. The splash is a white 132 by 176 rectangle with the image
     * placed at the centre point 66, 88.
     */
    public static final void start() throws Exception {
        ResourceReader.open("/6");
        screens = new Vector[9];
        screens[8] = newScreen();
        Vector panel; addRect(panel = newPanel(), 0, 0, 132, 176, 0xFFFFFF);
        addImage(panel, ResourceReader.readImage(), 66, 88, 3);
        add(screens[8], panel);
        
        showScreen(screens[8]);
    }
    
    public static final void loadStartScreens() throws Exception {
        ResourceReader.loadShared();
        Rng.load();
        // Fourteen images form seven label-and-tail pairs for the language menu.
        images = new Image[14];
        // ResourceReader.readImage takes no index, so each slot gets whatever the next call returns, in slot
        // order.
        for (int i = -1; ++i < images.length;)
            images[i] = ResourceReader.readImage();
        
        // Read after the 14 images, so these are the next six entries in the pack.
        icons = new Image[6];
        for (int i = -1; ++i < icons.length;)
            icons[i] = ResourceReader.readImage();
        
        // The cursor built here and the background panel below are both added to screens[0] and to
        // screens[1].
        Vector panel; addImage(panel = newPanel(), ResourceReader.sharedImage(2), 127, 0, 10);
        Vector levelPanel = newCursor(panel, 3);
        
        addImage(panel = newPanel(), ResourceReader.sharedImage(0), 0, 0, 0);
        screens[0] = newMenu(21, 22);
        add(screens[0], panel); add(screens[0], levelPanel);
        // i advances twice per item, so item j takes images[2j] as its label and images[2j+1] as
        // the tail its highlight frames are made from.
        for (int i = 0, j = -1; ++j < 7;)
            addItem(screens[0], j, images[i++], images[i++]);
        // Preselects the language chosen earlier, which is 0 until one is chosen.
        select(screens[0], language);
        
        // The bar and meter buffers must exist before any screen with part types 0 to 3 is drawn.
        initBar();
        initMeter();
        
        screens[1] = newMenu(55, 60);
        add(screens[1], panel); add(screens[1], levelPanel);
        for (int i = 5, j = -1; ++j < 2;) {
            Vector panel2; addImage(panel2 = newPanel(), ResourceReader.sharedImage(i++), 6, 0, 2);
            // Part type j * 3 gives the active meter (0) for item 0 and the idle bar (3) for item
            // 1.
            Vector bar; addPart(bar = newPanel(), j * 3, 126, 0, 121, 20, 10);
            add(screens[1], newItem(j, panel2, new Vector[] { bar }));
        }
        
        // The loading screen shows icons[0] as its backdrop, plus part 7, which draws icons 1
        // onward as loading advances.
        screens[7] = newScreen();
        addImage(panel = newPanel(), icons[0], 0, 0, 0);
        addPart(panel, 7, 33, 24, 95, 10, 0);
        add(screens[7], panel);
        
        // Closes pack "/6", which start() opened.
        ResourceReader.close();
        initialized = true;
    }
    
    
    /**
     * Each stage runs only when its result is missing, so a call after a partial release rebuilds
     * just what was dropped. refTable is rebuilt on every call.
     */
    public static final void loadImages() throws Exception {
        if(images == null) {
            ResourceReader.open("/1");
            images = new Image[31];
            imageData = new byte[31][];
            // These six slots come from the shared images, so the loop below passes over them.
            // That loop reads pack "/1" in ascending slot order, because the reader is sequential.
            images[27] = ResourceReader.sharedImage(0);
            images[28] = ResourceReader.sharedImage(2);
            images[29] = ResourceReader.sharedImage(3);
            images[30] = ResourceReader.sharedImage(4);
            images[18] = ResourceReader.sharedImage(5);
            images[19] = ResourceReader.sharedImage(6);
            for(int i = -1; ++i < images.length;) {
                if(images[i] == null) {
                    switch(i) {
                        case 1: case 3: case 5: case 7: case 9: case 11: case 13: case 15:
                            // The odd slots depend on language, which must be set before this
                            // runs.
                            ResourceReader.skip(language);
                            images[i] = ResourceReader.readImage();
                            // Each odd slot has seven language variants in the pack. With language
                            // 2, the reader skips 2 entries, reads the third and skips 4, ending
                            // just past all seven.
                            ResourceReader.skip(6 - language);
                            continue;
                            
                        case 24: case 25:
                            // Kept as bytes. The main menu decodes them each time item 4 or 6 is
                            // chosen.
                            imageData[i] = ResourceReader.readBytes();
                            continue;
                            
                        case 20: case 21:
                            // Slots 20 and 21 take no entry from the pack and stay null.
                            continue;
                            
                        default:
                            // Even slots 0 to 16, plus slots 17, 22, 23 and 26, each read one
                            // entry.
                            images[i] = ResourceReader.readImage();
                    }
                }
            }
            ResourceReader.close();
        }
        // Frames must exist before buildRefTable(), so that they are recorded in refTable.
        if(frames == null) {
            frames = new Object[8];
            for(int i = -1; ++i < frames.length;) {
                // Frame set i comes from odd slot 2i + 1, so the eight sets use slots 1, 3, ...,
                // 15, the language-specific images.
                Image image = images[1+ (2 * i)];
                // With one in-between frame, blendFrames returns three entries: the image, a copy
                // resampled to the outline, and the outline array.
                frames[i] = blendFrames(image, outline(image), 1);
            }
        }
        buildRefTable();
        if(screens == null) {
            screens = new Vector[9];
            buildScreens();
        }
    }
    
    /**
     * Needs images and frames from loadImages(). It builds screens[2] before the dialogs, because
     * newConfirmDialog copies panels from that screen's items.
     */
    public static final void buildScreens() {
        Vector panel; addImage(panel = newPanel(), images[28], 126, 0, 10);
        // One cursor and one background panel are shared by screens[2] and screens[3].
        Vector levelPanel = newCursor(panel, 3);
        Vector background; addImage(background = newPanel(), images[27], 0, 0, 0);
        screens[2] = newMenu(21, 19);
        add(screens[2], background); add(screens[2], levelPanel);
        // Item j takes even slot 2j as its label and frames[j] as its highlight.
        for (int i = -2, j = -1; ++j < 8;) {
            Vector items[];
            addImage(panel = newPanel(), images[i+=2], 6, 0, 2);
            Object[] frame = (Object[]) frames[j];
            items = new Vector[frame.length];
            for (int k = frame.length; --k >= 0;) {
                // Frames shift left as they progress. With three frames, k = 0, 1, 2 gives x =
                // 125, 122, 119.
                addImage(items[k] = newPanel(), frame[k], 125 - (k * 10 / frame.length), 0, 10);
            }
            add(screens[2], newItem(j, panel, items));
            // Item 5 opens screens[5], so it is disabled when App.hasMoreGames is false.
            if (!App.hasMoreGames) {
                if (j == 5) setEnabled(screens[2], j, false);
            }
        }
        
        // helpIndex supplies part types 0 and 1, the active and the idle meter, for the toggle's
        // two states.
        int helpIndex = 0;
        screens[3] = newMenu(38, 50);
        add(screens[3], background);
        addImage(panel = newPanel(), ResourceReader.sharedImage(1), 47, 151, 0);
        add(screens[3], panel);
        add(screens[3], levelPanel);
        // Runs once, making toggle 0 from images[18] and images[19], the shared images set in
        // loadImages().
        for (int i = 18, j = -1; ++j < 1;) {
            Vector panel1; addImage(panel1 = newPanel(), images[i++], 6, 0, 2);
            Vector panel2; addImage(panel2 = newPanel(), images[i++], 6, 0, 2);
            Vector panel3; addPart(panel3 = newPanel(), helpIndex++, 126, 0, 121, 20, 10);
            Vector panel4; addPart(panel4 = newPanel(), helpIndex++, 126, 0, 121, 20, 10);
            add(screens[3], newToggle(j, panel1, panel2, panel3, panel4));
        }
        // Slider 2: the images[22] panel carries part 4 (the fill) and the images[23] panel
        // carries part 6 (the arrows).
        addImage(panel = newPanel(), images[22], 6, 0, 2);
        addPart(panel, 4, 29, 0, 0, 3, 2);
        Vector panel2; addImage(panel2 = newPanel(), images[23], 29, 0, 2);
        addPart(panel2, 6, 29, 0, 17, 1, 2);
        add(screens[3], newSlider(2, 10, panel, panel2, 70));
        
        // Item 3 uses the same part-5 panel, the thumb, for both its normal and its highlighted
        // look.
        addPart(panel2 = newPanel(), 5, 0, 0, 0, 0, 0);
        panel2 = newItem(3, panel2, new Vector[] { panel2 });
        add(screens[3], panel2);
        setFlag(panel2, 4, false);
        
        // Dialogs for items 1, 5 and 7, the items whose choice opens them. y and height set where
        // each box sits.
        screens[4] = newConfirmDialog(1, 20, 50);
        screens[5] = newConfirmDialog(5, 70, 50);
        screens[6] = newConfirmDialog(7, 90, 50);
        
        // Item 0 stays off until enableContinue() switches it on.
        setEnabled(screens[2], 0, false);
        select(screens[2], 1);
        
        // Default slider step before any stored settings. storeSettings() turns step 5 into a
        // Music.volume of 50.
        setValue(screens[3], 2, 5);
    }
    
    
    /**
     * Same item layout as the loop in buildScreens(), but builds the frames from tail on the spot.
     */
    public static final void addItem(Vector screen, int id, Image image, Image tail) {
        Vector panel; addImage(panel = newPanel(), image, 6, 0, 2);
        Object[] frame = blendFrames(tail, outline(tail), 1);
        Vector items[] = new Vector[frame.length];
        for(int i = frame.length; --i >= 0;)
            addImage(items[i] = newPanel(), frame[i], 125 - (i * 10 / frame.length), 0, 10);
        add(screen, newItem(id, panel, items));
    }
    
    /**
     * Draws a part added with addPart, according to its type. Types 0 to 3 redraw the shared 121
     * by 20 buffer just before copying it out, which is what lets the meter and the bar share one
     * image.
     */
    public static final void drawPart(Graphics graphics, int type, int x, int y, int width, int height) {
        boolean active = false;
        switch (type) {
            case 0:
                active = true;
                drawMeter(meterValues, active);
                // drawMeter fills 120 columns of the buffer, so the image is placed to end at the
                // part's right edge.
                graphics.drawImage(meterImage, x + width - 120, y, 0);
                return;
            case 1:
                drawMeter(meterValues, active);
                graphics.drawImage(meterImage, x + width - 120, y, 0);
                return;
            case 2:
                active = true;
                drawBar(barValues, active);
                graphics.drawImage(barImage, x, y, 0);
                return;
            case 3:
                drawBar(barValues, active);
                graphics.drawImage(barImage, x, y, 0);
                return;
            case 4: {
                // slider fill proportional to the selected step
                int[] slider = getState(screens[3], 2);
                // With step 5 of 10, the fill is 5 * 87 / 10 = 43 pixels. Index 4 is read as the
                // step and index 5 as the step count, as the arrow checks below also do.
                int length = slider[4] * 87 / slider[5];
                graphics.setColor(0x0099FF);
                graphics.drawLine(x, y, x + length, y);
                graphics.drawLine(x, y + 2, x + length, y + 2);
                graphics.setColor(0x66FF99);
                graphics.drawLine(x, y + 1, x + length, y + 1);
                return;
            }
            case 5:
                // While selectedId == 3 this gives 4,3,2,1,0,1,2,3, advancing every two ticks.
                Game.drawThumb(graphics, selectedId == 3 ? Math.abs((tick >> 1) % 8 - 4) : 0);
                return;
            case 6:
                // blinking arrows on either side of the slider
                if (selectedId == 2 && (tick & 8) != 0) {
                    graphics.setColor(0xFFFF00);
                    int[] slider = getState(screens[3], 2);
                    if (slider[4] > 0) {
                        graphics.drawImage(images[29], x - 8, y - 4, 0);
                    }
                    if (slider[4] < slider[5] - 1) {
                        graphics.drawImage(images[30], x + 17, y - 4, 0);
                        return;
                    }
                }
                break;
            case 7: {
                int offset = 0;
                // The loop starts at i = 1, so icons[0] is not drawn here. loadProgress 77 gives 6
                // and draws icons 1 to 5; loadProgress 40 gives 3 and draws icons 1 and 2.
                for (int i = 0; ++i < GameCanvas.loadProgress * 6 / 77;) {
                    graphics.drawImage(icons[i], x + offset, y, 0);
                    offset += icons[i].getWidth() + 1;
                }
                return;
            }
            case 8: {
                // version number drawn right to left from a strip of digit glyphs
                int length = "1.0.8".length();
                while (--length >= 0) {
                    // Each character takes a 6 pixel cell. The 5 by 7 clip shows one glyph of
                    // images[26], where digit d starts at d * 5 and '.' at 50, so '8' shifts the
                    // strip left by 40.
                    x -= 6;
                    graphics.setClip(x, y, 5, 7);
                    char ch = "1.0.8".charAt(length);
                    graphics.drawImage(images[26], x - (ch == '.' ? 50 : (ch - '0') * 5), y, 0);
                }
                // Restores the full 132 by 176 clip for later drawing.
                graphics.setClip(0, 0, 132, 176);
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Routes an event code by comparing screen with the slots of screens. The checks run in order,
     * and a null slot never matches a non-null screen.
     */
    public static final void onEvent(int event, Vector screen, int item) {
        // For screens[8] this only records the time that the timeout in onFrame measures
        // from.
        if (event == 5) {
            if (screen == screens[8]) {
                lastTouchTime = System.currentTimeMillis();
                return;
            }
            if (screen == screens[7]) {
                // The images are released after setState(2) so that onLoaded() can read them again
                // from pack "/1".
                GameCanvas.instance.setState(2);
                releaseImages();
                // onFrame returns early while screens is null, and onLoaded() rebuilds it through
                // loadImages().
                screens = null;
                System.gc();
                Thread.yield();
                return;
            }
        } else {
            if (event == 4) {
                // Music follows the settings toggle at once, while the volume is only stored when
                // settings are left.
                Music.musicOn = isOn(screens[3], 0);
                return;
            }
            if (event == 0) {
                if (screen == screens[5]) {
                    // Button id 1 (images[16]) confirms, and id 0 (images[17]) returns to the main
                    // menu.
                    if (item == 1) {
                        App.openMoreGames = true;
                        App.quit();
                        return;
                    }
                    showScreen(screens[2]);
                    return;
                }
                if (screen == screens[4]) {
                    if (item == 1) {
                        startGame();
                        return;
                    }
                    showScreen(screens[2]);
                    return;
                }
                if (screen == screens[6]) {
                    if (item == 1) {
                        App.quit();
                        return;
                    }
                    showScreen(screens[2]);
                    return;
                }
                // Only item 3, the thumb, leaves settings through event 0. For other settings
                // items this branch does nothing.
                if (screen == screens[3]) {
                    if (item == 3) {
                        storeSettings();
                        showScreen(screens[2]);
                        return;
                    }
                } else {
                    if (screen == screens[0]) {
                        // language is used by loadImages() when it loads the odd image slots.
                        language = item;
                        showScreen(screens[1], 2);
                        return;
                    }
                    if (screen == screens[1]) {
                        // Item 1 sets Music.enabled and item 0 clears it.
                        Music.enabled = item == 1;
                        showScreen(screens[7]);
                        // Only loadStartScreens builds these two screens again.
                        screens[0] = null;
                        screens[1] = null;
                        return;
                    }
                    if (screen == screens[2]) {
                        switch (item) {
                            case 0:
                                // Item 0 is disabled until enableContinue(). Unlike startGame(),
                                // it sets the state without resetting the game.
                                GameCanvas.instance.setState(4);
                                break;
                            case 1:
                                // Once a game has started, a new one must be confirmed in
                                // screens[4], whose item 1 calls startGame().
                                if (started) {
                                    showScreen(screens[4], 0);
                                    break;
                                }
                                startGame();
                                break;
                            case 2:
                                Game.init(true);
                                break;
                            case 3:
                                setOn(screens[3], 0, Music.musicOn);
                                // Music.volume is stored as step * 10, so a units digit is dropped.
                                // For example 47 comes back as 40.
                                setValue(screens[3], 2, Music.volume / 10);
                                select(screens[3], 0);
                                showScreen(screens[3], 2);
                                // onFrame returns before its Music.play(0) call while screens[1]
                                // or screens[3] is showing, so music stays stopped until another
                                // screen appears.
                                Music.stop();
                                break;
                            case 4: {
                                // Items 4 and 6 build a new screen each time and decode imageData
                                // again. That screen is not stored in screens, so event 2 or 3 on
                                // it leads back to the main menu.
                                Vector dialog = newScreen();
                                Vector panel; addImage(panel = newPanel(), images[27], 0, 0, 0);
                                addImage(panel, Image.createImage(imageData[24], 0, imageData[24].length), 66, 88, 3);
                                add(dialog, panel);
                                showScreen(dialog, 2);
                                break;
                            }
                            case 5:
                                showScreen(screens[5], 0);
                                break;
                            case 6: {
                                Vector dialog = newScreen();
                                Vector panel; addImage(panel = newPanel(), images[27], 0, 0, 0);
                                addImage(panel, Image.createImage(imageData[25], 0, imageData[25].length), 66, 88, 3);
                                // x = (132 + 5 * 6) / 2 = 81. The digits are drawn leftward from
                                // there across 30 pixels to 51, which centres the string on 66.
                                addPart(panel, 8, (132 + "1.0.8".length() * 6) / 2, 149, 0, 7, 0);
                                add(dialog, panel);
                                showScreen(dialog, 2);
                                break;
                            }
                            case 7:
                                showScreen(screens[6], 0);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
            } else if (event == 2) {
                // From the splash, event 2 goes to the language menu; from any other screen it
                // goes to the main menu.
                if (initialized) {
                    showScreen(screens[screen == screens[8] ? 0 : 2], 2);
                    return;
                }
            } else if (event == 3 && GameCanvas.ready) {
                // Event 3 on any screen other than the main menu returns there, saving settings
                // first when leaving screens[3]. On the main menu itself it opens the exit dialog
                // screens[6].
                if (screen != screens[2]) {
                    if (screen == screens[3]) {
                        storeSettings();
                    }
                    showScreen(screens[2]);
                    return;
                }
                showScreen(screens[6], 0);
            }
        }
    }
    
    /**
     * Multiplies the step by 10, so step 7 stores 70. The main menu's item 3 reverses this by
     * dividing by 10.
     */
    private static void storeSettings() {
        Music.musicOn = isOn(screens[3], 0);
        Music.volume = getValue(screens[3], 2) * 10;
    }
    
    /**
     * Reloads images, frames and screens into a new array, then shows the main menu, with item 0
     * enabled if a game had already started.
     */
    public static final void onLoaded() {
        // Forces loadImages() to rebuild the screens. A fresh array leaves slots 0, 1, 7 and 8 null.
        screens = null;
        try {
            loadImages();
        } catch (Exception exc) {
            App.quit();
        }
        if (started) {
            enableContinue();
        }
        showScreen(screens[2], 2);
    }
    
    /**
     * Marks a game as started and makes item 0 both selectable and selected. It needs screens[2]
     * to exist.
     */
    public static final void enableContinue() {
        started = true;
        setEnabled(screens[2], 0, true);
        select(screens[2], 0);
    }
    
    private static void startGame() {
        // Item 0 is enabled first, so the menu offers it when the player returns.
        enableContinue();
        Game.reset();
        GameCanvas.instance.resetGame();
        GameCanvas.instance.setState(4);
    }
    
    /**
     * Animation counter for the bar, meter, thumb and slider arrows. onFrame advances it only
     * while screens[1] or screens[3] is showing, the screens that show those parts.
     */
    public static int tick;
    
    public static final void onFrame(Vector screen) {
        if(screens == null) return;
        if (GameCanvas.ready && menuActive) {
            if (screen == screens[4] || screen == screens[6] || screen == screens[5]) onEvent(3, screen, 0);
        }
        if (screen == screens[1] || screen == screens[3]) {
            // Re-reads Music.musicOn on every frame so the toggle shows its current value.
            if (GameCanvas.ready) setOn(screens[3], 0, Music.musicOn);
            tick++;
            return;
        }
        // The first splash frame loads the start screens, continuing to read pack "/6". The splash
        // is then left by a synthetic FIRE press 1500 ms after the last event 5 on it.
        if (screen == screens[8]) {
            if (images == null) try {
                loadStartScreens();
            } catch (Exception exc) { App.quit(); }
            if (System.currentTimeMillis() - lastTouchTime > 1500) {
                onKeyPressed(Canvas.FIRE); return;
            }
        } else if (GameCanvas.ready) Music.play(0);
    }
    
    /**
     * Builds a yes/no box: a black 122 by height rectangle at (5, y), images[28] as edges at y - 3
     * and at y + height - 20, the item's last highlight panel at y + 8, and buttons 1 and 0 at y +
     * height - 19. For screens[4] (y 20, height 50) the box spans 20 to 70 and the buttons sit at
     * 51.
     */
    public static final Vector newConfirmDialog(int item, int y, int height) {
        Vector dialog = newDialog(false);
        Vector panel; addImage(panel = newPanel(0, 0), images[28], 5, y + height - 20, 0);
        addRect(panel, 5, y, 122, height, 0);
        addImage(panel, images[28], 5, y - 3, 0);
        add(dialog, panel);
        // Element 2 of the item is read as its Vector[] of highlight panels. The last panel shows
        // the outline array.
        Vector[] items = (Vector[]) getItem(screens[2], item).elementAt(2);
        add(dialog, copyPanel(items[items.length - 1], 0, y + 8));
        addImage(panel = newPanel(), images[16], 56, y + height - 19, 8);
        add(dialog, newButton(panel, 1));
        addImage(panel = newPanel(), images[17], 76, y + height - 19, 0);
        add(dialog, newButton(panel, 0));
        return dialog;
    }


    /**
     * Returns a white copy of the image's glyphs, spread apart by one pixel at each run of blank
     * columns, with a blue outline and a dark cyan shadow. The result is ARGB ints followed by the
     * width and height. The image must have at least one pixel with non-zero alpha.
     */
    public static final int[] outline(Image image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // drop the low bits of every colour channel
        for(int i = pixels.length; --i >= 0;)
            pixels[i] &= ~0x3F3F3F;

        // the first pixel that is not fully transparent gives the glyph colour
        int offset = -1;
        do {
            offset++;
        } while ((pixels[offset] & 0xFF000000) == 0);
        // Only pixels of exactly this colour count as glyph below; every other pixel is treated as
        // background.
        int colour = pixels[offset];

        // count the runs of columns that do not contain the glyph colour
        int gaps = 0; boolean previousColumn = false;
        // Scans right to left. Each run of adjacent columns lacking the colour counts once, so two
        // blank runs give gaps = 2.
        for(int i = width; --i >= 0;) {
            int pos = (width * height) + i;
            while((pos -= width) >= 0 && pixels[pos] != colour) {}
            if(pos < 0) {
                if(!previousColumn) {
                    gaps++;
                }
                previousColumn = true;
            } else previousColumn = false;
        }

        // Adds one column per gap plus two for margins, and two rows above and two below. A 20 by
        // 10 image with one gap becomes 23 by 14.
        int newWidth = width + ((gaps + 2) * 1);
        int newHeight = height + 4;
        int lastIndex = 0; int line = 0;
        int[] data = new int[(newWidth * newHeight) + 2];
        // copy each run of columns, shifted one pixel further right per gap
        for (int x = -1; ++x < width;) {
            int pos = (width * height) + x;
            // A column counts as blank if it lacks the colour. The last column is always treated
            // as blank, so the final run is copied too.
            while ((pos -= width) >= 0 && (pixels[pos] != colour || x == width - 1)) {}
            if (pos < 0) {
                if(!previousColumn) {
                    // At the first blank column of each run, columns lastIndex to x are copied
                    // line + 1 pixels right and two rows down. With glyphs in columns 0-3 and 5-9
                    // of a 10-wide image, columns 0-4 move by 1 and columns 4-9 move by 2.
                    for (int k = lastIndex - 1; ++k <= x;) {
                        pos = k + (line * 1) + (newWidth * 2) + 1;
                        for (int i = -1; ++i < height;) {
                            if (pixels[k + (i * width)] == colour) data[pos] = 0xFFFFFFFF;
                            pos += newWidth;
                        }
                    }
                    line++;
                    lastIndex = x;
                }
                previousColumn = true;
            } else previousColumn = false;
        }
        // outline every set pixel
        int[] data2 = new int[data.length];
        for (int i = data.length; --i >= 0;) {
            if (data[i] == 0) continue;
            // Each set pixel marks itself and its four diagonal neighbours. The two top rows and
            // the left column of margin keep the upper neighbours at non-negative indexes.
            data2[i]++; data2[(i - 1) - newWidth]++; data2[(i + 1) - newWidth]++;
            data2[(i - 1) + newWidth]++; data2[(i + 1) + newWidth]++;
        }
        for (int i = data.length; --i >= 0;) {
            // Every marked cell becomes opaque blue, giving a diagonal-cross border around each
            // glyph pixel.
            if (data2[i] == 0) continue; data2[i] = 0xFF0000FF;
        }
        // shadow below the outline
        for (int i = -1; ++i < newWidth;) {
            boolean previous = false;
            for (int j = -1; ++j < newHeight;) {
                if (data2[i + (j * newWidth)] == 0) {
                    if (previous) {
                        data2[i + (j * newWidth)] = 0xFF008888;
                        previous = false;
                    }
                } else previous = true;
            }
        }
        // White glyph pixels are copied back over the blue.
        for (int i = data.length; --i >= 0;) {
            if (data[i] == 0) continue;
            data2[i] = data[i];
        }
        // Width and height ride in the last two entries, the layout blendFrames() reads.
        data2[data2.length - 2] = newWidth;
        data2[data2.length - 1] = newHeight;
        return data2;
    }
    
    /**
     * Copies next into an int array with its width and height appended, the same layout outline()
     * returns.
     */
    public static final Object[] blendFrames(Image prev, Image next, int frames) {
        int[] nextData = new int[(next.getWidth() * next.getHeight()) + 2];
        next.getRGB(nextData, 0, next.getWidth(), 0, 0, next.getWidth(), next.getHeight());
        nextData[nextData.length - 2] = next.getWidth(); nextData[nextData.length - 1] = next.getHeight();
        return blendFrames(prev, nextData, frames);
    }
    
    // builds the frames that blend and scale one image into the other
    public static final Object[] blendFrames(Image prev, int[] next, int frames) {
        // Entry 0 is prev as an Image and entry frames + 1 is next as an int array. Entries 1 to
        // frames are int arrays whose size and colour step from prev toward next.
        Object data[] = new Object[frames + 2];
        int width = prev.getWidth(), height = prev.getHeight();
        int pixels[] = new int[width * height];
        prev.getRGB(pixels, 0, width, 0, 0, width, height);
        int nextHeight = next[next.length - 1];
        int nextWidth = next[next.length - 2];
        data[0] = prev;
        data[frames + 1] = next;
        for (int i = frames; i > 0; i--) {
            // Frame i is i / frames of the way to next. With prev 20 by 10, next 24 by 14 and
            // frames 2, frame 1 is 22 by 12. With frames 1, as both callers here pass, the single
            // in-between frame is next at full weight, a copy of it.
            int currentWidth = width + ((nextWidth - width) * i / frames);
            int currentHeight = height + ((nextHeight - height) * i / frames);
            int subdata[] = new int[(currentWidth * currentHeight) + 2];
            for(int y = -1; ++y < currentHeight;) {
                for(int x = -1; ++x < currentWidth;) {
                    // Nearest-neighbour sampling: both sources are scaled to the current frame's
                    // size by integer division.
                    int initialColour = pixels[y * height / currentHeight * width + x * width / currentWidth];
                    int currentColour = next[y * nextHeight / currentHeight * nextWidth + x * nextWidth / currentWidth];
                    // weight runs up to 256 in steps of 256 / frames, and each channel moves
                    // (target - start) * weight >> 8 from its start. Weight 128 lands halfway, so
                    // 40 to 200 gives 120.
                    int weight = (i << 8) / frames;
                    
                    int r, g, b, a;
                    int A, R, G, B;
                    
                    a = (initialColour >>> 24);
                    r = (initialColour >>> 16 & 0xFF);
                    g = (initialColour >>> 8 & 0xFF);
                    b = initialColour & 0xFF;
                    A = (currentColour >>> 24);
                    R = (currentColour >>> 16 & 0xFF);
                    G = (currentColour >>> 8 & 0xFF);
                    B = currentColour & 0xFF;
                    
                    subdata[x + y * currentWidth] = ((a + ((A - a) * weight >> 8)) << 24)
                    | ((r + ((R - r) * weight >> 8)) << 16) |
                    ((g + ((G - g) * weight >> 8)) << 8) | (b + ((B - b) * weight >> 8));
                }
            }
            subdata[subdata.length - 2] = currentWidth;
            subdata[subdata.length - 1] = currentHeight;
            data[i] = subdata;
        }
        return data;
    }

    /**
     * Swaps an object held in refTable for its Integer index. Anything not in the table, or any
     * call before buildRefTable() has run, comes back unchanged.
     */
    public static final Object toRef(Object object) {
        if(object == null) return null;
        if(refTable == null) return object;
        // indexOf returns the first match, so an object stored twice maps to its first index.
        int index = refTable.indexOf(object);
        if(index < 0) return object;
        return new Integer(index);
    }

    /**
     * Reverses toRef: an Integer is read as an index into refTable.
     */
    public static final Object fromRef(Object object) {
        if(object == null) return null;
        if(object instanceof Integer) {
            return refTable.elementAt(((Integer) object).intValue());
        }
        return object;
    }

    /**
     * Indexes depend on the current contents of images and frames, so they are only valid until
     * the next buildRefTable().
     */
    public static final void buildRefTable() {
        // Needs images and frames to be non-null. loadImages() calls it only after setting both.
        refTable = new Vector();
        addRefs(images); addRefs(frames);
    }

    /**
     * Walks each array from its last entry to its first and follows nested arrays at once. With 31
     * images, images[30] gets index 0 and images[0] gets 30; frames[7] then gets 31 and its
     * entries 32 to 34. Its entry 0, images[15], still resolves to 15 through indexOf. Null slots
     * are added too.
     */
    private static void addRefs(Object[] objects) {
        for(int i = objects.length; --i >= 0;) {
            refTable.addElement(objects[i]);
            if(objects[i] instanceof Object[]) addRefs((Object[]) objects[i]);
        }
    }

    public static final void releaseImages() {
        // icons are dropped only once GameCanvas.ready is set; screens[7] and part 7 draw them.
        if(GameCanvas.ready) icons = null;
        images = null;
        imageData = null;
        frames = null;
        refTable = null;
        System.gc();
    }
    
    /**
     * drawBar reads 1 + 20 * 3 = 61 entries, so barValues only fits while SEGMENTS is at least 3.
     */
    public static int SEGMENTS = 3;
    public static int[] meterValues;
    public static int[] barValues;
    public static Image meterImage;
    public static Image barImage;
    public static Image barBackground;
    public static Graphics barGraphics;
    public static Graphics meterGraphics;
    public static Image segmentImage;
    
    /**
     * Draws the static 121 by 20 grid once, with lines every 4 pixels at y 3, 7, ..., 19 and x 3
     * to 119. drawBar and drawMeter copy it at the start of each frame.
     */
    public static final void initBar() {
        barBackground = Image.createImage(121, 20);
        Graphics g = barBackground.getGraphics();
        g.setColor(0x002200);
        g.fillRect(0, 0, 121, 20);
        g.setColor(0x004400);
        for (int y = -5; (y += 4) < 20;) g.drawLine(0, y, 121, y);
        for (int x = -5; (x += 4) < 121;) g.drawLine(x, 0, x, 20);
        
        barValues = new int[(SEGMENTS * 20) + 1];
        barImage = Image.createImage(121, 20);
        barGraphics = barImage.getGraphics();
    }
    
    /**
     * output[0] holds the maximum level, followed by 20 triples of spacing, x and level. The sizes
     * come from initBar().
     */
    public static final void drawBar(int[] output, boolean active) {
        Graphics graphics = barGraphics;
        graphics.drawImage(barBackground, 0, 0, 0);
        int offset = 1;
        // A five-line band scrolls up one pixel every two ticks, from y 20 to -9, then wraps.
        int y = 20 - (tick >> 1) % 30;
        graphics.setColor(0x003300); graphics.drawLine(0, y, 121, y);
        graphics.setColor(0x004400); graphics.drawLine(0, ++y, 121, y);
        graphics.setColor(0x006600); graphics.drawLine(0, ++y, 121, y);
        graphics.setColor(0x004400); graphics.drawLine(0, ++y, 121, y);
        graphics.setColor(0x003300); graphics.drawLine(0, ++y, 121, y);
        int maxLevel = output[0];
        for (int i = 20; --i >= 0;) {
            int spacing = output[offset++];
            int x = output[offset++];
            int level = output[offset];
            if (level < 2) {
                // the wave has died out, start a new one
                offset -= 2;
                spacing = output[offset++] = Rng.next(20) + 15;
                x = output[offset++] = Rng.next(60);
                level = output[offset] = (maxLevel > 0 ? Rng.next(maxLevel) : 0);
            }
            // The level drawn this frame is the one read or respawned, while the stored level is
            // 10 lower and at least 1. A level of 45 draws at 45, 35, 25, 15 and 5, and then
            // respawns.
            output[offset++] = Math.max(level - 10, 1);
            // j steps by spacing + 1 through the 128 noise samples, and x moves one pixel per
            // drawn sample. The wave is drawn from position x and mirrored at 121 - x.
            for (int j = -1; ++j < 128; j += spacing) {
                int v = Rng.noise[j];
                v *= level;
                v *= 17;
                // Noise 100 and level 60 give 100 * 60 * 17 / 16129 = 6, so the line runs from y 4
                // to 16 in colour (153, 102, 0).
                v /= (127 * 127);
                int c = Math.abs(v);
                c = c * 255 / 10;
                if (c > 255) c = 255;
                // Only positive samples are drawn. At a magnitude of 10 or more the colour is full
                // red.
                if (v > 0) {
                    int curY = 10 - v;
                    graphics.setColor(c, 255 - c, 0);
                    graphics.drawLine(x, curY, x++, curY + (v * 2));
                    graphics.drawLine(121 - (x), curY, 121 - (x), curY + (v * 2));
                }
            }
        }
        graphics.setColor(0x009900); graphics.drawLine(0, 10, 121, 10);
        y = maxLevel + (active ? 20 : -20);
        offset = 0;
        // Clamped to at least 1 first, then capped by volumeCap. With volumeCap 0 the level becomes 0,
        // so respawned waves get level 0.
        if (y <= 0) y = 1;
        
        int[] volume = GameCanvas.ready ? getState(screens[3], 2) : null;
        // With the slider at step 5 of 10, the cap is 5 * 127 / 9 = 70.
        int volumeCap = GameCanvas.ready ? volume[4] * 127 / (volume[5] - 1) : 0;
        if (y > volumeCap) y = volumeCap;
        
        output[offset++] = y;
        
        // Blinks a red dot for 4 ticks in every 8 while the bar is idle.
        if (!active && ((tick >> 2) & 1) == 0) {
            graphics.setColor(0xFF0000); graphics.fillRect(117, 2, 2, 2);
        }
    }
    
    public static final void initMeter() {
        // The meter draws into the bar's buffer, so a bar and a meter cannot both keep their image
        // between draws.
        meterGraphics = barGraphics;
        meterImage = barImage;
        // segmentImage is a 10 by 20 gradient, red at the top and green at the bottom. drawMeter
        // reveals its lower part to show a column.
        Graphics g = (segmentImage = Image.createImage(10, 20)).getGraphics();
        for(int i = 20, c; --i >= 0;) {
            g.setColor(c = (i * 255 / 20), 255 - c, 0);
            g.drawLine(0, 20 - i, 10, 20 - i);
        }
        
        // Three blocks of 11: current levels at 0 to 10, peaks at 11 to 21, and peak hold counters
        // at 22 to 32.
        meterValues = new int[(11 * 3)];
    }
    
    public static final void drawMeter(int[] input, boolean active) {
        Graphics graphics = meterGraphics;
        graphics.drawImage(barBackground, 0, 0, 0);
        // The band scrolls up one pixel every two ticks, from y 18 to -3.
        int y = 18 - (tick >> 1) % 22;
        graphics.setColor(0x003300); graphics.drawLine(0, y, 120, y);
        graphics.setColor(0x004400); graphics.drawLine(0, ++y, 120, y);
        graphics.setColor(0x005500); graphics.drawLine(0, ++y, 120, y);
        int[] volume = GameCanvas.ready ? getState(screens[3], 2) : null;
        
        // Without GameCanvas.ready the cap is 13. With it, active uses the slider step scaled to 20, and
        // otherwise every new value is -5, so the columns only fall.
        int volumeCap = GameCanvas.ready ? (active ? volume[4] * 20 / volume[5] : 0) : 13;
        for(int i = -1; ++i < 11;) {
            int value = volumeCap > 0 ? Rng.next(volumeCap + 1) : -5;
            // A column rises only to a higher target and only when Rng.next(5) > 2. When it rises,
            // its peak rises to match and its hold counter resets to 5; otherwise it sinks one
            // step per frame.
            if (input[i] < value && Rng.next(5) > 2) {
                input[i] = value;
                if (input[i + 11] < value) input[i + 11] = value;
                input[i + (11 * 2)] = (5);
            } else {
                value = --input[i];
            }
            // Columns are 10 pixels wide with a 1 pixel gap, so column i starts at i * 11 and
            // column 10 at 110.
            int x1 = (i * (10 + 1));
            if (value > 0) {
                // The clip exposes the bottom value rows of the gradient: value 8 shows rows 12 to
                // 19.
                graphics.setClip(x1, 20 - value, 10, 20);
                graphics.drawImage(segmentImage, x1, 0, 0);
            }
            
            // peak marker: held for a few frames, then falls
            value = input[i + (11 * 2)];
            input[i + (11 * 2)] = value - 1;
            
            int curPeak = value;
            // While the hold counter, read before its decrement, is positive, the peak stays put.
            // After that it falls one pixel per frame.
            if(value > 0) {
                value = input[11 + i];
            } else {
                value = --input[11 + i];
            }
            y = 20 - value;
            
            if (curPeak < 0) curPeak = 0;
            // Hold 5 gives c = 128 and the colour (255, 128, 128). Hold 0 or less gives dark red
            // (127, 0, 0).
            int c = curPeak * 128 / 5;
            graphics.setClip(0, 0, 120, 20);
            graphics.setColor(127 + c, c, c);
            graphics.drawLine(x1, y, x1 + 10 - 1, y);
            
        }
        if (!active && ((tick >> 2) & 1) == 0) {
            graphics.setColor(0xFF0000); graphics.fillRect(116, 2, 2, 2);
        }
    }
    
}
