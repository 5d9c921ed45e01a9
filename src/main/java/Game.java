import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * One battle. Two sides take turns, each with a fort of building slots on the level's map and a
 * worm. On its turn a side walks and jumps, then either builds on the empty slot it stands over
 * or fires from a weapon building it stands on; the turn passes once the shot has landed and the
 * worms have settled. A side whose Stronghold becomes a ruin loses. In the campaign the phone
 * plays side 2.
 */
public final class Game {
    /**
     * Hits a building takes before it is a ruin; the help texts quote it.
     */
    public static final int helpDigit = 4;
    public static int spriteSet;
    public static int levelIndex;
    /**
     * Where the feet rest on each kind of block, per level: the placeholder buildings are flat
     * boxes, so the feet rest on their tops.
     */
    public static int[][] terrainOffsets = new int[4][9];
    // The six weapons each building kind 0 to 3 fires, as CharSelector.enableGroup lists them.
    private static final int[][] GROUPS = { { 0, 3, 7, 15, 6, 19 }, { 4, 22, 9, 12, 16, 20 },
            { 1, 2, 10, 13, 17, 21 }, { 5, 8, 11, 14, 18, 23 } };
    // The map starts below the line of battle texts.
    private static final int TOP = 14;
    /**
     * In pixels; used both for the damage test and for the drawn circle.
     */
    private static final int BLAST_RADIUS = 20;
    private static final int BLAST_DAMAGE = 40;

    public WormsFortsMenu screen;
    public int phase;
    public int frameCount;
    public int font = 0;
    public int smallFont = -1;
    public Sprite[] sprites = new Sprite[8];
    public Sprite explosion;
    public Sprite iconSprite;
    public int[] itemNames = { 512114, 536690, 520306, 528498, 544882, 577650, 585842, 594034, 602226, 151666 };
    public int[] specialNames = { 430194, 282738, 381042, 290930, 331890, 389234, 307314, 340082, 299122, 348274,
            397426, 446578, 356466, 405618, 454770, 315506, 364658, 413810, 462962, 323698, 372850, 422002,
            438386, 471154 };
    public byte hazardTile;
    private byte sky;
    private byte wall;
    public int deathY;
    public int spawnX;
    public boolean gameOver;
    public boolean blastHit;
    public Collision[] blocks;
    public Collision[] altBlocks;
    public boolean useAltBlocks;
    public boolean unlocked;
    public boolean altUnlocked;
    public boolean altMode;

    private final boolean campaign;
    private final Sprite house;
    private final Walker[] worms = new Walker[2];
    private final CharSelector[] builders = new CharSelector[2];
    private final CharSelector[] arsenals = new CharSelector[2];
    private CharSelector picker;
    // 0 walking, 1 a picker is open, 2 aiming, 3 the shot flies, 4 waiting for the turn to end
    private int mode;
    private int weapon;
    private int angle = 45;
    private int power = 16;
    private int shotX;
    private int shotY;
    private int shotVX;
    private int shotVY;
    private int shotTicks;
    private int blastX;
    private int blastY;
    private int blastTicks;
    private int scrollX;
    private boolean mapView;
    private boolean paused;
    private int pauseRow;
    private int waitTicks;
    private int winner;
    private int result;

    /**
     * Map header: byte 0 the building style, 1 and 2 the size, 3 the slots a side, 4 to 7 and 8
     * to 11 the left edges of side 1's and side 2's slots in 4-pixel units, 12 to 14 the cells
     * of water, wall and sky.
     */
    public Game(final char mode, final char level, final WormsFortsMenu screen, final int fortIndex, final boolean isPlayerOneTurn) {
        this.screen = screen;
        // mode is a char, so this compares against the char value 0.
        this.campaign = mode == 0;
        Game.levelIndex = level;
        // Five forts a level: level 2, fort 1 loads entry 119 + 10 + 1 = 130.
        final byte[] map = screen.loadMap(119 + level * 5 + fortIndex, 60 + level);
        Game.spriteSet = map[0];
        this.hazardTile = map[12];
        this.wall = map[13];
        this.sky = map[14];
        screen.water = this.hazardTile;
        screen.sky = this.sky;
        screen.loadSlot(0);
        this.sprites[0] = screen.getTile(8);
        this.sprites[1] = screen.getTile(9);
        this.sprites[6] = screen.getTile(10);
        this.sprites[7] = screen.getTile(11);
        this.explosion = screen.getTile(12);
        this.iconSprite = screen.getTile(13);
        this.house = screen.getTile(53 + Game.spriteSet);
        // At most four slots a side, because the header holds four edges for each.
        this.blocks = new Collision[map[3]];
        this.altBlocks = new Collision[map[3]];
        for (int i = 0; i < map[3]; ++i) {
            // Read unsigned and in 4-pixel units: a stored 50 puts the slot at x = 200.
            final int left = (map[4 + i] & 0xFF) * 4;
            final int altLeft = (map[8 + i] & 0xFF) * 4;
            // Each slot's bottom is the ground under its middle column.
            this.blocks[i] = new Collision(0, i, left, this.groundY(left + (this.house.width >> 1)), this.house);
            this.altBlocks[i] = new Collision(1, i, altLeft, this.groundY(altLeft + (this.house.width >> 1)), this.house);
        }
        for (int side = 0; side < 2; ++side) {
            this.builders[side] = new CharSelector(this, false);
            this.arsenals[side] = new CharSelector(this, true);
            for (int ch = 0; ch < 10; ++ch) {
                this.builders[side].setCharCount(ch, -1);
            }
            // No weapon has ammunition before its building stands, unless everything is unlimited.
            for (int k = 0; k < 24; ++k) {
                this.arsenals[side].setCharCount(k, 0);
            }
            this.worms[side] = this.spawn(side);
        }
        // altMode true means side 2 is on turn; it also picks which side's buildings the feet rest
        // on.
        this.altMode = !isPlayerOneTurn;
        this.startTurn();
        this.phase = 1;
    }

    /**
     * Runs one frame: 0 while the battle goes on, 13 when side 1 wins, 12 when side 2 wins and 2
     * when the player quits.
     */
    public int update() {
        ++this.frameCount;
        final int side = this.altMode ? 1 : 0;
        final Walker me = this.worms[side];
        final int action = this.screen.prevAction;
        final int keys = this.screen.latchKeys();
        if (this.paused) {
            this.runPause(action);
        }
        else if (action == 11 && this.mode != 1 && this.mode != 2) {
            this.paused = true;
            this.pauseRow = 0;
        }
        else if (this.screen.prevKey == Canvas.KEY_NUM0 || this.screen.prevKey == Canvas.KEY_NUM3) {
            this.mapView = !this.mapView;
        }
        else if (this.mapView) {
        }
        else if (this.mode == 0 && this.campaign && this.altMode) {
            this.think(me);
        }
        else if (this.mode == 0) {
            this.control(me, action, keys);
        }
        else if (this.mode == 1) {
            this.runPicker(side, me, action);
        }
        else if (this.mode == 2) {
            this.aim(side, me, action);
        }
        // While paused, the shot, falls and turn change all stop, but the frame is still drawn.
        if (!this.paused) {
            if (this.mode == 3) {
                this.fly(side);
            }
            for (int i = 0; i < 2; ++i) {
                if (this.worms[i].falling) {
                    // Each falling worm lands only on its own side's buildings, so the flag is set
                    // per worm and restored below.
                    this.useAltBlocks = i == 1;
                    this.worms[i].advance();
                }
            }
            this.useAltBlocks = this.altMode;
            if (this.blastTicks > 0) {
                --this.blastTicks;
            }
            // The turn ends once the blast has faded, both worms have settled and more than 5
            // settled frames have passed; the && order means waitTicks only counts those frames.
            if (this.mode == 4 && this.blastTicks == 0 && !this.worms[0].falling && !this.worms[1].falling && ++this.waitTicks > 5) {
                this.endTurn();
            }
        }
        this.draw(side);
        return this.result;
    }

    public void pause() {
        this.paused = true;
        this.pauseRow = 0;
    }

    public void release() {
        this.screen.releaseMap();
        this.screen.releaseSlot(0);
        this.screen.releaseAll();
    }

    /**
     * Sky cells hold nothing up: Walker tests them to see that a worm falls there.
     */
    public boolean isSolid(final byte tile) {
        return tile == this.sky;
    }

    public boolean isWall(final byte tile) {
        return tile == this.wall;
    }

    /**
     * Returns 0 while the feet rest on the top of a building of the blocks in use, else 1.
     */
    public int probeFloor(final int x, final int y, final int halfHeight) {
        // Only the buildings of the side in use hold a worm's feet.
        final Collision[] own = this.useAltBlocks ? this.altBlocks : this.blocks;
        for (int i = 0; i < own.length; ++i) {
            // The feet count as resting when within 1 pixel of the top.
            if (own[i].hitAt(x, y + halfHeight) != null && y + halfHeight - own[i].top <= 1) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Finds the floor below x0, y0 (fixed point) whose ground cell starts at cellX, cellY: the
     * top of that ground column, or of a building there whose top lies below y0. deathY is the
     * floor and spawnX where to stand.
     */
    public void traceMove(final int x0, final int y0, final int x1, final int y1, final int cellX, final int cellY) {
        final int col = cellX / this.screen.tileW;
        int row = cellY / this.screen.tileH;
        // Climbs while the cell above is not sky, reaching the top of the ground column.
        while (row > 0 && !this.isSolid(this.screen.tileAt(col, row - 1))) {
            --row;
        }
        // Fixed point with 8 fractional bits: row 5 with tileH 8 gives 40 << 8 = 10240.
        this.deathY = row * this.screen.tileH << 8;
        final Collision[] own = this.useAltBlocks ? this.altBlocks : this.blocks;
        for (int i = 0; i < own.length; ++i) {
            // A building of the side in use whose top lies between y0 and the ground floor becomes
            // the floor.
            if (own[i].hitColumn(x0 >> 8, false) != null && own[i].top << 8 >= y0 && own[i].top << 8 < this.deathY) {
                this.deathY = own[i].top << 8;
            }
        }
        this.spawnX = x0;
    }

    /**
     * 1: a worm died; 18: a worm left the level. Either way the worm of the side on turn ends
     * its turn when it is the one that died.
     */
    public void triggerEvent(final int event) {
        this.screen.playSound(142);
        final Walker me = this.worms[this.altMode ? 1 : 0];
        // Once the shot flies or the turn is ending, the turn ends anyway, so only an earlier
        // death cuts it short.
        if (me != null && me.life <= 0 && this.mode < 3) {
            this.picker = null;
            this.mode = 4;
        }
    }

    /**
     * Keeps the worm on turn in the middle of the view.
     */
    public void updateWorld() {
        final Walker me = this.worms[this.altMode ? 1 : 0];
        if (me != null && this.mode < 3) {
            this.follow(me.fixedX >> 8);
        }
    }

    private void follow(final int x) {
        this.scrollX = x - (this.screen.width >> 1);
        // The right clamp comes first, so on a map narrower than the screen the left clamp wins
        // and the view stays at 0.
        if (this.scrollX > this.screen.tilesW - this.screen.width) {
            this.scrollX = this.screen.tilesW - this.screen.width;
        }
        if (this.scrollX < 0) {
            this.scrollX = 0;
        }
    }

    private int groundY(final int x) {
        int row = 0;
        // Stops at the first cell that is not sky; a column all sky gives the map bottom.
        while (row < this.screen.tilesY && this.isSolid(this.screen.tileAt(x / this.screen.tileW, row))) {
            ++row;
        }
        return row * this.screen.tileH;
    }

    /**
     * A new worm for the side, on its Stronghold when it has one, else over its first slot.
     */
    private Walker spawn(final int side) {
        final Collision[] own = side == 1 ? this.altBlocks : this.blocks;
        // Needs at least one slot; with no Stronghold the worm starts over slot 0.
        Collision at = own[0];
        for (int i = 0; i < own.length; ++i) {
            // The last Stronghold found wins.
            if (own[i].kind == 4) {
                at = own[i];
            }
        }
        final int x = at.left + (at.sprite.width >> 1);
        final Walker worm = new Walker(x, this.groundY(x) - (this.sprites[0].height >> 1), this.sprites[0], side == 1, this);
        // placeOnFloor tests the buildings of the side in use, so the flag is switched for it and
        // then restored.
        this.useAltBlocks = side == 1;
        worm.placeOnFloor();
        this.useAltBlocks = this.altMode;
        return worm;
    }

    private void startTurn() {
        final int side = this.altMode ? 1 : 0;
        this.useAltBlocks = this.altMode;
        // A dead worm comes back only at the start of its side's next turn.
        if (this.worms[side].life <= 0) {
            this.worms[side] = this.spawn(side);
        }
        this.mode = 0;
        this.picker = null;
        this.waitTicks = 0;
        this.blastHit = false;
        this.updateWorld();
    }

    private void endTurn() {
        // The win is only acted on once the turn has ended, so the shot and falls play out first.
        if (this.gameOver) {
            this.screen.playSound(143);
            this.result = this.winner;
            return;
        }
        this.altMode = !this.altMode;
        this.startTurn();
    }

    private void control(final Walker me, final int action, final int keys) {
        if (me.falling || me.life <= 0) {
            return;
        }
        if ((keys & 0x4) != 0x0) {
            me.facingLeft = true;
            // 512 in fixed point is 2 pixels a frame.
            me.move(-512, 0);
        }
        else if ((keys & 0x8) != 0x0) {
            me.facingLeft = false;
            me.move(512, 0);
        }
        if (action == 1) {
            me.launch(true);
        }
        else if (action == 2) {
            me.launch(false);
        }
        else if (action == 5) {
            // The weapon list follows the building under the worm, or -1 when it stands on none.
            this.openPicker(this.arsenals[this.altMode ? 1 : 0], this.kindUnder(me));
        }
        else if (this.screen.prevKey == Canvas.KEY_NUM1) {
            this.openPicker(this.builders[this.altMode ? 1 : 0], 0);
        }
    }

    /**
     * The kind of the building the worm stands on, or -1.
     */
    private int kindUnder(final Walker me) {
        final Collision[] own = this.altMode ? this.altBlocks : this.blocks;
        // Only a worm standing on something counts as on a building.
        for (int i = 0; me.attached && i < own.length; ++i) {
            if (own[i].hitColumn(me.pixelX, false) != null) {
                return own[i].kind;
            }
        }
        return -1;
    }

    private void openPicker(final CharSelector selector, final int group) {
        selector.enableGroup(group);
        this.picker = selector;
        this.mode = 1;
    }

    private void runPicker(final int side, final Walker me, final int action) {
        if (action == 1) {
            this.picker.moveCursor(0, -1);
        }
        else if (action == 2) {
            this.picker.moveCursor(0, 1);
        }
        else if (action == 3) {
            this.picker.moveCursor(-1, 0);
        }
        else if (action == 4) {
            this.picker.moveCursor(1, 0);
        }
        else if (action == 11) {
            this.picker = null;
            this.mode = 0;
        }
        else if (action == 5 || action == 10) {
            final int ch = this.picker.getSelectedChar();
            // Below 0 nothing is selected; an unavailable item leaves the picker open.
            if (ch < 0 || !this.picker.isCharAvailable((char)ch, false)) {
                return;
            }
            if (this.picker == this.arsenals[side]) {
                this.weapon = ch;
                this.mode = 2;
            }
            else {
                this.mode = 0;
                // Item 9 closes the builder without building.
                if (ch != 9) {
                    this.build(side, me, ch);
                }
            }
            this.picker = null;
        }
    }

    /**
     * Builds kind ch on the empty slot the worm stands over; the worm climbs on top and the
     * turn ends. Over no empty slot nothing happens.
     */
    private void build(final int side, final Walker me, final int ch) {
        final Collision[] own = side == 1 ? this.altBlocks : this.blocks;
        for (int i = 0; i < own.length; ++i) {
            // The first empty slot whose column holds the worm.
            if (own[i].hitColumn(me.pixelX, true) != null && own[i].kind < 0) {
                own[i].kind = ch;
                own[i].terrainType = ch;
                own[i].state = 1;
                // Kinds up to 4 use the building sprite, walls the icon sprite; top moves with the
                // new height.
                own[i].sprite = ch <= 4 ? this.house : this.iconSprite;
                own[i].top = own[i].bottom - own[i].sprite.height;
                if (ch == 4 && side == 0) {
                    this.unlocked = true;
                }
                else if (ch == 4) {
                    this.altUnlocked = true;
                }
                else if (ch < 4) {
                    for (int k = 0; k < 6; ++k) {
                        // Each new weapon building gives its six weapons 2 shots.
                        this.arsenals[side].setCharCount(Game.GROUPS[ch][k], 2);
                    }
                }
                this.screen.playSound(141);
                // Lifts the worm onto the new top before the turn ends.
                me.placeOnFloor();
                this.mode = 4;
                return;
            }
        }
    }

    private void aim(final int side, final Walker me, final int action) {
        // Angle stays within 5 to 85 in steps of 5; power within 4 to 30.
        if (action == 1 && this.angle < 85) {
            this.angle += 5;
        }
        else if (action == 2 && this.angle > 5) {
            this.angle -= 5;
        }
        else if (action == 3 && this.power > 4) {
            --this.power;
        }
        else if (action == 4 && this.power < 30) {
            ++this.power;
        }
        else if (action == 5 || action == 10) {
            this.fire(side, me);
        }
        else if (action == 11) {
            this.mode = 0;
        }
    }

    private void fire(final int side, final Walker me) {
        this.arsenals[side].decrementCharCount(this.weapon);
        final double radians = Math.toRadians(this.angle);
        // Velocity in fixed point: 45 degrees at power 16 gives cos * 16 * 256 = 2896, about 11.3
        // pixels a tick.
        this.shotVX = (int)(Math.cos(radians) * this.power * 256.0);
        if (me.facingLeft) {
            this.shotVX = -this.shotVX;
        }
        // Negative because y grows downwards.
        this.shotVY = -(int)(Math.sin(radians) * this.power * 256.0);
        this.shotX = me.fixedX;
        // height << 7 is half the sprite height in fixed point, so the shot starts at the top of
        // the worm.
        this.shotY = me.fixedY - (me.sprite.height << 7);
        this.shotTicks = 0;
        this.mode = 3;
        this.screen.playSound(140);
    }

    /**
     * Moves the shot one tick in four steps. It blasts on ground, water, a building or a live
     * worm (its own building and worm only after three ticks), and is lost off the map's sides
     * and bottom.
     */
    private void fly(final int side) {
        for (int step = 0; step < 4 && this.mode == 3; ++step) {
            // Quarter steps keep a fast shot from passing over a thin cell.
            this.shotX += this.shotVX >> 2;
            this.shotY += this.shotVY >> 2;
            final int x = this.shotX >> 8;
            final int y = this.shotY >> 8;
            // There is no top bound: a shot above the map keeps flying and may come down again.
            if (x < 0 || x >= this.screen.tilesW || y >= this.screen.tilesH) {
                this.mode = 4;
            }
            else if (y >= 0 && (!this.isSolid(this.screen.tileAt(x / this.screen.tileW, y / this.screen.tileH)) || (this.shotTicks > 2 && this.hitsSomething(x, y)))) {
                this.blast(side, x, y);
            }
        }
        // Gravity adds 1 pixel a tick to the fall speed, once per tick after all four steps.
        this.shotVY += 256;
        ++this.shotTicks;
        this.follow(this.shotX >> 8);
    }

    private boolean hitsSomething(final int x, final int y) {
        for (int i = 0; i < this.blocks.length; ++i) {
            if (this.blocks[i].hitAt(x, y) != null || this.altBlocks[i].hitAt(x, y) != null) {
                return true;
            }
        }
        for (int i = 0; i < 2; ++i) {
            final Walker w = this.worms[i];
            if (w.life > 0 && Math.abs(x - (w.fixedX >> 8)) <= w.sprite.width >> 1 && Math.abs(y - (w.fixedY >> 8)) <= w.sprite.height >> 1) {
                return true;
            }
        }
        return false;
    }

    private void blast(final int side, final int x, final int y) {
        this.mode = 4;
        this.blastX = x;
        this.blastY = y;
        this.blastTicks = 6;
        this.screen.playSound(146);
        if (this.screen.soundEnabled) {
            Display.getDisplay(this.screen.midlet).vibrate(200);
        }
        for (int i = 0; i < 2; ++i) {
            this.useAltBlocks = i == 1;
            // Each worm is hit with its own side's buildings in use.
            this.worms[i].applyBlast(x << 8, y << 8, BLAST_RADIUS, BLAST_DAMAGE, i == 1, this.worms[side]);
        }
        for (int i = 0; i < this.blocks.length; ++i) {
            this.damage(this.blocks[i], x, y);
            // Both sides' buildings are tested, the shooter's own included.
            this.damage(this.altBlocks[i], x, y);
        }
        // A worm left standing on a ruin falls.
        for (int i = 0; i < 2; ++i) {
            this.useAltBlocks = i == 1;
            if (this.worms[i].life > 0 && !this.worms[i].falling) {
                this.worms[i].walk(false);
            }
        }
        this.useAltBlocks = this.altMode;
    }

    /**
     * A building within the blast takes one hit; after helpDigit hits it is a ruin (state 5),
     * takes its weapons' ammunition with it, and a ruined Stronghold loses the battle.
     */
    private void damage(final Collision block, final int x, final int y) {
        if (block.kind < 0) {
            return;
        }
        // Distance from the blast point to the building's box, 0 inside it: left 100, width 20 and
        // x = 130 give dx = 10.
        final int dx = Math.max(0, Math.max(block.left - x, x - (block.left + block.sprite.width)));
        final int dy = Math.max(0, Math.max(block.top - y, y - block.bottom));
        if (dx * dx + dy * dy > BLAST_RADIUS * BLAST_RADIUS) {
            return;
        }
        // state starts at 1, so the ruin comes on the fourth hit; with kind -1 the slot is empty
        // and can be built on again.
        if (++block.state == 1 + Game.helpDigit) {
            final int kind = block.kind;
            block.kind = -1;
            if (kind < 4) {
                // block.type is the owning side, so that side loses those weapons.
                this.arsenals[block.type].resetGroup(kind);
            }
            else if (kind == 4 && !this.gameOver) {
                this.gameOver = true;
                // Side 1's Stronghold in ruins means side 2 wins (12), and the other way round.
                this.winner = block.type == 0 ? 12 : 13;
            }
        }
    }

    /**
     * The phone's turn: after a second it builds its Stronghold first, then fires from a weapon
     * building with ammunition at one of side 1's buildings, or else builds a weapon building.
     */
    private void think(final Walker me) {
        // waitTicks is reset at turn start, so the phone waits 11 frames; it stays past 5
        // afterwards, so the turn ends as soon as things settle.
        if (me.falling || ++this.waitTicks < 11) {
            return;
        }
        Collision free = null;
        boolean stronghold = false;
        for (int i = 0; i < this.altBlocks.length; ++i) {
            if (this.altBlocks[i].kind == 4) {
                stronghold = true;
            }
            else if (this.altBlocks[i].kind < 0 && free == null) {
                free = this.altBlocks[i];
            }
        }
        if (!stronghold) {
            this.stand(me, free);
            this.build(1, me, 4);
            return;
        }
        for (int i = 0; i < this.altBlocks.length; ++i) {
            final int kind = this.altBlocks[i].kind;
            for (int k = 0; kind >= 0 && kind < 4 && k < 6; ++k) {
                if (this.arsenals[1].isCharAvailable((char)Game.GROUPS[kind][k], true)) {
                    this.stand(me, this.altBlocks[i]);
                    this.weapon = Game.GROUPS[kind][k];
                    this.aimAt(me);
                    this.fire(1, me);
                    return;
                }
            }
        }
        if (free != null) {
            this.stand(me, free);
            // >>> 1 makes the number non-negative, so % 4 gives a weapon building 0 to 3.
            this.build(1, me, (this.screen.random.nextInt() >>> 1) % 4);
        }
        // Reached whether or not it built, so the turn always passes.
        this.mode = 4;
    }

    private void stand(final Walker me, final Collision block) {
        me.pixelX = block.left + (block.sprite.width >> 1);
        me.fixedX = me.pixelX << 8;
        // Starts from the ground under the slot's middle; placeOnFloor then sets the worm on the
        // building.
        me.pixelY = this.groundY(me.pixelX) - (me.sprite.height >> 1);
        me.fixedY = me.pixelY << 8;
        me.placeOnFloor();
    }

    /**
     * Picks a building of side 1 (or its worm) and the power at 45 degrees whose flight lands
     * nearest it, give or take two.
     */
    private void aimAt(final Walker me) {
        int tx = this.worms[0].fixedX >> 8;
        int ty = this.worms[0].fixedY >> 8;
        // A random first slot varies the target; with no building of side 1 standing, side 1's
        // worm stays the target.
        final int first = (this.screen.random.nextInt() >>> 1) % this.blocks.length;
        for (int i = 0; i < this.blocks.length; ++i) {
            final Collision c = this.blocks[(first + i) % this.blocks.length];
            if (c.kind >= 0) {
                tx = c.left + (c.sprite.width >> 1);
                ty = c.top;
                break;
            }
        }
        me.facingLeft = tx < me.pixelX;
        this.angle = 45;
        int best = 100000;
        for (int p = 4; p <= 30; ++p) {
            // At 45 degrees cos equals sin, so one speed serves both axes.
            final int v = (int)(Math.cos(Math.toRadians(45.0)) * p * 256.0);
            int x = me.fixedX;
            int y = me.fixedY - (me.sprite.height << 7);
            int vy = -v;
            // Runs until the shot falls past the target's height, or 200 ticks.
            for (int t = 0; t < 200 && !(vy > 0 && y >= ty << 8); ++t) {
                x += me.facingLeft ? -v : v;
                y += vy;
                vy += 256;
            }
            if (Math.abs((x >> 8) - tx) < best) {
                best = Math.abs((x >> 8) - tx);
                this.power = p;
            }
        }
        // nextInt can be negative, so this adds -2 to 2.
        this.power += this.screen.random.nextInt() % 3;
    }

    private void runPause(final int action) {
        if (action == 1 || action == 2) {
            // Two rows: 0 resumes, 1 quits with result 2.
            this.pauseRow = 1 - this.pauseRow;
        }
        else if (action == 11 || ((action == 5 || action == 10) && this.pauseRow == 0)) {
            this.paused = false;
        }
        else if (action == 5 || action == 10) {
            this.result = 2;
        }
    }

    private void draw(final int side) {
        final WormsFortsMenu s = this.screen;
        final Graphics g = s.graphics;
        s.setViewport(0, 0, s.width, s.height);
        g.setColor(0);
        g.fillRect(0, 0, s.width, s.height);
        if (this.mapView) {
            this.drawMapView(side);
        }
        else {
            g.setColor(0x87CEEB);
            // Sky colour only over the map's height, below the text line.
            g.fillRect(0, TOP, s.width, s.tilesH);
            // -TOP draws the map 14 pixels down, below the battle texts.
            s.drawMap(this.scrollX, -TOP, (byte)127, false);
            for (int i = 0; i < this.blocks.length; ++i) {
                this.drawBlock(this.blocks[i]);
                this.drawBlock(this.altBlocks[i]);
            }
            for (int i = 0; i < 2; ++i) {
                this.worms[i].draw(this.scrollX, -TOP, false, false, false);
                this.worms[i].drawLife(this.scrollX, -TOP, i == 0 ? 0x0000A0 : 0xA00000, 0xFFFFFF, false);
            }
            if (this.mode == 3) {
                g.setColor(0);
                g.fillRect((this.shotX >> 8) - this.scrollX - 1, (this.shotY >> 8) + TOP - 1, 3, 3);
            }
            if (this.blastTicks > 0) {
                g.setColor(0xFFA000);
                g.fillArc(this.blastX - this.scrollX - BLAST_RADIUS, this.blastY + TOP - BLAST_RADIUS, BLAST_RADIUS * 2, BLAST_RADIUS * 2, 0, 360);
            }
        }
        s.drawText(s.readString(this.altMode ? (this.campaign ? 266354 : 561266) : 553074), 2, 2, Graphics.TOP | Graphics.LEFT, this.font);
        if (this.mode == 2) {
            s.drawText(s.formatText(new StringBuffer(s.readString(618610)), new String[] { "" + this.angle, "" + this.power })[0], 60, 2, Graphics.TOP | Graphics.LEFT, this.font);
        }
        else if (this.mode == 0 && !(this.campaign && this.altMode)) {
            final String hint = s.readString(274546);
            s.drawText(hint, s.width - s.getTextWidth(this.font, hint) - 1, 2, Graphics.TOP | Graphics.LEFT, this.font);
        }
        if (this.paused) {
            s.drawBoxedText((this.pauseRow == 0 ? "> " : "  ") + s.readString(94322) + "\n" + (this.pauseRow == 1 ? "> " : "  ") + s.readString(135282), s.width >> 1, s.height >> 1, this.font, 0, 0xFFFFFF);
            s.setMenu(s.readString(159858), s.readString(151666), true, 0xFFFFFF, false);
        }
        else if (this.mode == 1 || this.mode == 2) {
            if (this.mode == 1) {
                this.picker.draw();
            }
            // Over a picker the bar is not drawn, so that the name of the chosen item shows.
            s.setMenu(s.readString(159858), s.readString(151666), true, 0xFFFFFF, this.mode == 1);
        }
        else {
            s.setMenu(null, s.readString(258162), true, 0xFFFFFF, false);
        }
    }

    private void drawBlock(final Collision block) {
        if (block.kind >= 0) {
            block.sprite.draw(block.left - this.scrollX, block.top + TOP, block.kind <= 4 ? block.kind : block.kind - 4, 0);
        }
    }

    /**
     * The whole level at quarter scale from the sub-tiles, the buildings as boxes and the worms
     * marked by explosion frames, the one on turn blinking.
     */
    private void drawMapView(final int side) {
        final WormsFortsMenu s = this.screen;
        final Sprite tiles = s.tilesZ;
        final int tileW = s.tileW;
        final int tileH = s.tileH;
        // Centres the quarter-size map across the screen.
        final int left = s.width - (s.tilesW >> 2) >> 1;
        // Centres it vertically above the menu bar.
        s.maxTH = s.menuY - (s.tilesH >> 2) >> 1;
        // The sub-tile set is swapped in only for this call and restored, so normal drawing is
        // unaffected.
        s.tilesZ = s.subTiles;
        s.tileW = s.subTileW;
        s.tileH = s.subTileH;
        s.drawMap(-left, -s.maxTH, (byte)127, true);
        s.tilesZ = tiles;
        s.tileW = tileW;
        s.tileH = tileH;
        for (int i = 0; i < this.blocks.length; ++i) {
            final Collision[] pair = { this.blocks[i], this.altBlocks[i] };
            for (int j = 0; j < 2; ++j) {
                if (pair[j].kind >= 0) {
                    s.graphics.setColor(j == 0 ? 0x0000A0 : 0xA00000);
                    // Positions and sizes divided by 4, like the map.
                    s.graphics.fillRect(left + (pair[j].left >> 2), s.maxTH + (pair[j].top >> 2), pair[j].sprite.width >> 2, pair[j].sprite.height >> 2);
                }
            }
        }
        for (int i = 0; i < 2; ++i) {
            this.worms[i].draw(-left, 0, true, i == side, i == 0);
        }
    }
}
