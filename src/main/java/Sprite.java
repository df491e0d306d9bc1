/*
 * Holds the position, per-step movement and lane of one on-screen object, together with good,
 * great, bad and missed flags and an image for each result. Only the constructor sets visible to
 * true.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {

    int x;
    int y;
    int dx;
    int dy;
    Image image;
    int kind;
    int lane;
    boolean visible;
    boolean good;
    boolean great;
    boolean bad;
    boolean missed;
    Image goodImage;
    Image greatImage;
    Image badImage;
    Image missImage;
    int frameIndex;
    int[] labelOffsetY = new int[]{40, 10, 2};
    int[] labelOffsetX = new int[]{14, 14, 8};


    public Sprite(Image img, int x, int y, int dx, int dy, int kind, int lane) {
        this.image = img;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.kind = kind;
        this.lane = lane;
        this.visible = true;
    }
}
