/*
 * Builds menu screens as nested Vectors and draws and drives whichever one is shown. A caller
 * makes a screen with newScreen, newMenu or newDialog, adds panels, items and a cursor with add,
 * then passes it to showScreen. showScreen picks the starting selection. On each frame, draw sends
 * event 5 the first time a screen is drawn, draws the screen it lies over (if any), then the shown
 * screen and any wipe, and ends with MenuScreens.onFrame. onKeyPressed changes the same static
 * state: it moves the selection, flips toggles, steps sliders and reports each change through
 * MenuScreens.onEvent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen engine under MenuScreens: screens, panels and items held in Vectors, drawn once a frame and
 * driven by GameCanvas's game actions. Element 0 of every Vector is an int[] whose first entry
 * tells what it is. Events go to MenuScreens.onEvent(event, screen, itemId).
 */
public abstract class ScreenRenderer {
    
    /**
     * Tags held in the first entry of element 0; getItem, drawScreen and next tell parts apart by
     * them.
     */
    private static final int PANEL = 0, ITEM = 1, CURSOR = 2, SCREEN = 3;
    /**
     * Item kinds, kept in state[2]; they choose both the drawing in drawItem and the key handling
     * in onKeyPressed.
     */
    private static final int PLAIN = 0, ON_OFF = 1, SLIDER = 2;
    /**
     * Part kinds, kept in geometry[0]. TYPED parts are drawn by MenuScreens.drawPart, which gets
     * the part's arg as its type.
     */
    private static final int IMAGE = 0, RECT = 1, TYPED = 2;
    // item flags
    private static final int ENABLED = 1, HAS_CURSOR = 4;
    
    /** The id of the selected item on the shown screen, -1 for none. */
    public static int selectedId = -1;
    /** Set when the canvas was hidden: the screen under a dialog is drawn again. */
    public static boolean repaintNeeded;
    /**
     * Left package-visible so GalleryTest can compare it with MenuScreens.screens.
     */
    static Vector shown;
    /**
     * Set only by transition 0. It is drawn before shown, on the first frame and again after
     * repaintNeeded; on other frames the shown screen is drawn over whatever pixels are already
     * there.
     */
    private static Vector under;
    /**
     * shownSent turns true once event 5 has gone out for the current screen; showScreen clears
     * both flags.
     */
    private static boolean shownSent, underDrawn;
    /**
     * Frames of wipe left. Each draw uses the value and then lowers it: 4, 3, 2, 1 black out
     * everything below y 36, 71, 106, then 141.
     */
    private static int wipe;
    
    // Screens: {SCREEN, kind (0 plain, 1 list, 2 dialog), y, step, selected id, dialog flag}
    
    public static final Vector newScreen() {
        return screen(0, 0, 0, 0);
    }
    
    public static final Vector newMenu(int y, int step) {
        // Items are laid out in rows: the first at y, each later one step lower.
        return screen(1, y, step, 0);
    }
    
    /** A dialog; false lets LEFT/RIGHT move between its buttons, true UP/DOWN. */
    public static final Vector newDialog(boolean vertical) {
        // head[5] holds the flag. onKeyPressed treats a kind-2 screen whose flag is 0 as sideways.
        return screen(2, 0, 0, vertical ? 1 : 0);
    }
    
    private static Vector screen(int kind, int y, int step, int flag) {
        Vector screen = new Vector();
        // Selected id -1 means nothing is selected yet. showScreen then picks the first enabled
        // item.
        screen.addElement(new int[] { SCREEN, kind, y, step, -1, flag });
        return screen;
    }
    
    // Panels: {PANEL, x, y} followed by parts Object[] {int[] {kind, x, y, w, h, anchor, arg}, ref}
    
    public static final Vector newPanel() {
        return newPanel(0, 0);
    }
    
    public static final Vector newPanel(int x, int y) {
        Vector panel = new Vector();
        panel.addElement(new int[] { PANEL, x, y });
        return panel;
    }
    
    /**
     * The copy gets a new header and the same part arrays. Editing a part's geometry in one panel
     * changes it in the other as well.
     */
    public static final Vector copyPanel(Vector panel, int dx, int dy) {
        Vector copy = new Vector();
        int[] head = (int[]) panel.elementAt(0);
        copy.addElement(new int[] { PANEL, head[1] + dx, head[2] + dy });
        // Starting at 0 and pre-incrementing skips the header at index 0. Every Vector walk in
        // this class does the same.
        for (int i = 0; ++i < panel.size();)
            copy.addElement(panel.elementAt(i));
        return copy;
    }
    
    public static final void addImage(Vector panel, Object image, int x, int y, int anchor) {
        // Width and height stay 0 because bounds reads the size from the image, which it gets back
        // through MenuScreens.fromRef.
        panel.addElement(new Object[] { new int[] { IMAGE, x, y, 0, 0, anchor, 0 }, MenuScreens.toRef(image) });
    }
    
    public static final void addRect(Vector panel, int x, int y, int width, int height, int rgb) {
        // With anchor 0, bounds keeps x, y as the top-left corner; the colour goes in arg.
        panel.addElement(new Object[] { new int[] { RECT, x, y, width, height, 0, rgb }, null });
    }
    
    public static final void addPart(Vector panel, int type, int x, int y, int width, int height, int anchor) {
        panel.addElement(new Object[] { new int[] { TYPED, x, y, width, height, anchor, type }, null });
    }
    
    // Items: {int[] {ITEM, id, kind, flags, value, steps, travel, frame}, panels...}
    
    private static Vector item(int id, int kind, int steps, int travel) {
        Vector item = new Vector();
        // Items start enabled, with the cursor, value 0 and animation frame 0.
        item.addElement(new int[] { ITEM, id, kind, ENABLED | HAS_CURSOR, 0, steps, travel, 0 });
        return item;
    }
    
    public static final Vector newItem(int id, Vector panel, Vector[] frames) {
        // Element 1 is the panel and element 2 the frames array. A null array means no animation,
        // and a yellow box is drawn when selected.
        Vector item = item(id, PLAIN, 0, 0);
        item.addElement(panel);
        item.addElement(frames);
        return item;
    }
    
    public static final Vector newToggle(int id, Vector on, Vector off, Vector onExtra, Vector offExtra) {
        // Steps 2 limits the value to 0 or 1. drawItem takes elements 1 and 3 while on, and 2 and
        // 4 while off.
        Vector item = item(id, ON_OFF, 2, 0);
        item.addElement(on); item.addElement(off);
        item.addElement(onExtra); item.addElement(offExtra);
        return item;
    }
    
    /**
     * The value runs from 0 to steps-1, and the knob is shifted by value*travel/(steps-1). With
     * steps 5 and travel 40, value 2 puts the knob 20 px right of the track.
     */
    public static final Vector newSlider(int id, int steps, Vector track, Vector knob, int travel) {
        Vector item = item(id, SLIDER, steps, travel);
        item.addElement(track); item.addElement(knob);
        return item;
    }
    
    /** A dialog button: a plain item without frames. */
    public static final Vector newButton(Vector panel, int id) {
        return newItem(id, panel, null);
    }
    
    public static final void add(Vector screen, Vector part) {
        screen.addElement(part);
    }
    
    /** The cursor panel: {CURSOR, y, speed}, then the panel it draws. */
    public static final Vector newCursor(Vector panel, int speed) {
        // Element 0 holds the current y and the speed divisor. drawScreen moves y toward the
        // selected item's row on each draw.
        Vector cursor = new Vector();
        cursor.addElement(new int[] { CURSOR, Integer.MIN_VALUE, speed });
        cursor.addElement(panel);
        return cursor;
    }
    
    public static final void setFlag(Vector item, int flag, boolean on) {
        int[] state = (int[]) item.elementAt(0);
        // Sets or clears just the bits in flag; the other flags stay as they were.
        state[3] = on ? state[3] | flag : state[3] & ~flag;
    }
    
    public static final void setEnabled(Vector screen, int id, boolean enabled) {
        // id must name an item on the screen, because getItem returns null for an unknown id.
        setFlag(getItem(screen, id), ENABLED, enabled);
    }
    
    // State
    
    public static final Vector getItem(Vector screen, int id) {
        // Returns the first item with this id, skipping panels and the cursor. It returns null if
        // none matches, which includes id -1.
        for (int i = 0; ++i < screen.size();) {
            Vector part = (Vector) screen.elementAt(i);
            int[] state = (int[]) part.elementAt(0);
            if (state[0] == ITEM && state[1] == id) return part;
        }
        return null;
    }
    
    public static final int[] getState(Vector screen, int id) {
        return (int[]) getItem(screen, id).elementAt(0);
    }
    
    public static final int getValue(Vector screen, int id) {
        return getState(screen, id)[4];
    }
    
    public static final boolean isOn(Vector screen, int id) {
        return getState(screen, id)[4] != 0;
    }
    
    public static final void setOn(Vector screen, int id, boolean on) {
        getState(screen, id)[4] = on ? 1 : 0;
    }
    
    public static final void setValue(Vector screen, int id, int value) {
        getState(screen, id)[4] = value;
    }
    
    /**
     * Stores the id in the screen header, so showScreen can restore it later, and restarts the
     * item's frame animation. The id is copied into selectedId only if the screen is the one
     * shown.
     */
    public static final void select(Vector screen, int id) {
        ((int[]) screen.elementAt(0))[4] = id;
        getState(screen, id)[7] = 0;
        if (screen == shown) selectedId = id;
    }
    
    // Showing
    
    public static final void showScreen(Vector screen) {
        showScreen(screen, 1);
    }
    
    /** Transition 0 lays the screen over the one showing, 2 wipes it in, anything else is at once. */
    public static final void showScreen(Vector screen, int transition) {
        // Only transition 0 keeps the screen that was showing, to be drawn underneath.
        under = transition == 0 ? shown : null;
        underDrawn = false;
        wipe = transition == 2 ? 4 : 0;
        shown = screen;
        // Sends the next draw call out with event 5 for the new screen.
        shownSent = false;
        // This is cleared before shown is assigned and select is called, so select, which compares
        // against shown, sets selectedId again for the new screen.
        selectedId = -1;
        // A null screen shows nothing; draw then returns at once.
        if (screen == null) return;
        int[] head = (int[]) screen.elementAt(0);
        Vector selected = getItem(screen, head[4]);
        // Keeps the remembered selection if it is still enabled; otherwise it takes the first
        // enabled item. That can be none, which leaves selectedId at -1.
        if (selected == null || !enabled(selected)) selected = next(screen, null, 1);
        if (selected != null) select(screen, ((int[]) selected.elementAt(0))[1]);
        // Switches the canvas to state 23 if it is in any other state.
        if (GameCanvas.instance.state != 23) GameCanvas.instance.setState(23);
        // Images are loaded only once GameCanvas.ready is set. Any failure to load them ends the
        // app.
        if (GameCanvas.ready) try {
            MenuScreens.loadImages();
        } catch (Exception exc) {
            App.quit();
        }
    }
    
    private static boolean enabled(Vector item) {
        return (((int[]) item.elementAt(0))[3] & ENABLED) != 0;
    }
    
    /** The next enabled item after from (null: the first) in direction 1 or -1, wrapping round. */
    private static Vector next(Vector screen, Vector from, int direction) {
        // With no start item, the start index is chosen so that the first step lands on index 1
        // going forward, or on the last part going back.
        int size = screen.size(), start = from == null ? (direction > 0 ? 0 : 1) : screen.indexOf(from);
        // Steps through at most size-1 parts, once round the circle. If from is the only enabled
        // item, the last step returns from itself.
        for (int n = size, i = start; --n > 0;) {
            // Maps the part indices 1..size-1 to 0..size-2, steps, wraps and maps back; adding
            // size-1 keeps the value non-negative. With size 4, going back from 1 gives
            // (1-1-1+3)%3+1 = 3.
            i = (i - 1 + direction + size - 1) % (size - 1) + 1;
            Vector part = (Vector) screen.elementAt(i);
            if (((int[]) part.elementAt(0))[0] == ITEM && enabled(part)) return part;
        }
        return null;
    }
    
    // Drawing
    
    public static final void draw(Graphics g) {
        if (shown == null) return;
        if (!shownSent) {
            shownSent = true;
            MenuScreens.onEvent(5, shown, selectedId);
            // The event handler may hide or replace the screen. The code checks again, and later
            // reads shown afresh, so it draws whatever the handler left.
            if (shown == null) return;
        }
        // Clip to the full 132×176 screen.
        g.setClip(0, 0, 132, 176);
        if (under != null && (repaintNeeded || !underDrawn)) {
            drawScreen(g, under);
            underDrawn = true;
        }
        repaintNeeded = false;
        Vector screen = shown;
        drawScreen(g, screen);
        if (wipe > 0) {
            g.setClip(0, 0, 132, 176);
            g.setColor(0);
            g.fillRect(0, 176 - 176 * wipe-- / 5, 132, 176);
        }
        MenuScreens.onFrame(screen);
    }
    
    private static void drawScreen(Graphics g, Vector screen) {
        int[] head = (int[]) screen.elementAt(0);
        // row starts at the header's y and moves down one step for each item, enabled or not;
        // panels and the cursor don't move it.
        for (int i = 0, row = head[2]; ++i < screen.size();) {
            Vector part = (Vector) screen.elementAt(i);
            int[] state = (int[]) part.elementAt(0);
            if (state[0] == PANEL) {
                drawPanel(g, part, 0, 0);
            } else if (state[0] == CURSOR) {
                // The cursor is drawn where it sits among the parts, so parts added after it are
                // drawn on top of it.
                Vector item = getItem(screen, head[4]);
                if (item == null || (((int[]) item.elementAt(0))[3] & HAS_CURSOR) == 0) continue;
                int target = rowOf(screen, item), speed = state[2];
                // Covers 1/speed of the remaining distance each draw, and snaps to the target once
                // within speed. From 0 toward 60 with speed 4, y goes 15, 26, and on upward.
                state[1] = Math.abs(target - state[1]) < speed ? target : state[1] + (target - state[1]) / speed;
                drawPanel(g, (Vector) part.elementAt(1), 0, state[1]);
            } else if (state[0] == ITEM) {
                drawItem(g, part, state, state[1] == head[4], row);
                row += head[3];
            }
        }
    }
    
    /**
     * Counts rows exactly as drawScreen does, so the cursor lines up with the row its item is
     * drawn in.
     */
    private static int rowOf(Vector screen, Vector item) {
        int[] head = (int[]) screen.elementAt(0);
        int row = head[2];
        for (int i = 0; ++i < screen.size();) {
            Vector part = (Vector) screen.elementAt(i);
            if (part == item) break;
            if (((int[]) part.elementAt(0))[0] == ITEM) row += head[3];
        }
        return row;
    }
    
    private static void drawItem(Graphics g, Vector item, int[] state, boolean selected, int row) {
        switch (state[2]) {
            case ON_OFF: {
                // off is 0 for a nonzero value. With value 1 the extra panel (element 3) is drawn
                // first, then the main panel (element 1) over it.
                int off = state[4] != 0 ? 0 : 1;
                drawPanel(g, (Vector) item.elementAt(3 + off), 0, row);
                drawPanel(g, (Vector) item.elementAt(1 + off), 0, row);
                return;
            }
            case SLIDER:
                drawPanel(g, (Vector) item.elementAt(1), 0, row);
                // The max of 1 keeps steps of 0 or 1 from dividing by zero; the knob then sits at
                // the track's origin.
                drawPanel(g, (Vector) item.elementAt(2), state[4] * state[6] / Math.max(1, state[5] - 1), row);
                return;
            default: {
                Vector panel = (Vector) item.elementAt(1);
                Vector[] frames = (Vector[]) item.elementAt(2);
                // The animation frame is drawn under the item's own panel.
                if (frames != null) {
                    // frame 0 while not selected; selected, one frame forward a draw, holding the last
                    int frame = selected ? Math.min(state[7]++, frames.length - 1) : (state[7] = 0);
                    drawPanel(g, frames[frame], 0, row);
                }
                drawPanel(g, panel, 0, row);
                if (frames == null && selected && panel.size() > 1) {
                    // The box is placed around the panel's first part only.
                    int[] box = bounds((Object[]) panel.elementAt(1), panel, 0, row);
                    g.setColor(0xFFFF00);
                    // drawRect covers width+1 pixels, so the box runs 2 px outside the part on
                    // every side: from x-2 to x+w+1.
                    g.drawRect(box[0] - 2, box[1] - 2, box[2] + 3, box[3] + 3);
                }
            }
        }
    }
    
    /** The part's top-left corner and size, its anchor resolved. */
    private static int[] bounds(Object[] part, Vector panel, int dx, int dy) {
        int[] geometry = (int[]) part[0], head = (int[]) panel.elementAt(0);
        int w = geometry[3], h = geometry[4], anchor = geometry[5];
        // An Image gives its own size. An int[] holds ARGB pixels followed by width and height as
        // its last two entries. Anything else keeps the stored width and height.
        Object image = MenuScreens.fromRef(part[1]);
        if (image instanceof Image) {
            w = ((Image) image).getWidth(); h = ((Image) image).getHeight();
        } else if (image instanceof int[]) {
            int[] argb = (int[]) image;
            w = argb[argb.length - 2]; h = argb[argb.length - 1];
        }
        int x = head[1] + dx + geometry[1], y = head[2] + dy + geometry[2];
        // For example, with HCENTER at x 66 and width 40, the left edge is 46. RIGHT subtracts the
        // whole width, and BOTTOM does the same for the height.
        x -= (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        y -= (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        return new int[] { x, y, w, h };
    }
    
    private static void drawPanel(Graphics g, Vector panel, int dx, int dy) {
        for (int i = 0; ++i < panel.size();) {
            Object[] part = (Object[]) panel.elementAt(i);
            int[] geometry = (int[]) part[0], box = bounds(part, panel, dx, dy);
            // Every part starts with the full-screen clip.
            g.setClip(0, 0, 132, 176);
            switch (geometry[0]) {
                case IMAGE: {
                    Object image = MenuScreens.fromRef(part[1]);
                    if (image instanceof Image) g.drawImage((Image) image, box[0], box[1], Graphics.TOP | Graphics.LEFT);
                    else g.drawRGB((int[]) image, 0, box[2], box[0], box[1], box[2], box[3], true);
                    break;
                }
                case RECT:
                    g.setColor(geometry[6]);
                    g.fillRect(box[0], box[1], box[2], box[3]);
                    break;
                default:
                    // TYPED parts are drawn by MenuScreens.drawPart, which gets the type and the
                    // resolved box.
                    MenuScreens.drawPart(g, geometry[6], box[0], box[1], box[2], box[3]);
            }
        }
        // Leaves the full-screen clip set for whatever is drawn next.
        g.setClip(0, 0, 132, 176);
    }
    
    // Keys
    
    /** Takes GameCanvas's game action: UP, DOWN, LEFT, RIGHT, FIRE, or 13 for the soft key. */
    public static final void onKeyPressed(int action) {
        Vector screen = shown;
        if (screen == null) return;
        int[] head = (int[]) screen.elementAt(0);
        Vector item = getItem(screen, head[4]);
        int[] state = item == null ? null : (int[]) item.elementAt(0);
        // Sideways dialogs move with LEFT/RIGHT. In that case LEFT/RIGHT never reach the toggle
        // and slider branch below.
        boolean sideways = head[1] == 2 && head[5] == 0;
        int move = action == (sideways ? Canvas.LEFT : Canvas.UP) ? -1 : action == (sideways ? Canvas.RIGHT : Canvas.DOWN) ? 1 : 0;
        // The soft key sends event 3 even when nothing is selected, with selectedId -1.
        if (action == 13) {
            MenuScreens.onEvent(3, screen, selectedId);
        } else if (move != 0) {
            // With no selection, item is null, so the move starts from the first or last item.
            Vector next = next(screen, item, move);
            if (next != null) select(screen, ((int[]) next.elementAt(0))[1]);
        } else if (state == null) {
            // With no selected item, FIRE sends event 2 with id -1.
            if (action == Canvas.FIRE) MenuScreens.onEvent(2, screen, -1);
        } else if (action == Canvas.FIRE) {
            if (state[2] == ON_OFF) {
                // FIRE flips a toggle before sending event 4. Any other kind sends event 0 with
                // its id.
                state[4] ^= 1;
                MenuScreens.onEvent(4, screen, state[1]);
            } else MenuScreens.onEvent(0, screen, state[1]);
        } else if ((action == Canvas.LEFT || action == Canvas.RIGHT) && state[2] != PLAIN) {
            // Toggles flip, and sliders step and are clamped to 0..steps-1. A slider of 5 steps
            // already at 4 stays at 4 on RIGHT, so no event is sent.
            int value = state[2] == ON_OFF ? state[4] ^ 1 : Math.max(0, Math.min(state[5] - 1, state[4] + (action == Canvas.LEFT ? -1 : 1)));
            if (value != state[4]) {
                state[4] = value;
                MenuScreens.onEvent(4, screen, state[1]);
            }
        }
    }
}
