/**
 * Simulates one character on a tile map, keeping its position as fixed-point values with 8
 * fractional bits and copying them into whole-pixel fields before each tile probe or draw. move
 * and advance step the position (advance also applies gravity and bounces off walls), then call
 * walk. walk checks what lies under the body and either starts a fall, lands the character on a
 * block through snapToFloor, or removes it with life 0 when it leaves the level. applyBlast turns
 * distance from an explosion into damage and knockback. All map, sprite, block and event access
 * goes through the shared Game object.
 */
public final class Walker {
    public static int STEP = 1;
    /**
     * In fixed-point units: 2048 / 256 is an initial upward speed of 8 pixels per step.
     */
    public static int JUMP_SPEED = 2048;
    /**
     * Horizontal launch and knockback speed: 768 / 256 is 3 pixels per step.
     */
    public static int LAUNCH_SPEED = 768;
    /**
     * One pixel in fixed-point units (1 << 8).
     */
    public static int UNIT = 256;

    private Game game;
    public Sprite sprite;
    /**
     * Copies of fixedX >> 8 and fixedY >> 8. They mark the sprite centre and are refreshed before
     * most probes.
     */
    public int pixelX, pixelY;
    // fixed-point position with 8 fractional bits
    public int fixedX, fixedY;
    /**
     * Added to fixedX and fixedY on each advance, so they are also fixed-point; gravity adds 256
     * to velocityY per step.
     */
    public int velocityX, velocityY;
    public boolean facingLeft;
    public boolean falling;
    public boolean attached;
    public char terrainType;
    public char frame;
    public int life;
    public boolean trapped;
    /**
     * Copied from the Collision that last attached the character to a block.
     */
    private int anchorType;
    private int anchorIndex;

    /**
     * x and y are pixels and are shifted into fixed-point, so x = 10 gives fixedX = 2560. Life
     * starts at 100.
     */
    public Walker(int x, int y, Sprite s, boolean dir, Game g) {
        this.game = g;
        this.pixelX = x;
        this.pixelY = y;
        this.fixedX = this.pixelX << 8;
        this.fixedY = this.pixelY << 8;
        this.facingLeft = dir;
        this.velocityX = 0;
        this.velocityY = 0;
        this.falling = false;
        this.attached = false;
        this.trapped = false;
        this.anchorType = 0;
        this.anchorIndex = 0;
        this.terrainType = 0;
        this.sprite = s;
        this.life = 100;
    }

    public void setSprite(int id) {
        // Nothing changes once the current sprite is the one at index 7, or when the requested
        // sprite is already set. Moving the centre down by half the height difference keeps the
        // bottom edge in place: going from height 32 to 24 adds (8 << 8) >> 1 = 1024, which is 4
        // pixels.
        if ((sprite.id != game.sprites[7].id) && (sprite.id != game.sprites[id].id)) {
            this.frame = 0;
            this.fixedY += ((sprite.height << 8) - (game.sprites[id].height << 8)) >> 1;
            this.pixelY = this.fixedY >> 8;
            this.sprite = game.sprites[id];
        }
    }

    public void draw(int scrollX, int scrollY, boolean bubble, boolean showOverlay, boolean bright) {
        this.pixelX = this.fixedX >> 8;
        this.pixelY = this.fixedY >> 8;
        if (bubble) {
            // In bubble mode the coordinates are quartered and then shifted down by
            // game.screen.maxTH.
            this.pixelX >>= 2;
            this.pixelY >>= 2;
            this.pixelY += game.screen.maxTH;
        }
        int sx = this.pixelX - scrollX;
        int sy = this.pixelY - scrollY;
        // Skips drawing when the sprite lies more than one sprite size outside the view.
        if (((sx - sprite.width) >= game.screen.VW) || ((sx + sprite.width) < 0))
            return;
        if (((sy - sprite.height) >= game.screen.VH) || ((sy + sprite.height) < 0))
            return;
        if (bubble) {
            if (this.life > 0) {
                // On every sixth frame with showOverlay, explosion frame 0 or 2 is drawn,
                // otherwise frame 1 or 3; bright picks the lower frame of each pair.
                if (showOverlay && ((game.frameCount % 6) == 0)) {
                    if (bright)
                        game.explosion.draw(sx - (game.explosion.width >> 1), sy - (game.explosion.height >> 1), 0, 0);
                    else
                        game.explosion.draw(sx - (game.explosion.width >> 1), sy - (game.explosion.height >> 1), 2, 0);
                } else if (bright)
                    game.explosion.draw(sx - (game.explosion.width >> 1), sy - (game.explosion.height >> 1), 1, 0);
                else
                    game.explosion.draw(sx - (game.explosion.width >> 1), sy - (game.explosion.height >> 1), 3, 0);
            }
        } else
            sprite.draw(sx - (sprite.width >> 1), sy - (sprite.height >> 1), this.frame, this.facingLeft ? 1 : 0);
    }

    public void drawLife(int scrollX, int scrollY, int color1, int color2, boolean disabled) {
        if (disabled)
            return;
        this.pixelX = this.fixedX >> 8;
        this.pixelY = this.fixedY >> 8;
        int sx = this.pixelX - scrollX;
        // Places the label 5 pixels above the sprite's top edge, centred on the text height.
        int sy = (this.pixelY - (sprite.height >> 1) - 5 - (game.screen.getTextHeight(game.font) >> 1)) - scrollY;
        if (((sx - sprite.width) >= game.screen.VW) || ((sx + sprite.width) < 0))
            return;
        if (((sy - sprite.height) >= game.screen.VH) || ((sy + sprite.height) < 0))
            return;
        if (this.life > 0)
            game.screen.drawBoxedText("" + this.life, sx, sy, game.font, color1, color2);
    }

    public void move(int deltaX, int deltaY) {
        int col, row;
        if (facingLeft) {
            // Probes the tile a quarter of the sprite width ahead on the facing side, using pixelX
            // as it stands. deltaX and deltaY are fixed-point and are applied only when that tile
            // is not a wall.
            col = (this.pixelX - (sprite.width >> 2)) / game.screen.tileW;
            row = this.pixelY / game.screen.tileH;
        } else {
            col = (this.pixelX + (sprite.width >> 2)) / game.screen.tileW;
            row = this.pixelY / game.screen.tileH;
        }
        byte tile = game.screen.tileAt(col, row);
        if (!game.isWall(tile)) {
            this.fixedX += deltaX;
            this.fixedY += deltaY;
            this.pixelX = this.fixedX >> 8;
            this.pixelY = this.fixedY >> 8;
            walk(true);
        }
        // The walk animation cycles through frames 0 to 5 even when a wall blocked the step.
        this.frame++;
        if (this.frame > 5)
            this.frame = 0;
        // Only the left, right and bottom edges count here; leaving through them kills the
        // character and triggers event 18.
        if (this.pixelX <= 0 || this.pixelX >= game.screen.tilesW || this.pixelY >= game.screen.tilesH) {
            this.life = 0;
            resetState();
            game.triggerEvent(18);
        }
        game.updateWorld();
    }

    /**
     * Does nothing when probeFloor returns 0. checkFall lets a landing near game.deathY move the
     * character to the spawn column.
     */
    public void walk(boolean checkFall) {
        byte tile;
        if (pixelX > 0 && pixelX < game.screen.tilesW && (pixelY + (sprite.height >> 1)) < game.screen.tilesH) {
            int c = game.probeFloor(pixelX, pixelY, sprite.height >> 1);
            if (c != 0) {
                int col = pixelX / game.screen.tileW;
                int row = pixelY / game.screen.tileH;
                // A pixel position inside the level can still map to a tile outside the grid; that
                // case is also fatal.
                if (col < 0 || col >= game.screen.tilesX || row < 0 || row >= game.screen.tilesY) {
                    this.life = 0;
                    resetState();
                    if (!game.gameOver)
                        game.triggerEvent(1);
                } else {
                    tile = game.screen.tileAt(col, row);
                    // When the body's own tile is solid, the tile one row lower is tested instead.
                    if (game.isSolid(tile)) {
                        row++;
                        tile = game.screen.tileAt(col, row);
                    }
                    // A hazard tile stops horizontal motion. A solid tile gives a standing
                    // character a drift of 128, half a pixel per step, toward its facing side.
                    if (game.isSolid(tile) || tile == game.hazardTile) {
                        if (tile == game.hazardTile)
                            velocityX = 0;
                        else if (velocityX == 0) {
                            if (facingLeft)
                                velocityX = -128;
                            else
                                velocityX = 128;
                        }
                        falling = true;
                        attached = false;
                        snapToFloor();
                        // snapToFloor may already have attached the character and set sprite 0;
                        // the falling sprite is set only when nothing was found.
                        if (sprite.id != game.sprites[6].id && !attached)
                            setSprite(1);
                    } else {
                        game.traceMove(fixedX, fixedY, fixedX, fixedY + (game.screen.tileH << 8), col * game.screen.tileW, row * game.screen.tileH);
                        // 762 is just under 3 pixels in fixed-point. A gap of at least that
                        // between the feet and game.deathY counts as a fall; a smaller gap lands
                        // the character.
                        if ((game.deathY - (fixedY + ((sprite.height >> 1) << 8))) >= 762) {
                            if (sprite.id != game.sprites[6].id)
                                setSprite(1);
                            falling = true;
                            attached = false;
                            snapToFloor();
                        } else {
                            attached = false;
                            snapToFloor();
                            if (checkFall) {
                                // Puts the character at game.spawnX, one pixel further left when
                                // facing left, with its feet exactly on game.deathY.
                                fixedX = game.spawnX;
                                if (facingLeft)
                                    fixedX -= UNIT;
                                fixedY = game.deathY - ((sprite.height >> 1) << 8);
                                pixelX = fixedX >> 8;
                                pixelY = fixedY >> 8;
                                if (!attached)
                                    resetState();
                            }
                        }
                    }
                }
            }
        } else {
            life = 0;
            resetState();
            if (!game.gameOver)
                game.triggerEvent(1);
        }
    }

    /**
     * reverse true launches toward the facing side and false launches away from it. The first
     * step, including one gravity increment, is applied at once: the character rises 8 pixels and
     * velocityY becomes -1792.
     */
    public void launch(boolean reverse) {
        if (reverse) {
            if (facingLeft)
                velocityX = -LAUNCH_SPEED;
            else
                velocityX = LAUNCH_SPEED;
        }
        else {
            if (facingLeft)
                velocityX = LAUNCH_SPEED;
            else
                velocityX = -LAUNCH_SPEED;
        }
        velocityY = -JUMP_SPEED;
        fixedX += velocityX;
        fixedY += velocityY;
        pixelX = fixedX >> 8;
        pixelY = fixedY >> 8;
        velocityY += 256;
        setSprite(1);
        falling = true;
    }

    public void advance() {
        int col = 0;
        int row = 0;
        // A velocityX of 0 probes the right side. The probe reaches half the sprite width ahead,
        // which is further than move's quarter width.
        if (velocityX < 0) {
            col = (pixelX - (sprite.width >> 1)) / game.screen.tileW;
            row = pixelY / game.screen.tileH;
        } else {
            col = (pixelX + (sprite.width >> 1)) / game.screen.tileW;
            row = pixelY / game.screen.tileH;
        }
        // Outside the tile grid, the motion only stops; no walk check or world update follows.
        if (col < 0 || col >= game.screen.tilesX || row < 0 || row >= game.screen.tilesY)
            resetState();
        else {
            byte t = game.screen.tileAt(col, row);
            // A wall reverses horizontal velocity before the step, so the character bounces back.
            // Falling from -2048, velocityY reaches 0 after 8 steps.
            if (game.isWall(t))
                velocityX *= -1;
            fixedX += velocityX;
            fixedY += velocityY;
            pixelX = fixedX >> 8;
            pixelY = fixedY >> 8;
            velocityY += 256;
            // The sprite at index 6 loops frames 0 to 3; any other sprite counts up to frame 4 and
            // stays there.
            if (sprite.id == game.sprites[6].id) {
                if (frame < 3)
                    frame++;
                else
                    frame = 0;
            } else {
                if (frame < 4)
                    frame++;
            }
            walk(true);
            game.updateWorld();
        }
    }

    /**
     * Stops all motion, clears falling and attached, and goes back to sprite 0 unless the sprite
     * at index 7 is locked in. Touching a hazard tile with either side edge kills the character.
     */
    private void resetState() {
        velocityX = 0;
        velocityY = 0;
        pixelX = fixedX >> 8;
        pixelY = fixedY >> 8;
        falling = false;
        attached = false;
        setSprite(0);
        // The hazard probe runs only inside the level, as in walk.
        if ((pixelX > 0) && (pixelX < game.screen.tilesW) && ((pixelY + (sprite.height >> 1)) < game.screen.tilesH)) {
            byte t2 = game.screen.tileAt((pixelX + (sprite.width >> 1)) / game.screen.tileW, pixelY / game.screen.tileH);
            byte t3 = game.screen.tileAt((pixelX - (sprite.width >> 1)) / game.screen.tileW, pixelY / game.screen.tileH);
            if (t2 == game.hazardTile || t3 == game.hazardTile) {
                life = 0;
                if (!game.gameOver)
                    game.triggerEvent(1);
            }
        }
        // The sprite at index 7 set here stays in place, because setSprite refuses any change
        // after it.
        if (life <= 0)
            setSprite(7);
    }

    public void snapToFloor() {
        Collision hit = null;
        // Takes the first block in index order whose hitAt matches the point under the sprite's
        // feet.
        for (int i = 0; i < game.blocks.length; i++) {
            if (game.useAltBlocks) {
                hit = game.altBlocks[i].hitAt(pixelX, pixelY + (sprite.height >> 1));
            }
            else {
                hit = game.blocks[i].hitAt(pixelX, pixelY + (sprite.height >> 1));
            }
            if (hit != null) {
                break;
            }
        }
        if (hit != null) {
            // resetState clears attached, so attached has to be set after it.
            resetState();
            setSprite(0);
            attached = true;
            anchorType = hit.type;
            anchorIndex = hit.index;
            terrainType = (char)hit.terrainType;
            // Rests the feet on the block top plus the level's terrain offset. With top 200,
            // height 32 and offset 2, pixelY is 200 - 16 + 2 = 186. fixedY is rebuilt from it,
            // which drops any fraction, while fixedX is left unchanged.
            pixelY = hit.top - (sprite.height >> 1) + Game.terrainOffsets[Game.levelIndex][terrainType];
            fixedY = pixelY << 8;
        }
    }

    /**
     * Like snapToFloor, but it searches by column and also centres the character horizontally on
     * the block's sprite. With no hit it only clears attached.
     */
    public void placeOnFloor() {
        Collision hit = null;
        for (int i = 0; i < game.blocks.length; i++) {
            if (game.useAltBlocks)
                hit = game.altBlocks[i].hitColumn(pixelX, false);
            else
                hit = game.blocks[i].hitColumn(pixelX, false);
            if (hit != null) {
                break;
            }
        }
        if (hit != null) {
            resetState();
            setSprite(0);
            attached = true;
            pixelX = hit.left + (hit.sprite.width >> 1);
            anchorType = hit.type;
            anchorIndex = hit.index;
            terrainType = (char)hit.terrainType;
            pixelY = hit.top - (sprite.height >> 1) + Game.terrainOffsets[Game.levelIndex][terrainType];
            fixedX = pixelX << 8;
            fixedY = pixelY << 8;
        } else
            attached = false;
    }

    /**
     * originX and originY are fixed-point and radius is in pixels. Clamping the origin to the
     * sprite's box gives the box point nearest the blast.
     */
    public void applyBlast(int originX, int originY, int radius, int damage, boolean altBlocks, Walker caster) {
        if (this.life > 0) {
            long closestX, closestY, offsetX, offsetY;
            if ((originX >> 8) > (pixelX + (sprite.width >> 1)))
                closestX = (pixelX + (sprite.width >> 1));
            else if ((originX >> 8) < (pixelX - (sprite.width >> 1)))
                closestX = (pixelX - (sprite.width >> 1));
            else
                closestX = originX >> 8;
            if ((originY >> 8) > (pixelY + (sprite.height >> 1)))
                closestY = (pixelY + (sprite.height >> 1));
            else if ((originY >> 8) < (pixelY - (sprite.height >> 1)))
                closestY = (pixelY - (sprite.height >> 1));
            else
                closestY = originY >> 8;
            offsetX = (closestX << 8) - originX;
            offsetY = (closestY << 8) - originY;
            // Both sides are in pixels squared times 256. With radius 10 the threshold is 25600,
            // and an offset of 5 pixels gives distSq = 1280 * 1280 >> 8 = 6400.
            long distSq = ((offsetX * offsetX) >> 8) + ((offsetY * offsetY) >> 8);
            int threshold = radius * radius << 8;
            if (distSq <= threshold) {
                game.screen.playSound(146);
                // scale runs from 256 at the blast point down to 0 at the radius. In the example
                // it is (19200 << 8) / 25600 = 192, so damage 50 removes (192 * 12800) >> 16 = 37
                // life.
                long scale = ((threshold - distSq) << 8) / threshold;
                // Values of 243 and above count as a full hit, and values below 38 still deal
                // about 15 percent.
                if (scale >= 243L)
                    scale = 256L;
                else if (scale < 38L)
                    scale = 38L;
                this.life -= ((scale * (damage << 8)) >> 16);
                if (this.life < 0)
                    this.life = 0;
                // Knockback always points up and away from the origin; an origin at exactly fixedX
                // pushes to the right.
                if (originX > this.fixedX)
                    this.velocityX = ((int)(-LAUNCH_SPEED * scale)) >> 8;
                else
                    this.velocityX = ((int)(LAUNCH_SPEED * scale)) >> 8;
                this.velocityY = ((int)(-JUMP_SPEED * scale)) >> 8;
                this.falling = true;
                this.attached = false;
                this.setSprite(6);
                // Set when the blast hits the walker passed in as caster.
                if (this == caster)
                    game.blastHit = true;
            }
        }
        // Runs whenever life is 0, even when this blast missed. trapped is set when any block in
        // the chosen set has state 5.
        if (this.life <= 0) {
            this.trapped = false;
            for (int i = 0; i < game.altBlocks.length; i++) {
                if (altBlocks) {
                    if (game.altBlocks[i].state == 5) {
                        this.trapped = true;
                        break;
                    }
                } else {
                    if (game.blocks[i].state == 5) {
                        this.trapped = true;
                        break;
                    }
                }
            }
        }
    }
}
