/*
 * Tests the first screens: the logo, the sound question and the intro scroll. It also checks that
 * a 128 by 160 screen reaches the menu and song select without a frame throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAndSoundQuestionThenMusicOffLeadsThroughTheIntroToTheMenu() throws Throwable {
        Phone phone = Phone.start();
        phone.frames(1);
        assertEquals(11, phone.screen());
        assertTrue((Boolean) phone.get("showLogo"));
        phone.frames(21);
        assertFalse((Boolean) phone.get("showLogo"));
        assertTrue((Boolean) phone.get("showSoundAsk"));

        phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) phone.get("soundOn"));
        assertTrue((Boolean) phone.get("scrolling"));
        // The intro stays on screen 11 for the first 40 frames after the answer and reaches the
        // menu within 20 more.
        phone.frames(40);
        assertEquals(11, phone.screen());
        phone.frames(20);
        assertEquals(1, phone.screen());
        assertNull(phone.player());
    }

    @Test
    public void onA128PixelWideScreenTheLogosLeadToTheMenuAndToScreensThatDrawTheSoftKeyIcons() throws Throwable {
        Phone phone = Phone.start(128, 160);
        // No key is pressed here, and the logos still give way to the main menu within five
        // seconds.
        phone.until(1, 5000);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.screen());
        phone.frames(1);
    }
}
