/*
 * Base canvas for the game's screens. It runs a repaint loop on its own thread at about one frame
 * per 92 ms. Each paint snapshots input, lets a subclass draw through drawContent, draws the
 * soft-key labels and then latches held keys. Resources come from /resource.bin, a table of 16-bit
 * offsets to entries that each begin with a flag byte; an entry holds inline bytes, names a
 * separate /r file, or describes a sprite cut from a shared /c image, with shared images counted
 * by their users. The class also offers text drawing with system or bitmap fonts, eight MIDI
 * players of which one plays at a time, a one-record save buffer, and a tile map that can be
 * loaded, queried and drawn while scrolling.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameScreen extends FullCanvas implements Runnable
{
    /**
     * The loop thread; run keeps going only while this still equals the running thread, so
     * stopThread ends the loop by setting it to null, and volatile lets the loop see that change.
     */
    private volatile Thread thread = null;
    protected CMIDlet midlet;
    public int width;
    public int height;
    /**
     * Viewport: VX and VY are its origin, VW and VH its size, and VR and VB its right and bottom
     * edges, which setViewport keeps equal to origin plus size.
     */
    public int VX;
    public int VY;
    public int VW;
    public int VH;
    public int VR;
    public int VB;
    /**
     * Counts the paint calls that had a Graphics to draw with.
     */
    public int frame;
    public Graphics graphics;
    /**
     * The whole of /resource.bin; it begins with one 16-bit little-endian offset per id, and an
     * entry's length is the gap to the next id's offset.
     */
    private byte[] data;
    /**
     * Shared images by image id (13 slots); ic counts how many pooled sprites use each one, so an
     * image is dropped when its count falls to zero.
     */
    private Image[] img;
    private int[] ic;
    /**
     * Sprite cache indexed by resolved resource id, 114 slots.
     */
    private Sprite[] pool;
    /**
     * Base for relative ids: an id with bit 0x1000 set resolves to poolBase + id - 4096.
     */
    private int poolBase;
    /**
     * Flag byte of the entry that readTileData read last; readString checks it right after that
     * call.
     */
    private int poolFlags;
    public boolean inLoading = false;
    /**
     * System fonts and their colours: index 0 serves font id -1 and index 1 serves id -2.
     */
    private Font[] fonts;
    private int[] fc;
    /**
     * Bitmap font sprites for font ids 0 to 2.
     */
    private Sprite[] font;
    public boolean pending;
    public boolean hasSound;
    /**
     * Players for sound ids 139 to 146; lastMp is the index of the player last started, or -1
     * after a start that did not reach STARTED.
     */
    private Player[] mp;
    private int lastMp;
    /**
     * Code of the key pressed since the last frame began; paint moves it into prevKey.
     */
    private int keyPressed;
    /**
     * Action code of the last press this frame: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 to 9 game
     * A to D, 10 and 11 the left and right soft keys.
     */
    private int dir;
    /**
     * Bits of keys now down: 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 fire, 0x20 key 1, 0x40
     * key 7, 0x80 key 3 or 0, 0x100 key 9; keysHold gathers every bit pressed since the last
     * latch.
     */
    private int keys;
    private int keysHold;
    private boolean keysLatched;
    private int keysPlus;
    public boolean keyReleased;
    public int prevKey;
    public int key;
    public int prevAction;
    public int dir2;
    /**
     * Top of the soft-key bar, one line of font -2 above the screen bottom.
     */
    public int menuY;
    /**
     * Soft-key state for the current frame, set by setMenu; optionLeft and optionRight record
     * whether a label existed, so a soft-key press acts only then.
     */
    private String optionL;
    private String optionR;
    private boolean optionEnable;
    private int optionBack;
    private boolean optionClear;
    private boolean optionLeft;
    private boolean optionRight;
    /**
     * Save buffer and its read and write cursor, rmsI.
     */
    private byte[] rms;
    private int rmsI;
    private int pack;
    /**
     * Entry bytes loaded by openStream; pack holds their length and the other cursors are reset to
     * zero.
     */
    private byte[] packD;
    private int pD;
    private int pNO;
    private int pM;
    public final boolean ready;
    /**
     * Map geometry set by loadMap: tilesX and tilesY are cells per row and per column, tileW and
     * tileH cell size, tilesW and tilesH map size in pixels.
     */
    public int tilesX;
    public int tilesY;
    public int tileW;
    public int tileH;
    public int tilesW;
    public int tilesH;
    public int subTileW;
    public int subTileH;
    public int subtW;
    public int subtH;
    public int tileWS;
    public int tileHS;
    public int maxX;
    public int maxY;
    public int maxTH;
    public Sprite subTiles;
    public Sprite edges;
    /**
     * Cell values that tileAt returns outside the map.
     */
    public byte sky;
    public byte water;
    public Sprite tilesZ;
    /**
     * One byte per cell, row by row, tilesX cells to a row.
     */
    private byte[] map;
    
    public GameScreen(final CMIDlet midlet) {
        this.ready = true;
        this.midlet = midlet;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.VW = this.width;
        this.VH = this.height;
        this.VR = this.width;
        this.VB = this.height;
        this.initResources();
        this.initFonts();
        // Both system fonts must be loaded before layoutMenu, which measures font -2.
        this.loadSlot(-1);
        this.loadSlot(-2);
        this.layoutMenu();
        // Sounds read their MIDI bytes through the resource table, so initResources must already
        // have run.
        this.initSounds();
        this.resetInput();
    }
    
    public synchronized void startThread() {
        (this.thread = new Thread(this)).start();
    }
    
    public synchronized void stopThread() {
        this.thread = null;
    }
    
    /**
     * Each pass repaints the whole screen and waits out the rest of a 92 ms frame; a pass that
     * takes 92 ms or more only yields. For example, a 30 ms paint is followed by a 62 ms wait. An
     * interrupt ends the loop through the catch.
     */
    public final void run() {
        try {
            final Thread currentThread = Thread.currentThread();
            while (currentThread == this.thread) {
                final long currentTimeMillis = System.currentTimeMillis();
                this.repaint(0, 0, this.width, this.height);
                // serviceRepaints blocks until paint has finished, so the elapsed time covers the
                // drawing.
                this.serviceRepaints();
                final long elapsed = System.currentTimeMillis() - currentTimeMillis;
                if (elapsed < 92L) {
                    synchronized (this) {
                        // wait must hold this object's monitor, hence the synchronized block.
                        this.wait(92L - elapsed);
                    }
                }
                else {
                    Thread.yield();
                }
            }
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * Order matters here. The last frame's key and direction move into prevKey and prevAction before
     * drawContent runs. Menu labels are cleared first, so drawContent must call setMenu every
     * frame to keep them. Keys are latched only after drawing. g is set only during this call, so
     * the viewport and drawing helpers work only inside paint.
     */
    protected final void paint(final Graphics g) {
        this.graphics = g;
        if (this.graphics != null) {
            // Each frame starts clipped to the viewport as the previous frame left it.
            this.graphics.setClip(this.VX, this.VY, this.VW, this.VH);
            this.frameKeysClear();
            this.clearMenu();
            this.drawContent();
            this.drawMenu();
            this.keysFrameEnd();
            ++this.frame;
            this.graphics = null;
        }
    }
    
    private final InputStream openResource(final String s) {
        return this.getClass().getResourceAsStream(s);
    }
    
    /**
     * The clip changes at once, so this works only while graphics is set, inside paint. For
     * example, setViewport(10, 20, 100, 50) gives VR 110 and VB 70.
     */
    public void setViewport(final int vx, final int vy, final int vw, final int vh) {
        this.VW = vw;
        this.VH = vh;
        this.VX = vx;
        this.VY = vy;
        this.VR = this.VX + this.VW;
        this.VB = this.VY + this.VH;
        this.graphics.setClip(this.VX, this.VY, this.VW, this.VH);
    }
    
    /**
     * Resets the clip to the stored viewport after other drawing has changed it.
     */
    public void applyViewport() {
        this.graphics.setClip(this.VX, this.VY, this.VW, this.VH);
    }
    
    /**
     * Hook for subclasses, run once per frame between clearMenu and drawMenu.
     */
    protected void drawContent() {
    }
    
    /**
     * Called when a battle ends: the full-screen viewport comes back and no key pressed during
     * the battle acts on the next screen.
     */
    public void refreshScreen() {
        // resetInput does not clear dir, so it is cleared here to keep any pending action out of
        // the next frame's prevAction.
        this.dir = 0;
        this.resetInput();
        this.setViewport(0, 0, this.width, this.height);
    }
    
    /**
     * Darkens the battle view behind a picker with every other line in black.
     */
    public void drawOverlay() {
        this.applyViewport();
        this.graphics.setColor(0);
        // y steps by 2 from VY, so rows VY, VY+2 and so on below VB are drawn black and half the
        // pixels stay visible.
        for (int y = this.VY; y < this.VB; y += 2) {
            this.graphics.drawLine(this.VX, y, this.VR, y);
        }
    }
    
    /**
     * Loads the sprite into the pool if needed and draws its frame (0, 0) at x, y.
     */
    public void drawIcon(final int x, final int y, final int id) {
        this.getTile(id).draw(x, y, 0, 0);
    }
    
    public void hideNotify() {
    }
    
    public void showNotify() {
    }
    
    /**
     * The first open measures the length by skipping as far as the stream allows; the second reads
     * that many bytes into a new array. On IOException the error is printed and the result may be
     * null.
     */
    private final byte[] readResource(final String name) {
        byte[] data = null;
        try {
            // first pass only measures the resource size
            final InputStream sizeStream = this.openResource(name);
            final int size = (int)sizeStream.skip(Integer.MAX_VALUE);
            sizeStream.close();
            final InputStream s = this.openResource(name);
            data = new byte[size];
            // read may return fewer bytes than asked for, so the loop advances by each count until
            // size bytes are in.
            for (int i = 0; i < size; i += s.read(data, i, size - i)) {}
            s.close();
        }
        catch (IOException value) {
            System.out.println(value);
        }
        return data;
    }
    
    /**
     * Prints the IOException and returns null when the image can't be created.
     */
    private final Image loadImage(final String s, final boolean b) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (IOException value) {
            System.out.println(value);
        }
        return image;
    }
    
    private final int readByte(final int offset) {
        return this.data[offset] & 0xFF;
    }
    
    /**
     * Little-endian: the low byte comes first, so the bytes 0x34, 0x12 give 0x1234.
     */
    private final int readShort(final int offset) {
        return (this.data[offset] & 0xFF) | (this.data[offset + 1] & 0xFF) << 8;
    }
    
    private final void initResources() {
        this.data = this.readResource("/resource.bin");
        this.img = new Image[13];
        this.ic = new int[13];
        this.pool = new Sprite[114];
    }
    
    /**
     * Sets the base for ids with bit 0x1000; with base 100, id 4099 resolves to 103.
     */
    public final void setTileBase(final int poolBase) {
        this.poolBase = poolBase;
    }
    
    public final int getTileBase() {
        return this.poolBase;
    }
    
    public final byte[] readTileData(int id) {
        // A relative id is resolved against poolBase here, before the table is read.
        if ((id & 0x1000) != 0x0) {
            id += this.poolBase - 4096;
        }
        // the resource table holds 16-bit offsets; each entry starts with a flag byte
        final int offset = this.readShort(id * 2);
        final int nextOffset = this.readShort((id + 1) * 2);
        // The length leaves out the flag byte: it is the next entry's offset minus the first byte
        // after this entry's flag.
        final int start = offset + 1;
        this.poolFlags = this.readByte(offset);
        final int length = nextOffset - start;
        // Flag bit 1 marks an entry with no data, which is returned as null.
        if ((this.poolFlags & 0x2) != 0x0) {
            return null;
        }
        // Flag bit 0 clear: the bytes are inline and copied out. Bit 0 set: they come from a file
        // named by the id's four octal digits, so id 139 (octal 0213) reads /r0213.bin.
        if ((this.poolFlags & 0x1) == 0x0) {
            final byte[] array = new byte[length];
            for (int i = 0; i < length; ++i) {
                array[i] = this.data[start + i];
            }
            return array;
        }
        return this.readResource(new StringBuffer().append("/r").append(id >> 9 & 0x7).append(id >> 6 & 0x7).append(id >> 3 & 0x7).append(id >> 0 & 0x7).append(".bin").toString());
    }
    
    /**
     * Ids of 8192 and up pick one part of a multi-part entry: the part is (id >> 13) - 1 and the
     * low 13 bits give the entry. For example, 16389 is part 1 of entry 5.
     */
    public final String readString(int id) {
        int part = -1;
        if (id >= 8192) {
            part = (id >> 13) - 1;
            id &= 0x1FFF;
        }
        String s = null;
        byte[] array = this.readTileData(id);
        if (array == null) {
            return null;
        }
        if (part >= 0) {
            // A multi-part entry starts with 16-bit little-endian offsets into itself, and part p
            // runs from offset p up to offset p+1.
            final int from = (array[part * 2 + 0] & 0xFF) | (array[part * 2 + 1] & 0xFF) << 8;
            final int to = (array[part * 2 + 2] & 0xFF) | (array[part * 2 + 3] & 0xFF) << 8;
            final byte[] array2 = new byte[to - from];
            for (int i = from; i < to; ++i) {
                array2[i - from] = array[i];
            }
            array = array2;
        }
        // Text is decoded only when flag bits 2 and 3 are both clear; otherwise null is returned.
        // The platform default encoding is used.
        if ((this.poolFlags & 0x4) == 0x0 && (this.poolFlags & 0x8) == 0x0) {
            // Characters U+0092 become apostrophes.
            s = new String(array).replace('\u0092', '\'');
        }
        return s;
    }
    
    /**
     * Returns the cached sprite or builds it from the entry. Flag bit 7 marks an alias whose
     * 16-bit target id is loaded instead, and 65535 gives null. Otherwise the entry holds frame
     * columns and rows, and flag bit 6 says whether the frames are a region of a shared image.
     */
    public final Sprite getTile(int id) {
        this.inLoading = true;
        if ((id & 0x1000) != 0x0) {
            id += this.poolBase - 4096;
        }
        if (this.pool[id] == null) {
            int offset = this.readShort(id * 2);
            this.readShort((id + 1) * 2);
            final int poolFlags = this.readByte(offset++);
            if (poolFlags >> 7 != 0) {
                // alias entry pointing to another tile
                final int target = this.readShort(offset);
                if (target == 65535) {
                    return null;
                }
                // The alias target is cached under its own id, not this one, so every lookup of
                // this id follows the alias again.
                return this.getTile(target);
            }
            else {
                final int cols = this.readByte(offset++);
                final int rows = this.readByte(offset++);
                // Flag bits 0 and 1 and the two 2-bit fields go to Sprite as they are.
                final boolean bit0Clear = (poolFlags >> 0 & 0x1) == 0x0;
                final boolean bit1Clear = (poolFlags >> 1 & 0x1) == 0x0;
                final int bits2To3 = poolFlags >> 2 & 0x3;
                final int bits4To5 = poolFlags >> 4 & 0x3;
                final boolean inAtlas = (poolFlags >> 6 & 0x1) != 0x0;
                Sprite sprite = null;
                final String s = "/r";
                if (!inAtlas) {
                    // A stand-alone image, named from the id's octal digits like readTileData's
                    // files but ending in .png.
                    final Image image = this.loadImage(new StringBuffer().append(s).append(id >> 9 & 0x7).append(id >> 6 & 0x7).append(id >> 3 & 0x7).append(id >> 0 & 0x7).append(".png").toString(), bit1Clear);
                    sprite = new Sprite(this, image.getWidth(), image.getHeight(), cols, rows, bits2To3, bits4To5, image, 0, 0, bit1Clear, id, -1, bit0Clear);
                }
                else {
                    // the sprite is a region of a shared image
                    final int imageId = this.readByte(offset++);
                    // Region header: after the image id byte come four 16-bit values, x, y, width
                    // and height, inside the shared image.
                    final int srcX = this.readShort(offset);
                    offset += 2;
                    final int srcY = this.readShort(offset);
                    offset += 2;
                    final int regionW = this.readShort(offset);
                    offset += 2;
                    final int regionH = this.readShort(offset);
                    offset += 2;
                    // The shared image is reused when another pooled sprite already holds it;
                    // otherwise it loads from /c plus the image id's octal digits.
                    Image image = this.img[imageId];
                    if (image == null) {
                        image = this.loadImage(new StringBuffer().append("/c").append(imageId >> 9 & 0x7).append(imageId >> 6 & 0x7).append(imageId >> 3 & 0x7).append(imageId >> 0 & 0x7).append(".png").toString(), bit1Clear);
                    }
                    sprite = new Sprite(this, regionW, regionH, cols, rows, bits2To3, bits4To5, image, srcX, srcY, bit1Clear, id, imageId, bit0Clear);
                    // When the sprite reports an image id, the image is kept in img and its count
                    // goes up; clearTile takes that count back down.
                    if (sprite.imageId != -1) {
                        this.img[imageId] = image;
                        ++this.ic[imageId];
                    }
                }
                this.pool[id] = sprite;
            }
        }
        this.inLoading = false;
        return this.pool[id];
    }
    
    /**
     * Drops the cached sprite, and also the shared image when this sprite was its last user. For
     * example, two sprites on image 3 make ic[3] equal 2: clearing one keeps the image, clearing
     * the other nulls it. It returns null, so callers can write field = clearTile(id).
     */
    public final Sprite clearTile(final int id) {
        if (this.pool[id] != null) {
            final int imageId = this.pool[id].imageId;
            if (imageId != -1 && --this.ic[imageId] == 0) {
                this.img[imageId] = null;
            }
            this.pool[id] = null;
        }
        return null;
    }
    
    /**
     * The sprite's tileIndex is used as its pool id; a null sprite is ignored.
     */
    public final Sprite releaseTile(final Sprite sprite) {
        if (sprite != null) {
            this.clearTile(sprite.tileIndex);
        }
        return null;
    }
    
    /**
     * Clears every pool slot, which lowers the image counts, and then drops any shared image still
     * referenced.
     */
    public final void releaseAll() {
        for (int i = 0; i < this.pool.length; ++i) {
            this.clearTile(i);
        }
        for (int j = 0; j < this.img.length; ++j) {
            this.img[j] = null;
        }
    }
    
    public final void initFonts() {
        this.fonts = new Font[2];
        this.fc = new int[2];
        this.font = new Sprite[3];
    }
    
    /**
     * Negative slots are system fonts: -1 uses index 0 and -2 uses index 1, and the font and
     * colour come from WormsFortsMenu's static fields after applyFont has run. Slots 0 and up load
     * the bitmap font sprite for the id that WormsFortsMenu.normalize returns. A slot that is
     * already loaded is left alone.
     */
    public final void loadSlot(final int slot) {
        if (slot < 0) {
            if (this.fonts[-slot - 1] == null) {
                WormsFortsMenu.applyFont(slot);
                this.fonts[-slot - 1] = WormsFortsMenu.menuFont;
                this.fc[-slot - 1] = WormsFortsMenu.fontColor;
            }
        }
        else if (this.font[slot] == null) {
            this.font[slot] = this.getTile(WormsFortsMenu.normalize(slot));
        }
    }
    
    /**
     * A bitmap slot becomes null because clearTile always returns null.
     */
    public final void releaseSlot(final int slot) {
        if (slot < 0) {
            this.fonts[-slot - 1] = null;
            this.fc[-slot - 1] = 0;
        }
        else {
            this.font[slot] = this.clearTile(WormsFortsMenu.normalize(slot));
        }
    }
    
    /**
     * Bitmap fonts are fixed-width: each character takes the frame width plus one pixel, so a
     * 5-pixel font gives 18 pixels for three characters.
     */
    public final int getTextWidth(final int fontId, final String text) {
        if (fontId < 0) {
            return this.fonts[-fontId - 1].stringWidth(text);
        }
        return text.length() * (this.font[fontId].width + 1);
    }
    
    public final int getTextHeight(final int fontId) {
        if (fontId < 0) {
            return this.fonts[-fontId - 1].getHeight();
        }
        // The extra pixel is the spacing between lines.
        return this.font[fontId].height + 1;
    }
    
    public final void drawText(final String s, final int x, final int y, final int anchor, final int fontId) {
        this.drawChars(s.toCharArray(), x, y, anchor, fontId);
    }
    
    /**
     * Splits the text at newlines and centres it on cx, cy inside a filled, bordered box with 2
     * pixels of padding on each side.
     */
    public final void drawBoxedText(final String text, final int cx, final int cy, final int fontId, final int backColor, final int borderColor) {
        final int padX = 2;
        final int textHeight = this.getTextHeight(fontId);
        final int padY = 2;
        int lines = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++lines;
            }
        }
        // Lines are newlines plus one, so a trailing newline gives an empty last line.
        ++lines;
        final StringBuffer[] array = new StringBuffer[lines];
        int line = 0;
        array[line] = new StringBuffer("");
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++line;
                if (line >= array.length) {
                    break;
                }
                array[line] = new StringBuffer("");
            }
            else {
                array[line].append(text.charAt(i));
            }
        }
        int widest = 0;
        for (int i = 0; i < array.length; ++i) {
            // Because of >=, the last of several equally wide lines wins; only its width is used.
            if (this.getTextWidth(fontId, array[i].toString()) >= this.getTextWidth(fontId, array[widest].toString())) {
                widest = i;
            }
        }
        final int textWidth = this.getTextWidth(fontId, array[widest].toString());
        final int count = array.length;
        final int left = cx - (textWidth >> 1);
        final int top = cy - (textHeight * array.length >> 1);
        this.applyViewport();
        this.graphics.setColor(backColor);
        this.graphics.fillRect(left - padX, top - padY, textWidth + (padX << 1), textHeight * array.length + (padY << 1));
        this.graphics.setColor(borderColor);
        this.graphics.drawRect(left - padX, top - padY, textWidth + (padX << 1), textHeight * array.length + (padY << 1));
        // Line i is placed at cy + textHeight * (i - count/2) + padY. With textHeight 10 and 3
        // lines, count<<8>>1 is 384 (1.5), so the lines sit at cy-15, cy-5 and cy+5 before
        // padding. Each line is centred across the box and moved right by padX/2.
        for (int i = 0; i < array.length; ++i) {
            // line offsets are computed in 8.8 fixed point around the vertical centre
            this.drawTextAligned(array[i].toString(), fontId, false, left + (textWidth >> 1) - (this.getTextWidth(fontId, array[i].toString()) >> 1) + (padX >> 1), false, cy + ((textHeight << 8) * ((i << 8) - (count << 8 >> 1)) >> 16) + padY);
        }
    }
    
    /**
     * A system font draws in one call, with its slot's colour and the given anchor. A bitmap font
     * ignores the anchor and draws each character from x rightward, with WormsFortsMenu.setGlyph
     * picking the frame column and row for it.
     */
    public final void drawChars(final char[] array, final int x, final int y, final int anchor, final int fontId) {
        if (fontId < 0) {
            this.applyViewport();
            this.graphics.setColor(this.fc[-fontId - 1]);
            this.graphics.setFont(this.fonts[-fontId - 1]);
            this.graphics.drawChars(array, 0, array.length, x, y, anchor);
        }
        else {
            for (int step = this.font[fontId].width + 1, i = 0, cx = x; i < array.length; ++i, cx += step) {
                WormsFortsMenu.setGlyph(array[i], fontId);
                this.font[fontId].draw(cx, y, WormsFortsMenu.glyphColumn, WormsFortsMenu.glyphRow);
            }
        }
    }
    
    /**
     * Builds one MIDI player from each entry 139 to 146. A player that fails to build stays null
     * and the error is printed.
     */
    private final void initSounds() {
        this.hasSound = true;
        this.mp = new Player[8];
        for (int i = 0; i < 8; ++i) {
            final byte[] tileData = this.readTileData(139 + i);
            try {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(tileData);
                this.mp[i] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                byteArrayInputStream.close();
            }
            catch (MediaException ex) {
                System.out.println("sound error - MediaException");
            }
            catch (IOException ex2) {
                System.out.println("sound error - IOException");
            }
        }
    }
    
    public boolean isSoundPlaying(final int id) {
        if (this.hasSound) {
            final int index = id - 139;
            // Sound ids 139 to 146 map to players 0 to 7; any other id, or a missing player,
            // counts as not playing.
            if (this.mp != null && index >= 0 && index < 8 && this.mp[index] != null && this.mp[index].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the number of players that are started, so 0 means silence.
     */
    public int countPlayingSounds() {
        int playing = 0;
        for (int i = 0; i < 8; ++i) {
            if (this.isSoundPlaying(139 + i)) {
                ++playing;
            }
        }
        return playing;
    }
    
    public void stopAllSounds() {
        for (int i = 0; i < this.mp.length; ++i) {
            this.stopSound(i + 139);
        }
    }
    
    /**
     * One sound at a time: an id starts only when lastMp is -1, when it is the same sound as last
     * time, or when the last recorded player is no longer STARTED. For example, while player 2
     * plays, id 140 is ignored but id 141 restarts player 2. lastMp then becomes the started
     * index, or -1 if it did not reach STARTED. Any exception other than MediaException turns
     * hasSound off.
     */
    public final void playSound(final int id) {
        if (this.hasSound) {
            try {
                if (this.mp != null) {
                    if (id >= 139) {
                        if (id < 147) {
                            try {
                                if (this.lastMp == -1 || this.lastMp == id - 139) {
                                    this.mp[id - 139].start();
                                    if (this.mp[id - 139].getState() == Player.STARTED) {
                                        this.lastMp = id - 139;
                                    }
                                    else {
                                        this.lastMp = -1;
                                    }
                                }
                                else if (this.mp[this.lastMp].getState() != Player.STARTED) {
                                    if (this.lastMp != id - 139 && this.mp[this.lastMp].getState() != Player.STARTED) {
                                        this.mp[id - 139].start();
                                        if (this.mp[id - 139].getState() == Player.STARTED) {
                                            this.lastMp = id - 139;
                                        }
                                        else {
                                            this.lastMp = -1;
                                        }
                                    }
                                }
                            }
                            catch (MediaException ignored) {
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                this.hasSound = false;
            }
        }
    }
    
    /**
     * An exception from stop is ignored.
     */
    public final void stopSound(final int id) {
        if (this.hasSound) {
            final int index = id - 139;
            if (index >= 0 && index < 8 && this.mp[index] != null) {
                try {
                    this.mp[index].stop();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    public final void onUpdate() {
        if (!this.pending) {
            return;
        }
    }
    
    public final void onEvent(final int event) {
        if (!this.pending) {
            return;
        }
    }
    
    /**
     * keyPressed and dir are zeroed so a press counts as new for one frame only, and latching is
     * armed again for this frame.
     */
    private final void frameKeysClear() {
        this.prevKey = this.keyPressed;
        this.keyPressed = 0;
        this.prevAction = this.dir;
        this.dir = 0;
        this.keysLatched = false;
    }
    
    private final void keysFrameEnd() {
        this.latchKeys();
    }
    
    /**
     * Numeric keys are matched first, and any other code goes through getGameAction. keysHold
     * keeps every bit pressed since the last latch, so a key pressed and released within one frame
     * is still seen.
     */
    protected final void keyPressed(final int keyCode) {
        this.keyReleased = false;
        this.keyPressed = keyCode;
        this.key = keyCode;
        boolean handled = true;
        switch (keyCode) {
            case KEY_NUM2: {
                this.keys |= 0x1;
                this.dir = 1;
                break;
            }
            case KEY_NUM4: {
                this.keys |= 0x4;
                this.dir = 3;
                break;
            }
            case KEY_NUM6: {
                this.keys |= 0x8;
                this.dir = 4;
                break;
            }
            case KEY_NUM8: {
                this.keys |= 0x2;
                this.dir = 2;
                break;
            }
            case KEY_NUM1: {
                this.keys |= 0x20;
                break;
            }
            case KEY_NUM7: {
                this.keys |= 0x40;
                break;
            }
            case KEY_NUM3: {
                this.keys |= 0x80;
                break;
            }
            case KEY_NUM9: {
                this.keys |= 0x100;
                break;
            }
            case KEY_NUM5: {
                this.keys |= 0x10;
                this.dir = 5;
                break;
            }
            case KEY_NUM0: {
                // Key 0 shares bit 0x80 with key 3.
                this.keys |= 0x80;
                break;
            }
            // Soft keys give an action only while drawMenu showed a label on that side, and only
            // once per frame that showed it, because the flag is cleared here.
            case -6: {
                if (this.optionLeft) {
                    this.dir = 10;
                    this.optionLeft = false;
                    break;
                }
                break;
            }
            case -7: {
                if (this.optionRight) {
                    this.dir = 11;
                    this.optionRight = false;
                    break;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            switch (this.getGameAction(keyCode)) {
                case UP: {
                    this.dir = 1;
                    this.keys |= 0x1;
                    break;
                }
                case DOWN: {
                    this.dir = 2;
                    this.keys |= 0x2;
                    break;
                }
                case LEFT: {
                    this.dir = 3;
                    this.keys |= 0x4;
                    break;
                }
                case RIGHT: {
                    this.dir = 4;
                    this.keys |= 0x8;
                    break;
                }
                case FIRE: {
                    this.dir = 5;
                    this.keys |= 0x10;
                    break;
                }
                case GAME_A: {
                    this.dir = 6;
                    break;
                }
                case GAME_B: {
                    this.dir = 7;
                    break;
                }
                case GAME_C: {
                    this.dir = 8;
                    break;
                }
                case GAME_D: {
                    this.dir = 9;
                    break;
                }
            }
        }
        this.keysHold |= this.keys;
        // dir2 keeps the action until a key is released, while dir is cleared every frame.
        this.dir2 = this.dir;
    }
    
    /**
     * Clears the key's bit in keys but not in keysHold, so the press still shows in this frame's
     * latch. Soft keys and game A to D have no bits to clear.
     */
    protected final void keyReleased(final int keyCode) {
        this.keyReleased = true;
        this.key = 0;
        this.dir2 = 0;
        boolean handled = true;
        switch (keyCode) {
            case KEY_NUM2: {
                this.keys &= 0xFFFFFFFE;
                break;
            }
            case KEY_NUM4: {
                this.keys &= 0xFFFFFFFB;
                break;
            }
            case KEY_NUM6: {
                this.keys &= 0xFFFFFFF7;
                break;
            }
            case KEY_NUM8: {
                this.keys &= 0xFFFFFFFD;
                break;
            }
            case KEY_NUM1: {
                this.keys &= 0xFFFFFFDF;
                break;
            }
            case KEY_NUM7: {
                this.keys &= 0xFFFFFFBF;
                break;
            }
            case KEY_NUM9: {
                this.keys &= 0xFFFFFEFF;
                break;
            }
            case KEY_NUM5: {
                this.keys &= 0xFFFFFFEF;
                break;
            }
            case KEY_NUM3:
            // Keys 3 and 0 share a bit, so releasing either one clears it even if the other is
            // still down.
            case KEY_NUM0: {
                this.keys &= 0xFFFFFF7F;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            switch (this.getGameAction(keyCode)) {
                case UP: {
                    this.keys &= 0xFFFFFFFE;
                    break;
                }
                case DOWN: {
                    this.keys &= 0xFFFFFFFD;
                    break;
                }
                case LEFT: {
                    this.keys &= 0xFFFFFFFB;
                    break;
                }
                case RIGHT: {
                    this.keys &= 0xFFFFFFF7;
                    break;
                }
                case FIRE: {
                    this.keys &= 0xFFFFFFEF;
                    break;
                }
            }
        }
    }
    
    protected void pointerReleased(final int x, final int y) {
    }
    
    public final void resetInput() {
        this.prevKey = 0;
        this.key = 0;
        this.keysHold = 0;
        this.keyPressed = 0;
        this.keys = 0;
        this.keysLatched = false;
        this.keysPlus = 0;
        this.keyReleased = true;
    }
    
    /**
     * Once per frame, it returns every bit held or pressed during the frame and seeds the next
     * frame's hold mask with the keys still down. For example, a key 2 pressed and released before
     * paint leaves keys 0 but keysHold 0x1, so the latch returns 0x1 and the next frame starts
     * from 0. drawContent may call it first; the flag stops paint's own call from latching a
     * second time.
     */
    public final int latchKeys() {
        if (!this.keysLatched) {
            this.keysPlus = this.keysHold;
            this.keysHold = this.keys;
            this.keysLatched = true;
        }
        return this.keysPlus;
    }
    
    private final void layoutMenu() {
        this.computeMenuY();
    }
    
    private final void computeMenuY() {
        this.menuY = this.height - this.getTextHeight(-2);
    }
    
    /**
     * Must be called during drawContent every frame. The labels show only when optionEnable is
     * true and optionClear is false, and an optionBack of -1 leaves the bar unfilled.
     */
    public final void setMenu(final String optionL, final String optionR, final boolean optionEnable, final int optionBack, final boolean optionClear) {
        this.optionL = optionL;
        this.optionR = optionR;
        this.optionEnable = optionEnable;
        this.optionBack = optionBack;
        this.optionClear = optionClear;
    }
    
    private final void clearMenu() {
        this.optionL = null;
        this.optionR = null;
        this.optionEnable = false;
        this.optionBack = -1;
        this.optionClear = false;
    }
    
    private final void drawMenu() {
        // These flags follow the labels even when the bar is not drawn.
        this.optionLeft = this.optionL != null;
        this.optionRight = this.optionR != null;
        if (this.optionEnable && !this.optionClear) {
            final int vx = this.VX;
            final int vy = this.VY;
            final int vw = this.VW;
            final int vh = this.VH;
            // The viewport is saved, widened to the whole screen for the bar, and then restored,
            // so drawContent's viewport is still in place next frame.
            this.setViewport(0, 0, this.width, this.height);
            if (this.optionBack != -1) {
                this.graphics.setColor(this.optionBack);
                this.graphics.fillRect(0, this.menuY, this.width, this.height - this.menuY);
            }
            final int margin = 1;
            final int textY = this.height - this.getTextHeight(-2);
            if (this.optionL != null) {
                this.drawText(this.optionL, 0 + margin, textY, Graphics.TOP | Graphics.LEFT, -2);
            }
            if (this.optionR != null) {
                this.drawText(this.optionR, this.width - this.getTextWidth(-2, this.optionR) - margin, textY, Graphics.TOP | Graphics.LEFT, -2);
            }
            this.setViewport(vx, vy, vw, vh);
        }
    }
    
    /**
     * newRecordBuffer must come first, and it holds 128 bytes.
     */
    public final void writeByte(final int value) {
        this.rms[this.rmsI++] = (byte)value;
    }
    
    public final void writeBool(final boolean b) {
        this.writeByte(b ? 1 : 0);
    }
    
    /**
     * Returns the byte as 0 to 255, so -1 becomes 255.
     */
    public final int readRecordByte() {
        final byte b = this.rms[this.rmsI++];
        if (b >= 0) {
            return b;
        }
        return b + 256;
    }
    
    public final boolean readRecordBool() {
        // Only the value 1 reads as true.
        return this.readRecordByte() == 1;
    }
    
    /**
     * Each store holds a single record; this gives the first id in enumeration order, or -1 on a
     * store error.
     */
    private final int findRecordId(final RecordStore store) {
        RecordEnumeration enumeration = null;
        try {
            enumeration = store.enumerateRecords(null, null, false);
            return enumeration.nextRecordId();
        }
        catch (RecordStoreException ex) {
            return -1;
        }
        finally {
            enumeration.destroy();
        }
    }
    
    /**
     * Opens an existing store without creating it, reads its record into the buffer and rewinds
     * the cursor. It returns false when the store is missing or the read fails, after closing any
     * store that did open.
     */
    public final boolean loadRecord(final String s) {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, false);
            this.rms = open.getRecord(this.findRecordId(open));
            open.closeRecordStore();
            this.rmsI = 0;
        }
        catch (RecordStoreException ex) {
            this.closeStore(open);
            return false;
        }
        return true;
    }
    
    /**
     * Closes a store that a failed load or save left open; null is a store that never opened.
     */
    private final void closeStore(final RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
        }
    }
    
    public final void clearRecordBuffer() {
        this.rms = null;
        this.rmsI = 0;
    }
    
    public final void newRecordBuffer() {
        this.rms = new byte[128];
        this.rmsI = 0;
    }
    
    /**
     * Creates the store if needed, adds the record the first time and overwrites it after that,
     * writing the first rmsI bytes. The buffer is dropped whether or not the write worked, so each
     * save needs newRecordBuffer again.
     */
    public final void saveRecord(final String s) {
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, true);
            if (open.getNumRecords() == 0) {
                open.addRecord(this.rms, 0, this.rmsI);
            }
            else {
                open.setRecord(this.findRecordId(open), this.rms, 0, this.rmsI);
            }
            open.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            this.closeStore(open);
        }
        this.rms = null;
        this.rmsI = 0;
    }
    
    /**
     * With centring on, a coordinate of 0 centres the text in the viewport, and any other value is
     * taken as its centre. For example, with VX 0, VR 176 and width 40, x 0 gives 68 and x 100
     * gives 80.
     */
    public final void drawTextAligned(final String s, final int fontId, final boolean centerX, int x, final boolean centerY, int y) {
        if (centerX) {
            final int textWidth = this.getTextWidth(fontId, s);
            if (x == 0) {
                x = this.VX + (this.VR - this.VX - textWidth) / 2;
            }
            else {
                x -= textWidth / 2;
            }
        }
        if (centerY) {
            final int textHeight = this.getTextHeight(fontId);
            if (y == 0) {
                y = this.VY + (this.VB - this.VY - textHeight) / 2;
            }
            else {
                y -= textHeight / 2;
            }
        }
        this.drawChars(s.toCharArray(), x, y, Graphics.TOP | Graphics.LEFT, fontId);
    }
    
    /**
     * Positions the sprite by the same rules as drawTextAligned, then draws frame frameX, frameY.
     */
    public final void drawTile(final Sprite sprite, final int frameX, final int frameY, final boolean centerX, int x, final boolean centerY, int y) {
        if (centerX) {
            if (x == 0) {
                x = this.VX + (this.VR - this.VX - sprite.width) / 2;
            }
            else {
                x -= sprite.width / 2;
            }
        }
        if (centerY) {
            if (y == 0) {
                y = this.VY + (this.VB - this.VY - sprite.height) / 2;
            }
            else {
                y -= sprite.height / 2;
            }
        }
        sprite.draw(x, y, frameX, frameY);
    }
    
    /**
     * Splits at newlines and replaces each % with the next argument in order. With args null, %
     * stays in the text, and a % beyond the last argument is dropped.
     */
    public final String[] formatText(final StringBuffer str, final String[] args) {
        int line = 0;
        int lines = 0;
        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == '\n') {
                ++lines;
            }
        }
        String[] result = new String[lines + 1];
        StringBuffer sb = new StringBuffer();
        // '%' is replaced by the next argument
        for (int arg = 0, i = 0; i < str.length(); ++i) {
            if (args != null && str.charAt(i) == '%') {
                if (arg < args.length) {
                    sb.append(args[arg]);
                    ++arg;
                }
            }
            else if (str.charAt(i) == '\n') {
                result[line] = sb.toString();
                sb = new StringBuffer();
                ++line;
            }
            else {
                sb.append(str.charAt(i));
            }
        }
        result[line] = sb.toString();
        return result;
    }
    
    /**
     * Does the same for a stored string, byte by byte: characters below 32 other than newline are
     * dropped, and each % takes the next argument.
     */
    public final String[] formatString(final int id, final String[] args) {
        final byte[] bytes = this.readString(id).getBytes();
        int lines = 0;
        for (int j = 0; j < bytes.length; ++j) {
            if (bytes[j] == 10) {
                ++lines;
            }
        }
        final String[] result = new String[lines + 1];
        final StringBuffer sb = new StringBuffer();
        int line = 0;
        // one extra pass with a newline flushes the last line
        for (int k = 0, arg = 0; k < bytes.length + 1; ++k) {
            int c;
            if (k < bytes.length) {
                c = bytes[k];
            }
            else {
                c = 10;
            }
            if (c < 0) {
                // Bytes are signed, so 256 is added to get 0 to 255 before the range test.
                c += 256;
            }
            if (c >= 32 && c <= 256) {
                if (c == 37) {
                    sb.append(args[arg++]);
                }
                else {
                    sb.append((char)c);
                }
            }
            if (c == 10) {
                result[line] = new String(sb);
                sb.setLength(0);
                ++line;
            }
        }
        return result;
    }
    
    /**
     * Loads an entry into packD for sequential reading; pack is its length and the cursors start
     * at zero.
     */
    public void openStream(final int id) {
        this.pD = 0;
        this.pNO = 0;
        this.packD = this.readTileData(id);
        this.pM = 0;
        this.pack = this.packD.length;
    }
    
    /**
     * Draws the tile set's image clipped to one tile-sized box at x, y, shifted up 16 pixels per
     * level, so level 2 is 32 pixels higher. The viewport is left at full screen, not at what it
     * was before.
     */
    public void drawFrame(final int x, final int y, final int level) {
        this.applyViewport();
        this.setViewport(x, y, this.tilesZ.width, this.tilesZ.height);
        this.graphics.drawImage(this.tilesZ.image, x, y - (level << 4), 0);
        this.setViewport(0, 0, this.width, this.height);
    }
    
    /**
     * Cells outside the map columns or below the last row read as water. Cells above the first
     * row, within the columns, read as sky.
     */
    public byte tileAt(final int x, final int y) {
        if (x >= 0 && x < this.tilesX && y < this.tilesY) {
            if (y < 0) {
                return this.sky;
            }
            return this.map[y * this.tilesX + x];
        }
        return this.water;
    }
    
    /**
     * Unlike tileAt, this has no bounds rules, so x and y must lie inside the map.
     */
    public void setCell(final int x, final int y, final byte b) {
        this.map[y * this.tilesX + x] = b;
    }
    
    /**
     * Scans column 0 from the bottom up for the lowest row whose cell differs from b and fills
     * that whole row with b. With four rows where rows 3 and 2 hold b in column 0 and row 1 does
     * not, row 1 is filled. If all of column 0 already holds b, nothing changes.
     */
    public void fillLastRow(final byte b) {
        int i = this.tilesY - 1;
        int row = -1;
        while (i >= 0) {
            if (this.tileAt(0, i) != b) {
                row = i;
                break;
            }
            --i;
        }
        if (row >= 0) {
            for (int j = 0; j < this.tilesX; ++j) {
                this.setCell(j, row, b);
            }
        }
    }
    
    /**
     * Loads tile set tileId and the sub-tile set tileId+4, then the map entry. Bytes 1 and 2 give
     * the size in 16-pixel units, so 10 by 8 is 160 by 128 pixels, and with 16-pixel tiles that is
     * 10 by 8 cells. The grid is byte 1 times byte 2 cells long.
     */
    public byte[] loadMap(final int mapId, final int tileId) {
        this.tilesZ = this.getTile(tileId);
        this.edges = this.tilesZ;
        this.subTiles = this.getTile(tileId + 4);
        // openStream also loads this entry into packD for sequential reading.
        this.openStream(mapId);
        final byte[] tileData = this.readTileData(mapId);
        this.tilesW = tileData[1] * 16;
        this.tilesH = tileData[2] * 16;
        this.maxX = this.tilesW;
        this.maxY = this.tilesH;
        // The sub-tile grid has 4 units per 16-pixel unit.
        this.subtW = tileData[1] * 4;
        this.subtH = tileData[2] * 4;
        this.tileW = this.tilesZ.width;
        this.tileH = this.tilesZ.height;
        this.tilesX = this.tilesW / this.tileW;
        this.tilesY = this.tilesH / this.tileH;
        this.subTileW = this.subTiles.width;
        this.tileWS = this.tilesZ.width;
        this.subTileH = this.subTiles.height;
        this.tileHS = this.tilesZ.height;
        // cell data follows a 44-byte header
        this.map = new byte[tileData[1] * tileData[2]];
        for (int i = 0; i < this.map.length; ++i) {
            this.map[i] = tileData[i + 44];
        }
        return tileData;
    }
    
    /**
     * loadMap must have run first; both tile sets leave the pool and the grid is dropped.
     */
    public void releaseMap() {
        this.tilesZ = this.clearTile(this.tilesZ.tileIndex);
        this.subTiles = this.clearTile(this.subTiles.tileIndex);
        this.map = null;
    }
    
    /**
     * Draws the cells visible in a screen-sized window whose top-left is at map pixel x, y. The
     * column and row range is the window's edges divided by the cell size, using shifts for 16 and
     * 4, then clamped to the map. For example, x 40 on a 176-wide screen with 16-pixel cells gives
     * columns 2 to 13.
     */
    public void drawMap(final int x, final int y, final byte maxLevel, final boolean flat) {
        final int screenW = this.width;
        final int screenH = this.height;
        final int right = x + screenW - 1;
        final int bottom = y + screenH - 1;
        int firstCol;
        int lastCol;
        if (this.tileW == 16) {
            firstCol = x >> 4;
            lastCol = right >> 4;
        }
        else if (this.tileW == 4) {
            firstCol = x >> 2;
            lastCol = right >> 2;
        }
        else {
            firstCol = x / this.tileW;
            lastCol = right / this.tileW;
        }
        int firstRow;
        int lastRow;
        if (this.tileH == 16) {
            firstRow = y >> 4;
            lastRow = bottom >> 4;
        }
        else if (this.tileH == 4) {
            firstRow = y >> 2;
            lastRow = bottom >> 2;
        }
        else {
            firstRow = y / this.tileH;
            lastRow = bottom / this.tileH;
        }
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastCol >= this.tilesX) {
            lastCol = this.tilesX - 1;
        }
        if (lastRow >= this.tilesY) {
            lastRow = this.tilesY - 1;
        }
        // rowY is the screen y of the first row's top; it is negative when the window starts
        // partway through a cell.
        int rowY = firstRow * this.tileH - y;
        if (this.tilesZ.kind == 1) {
            // cells hold a height level; each row is clipped to its own band
            final int vx = this.VX;
            final int vy = this.VY;
            final int vw = this.VW;
            final int vh = this.VH;
            final Image image = this.tilesZ.image;
            // The first band starts at maxTH, and drawing is offset by maxTH to leave room above
            // for raised cells. Each cell's image is lifted by its level times 16, or times 4 when
            // flat, so level 2 rises 32 pixels.
            this.setViewport(0, this.maxTH, screenW, rowY + this.tileH);
            int drawY = rowY + this.maxTH;
            for (int row = firstRow; row <= lastRow; ++row) {
                int index = row * this.tilesX + firstCol;
                int drawX = firstCol * this.tileW - x;
                int col = firstCol;
                while (col <= lastCol) {
                    final byte cell = this.map[index];
                    // Negative cells and cells above maxLevel are skipped, leaving whatever is
                    // behind them.
                    if (cell >= 0 && cell <= maxLevel) {
                        if (flat) {
                            this.graphics.drawImage(image, drawX, drawY - (cell << 2), 0);
                        }
                        else {
                            this.graphics.drawImage(image, drawX, drawY - (cell << 4), 0);
                        }
                    }
                    ++col;
                    ++index;
                    drawX += this.tileW;
                }
                drawY += this.tileH;
                // Each later row gets its own band one cell tall, cut short at the screen bottom.
                if (drawY + this.tileH < screenH) {
                    this.setViewport(0, drawY, screenW, this.tileH);
                }
                else {
                    this.setViewport(0, drawY, screenW, screenH - drawY);
                }
            }
            // The caller's viewport is restored after the bands.
            this.setViewport(vx, vy, vw, vh);
        }
        else {
            // cells pack a frame column and row, split by the tile set's bit depth
            int shift = 0;
            int mask = 0;
            // bpp 2, 4 and 8 give shifts 1, 2, 3 and masks 1, 3, 7; any other value leaves both 0,
            // so the whole cell is the column and the row is 0. For example, with bpp 4, cell 13
            // draws column 3, row 1.
            if (this.tilesZ.bpp == 2) {
                shift = 1;
                mask = 1;
            }
            else if (this.tilesZ.bpp == 4) {
                shift = 2;
                mask = 3;
            }
            else if (this.tilesZ.bpp == 8) {
                shift = 3;
                mask = 7;
            }
            int row = firstRow;
            while (row <= lastRow) {
                int index = row * this.tilesX + firstCol;
                int drawX = firstCol * this.tileW - x;
                int col = firstCol;
                while (col <= lastCol) {
                    final byte cell = this.map[index];
                    this.tilesZ.draw(drawX, rowY, cell >> shift, cell & mask);
                    ++col;
                    ++index;
                    drawX += this.tileW;
                }
                ++row;
                rowY += this.tileH;
            }
        }
    }
}
