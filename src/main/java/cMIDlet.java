/*
 * MIDlet entry point whose constructor stores itself in instance and shows a new GameCanvas.
 * destroyApp only signals termination.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

    public static cMIDlet instance;

    public cMIDlet() {
        instance = this;
        //显示信息类
        Display display = Display.getDisplay(this);
        display.setCurrent(new GameCanvas());

    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }
}
