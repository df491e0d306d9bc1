import javax.microedition.lcdui.Image;

public final class Sprite {

    int type;
    int screenHeight;
    int x;
    int y;
    Image image;
    int frameCount;
    int speed;
    boolean visible;
    boolean active;
    boolean blinking;
    boolean onGround;
    boolean hit;
    Image imageTop;
    Image imageBottom;
    Image imageLeft;
    Image imageRight;
    int frameIndex;
    int[] offsets = new int[]{40, 10, 2};
    int[] sizes = new int[]{14, 14, 8};


    public Sprite(Image img, int id, int trans, int width, int height, int frameCount, int speed) {
        this.image = img;
        this.type = id;
        screenHeight = 360;  //高度固定为360
        x = width;   //X 位置
        y = height;  //Y 位置
        this.speed = speed;
        this.visible = true;
    }
}
