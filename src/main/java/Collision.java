/**
 * One building slot of a fort. kind is the kind built there (0 to 3 weapon buildings, 4 the
 * Stronghold, 5 to 8 walls) or -1 when the slot is empty; state is 1 when built and grows with
 * each hit, up to 5, a ruin.
 */
public final class Collision {
    /**
     * Game sets type to the side: 0 for side 1's slots, 1 for side 2's, and uses it to index that
     * side's arsenal.
     */
    public int type;
    public int index;
    public int terrainType;
    public int top;
    public int left;
    public int bottom;
    public Sprite sprite;
    public int state;
    public int kind = -1;

    public Collision(final int type, final int index, final int left, final int bottom, final Sprite sprite) {
        this.type = type;
        this.index = index;
        this.left = left;
        this.bottom = bottom;
        this.sprite = sprite;
        // top follows the sprite height; Game recomputes it whenever it swaps the sprite.
        this.top = bottom - sprite.height;
    }

    /**
     * Returns this block when x, y lies on the standing building, else null.
     */
    public Collision hitAt(final int x, final int y) {
        // The right edge is exclusive; the bottom, where the building meets the ground, is
        // included.
        if (this.kind >= 0 && x >= this.left && x < this.left + this.sprite.width && y >= this.top && y <= this.bottom) {
            return this;
        }
        return null;
    }

    /**
     * Returns this block when x lies within its width and it is built, or with includeEmpty set
     * even when the slot is empty.
     */
    public Collision hitColumn(final int x, final boolean includeEmpty) {
        // Like hitAt but ignores height, for finding the slot under a worm.
        if ((includeEmpty || this.kind >= 0) && x >= this.left && x < this.left + this.sprite.width) {
            return this;
        }
        return null;
    }
}
