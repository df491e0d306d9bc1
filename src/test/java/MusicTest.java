/*
 * Tests the music with sound on. Timing depends on the MidiAudioPlayer on the test class path,
 * which goes back to PREFETCHED at the end of a track and keeps counting media time even without a
 * synthesizer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void theJinglePlaysThenTheMenuComesUpWithTheMenuMusic() throws Throwable {
        Phone phone = Phone.start();
        // 22 frames bring up the sound question, and left soft turns music on, which starts the
        // jingle, index 9.
        phone.frames(22);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(9, phone.sound("curIdx"));
        assertEquals(Player.STARTED, phone.player().getState());
        phone.frames(60);
        assertEquals("the intro waits for the jingle", 11, phone.screen());

        // The main menu appears only once the jingle has ended, and the menu music, index 8,
        // starts in its place.
        phone.until(1, 5000);
        assertEquals(8, phone.sound("curIdx"));
        assertEquals(Player.STARTED, phone.player().getState());
    }

    @Test
    public void aGameWithMusicEndsOnTheResultScreenWhenItsSongEndsAndLeftSoftBringsBackTheMenuMusic() throws Throwable {
        Phone phone = Phone.inGame(true);
        assertEquals(0, phone.sound("curIdx"));
        Player song = phone.player();
        assertEquals(Player.STARTED, song.getState());
        phone.frames(30);
        Object note = ((Object[]) phone.get("notes"))[0];
        while ((Integer) Phone.get(note, "y") > -10) {
            phone.frames(1);
        }
        int[] keys = {Phone.LEFT, Phone.DOWN, Phone.UP, Phone.RIGHT};
        int key = keys[(Integer) Phone.get(note, "lane")];
        phone.hold(key);
        phone.frames(1);
        phone.release(key);
        assertEquals(30, phone.get("score"));

        // The game's own song, index 0 for the first song, ends the game when its track ends; up
        // to thirty seconds of frames are painted to reach that point.
        phone.until(10, 30000);
        assertEquals(Player.PREFETCHED, song.getState());
        assertEquals(30, phone.get("score"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.screen());
        assertEquals(8, phone.sound("curIdx"));
        assertEquals(Player.STARTED, phone.player().getState());
    }

    @Test
    public void theInGameMenuStopsTheSongAndContinueGoesOnFromThere() throws Throwable {
        Phone phone = Phone.inGame(true);
        Player song = phone.player();
        long end = System.currentTimeMillis() + 5000;
        // Media time is in microseconds, so this waits up to five seconds for the song to pass
        // half a second.
        while (song.getMediaTime() <= 500000 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        phone.press(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get("menuOpen"));
        assertEquals(Player.PREFETCHED, song.getState());
        long stoppedAt = song.getMediaTime();
        assertTrue(stoppedAt > 500000);
        Thread.sleep(500);
        assertEquals(stoppedAt, song.getMediaTime());

        // Continue restarts the song within 0.3 seconds of where it stopped, rather than from the
        // start.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(false, phone.get("menuOpen"));
        assertEquals(Player.STARTED, song.getState());
        long resumedAt = song.getMediaTime();
        assertTrue(stoppedAt + " " + resumedAt, Math.abs(resumedAt - stoppedAt) < 300000);
    }
}
