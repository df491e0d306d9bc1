/*
 * Tests the main menu and the screens it opens: song select, level select, sound settings, help,
 * about, exit and the game channel. It also tests how the game reacts when another Displayable
 * hides it and when the screen is tapped. Each test starts with music off and sets menuIndex
 * directly where it needs an item other than the first. The screen numbers it expects come from
 * screenState: 1 is the main menu, 8 song select, 9 level select, 7 the game, and 999 the screen
 * shown after the game has been hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void theMainMenuStepsThroughItsSixItemsWrappingAndOpensEach() throws Throwable {
        Phone phone = Phone.atMenu(false);
        // LEFT from item 0 wraps to item 5, and digit key 52 also steps back, to item 4. Digit key
        // 54 steps forward to item 5, then RIGHT wraps to item 0.
        phone.press(Phone.LEFT);
        assertEquals(5, phone.get("menuIndex"));
        phone.press(52);
        assertEquals(4, phone.get("menuIndex"));
        phone.press(54);
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.get("menuIndex"));

        // Items are opened alternately with left soft and fire to show that both keys open an
        // item, and RIGHT after each return moves to the next item.
        int[] screens = {8, 12, 4, 3, 5, 6};
        for (int item = 0; item < screens.length; ++item) {
            phone.press(item % 2 == 0 ? Phone.LEFT_SOFT : Phone.FIRE);
            assertEquals(screens[item], phone.screen());
            phone.frames(1);
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, phone.screen());
            phone.frames(1);
            phone.press(Phone.RIGHT);
        }
    }

    @Test
    public void songSelectStepsThroughEightSongsAndLeadsToLevelSelectOrBack() throws Throwable {
        Phone phone = Phone.atMenu(false);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.screen());
        // With eight songs, LEFT from song 0 wraps to 7, and digit key 54 moves forward, wrapping
        // back to 0.
        phone.press(Phone.LEFT);
        assertEquals(7, phone.get("songIndex"));
        phone.press(54);
        assertEquals(0, phone.get("songIndex"));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("songIndex"));
        phone.frames(1);

        phone.press(Phone.LEFT_SOFT);
        assertEquals(9, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.screen());
        phone.frames(1);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
    }

    @Test
    public void levelSelectStepsThroughThreeLevelsAndStartsTheGameOnFire() throws Throwable {
        Phone phone = Phone.atMenu(false);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        // The three levels wrap both ways: UP from 0 gives 2, digit key 56 gives 0, and two DOWN
        // presses give 2.
        phone.press(Phone.UP);
        assertEquals(2, phone.get("mapCursor"));
        phone.press(56);
        assertEquals(0, phone.get("mapCursor"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, phone.get("mapCursor"));
        phone.frames(1);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, phone.screen());
        // Leaving level select and coming back resets mapCursor to 0.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, phone.get("mapCursor"));
        phone.press(Phone.UP);

        // Digit key 53 starts the game on the chosen cursor, so a cursor of 2 gives level 2.
        phone.press(53);
        assertEquals(7, phone.screen());
        assertEquals(2, phone.get("level"));
        assertNull("no song with music off", phone.player());
        phone.frames(31);
        assertNotNull(((Object[]) phone.get("notes"))[0]);
    }

    @Test
    public void soundSettingsTurnTheMenuMusicOnAndOff() throws Throwable {
        Phone phone = Phone.atMenu(false);
        phone.set("menuIndex", 2);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.screen());
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get("soundOn"));
        // Turning sound on starts the menu music at once, SoundPlayer's index 8, which MusicTest
        // also finds on the main menu.
        assertEquals(8, phone.sound("curIdx"));
        Player music = phone.player();
        assertEquals(Player.STARTED, music.getState());
        phone.frames(1);

        phone.press(Phone.LEFT_SOFT);
        assertFalse((Boolean) phone.get("soundOn"));
        assertEquals(Player.CLOSED, music.getState());
        phone.frames(1);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
    }

    @Test
    public void helpAndAboutTurnTheirPagesWrappingAndGoBack() throws Throwable {
        Phone phone = Phone.atMenu(false);
        int[] items = {3, 4};
        int[] pages = {3, 4};
        for (int i = 0; i < items.length; ++i) {
            phone.set("menuIndex", items[i]);
            phone.press(Phone.LEFT_SOFT);
            // Each left soft turns one page, and after the last one helpPage wraps to 0, so page %
            // pages[i] gives the expected page.
            for (int page = 1; page <= pages[i]; ++page) {
                phone.frames(1);
                phone.press(Phone.LEFT_SOFT);
                assertEquals(page % pages[i], phone.get("helpPage"));
            }
            // One more page turn before going back shows that leaving resets helpPage to 0.
            phone.press(Phone.LEFT_SOFT);
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(1, phone.screen());
            assertEquals(0, phone.get("helpPage"));
        }
    }

    @Test
    public void exitGoesBackOnRightSoftAndEndsTheMidletOnLeftSoft() throws Throwable {
        Phone phone = Phone.atMenu(false);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        phone.set("menuIndex", 5);
        phone.press(Phone.FIRE);
        assertEquals(6, phone.screen());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());

        // Confirming exit ends the canvas's thread, and MicroEmulator then moves to another
        // MIDlet; both are polled for up to five seconds.
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        Thread thread = (Thread) phone.get("thread");
        thread.join(5000);
        assertFalse(thread.isAlive());
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; ++i) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theGameChannelHandsItsUrlToThePhoneOrGoesBack() throws Throwable {
        Phone phone = Phone.atMenu(false);
        phone.set("menuIndex", 1);
        phone.press(Phone.FIRE);
        assertEquals(12, phone.screen());
        phone.frames(1);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // MicroEmulator prints each URL it is asked to handle to System.out, so output is captured
        // for up to two seconds and restored in finally even if a wait fails.
        System.setOut(new PrintStream(printed, true));
        try {
            phone.press(Phone.LEFT_SOFT);
            for (int i = 0; i < 40 && !printed.toString().contains("wap.portal.example"); ++i) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("handle the following URL: http://wap.portal.example/gamecms/go/jpgd?"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.screen());
    }

    @Test
    public void whenThePhoneHidesTheGameTheMusicStopsUntilLeftSoft() throws Throwable {
        Phone phone = Phone.atMenu(false);
        phone.set("menuIndex", 2);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        Player music = phone.player();
        assertEquals(Player.STARTED, music.getState());

        // Showing another canvas hides the game, which then stops the music, leaving it
        // PREFETCHED, and switches to screen 999. Showing the game again and painting a frame
        // keeps it on 999.
        phone.display.setCurrent(new Canvas() {
            protected void paint(Graphics graphics) {
            }
        });
        phone.handled();
        phone.handled(); // the show event queues the hide event of the game
        assertEquals(999, phone.screen());
        assertEquals(Player.PREFETCHED, music.getState());
        phone.display.setCurrent((Displayable) phone.canvas);
        phone.handled();
        phone.frames(1);
        assertEquals(999, phone.screen());

        // Here left soft is held while a frame paints, and that brings back the main menu and
        // restarts the music.
        phone.hold(Phone.LEFT_SOFT);
        phone.frames(1);
        phone.release(Phone.LEFT_SOFT);
        assertEquals(1, phone.screen());
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void tapsAtTheBottomCornersActAsSoftKeys() throws Throwable {
        Phone phone = Phone.atMenu(false);
        // On the 240 by 320 screen only taps at y = 300 in the corners act: x = 30 as left soft
        // and x = 220 as right soft. The bottom middle and y = 250 do nothing.
        phone.tap(120, 300);
        assertEquals(1, phone.screen());
        phone.tap(30, 300);
        assertEquals(8, phone.screen());
        phone.tap(220, 250);
        assertEquals(8, phone.screen());
        phone.tap(220, 300);
        assertEquals(1, phone.screen());
    }
}
