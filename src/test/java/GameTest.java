/*
 * Tests the rhythm game through Phone, which paints frames and sends keys on the host's event
 * thread and reads the canvas's fields by name. Each test starts with music off, on the first song
 * and first level, so game time comes from frame counts and from the lastTime field. Two tests
 * push lastTime 51 seconds back to reach the end of the game. Each hit uses riseTo to paint until
 * a note is high enough, then strike to hold its key across one frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    /** The arrow key and the digit key of each lane. */
    private static final int[] ARROWS = {Phone.LEFT, Phone.DOWN, Phone.UP, Phone.RIGHT};
    private static final int[] DIGITS = {52, 56, 50, 54};

    @Test
    public void notesRiseEveryThirtyFramesAndTheirLaneKeysScoreByHowCloseTheyAre() throws Throwable {
        Phone phone = Phone.inGame(false);
        // Thirty frames put the first note in notes[0] while notes[1] is still empty, and each
        // further thirty frames fill the next slot, so four notes are rising after 120 frames.
        phone.frames(30);
        Object[] notes = (Object[]) phone.get("notes");
        Object good = notes[0];
        assertNotNull(good);
        assertNull(notes[1]);
        phone.frames(30);
        Object great = notes[1];
        assertNotNull(great);
        phone.frames(30);
        Object bad = notes[2];
        phone.frames(30);
        Object missed = notes[3];

        // The three hits land at heights -10, 15 and 40, and the score goes 0, 30, 48, 56 while
        // the combo counts up to 3.
        GameTest.riseTo(phone, good, -10);
        int lane = (Integer) Phone.get(good, "lane");
        GameTest.strike(phone, ARROWS[(lane + 1) % 4]);
        assertEquals("another lane's key scores nothing", 0, phone.get("score"));
        GameTest.strike(phone, ARROWS[lane]);
        assertEquals(30, phone.get("score"));
        assertEquals(1, phone.get("combo"));
        assertFalse((Boolean) Phone.get(good, "visible"));

        GameTest.riseTo(phone, great, 15);
        // This note is struck with its lane's digit key instead of its arrow, which shows that
        // both keys of a lane score.
        GameTest.strike(phone, DIGITS[(Integer) Phone.get(great, "lane")]);
        assertEquals(48, phone.get("score"));
        GameTest.riseTo(phone, bad, 40);
        GameTest.strike(phone, ARROWS[(Integer) Phone.get(bad, "lane")]);
        assertEquals(56, phone.get("score"));
        assertEquals(3, phone.get("combo"));

        // The fourth note is never struck, so once it stops being visible it is marked missed and
        // the combo drops to zero.
        while ((Boolean) Phone.get(missed, "visible")) {
            phone.frames(1);
        }
        assertTrue((Boolean) Phone.get(missed, "missed"));
        assertEquals(0, phone.get("combo"));
        assertEquals(1, phone.get("missCount"));
    }

    @Test
    public void withMusicOffTheResultComesFiftySecondsInOnceTheLastNoteIsGoneAndLeftSoftClearsIt() throws Throwable {
        Phone phone = Phone.inGame(false);
        // 150 frames put the fifth note in notes[4], and the four notes before it rise away
        // unstruck, which gives the four misses checked below.
        phone.frames(150);
        Object last = ((Object[]) phone.get("notes"))[4];
        assertNotNull(last);
        // Moving lastTime 51 seconds back puts the game past fifty seconds, so only the last note
        // still rising holds back the result screen, 10.
        phone.set("lastTime", System.currentTimeMillis() - 51000);
        GameTest.riseTo(phone, last, -10);
        assertEquals("the game goes on while its last note rises", 7, phone.screen());
        assertEquals(4, phone.get("missCount"));
        GameTest.strike(phone, ARROWS[(Integer) Phone.get(last, "lane")]);
        phone.frames(1);
        assertEquals(10, phone.screen());
        assertEquals("four misses make one star less", 1, phone.get("rating"));
        assertEquals(30, phone.get("score"));
        assertEquals(1, phone.get("combo"));
        phone.frames(1);

        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.screen());
        assertEquals(0, phone.get("score"));
        assertEquals(0, phone.get("combo"));
        assertNull("no menu music with music off", phone.player());
    }

    @Test
    public void theInGameMenuChoosesAmongItsFourRowsAndAsksBeforeLeavingTheGame() throws Throwable {
        Phone phone = Phone.inGame(false);
        // After sixty frames notes are on screen, and opening the menu empties notes[0].
        phone.frames(60);
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get("menuOpen"));
        assertNull(((Object[]) phone.get("notes"))[0]);
        phone.frames(1);
        // The four rows wrap, so UP from row 0 lands on row 3 and DOWN goes back to row 0.
        phone.press(Phone.UP);
        assertEquals(3, phone.get("selectedRow"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("selectedRow"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("menuOpen"));
        phone.frames(1);

        // Rows 1 and 2 open screens 4 and 3, the same screens as main-menu items 2 and 3 in
        // MenuTest. Right soft returns to the game with the menu still open and the row kept, so
        // the next DOWN moves on from there.
        int[] screens = {4, 3};
        phone.press(Phone.LEFT_SOFT);
        for (int row = 1; row <= 2; ++row) {
            phone.press(Phone.DOWN);
            phone.press(Phone.FIRE);
            assertEquals(screens[row - 1], phone.screen());
            phone.frames(1);
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(7, phone.screen());
            assertTrue((Boolean) phone.get("menuOpen"));
        }
        phone.frames(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        assertEquals("continue", false, phone.get("menuOpen"));
        phone.frames(1);

        // Row 3 asks first, on screen 14. After right soft returns to the menu, left soft picks
        // row 3 again and a second left soft leaves for the main menu and releases the map image.
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(14, phone.screen());
        phone.frames(1);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, phone.screen());
        assertTrue((Boolean) phone.get("menuOpen"));
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.screen());
        assertFalse((Boolean) phone.get("menuOpen"));
        assertNull(phone.get("mapImage"));
        phone.frames(1);
    }

    @Test
    public void aGameThatEndsRightAfterItsMenuShowsTheResultAndSixMissesMakeOneStarLess() throws Throwable {
        Phone phone = Phone.inGame(false);
        // Notes keep rising unstruck, so painting single frames reaches six misses without any
        // key.
        while ((Integer) phone.get("missCount") < 6) {
            phone.frames(1);
        }
        phone.press(Phone.LEFT_SOFT);
        phone.frames(1);
        phone.press(Phone.RIGHT_SOFT);
        phone.set("lastTime", System.currentTimeMillis() - 51000);
        phone.frames(1);
        assertEquals(10, phone.screen());
        assertEquals(1, phone.get("rating"));
        phone.frames(1);
    }

    /** Paints until the note has risen to the height given or above it. */
    private static void riseTo(Phone phone, Object note, int height) throws Throwable {
        // y shrinks as a note rises, so painting stops at the first frame where y is at or below
        // height; a note that is already that high gets no frame.
        while ((Integer) Phone.get(note, "y") > height) {
            phone.frames(1);
        }
    }

    /** Holds the key for one frame. */
    private static void strike(Phone phone, int key) throws Throwable {
        phone.hold(key);
        phone.frames(1);
        phone.release(key);
    }
}
