import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game in MicroEmulator's headless runtime: each start is a new MIDlet, each frame one
 * call of GameCanvas.paint, and each key or tap waits until the host's event thread has handled it.
 * GameCanvas and SoundPlayer come from MicroEmulator's class loader, so their fields are read by name.
 */
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final DisplayAccess display;
    final Object canvas;
    private final MethodHandle paint;
    private final Graphics graphics;

    private Phone(DisplayAccess display, Object canvas) throws Throwable {
        this.display = display;
        this.canvas = canvas;
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        this.paint = MethodHandles.lookup().unreflect(paint);
        this.graphics = Image.createImage(240, 320).getGraphics();
    }

    static Phone start() throws Throwable {
        return Phone.start(240, 320);
    }

    static Phone start(int width, int height) throws Throwable {
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--resizableDevice", String.valueOf(width), String.valueOf(height), "cMIDlet"});
        for (int i = 0; i < 200; ++i) {
            if (MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getMIDletAccess().getDisplayAccess() != null) {
                DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
                if (display.getCurrent() != null) {
                    return new Phone(display, display.getCurrent());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    /** Starts the game and answers the sound question (left soft: music on), then waits for the main menu. */
    static Phone atMenu(boolean music) throws Throwable {
        Phone phone = Phone.start();
        phone.frames(22);
        phone.press(music ? LEFT_SOFT : RIGHT_SOFT);
        phone.until(1, 5000);
        return phone;
    }

    /** From the main menu: the first song, the first level, and the game has begun. */
    static Phone inGame(boolean music) throws Throwable {
        Phone phone = Phone.atMenu(music);
        phone.press(FIRE);
        phone.press(LEFT_SOFT);
        phone.press(LEFT_SOFT);
        if (phone.screen() != 7) {
            throw new AssertionError("the game did not begin");
        }
        return phone;
    }

    /**
     * Paints frames on the host's event thread, where its own frames and the keys are handled, so
     * that they never run at once; a frame's exception fails the test.
     */
    void frames(int count) throws Throwable {
        Throwable[] thrown = new Throwable[1];
        for (int i = 0; i < count && thrown[0] == null; ++i) {
            this.display.getDisplay().callSerially(() -> {
                try {
                    this.paint.invoke(this.canvas, this.graphics);
                }
                catch (Throwable throwable) {
                    thrown[0] = throwable;
                }
            });
            this.handled();
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Paints a frame every 10 ms until the screen is the one asked for. */
    void until(int screen, long millis) throws Throwable {
        long end = System.currentTimeMillis() + millis;
        while (this.screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + this.screen() + " after " + millis + " ms, not " + screen);
            }
            this.frames(1);
            Thread.sleep(10);
        }
    }

    void press(int key) throws Throwable {
        this.hold(key);
        this.release(key);
    }

    void hold(int key) throws Throwable {
        this.display.keyPressed(key);
        this.handled();
    }

    void release(int key) throws Throwable {
        this.display.keyReleased(key);
        this.handled();
    }

    void tap(int x, int y) throws Throwable {
        this.display.pointerPressed(x, y);
        this.display.pointerReleased(x, y);
        this.handled();
    }

    /** Waits until the host's event thread has handled all that was queued before. */
    void handled() throws Throwable {
        CountDownLatch latch = new CountDownLatch(1);
        this.display.getDisplay().callSerially(latch::countDown);
        if (!latch.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
    }

    int screen() throws Throwable {
        return (Integer) this.get("screenState");
    }

    Object get(String name) throws Throwable {
        return Phone.field(this.canvas.getClass(), name).get(this.canvas);
    }

    void set(String name, Object value) throws Throwable {
        Phone.field(this.canvas.getClass(), name).set(this.canvas, value);
    }

    /** A field of a note (Sprite) or of any other object of the game. */
    static Object get(Object object, String name) throws Throwable {
        return Phone.field(object.getClass(), name).get(object);
    }

    /** SoundPlayer's player, or null. */
    Player player() throws Throwable {
        return (Player) this.sound("player");
    }

    Object sound(String name) throws Throwable {
        Class<?> soundPlayer = this.canvas.getClass().getClassLoader().loadClass("SoundPlayer");
        return Phone.field(soundPlayer, name).get(null);
    }

    private static Field field(Class<?> type, String name) throws Throwable {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
