import javax.microedition.lcdui.Image;

/**
 * One image, or one region of a shared image, cut into cols x rows frames of equal size.
 * In the flag byte, bits 2 and 3 give kind (1: the cells of a map are height levels) and bits 4
 * and 5 give bpp as 1 << value (2, 4 or 8; 0 means none), as drawMap reads them.
 */
public final class Sprite {
    private final GameScreen screen;
    public final int width;
    public final int height;
    public final Image image;
    public final int id;
    public final int tileIndex;
    public final int imageId;
    public final int kind;
    public final int bpp;
    private final int srcX;
    private final int srcY;

    public Sprite(final GameScreen screen, final int w, final int h, final int cols, final int rows, final int bits2To3, final int bits4To5, final Image image, final int srcX, final int srcY, final boolean bit1Clear, final int id, final int imageId, final boolean bit0Clear) {
        this.screen = screen;
        // Integer division drops any remainder, so 100 px over 3 columns gives frames 33 px wide.
        this.width = w / cols;
        this.height = h / rows;
        this.image = image;
        this.srcX = srcX;
        this.srcY = srcY;
        this.id = id;
        this.tileIndex = id;
        this.imageId = imageId;
        this.kind = bits2To3;
        // Field values 1, 2 and 3 give 2, 4 and 8 bits per pixel; 0 stays 0 rather than becoming
        // 1.
        this.bpp = bits4To5 == 0 ? 0 : 1 << bits4To5;
    }

    /**
     * Draws frame frameX, frameY with its top left at x, y, inside the screen's viewport.
     */
    public void draw(final int x, final int y, final int frameX, final int frameY) {
        // clipRect only narrows the current clip, so it has to start from the viewport, and the
        // second call widens it again for later drawing.
        this.screen.applyViewport();
        this.screen.graphics.clipRect(x, y, this.width, this.height);
        // Shifts the whole image so the wanted frame lands at x, y: frame 2 of 16 px wide sits 32
        // px plus srcX further left.
        this.screen.graphics.drawImage(this.image, x - this.srcX - frameX * this.width, y - this.srcY - frameY * this.height, 0);
        this.screen.applyViewport();
    }
}
