/*
 * Boots FindIt headlessly under MicroEmulator, then drives it as a player would: key codes go to
 * the canvas or game, and the results are read from pixels of an offscreen repaint, from private
 * fields by reflection and from the emulator's list of players. The tests share one MIDlet and one
 * record store, "findit", so state carries over: test6 leaves BD=70 and D=5 in the store, test7
 * adds to it, test8 reads the top three, and test9 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of FindIt, run through the MIDlet as MicroEmulator starts it. One MIDlet lives per JVM,
 * so the tests share it and run in name order, exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FindItTest {
    /**
     * Colours as 24-bit RGB, to be compared with pixel values once their alpha is masked off.
     */
    private static final int FONDO = 0x14285a, CURSOR = 0xffdc00, X = 0xe61e1e;
    private static FindIt midlet;
    private static FindItCanvas canvas;

    @BeforeClass
    public static void start() {
        // The emulator runs startApp here, so the canvas is already current when it is fetched
        // below.
        Headless.main(new String[] {"--appclassloader", "system", "FindIt"});
        midlet = (FindIt) MIDletBridge.getCurrentMIDlet();
        canvas = (FindItCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Looks only at fields declared by the owner's own class, not at inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void set(Object owner, String name, int value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(owner, value);
    }

    /**
     * Relies on the emulator's list holding players in the order they were made, so 0 is the menu
     * track, started first, and 1 the game track, made at the first game start.
     */
    private static Player player(int index) throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return (Player) ((List) f.get(null)).get(index);
    }

    /** What the player sees on the screen */
    private static Image shot(FindItCanvas screen) {
        // Painting into a fresh image gives the current screen at once, without waiting for a
        // queued repaint.
        Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(shot.getGraphics());
        return shot;
    }

    /** The colour the player sees at a point of the current screen */
    private static int pixel(FindItCanvas screen, int x, int y) {
        int[] rgb = new int[1];
        shot(screen).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the mask drops alpha to match the constants.
        return rgb[0] & 0xffffff;
    }

    /** True if the band of the screen between top and bottom shows exactly the given lines */
    private static boolean shows(FindItCanvas screen, int top, int bottom, String[] lines, int[] xs,
            int[] ys, int[] anchors) {
        int w = screen.getWidth();
        // Draws the expected band the same way: black fill, then white small plain text at the
        // given anchors.
        Image expected = Image.createImage(w, screen.getHeight());
        Graphics g = expected.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, screen.getHeight());
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], xs[i], ys[i], anchors[i]);
        }
        // Compares only rows top to bottom-1; for top 50 and bottom 70 that is 20 rows of w pixels
        // each.
        int[] a = new int[w * (bottom - top)], b = new int[a.length];
        shot(screen).getRGB(a, 0, w, 0, top, w, bottom - top);
        expected.getRGB(b, 0, w, 0, top, w, bottom - top);
        return Arrays.equals(a, b);
    }

    private static void press(int action) {
        // getKeyCode turns the game action into a key code, which the canvas's keyPressed maps
        // back to the same action.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    private static void select(int item) throws Exception {
        set(canvas, "selectedItem", item);
        // Setting selectedItem directly skips the arrow presses, so each menu entry is reached by
        // its index.
        press(Canvas.FIRE);
    }

    @Test
    public void test1StartShowsMenuWithMusic() throws Exception {
        // The menu's background at the top right and the cursor beside the first item at y 36.
        assertEquals(FONDO, pixel(canvas, 120, 5));
        assertEquals(CURSOR, pixel(canvas, 35, 36));
        assertEquals(Player.STARTED, player(0).getState());
    }

    @Test
    public void test2MenuWrapsAtBothEnds() throws Exception {
        // Menu rows sit 15 pixels apart, so six items span y 36 to 36 + 5 × 15 = 111; UP from the
        // first item must wrap to the last.
        press(Canvas.UP);
        assertEquals(CURSOR, pixel(canvas, 35, 111));
        assertNotEquals(CURSOR, pixel(canvas, 35, 36));
        press(Canvas.DOWN);
        assertEquals(CURSOR, pixel(canvas, 35, 36));
        press(Canvas.DOWN);
        assertEquals(CURSOR, pixel(canvas, 10, 51));
    }

    @Test
    public void test3InstructionsAndCreditsOpenAndGoBack() throws Exception {
        // Item 1 opens instructions and item 3 credits; KEY_STAR returns to the menu from either.
        select(1);
        assertEquals(0x1e3c1e, pixel(canvas, 64, 64));
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(FONDO, pixel(canvas, 120, 5));
        select(3);
        assertEquals(0x3c1e1e, pixel(canvas, 64, 64));
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(FONDO, pixel(canvas, 120, 5));
    }

    @Test
    public void test4SoundToggles() throws Exception {
        // Item 4 toggles sound: off stops the menu track, which falls back to PREFETCHED, and the
        // X mark moves from x 75 to x 98.
        select(4);
        assertEquals(Player.PREFETCHED, player(0).getState());
        assertEquals(X, pixel(canvas, 98, 96));
        assertNotEquals(X, pixel(canvas, 75, 96));
        select(4);
        assertEquals(Player.STARTED, player(0).getState());
        assertEquals(X, pixel(canvas, 75, 96));
    }

    @Test
    public void test5PlayScoresAndEndsInNameEntry() throws Exception {
        select(0);
        Game game = midlet.getGame();
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        assertEquals(Player.PREFETCHED, player(0).getState());
        assertEquals(Player.STARTED, player(1).getState());
        int target = ((Integer) field(game, "targetCell")).intValue();
        // If the target is cell 0, the frame moves right first so that this FIRE misses and the
        // score stays 0.
        if (target == 0) {
            game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        }
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertEquals(0, game.getScore());
        // LEFT brings the frame back to cell 0, or leaves it there; then with target 13, for
        // example, two DOWNs reach cell 10 and three RIGHTs reach cell 13.
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        for (int i = 0; i < target / 5; i++) {
            game.keyPressed(game.getKeyCode(Canvas.DOWN));
        }
        for (int i = 0; i < target % 5; i++) {
            game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        }
        // Cloned because a new round rewrites the same array in place.
        char[] cells = (char[]) ((char[]) field(game, "cells")).clone();
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        assertEquals(10, game.getScore());
        char[] next = (char[]) field(game, "cells");
        assertNotEquals(new String(cells), new String(next));
        // Other cells skip the target letter, so exactly one cell must hold it.
        int holding = 0;
        for (int i = 0; i < next.length; i++) {
            holding += (next[i] == ((Character) field(game, "target")).charValue()) ? 1 : 0;
        }
        assertEquals(1, holding);
        set(game, "timeLeft", 1);
        // With one second left, the clock thread ends after its next tick and calls endGame; this
        // polls for up to 3 seconds.
        for (int i = 0; i < 30 && Display.getDisplay(midlet).getCurrent() != canvas; i++) {
            Thread.sleep(100);
        }
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertTrue(shows(canvas, 50, 70, new String[] {"10"}, new int[] {canvas.getWidth() / 2},
                new int[] {65}, new int[] {Graphics.BASELINE | Graphics.HCENTER}));
        assertEquals(Player.PREFETCHED, player(1).getState());
    }

    /** Enters a name with the given keys and saves it with the given score */
    private static void save(int score, int[] keys) throws Exception {
        set(midlet.getGame(), "score", score);
        // The name entry takes its score from the game, so the score is set first; KEY_POUND
        // saves.
        canvas.showNameEntry();
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        canvas.keyPressed(Canvas.KEY_POUND);
    }

    /** A stored entry: the name padded to its ten slots, and the score */
    private static String entry(String name, int score) {
        // Names are stored padded to ten characters: entry("BD", 70) is "BD        =70 ".
        return (name + "          ").substring(0, 10) + "=" + score + " ";
    }

    /** Names and scores in the store "findit", in the ranking's order */
    private static String stored() throws Exception {
        // Opened without creating, so the store must already exist; RankingComparator sorts
        // records by highest score first.
        RecordStore rs = RecordStore.openRecordStore("findit", false);
        RecordEnumeration re = rs.enumerateRecords(null, new RankingComparator(), false);
        String all = "";
        while (re.hasNextElement()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
            all += in.readUTF() + "=" + in.readInt() + " ";
        }
        rs.closeRecordStore();
        return all;
    }

    @Test
    public void test6NameEntryErasesAndSavesMultiTapName() throws Exception {
        // Multi-tap: 2 gives A, STAR erases it, 2 2 gives B, and 3 gives D, so the name is "BD".
        save(70, new int[] {Canvas.KEY_NUM2, Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_NUM2,
                Canvas.KEY_NUM3});
        assertEquals(entry("BD", 70), stored());
        save(5, new int[] {Canvas.KEY_NUM3});
        assertEquals(entry("BD", 70) + entry("D", 5), stored());
    }

    @Test
    public void test7StoreKeepsBestFiveWithoutZero() throws Exception {
        // Keys 4 to 9, then 4 again, give G, J, M, P, T, W, G; the score 0 is never stored, and
        // 20, 10 and the earlier 5 fall out of the best five.
        int[] scores = {40, 0, 20, 90, 10, 60, 30};
        for (int i = 0; i < scores.length; i++) {
            save(scores[i], new int[] {Canvas.KEY_NUM4 + i % 6});
        }
        assertEquals(entry("P", 90) + entry("BD", 70) + entry("W", 60) + entry("G", 40)
                + entry("G", 30), stored());
    }

    @Test
    public void test8RankingShowsTopThreeAndGoesBack() throws Exception {
        // STAR leaves the name entry left by test7 and returns to the menu.
        canvas.keyPressed(Canvas.KEY_STAR);
        select(2);
        int anchor = Graphics.BASELINE | Graphics.LEFT, right = Graphics.BASELINE | Graphics.RIGHT;
        // The top three rows sit at y 40, 60 and 80, with names left-aligned at x 10 and scores
        // right-aligned at x 118.
        assertTrue(shows(canvas, 25, 90, new String[] {"P", "90", "BD", "70", "W", "60"},
                new int[] {10, 118, 10, 118, 10, 118}, new int[] {40, 40, 60, 60, 80, 80},
                new int[] {anchor, right, anchor, right, anchor, right}));
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(FONDO, pixel(canvas, 120, 5));
    }

    @Test
    public void test9ExitEndsMidlet() throws Exception {
        select(5);
        // Item 5 exits; once the MIDlet is destroyed, the emulator holds no context for it.
        assertEquals(null, MIDletBridge.getMIDletContext(midlet));
    }
}
