/**
 * Shows a scrollable, framed grid of values as a screen overlay and keeps a count and an enabled
 * flag for each cell. These two decide which cells the cursor may rest on and which can be
 * selected. The constructor builds one of two fixed layouts (24 numeric values or ten item
 * values), fits the frame to the screen and centers it. Callers set counts with setCharCount,
 * decrementCharCount and resetGroup, choose enabled cells with enableGroup, then call moveCursor,
 * draw and getSelectedChar. Values are found by scanning the grid, and isCharAvailable reads the
 * shared count and flag arrays for both cursor movement and selection.
 */
public final class CharSelector
{
  /**
   * Source of the screen, sprites, fonts, name tables and the block arrays that enableGroup
   * inspects.
   */
  private Game engine;
  private int screenWidth;
  private int screenHeight;
  private Sprite topLeftCorner;
  private Sprite topEdge;
  private Sprite topRightCorner;
  private Sprite leftEdge;
  private Sprite cellFrame;
  private Sprite rightEdge;
  private Sprite bottomLeftCorner;
  private Sprite bottomEdge;
  private Sprite bottomRightCorner;
  private Sprite cursorImage;
  private Sprite disabledMark;
  private Sprite charFont;
  private Sprite symbolFont;
  /**
   * Size of the frame in tiles, border rows and columns included; it is capped to fit the screen
   * and also bounds which cells draw shows and how moveCursor scrolls.
   */
  private char viewCols;
  private char viewRows;
  /**
   * Pixel position of the frame's top-left corner, set so the frame is centered on screen.
   */
  private char originX;
  private char originY;
  /**
   * Row and column into the jagged cells array; public, but moveCursor, draw and getSelectedChar
   * index with them directly, so they must name an existing cell.
   */
  public char cursorRow;
  public char cursorCol;
  /**
   * Scroll offsets: the first grid column and row shown in the window, moved by moveCursor to keep
   * the cursor visible.
   */
  public char firstCol;
  public char firstRow;
  /**
   * Jagged grid of values; cellCounts and cellEnabled are indexed with the same row and column.
   */
  private char[][] cells;
  private boolean[][] cellEnabled;
  // -2 = no entry, -1 = unlimited, otherwise remaining count
  private int[][] cellCounts;
  /**
   * While false, draw does nothing; clearSelection clears it and enableGroup sets it again.
   */
  private boolean active;
  /**
   * Picks the 24-value layout, its glyph mapping and its name table instead of the ten-value item
   * layout.
   */
  private boolean numeric;

  public CharSelector(Game engine, boolean numeric) {
    this.engine = engine;
    this.screenWidth = this.engine.screen.width;
    this.screenHeight = this.engine.screen.height;
    this.numeric = numeric;

    // Cursor and scroll both start at the top-left cell.
    this.cursorRow = (this.cursorCol = '\000');
    this.firstCol = (this.firstRow = '\000');
    this.active = true;

    // Nine frame tiles (four corners, four edges, the inner cell frame), plus the cursor and the
    // mark drawn over unselectable cells; draw places each by its own width and height.
    this.topLeftCorner = this.engine.screen.getTile(41);
    this.topEdge = this.engine.screen.getTile(42);
    this.topRightCorner = this.engine.screen.getTile(43);
    this.leftEdge = this.engine.screen.getTile(44);
    this.cellFrame = this.engine.screen.getTile(45);
    this.rightEdge = this.engine.screen.getTile(46);
    this.bottomLeftCorner = this.engine.screen.getTile(47);
    this.bottomEdge = this.engine.screen.getTile(48);
    this.bottomRightCorner = this.engine.screen.getTile(49);
    this.cursorImage = this.engine.screen.getTile(50);
    this.disabledMark = this.engine.screen.getTile(51);
    // Used by draw for item values 5 to 8.
    this.symbolFont = this.engine.iconSprite;

    // Numeric layout: six rows of 3, 4, 5, 3, 4 and 5 cells hold 0 to 23 once each, not in numeric
    // order (7 ends the second row, 14 ends the third, 6 sits in the fourth).
    if (this.numeric) {
      this.charFont = this.engine.screen.getTile(52);

      this.cells = new char[6][];
      this.cells[0] = new char[3];
      this.cells[1] = new char[4];
      this.cells[2] = new char[5];
      this.cells[3] = new char[3];
      this.cells[4] = new char[4];
      this.cells[5] = new char[5];

      this.cells[0][0] = '\000';
      this.cells[0][1] = '\001';
      this.cells[0][2] = '\002';
      this.cells[1][0] = '\003';
      this.cells[1][1] = '\004';
      this.cells[1][2] = '\005';
      this.cells[1][3] = '\007';
      this.cells[2][0] = '\b';
      this.cells[2][1] = '\t';
      this.cells[2][2] = '\n';
      this.cells[2][3] = '\013';
      this.cells[2][4] = '\016';
      this.cells[3][0] = '\f';
      this.cells[3][1] = '\r';
      this.cells[3][2] = '\006';
      this.cells[4][0] = '\017';
      this.cells[4][1] = '\020';
      this.cells[4][2] = '\021';
      this.cells[4][3] = '\022';
      this.cells[5][0] = '\023';
      this.cells[5][1] = '\024';
      this.cells[5][2] = '\025';
      this.cells[5][3] = '\026';
      this.cells[5][4] = '\027';

      this.cellCounts = new int[6][];
      this.cellCounts[0] = new int[3];
      this.cellCounts[1] = new int[4];
      this.cellCounts[2] = new int[5];
      this.cellCounts[3] = new int[3];
      this.cellCounts[4] = new int[4];
      this.cellCounts[5] = new int[5];

      this.cellEnabled = new boolean[6][];
      this.cellEnabled[0] = new boolean[3];
      this.cellEnabled[1] = new boolean[5];
      this.cellEnabled[2] = new boolean[5];
      this.cellEnabled[3] = new boolean[3];
      this.cellEnabled[4] = new boolean[4];
      this.cellEnabled[5] = new boolean[5];

      // Every cell starts with no entry (-2) and enabled, so none can be selected until
      // setCharCount gives it a count.
      for (int i = 0; i < this.cellCounts.length; i++) {
        for (int j = 0; j < this.cellCounts[i].length; j++) {
          this.cellCounts[i][j] = -2;
          this.cellEnabled[i][j] = true;
        }
      }
    } else {
      // Item layout: five rows of two cells holding 0 to 9, with the glyph tile offset by
      // Game.spriteSet.
      this.charFont = this.engine.screen.getTile(53 + Game.spriteSet);
      this.cells = new char[5][];
      this.cells[0] = new char[2];
      this.cells[1] = new char[2];
      this.cells[2] = new char[2];
      this.cells[3] = new char[2];
      this.cells[4] = new char[2];
      this.cells[0][0] = '\004';
      this.cells[0][1] = '\t';
      this.cells[1][0] = '\000';
      this.cells[1][1] = '\006';
      this.cells[2][0] = '\001';
      this.cells[2][1] = '\005';
      this.cells[3][0] = '\002';
      this.cells[3][1] = '\007';
      this.cells[4][0] = '\003';
      this.cells[4][1] = '\b';

      this.cellCounts = new int[5][];
      this.cellCounts[0] = new int[2];
      this.cellCounts[1] = new int[2];
      this.cellCounts[2] = new int[2];
      this.cellCounts[3] = new int[2];
      this.cellCounts[4] = new int[2];

      this.cellEnabled = new boolean[5][];
      this.cellEnabled[0] = new boolean[2];
      this.cellEnabled[1] = new boolean[2];
      this.cellEnabled[2] = new boolean[2];
      this.cellEnabled[3] = new boolean[2];
      this.cellEnabled[4] = new boolean[2];

      for (int i = 0; i < this.cellCounts.length; i++) {
        for (int j = 0; j < this.cellCounts[i].length; j++) {
          this.cellCounts[i][j] = -2;
          this.cellEnabled[i][j] = true;
        }
      }
    }

    // shrink the visible grid so the frame fits on screen
    this.viewRows = (char)this.cells.length;
    // The frame's pixel height is (viewRows - 2) edge heights plus both corners. If that reaches
    // the screen height, viewRows becomes as many edge rows as fit between the corners, plus 2.
    // Example: 20-pixel edges and 25-pixel corners give 4*20+25+25 = 130 for 6 rows; on a
    // 120-pixel screen h = 70 and viewRows = 70/20 + 2 = 5.
    if ((this.viewRows - 2) * this.leftEdge.height + this.topLeftCorner.height + this.bottomLeftCorner.height >= this.screenHeight)
    {
      int h = this.screenHeight - this.topLeftCorner.height - this.bottomLeftCorner.height;

      this.viewRows = (char)(h / this.leftEdge.height + 2);
    }
    // The width starts from the widest row, so shorter rows leave empty frame cells.
    this.viewCols = (char)this.cells[0].length;
    for (int i = 1; i < this.cells.length; i++) {
      if (this.cells[i].length > this.viewCols) {
        this.viewCols = (char)this.cells[i].length;
      }
    }
    // Same fit test and cap for the width, measured with the left edge tile's width.
    if ((this.viewCols - 2) * this.leftEdge.width + this.topLeftCorner.width + this.bottomLeftCorner.width >= this.screenWidth)
    {
      int w = this.screenWidth - this.topLeftCorner.width - this.bottomLeftCorner.width;

      this.viewCols = (char)(w / this.leftEdge.width + 2);
    }

    // Center the frame: on a 240-pixel screen a 200-pixel frame gives originX = (240 - 200) / 2 =
    // 20; originY is found the same way below.
    int w = (this.viewCols - 2) * this.topEdge.width + this.topLeftCorner.width + this.topRightCorner.width;

    this.originX = (char)((this.screenWidth - w) / 2);
    int h = (this.viewRows - 2) * this.leftEdge.height + this.topLeftCorner.height + this.bottomLeftCorner.height;

    this.originY = (char)((this.screenHeight - h) / 2);
  }

  /**
   * Updates the count of the first cell holding ch and ignores values not in the grid. In
   * unlimited screen mode the cell becomes -1 whatever the value. Otherwise a nonzero value fills
   * a no-entry cell outright, so -2 with 3 gives 3, and a later call with 2 gives 5 through the
   * clamped sum below.
   */
  public void setCharCount(int ch, int value) {
    for (int i = 0; i < this.cells.length; i++) {
      for (int j = 0; j < this.cells[i].length; j++) {
        if (this.cells[i][j] == ch) {
          if (this.engine.screen.unlimited) {
            this.cellCounts[i][j] = -1;
          } else if ((value != 0) && (this.cellCounts[i][j] == -2))
          {
            this.cellCounts[i][j] = value;
          } else if (this.cellCounts[i][j] > -1) {
            // Only counted cells (0 or more) accumulate, so a negative value subtracts. A -1
            // (unlimited) cell is left alone, and so is a -2 cell when value is 0. resetGroup
            // passes -2 here, so a counted cell drops by 2, to 0 at the least, rather than
            // returning to "no entry" or, from 1, to -1 (unlimited).
            this.cellCounts[i][j] = Math.max(0, this.cellCounts[i][j] + value);
          }

          // Stops at the first matching cell; each value sits in only one cell in both layouts.
          return;
        }
      }
    }
  }

  /**
   * Sets the flag on every cell holding ch, without stopping at the first match.
   */
  public void setCharEnabled(int ch, boolean b)
  {
    for (int i = 0; i < this.cells.length; i++) {
      for (int j = 0; j < this.cells[i].length; j++) {
        if (this.cells[i][j] == ch)
          this.cellEnabled[i][j] = b;
      }
    }
  }

  /**
   * Hides the selector and resets cursor and scroll; counts and enabled flags are kept.
   */
  public void clearSelection()
  {
    this.active = false;
    this.cursorRow = (this.cursorCol = '\000');
    this.firstCol = (this.firstRow = '\000');
  }

  /**
   * Reactivates the selector for group n and rebuilds the enabled flags from scratch, so earlier
   * setCharEnabled calls do not carry over; the cursor then moves from the top-left to the first
   * available cell.
   */
  public void enableGroup(int n)
  {
    clearSelection();
    this.active = true;
    // In unlimited screen mode every cell stays enabled and the cases below only re-enable cells;
    // otherwise every cell starts disabled.
    for (int i = 0; i < this.cells.length; i++) {
      for (int j = 0; j < this.cells[i].length; j++) {
        if (this.engine.screen.unlimited) {
          setCharEnabled(this.cells[i][j], true);
        } else {
          setCharEnabled(this.cells[i][j], false);
        }
      }
    }
    if (this.numeric) {
      // The four groups split the 24 values into sets of six, each value in exactly one set, and
      // resetGroup uses the same sets; any other n leaves every cell disabled outside unlimited
      // mode.
      switch (n) {
      case 0:
        setCharEnabled(0, true);
        setCharEnabled(3, true);
        setCharEnabled(7, true);
        setCharEnabled(15, true);
        setCharEnabled(6, true);
        setCharEnabled(19, true);
        break;
      case 1:
        setCharEnabled(4, true);
        setCharEnabled(22, true);
        setCharEnabled(9, true);
        setCharEnabled(12, true);
        setCharEnabled(16, true);
        setCharEnabled(20, true);
        break;
      case 2:
        setCharEnabled(1, true);
        setCharEnabled(2, true);
        setCharEnabled(10, true);
        setCharEnabled(13, true);
        setCharEnabled(17, true);
        setCharEnabled(21, true);
        break;
      case 3:
        setCharEnabled(5, true);
        setCharEnabled(8, true);
        setCharEnabled(11, true);
        setCharEnabled(14, true);
        setCharEnabled(18, true);
        setCharEnabled(23, true);
      }
    } else {
      // Item layout: decides whether anything may be built on the current side, which altMode
      // selects.
      boolean hasFreeSlot = false;
      boolean canBuild = false;

      // Slots with kind 0 or above are counted as occupied. Example: kinds 2, -1 and 4 give count
      // 2, below the length 3, so a slot is free.
      int count = 0;
      if (this.engine.altMode) {
        for (int k = 0; k < this.engine.altBlocks.length; k++) {
          if (this.engine.altBlocks[k].kind >= 0) {
            count++;
          }
        }
        // A slot is free while its kind is below 0.
        if (count < this.engine.altBlocks.length) {
          hasFreeSlot = true;
        }
      } else if (!this.engine.altMode) {
        for (int k = 0; k < this.engine.blocks.length; k++) {
          if (this.engine.blocks[k].kind >= 0) {
            count++;
          }
        }
        if (count < this.engine.blocks.length) {
          hasFreeSlot = true;
        }
      }
      // On an unlocked side, building also needs some slot whose kind is 4.
      if (hasFreeSlot)
      {
        if (((this.engine.altMode) && (this.engine.altUnlocked)) || ((!this.engine.altMode) && (this.engine.unlocked)))
        {
          // This loop's bound is altBlocks.length even when it reads blocks, so it assumes blocks
          // has at least as many entries as altBlocks.
          for (int k = 0; k < this.engine.altBlocks.length; k++) {
            if (this.engine.altMode) {
              if (this.engine.altBlocks[k].kind == 4) {
                canBuild = true;
                break;
              }
            } else {
              if (this.engine.blocks[k].kind == 4)
              {
                canBuild = true;
                break;
              }
            }
          }
        } else {
          // When the current side is not unlocked, a free slot is enough to build on.
          canBuild = true;
        }
      }

      // Value 9 is enabled in every case; 4 needs canBuild, and 0 to 3 and 5 to 8 also need the
      // current side unlocked. With no free slot only 9 is enabled outside unlimited mode.
      setCharEnabled(9, true);
      if (canBuild) {
        setCharEnabled(4, true);
        if (((this.engine.altMode) && (this.engine.altUnlocked)) || ((!this.engine.altMode) && (this.engine.unlocked)))
        {
          setCharEnabled(0, true);
          setCharEnabled(1, true);
          setCharEnabled(2, true);
          setCharEnabled(3, true);
          setCharEnabled(5, true);
          setCharEnabled(6, true);
          setCharEnabled(7, true);
          setCharEnabled(8, true);
        }
      }
    }

    // Scan row by row for the first cell isCharAvailable accepts: a positive or -1 count and
    // enabled. If none qualifies, the cursor goes back to 0,0 even though that cell cannot be
    // selected.
    while (!isCharAvailable(this.cells[this.cursorRow][this.cursorCol], false))
    {
      this.cursorCol = (char)(this.cursorCol + 1);
      if (this.cursorCol >= this.cells[this.cursorRow].length) {
        this.cursorCol = '\000';
        this.cursorRow = (char)(this.cursorRow + 1);
      }
      if (this.cursorRow >= this.cells.length) {
        this.cursorCol = (this.cursorRow = '\000');
        break;
      }
    }
  }

  /**
   * Reads the cell under the cursor directly, so cursorRow and cursorCol must be inside the grid.
   */
  public int getSelectedChar() {
    // A cell counts as selectable unless its count is 0 or -2 (no entry) or it is disabled; -1
    // passes. Returns -1 for an unselectable cell.
    if ((this.cellCounts[this.cursorRow][this.cursorCol] == 0) || (this.cellCounts[this.cursorRow][this.cursorCol] == -2) || (!this.cellEnabled[this.cursorRow][this.cursorCol]))
      return -1;
    return this.cells[this.cursorRow][this.cursorCol];
  }

  /**
   * Moves horizontally first, then vertically, skipping cells isCharAvailable rejects, and goes
   * back when no acceptable cell lies in that direction; the scroll offsets then follow the
   * cursor.
   */
  public void moveCursor(int dx, int dy) {
    // Position before the whole call; the vertical fallbacks restore both, which also undoes a
    // horizontal step made in the same call.
    char prevCol = this.cursorCol;
    char prevRow = this.cursorRow;

    // Right works only when not at the row's end; the scan stops at the next available cell, or
    // returns to prevCol when none is left in the row.
    if (dx > 0) {
      if (this.cursorCol < this.cells[this.cursorRow].length - 1) {
        this.cursorCol = (char)(this.cursorCol + 1);
        while (!isCharAvailable(this.cells[this.cursorRow][this.cursorCol], false)) {
          this.cursorCol = (char)(this.cursorCol + 1); if (this.cursorCol >= this.cells[this.cursorRow].length) {
            this.cursorCol = prevCol;
            break;
          }
        }
      }
    } else if ((dx < 0) && (this.cursorCol > 0)) {
      // Left walks back toward column 0; if column 0 is unavailable too, the cursor returns to
      // prevCol.
      this.cursorCol = (char)(this.cursorCol - 1);
      while (!isCharAvailable(this.cells[this.cursorRow][this.cursorCol], false)) {
        if (this.cursorCol <= 0) {
          this.cursorCol = prevCol;
          break;
        }
        this.cursorCol = (char)(this.cursorCol - 1);
      }
    }

    // Down moves one row and clamps the column to the new row, so column 4 moved into a 3-cell row
    // becomes 2.
    if (dy > 0) {
      if (this.cursorRow < this.cells.length - 1) {
        this.cursorRow = (char)(this.cursorRow + 1); if (this.cursorCol >= this.cells[this.cursorRow].length)
        {
          this.cursorCol = (char)(this.cells[this.cursorRow].length - 1);
        }
        // If the landing cell cannot be chosen, restart at column 0 and scan forward through this
        // row and then each following row from column 0.
        if ((this.cellCounts[this.cursorRow][this.cursorCol] == -2) || (this.cellCounts[this.cursorRow][this.cursorCol] == 0) || (!isCharAvailable(this.cells[this.cursorRow][this.cursorCol], false)))
        {
          this.cursorCol = '\000';
        }
        while (!isCharAvailable(this.cells[this.cursorRow][this.cursorCol], false)) {
          this.cursorCol = (char)(this.cursorCol + 1); if (this.cursorCol >= this.cells[this.cursorRow].length) {
            // Moving into the next row continues the scan; passing the last row restores the
            // starting row and column.
            this.cursorCol = '\000'; this.cursorRow = (char)(this.cursorRow + 1); if (this.cursorRow < this.cells.length) continue; this.cursorRow = prevRow;
            this.cursorCol = prevCol;
            break;
          }
        }
      }
    } else if ((dy < 0) && (this.cursorRow > 0)) {
      // Up mirrors down: clamp, restart at column 0 when the landing cell is unavailable, then
      // scan forward; an exhausted row moves the scan up a row, and exhausting row 0 restores the
      // starting position.
      this.cursorRow = (char)(this.cursorRow - 1); if (this.cursorCol >= this.cells[this.cursorRow].length)
      {
        this.cursorCol = (char)(this.cells[this.cursorRow].length - 1);
      }
      if ((this.cellCounts[this.cursorRow][this.cursorCol] == -2) || (this.cellCounts[this.cursorRow][this.cursorCol] == 0) || (!isCharAvailable(this.cells[this.cursorRow][this.cursorCol], false)))
      {
        this.cursorCol = '\000';
      }
      while (!isCharAvailable(this.cells[this.cursorRow][this.cursorCol], false)) {
        this.cursorCol = (char)(this.cursorCol + 1); if (this.cursorCol >= this.cells[this.cursorRow].length) {
          if (this.cursorRow > 0) {
            this.cursorCol = '\000';
            this.cursorRow = (char)(this.cursorRow - 1);
          } else {
            this.cursorRow = prevRow;
            this.cursorCol = prevCol;
            break;
          }
        }
      }
    }

    // keep the cursor inside the visible window
    if (this.cursorCol >= this.cells[this.cursorRow].length) {
      this.cursorCol = (char)(this.cells[this.cursorRow].length - 1);
    }
    // Scroll just enough to show the cursor: with viewRows 5 and firstRow 0, cursorRow 5 is past
    // row 4, so firstRow becomes 5 - 5 + 1 = 1.
    if (this.cursorRow > this.firstRow + this.viewRows - 1) {
      this.firstRow = (char)(this.cursorRow - this.viewRows + 1);
    } else if (this.cursorRow < this.firstRow)
      this.firstRow = this.cursorRow;
    if (this.cursorCol > this.firstCol + this.viewCols - 1) {
      this.firstCol = (char)(this.cursorCol - this.viewCols + 1);
    } else if (this.cursorCol < this.firstCol)
      this.firstCol = this.cursorCol;
  }

  /**
   * Draws the overlay, the frame tiles, each visible cell with its count or disabled mark, then
   * the cursor and a name box for the cell under it.
   */
  public void draw()
  {
    if (this.active) {
      this.engine.screen.drawOverlay();
      // Row 0 takes the corners and top edges, the last row the bottom ones, and inner rows a left
      // edge, cell frames and a right edge, each offset by the corner width plus whole edge
      // widths; the passes with i == viewRows or j == viewCols draw nothing.
      for (int i = 0; i <= this.viewRows; i++) {
        if ((i < 0) || (i >= this.viewRows)) {
          continue;
        }
        for (int j = 0; j <= this.viewCols; j++) {
          if (i == 0)
          {
            if (j == 0) {
              this.engine.screen.graphics.drawImage(this.topLeftCorner.image, this.originX, this.originY, 0);
            }
            else if (j == this.viewCols - 1) {
              this.engine.screen.graphics.drawImage(this.topRightCorner.image, this.originX + this.topLeftCorner.width + (this.viewCols - 2) * this.topEdge.width, this.originY, 0);
            }
            else if ((j >= 0) && (j < this.viewCols)) {
              this.engine.screen.graphics.drawImage(this.topEdge.image, this.originX + this.topLeftCorner.width + (j - 1) * this.topEdge.width, this.originY, 0);
            }
          }
          else if (i == this.viewRows - 1)
          {
            if (j == 0) {
              this.engine.screen.graphics.drawImage(this.bottomLeftCorner.image, this.originX, this.originY + this.topLeftCorner.height + (this.viewRows - 2) * this.leftEdge.height, 0);
            }
            else if (j == this.viewCols - 1) {
              this.engine.screen.graphics.drawImage(this.bottomRightCorner.image, this.originX + this.bottomLeftCorner.width + (this.viewCols - 2) * this.bottomEdge.width, this.originY + this.topRightCorner.height + (this.viewRows - 2) * this.rightEdge.height, 0);
            }
            else if ((j >= 0) && (j < this.viewCols)) {
              this.engine.screen.graphics.drawImage(this.bottomEdge.image, this.originX + this.bottomLeftCorner.width + (j - 1) * this.bottomEdge.width, this.originY + this.topRightCorner.height + (i - 1) * this.rightEdge.height, 0);
            }
          }
          else if (j == 0) {
            this.engine.screen.graphics.drawImage(this.leftEdge.image, this.originX, this.originY + this.topLeftCorner.height + (i - 1) * this.leftEdge.height, 0);
          }
          else if (j == this.viewCols - 1) {
            this.engine.screen.graphics.drawImage(this.rightEdge.image, this.originX + this.topLeftCorner.width + (j - 1) * this.topEdge.width, this.originY + this.topRightCorner.height + (i - 1) * this.rightEdge.height, 0);
          }
          else if ((j >= 0) && (j < this.viewCols)) {
            this.engine.screen.graphics.drawImage(this.cellFrame.image, this.originX + this.topLeftCorner.width + (j - 1) * this.cellFrame.width, this.originY + this.topLeftCorner.height + (i - 1) * this.cellFrame.height, 0);
          }
        }
      }

      int wLongest = 0; int iLongest = 0;
      for (int i = 0; i < this.cells.length; i++) {
        if (this.cells[i].length > wLongest) {
          wLongest = this.cells[i].length;
          iLongest = i;
        }
      }

      // Visible cells run from firstRow and firstCol for at most viewRows and viewCols, cut short
      // by each row's length; each glyph sits 5 pixels in from the origin plus one cellFrame width
      // or height per step.
      for (int i = this.firstRow; (i < this.cells.length) && (i < this.firstRow + this.viewRows); i++) {
        for (int j = this.firstCol; (j < this.cells[i].length) && (j < this.viewCols + this.firstCol); j++) {
          if (this.cells[i] != null) {
            if (!this.numeric) {
              // Item values 0 to 4 use the glyph tile frame equal to the value, 9 uses icon 27,
              // and 5 to 8 use symbolFont frames 1 to 4.
              if (this.cells[i][j] <= '\004')
              {
                this.charFont.draw(this.originX + 5 + (j - this.firstCol) * this.cellFrame.width, this.originY + 5 + (i - this.firstRow) * this.cellFrame.height, this.cells[i][j], 0);
              }
              else if (this.cells[i][j] == '\t')
                this.engine.screen.drawIcon(this.originX + 5 + (j - this.firstCol) * this.cellFrame.width, this.originY + 5 + (i - this.firstRow) * this.cellFrame.height, 27);
              else {
                this.symbolFont.draw(this.originX + 5 + (j - this.firstCol) * this.cellFrame.width, this.originY + 5 + (i - this.firstRow) * this.cellFrame.height, this.cells[i][j] - 4, 0);
              }
            }
            else {
              // The glyph frame comes from screen.challengeRow of the value, the same mapping that
              // picks the name below.
              this.charFont.draw(this.originX + 5 + (j - this.firstCol) * this.cellFrame.width, this.originY + 5 + (i - this.firstRow) * this.cellFrame.height, this.engine.screen.challengeRow(this.cells[i][j]), 0);
            }

            // A positive count on an enabled cell is printed in small font, aligned to the right
            // and bottom of the glyph; unselectable cells get the disabled mark, and an enabled -1
            // cell gets neither.
            if ((this.cellCounts[i][j] > 0) && (this.cellEnabled[i][j]))
            {
              this.engine.screen.drawText(String.valueOf(this.cellCounts[i][j]), this.originX + 5 + (j - this.firstCol) * this.cellFrame.width + this.charFont.width - this.engine.screen.getTextWidth(this.engine.smallFont, String.valueOf(this.cellCounts[i][j])), this.originY + 5 + (i - this.firstRow) * this.cellFrame.height + this.charFont.height - this.engine.screen.getTextHeight(this.engine.smallFont), 0, this.engine.smallFont)
              ;
            }
            else if ((this.cellCounts[i][j] == 0) || (this.cellCounts[i][j] == -2) || (!this.cellEnabled[i][j])) {
              this.disabledMark.draw(this.originX + 5 + (j - this.firstCol) * this.cellFrame.width, this.originY + 5 + (i - this.firstRow) * this.cellFrame.height, 0, 0);
            }
          }
        }
      }

      // Drawn after the cells so it lies on top of them.
      this.cursorImage.draw(this.originX + 5 + (this.cursorCol - this.firstCol) * this.cellFrame.width, this.originY + 5 + (this.cursorRow - this.firstRow) * this.cellFrame.height, 0, 0);

      // Name of the cell under the cursor, read from itemNames by value or from specialNames by
      // challengeRow, boxed at half the screen width one small-font line above the bottom.
      if (!this.numeric) {
        String str = this.engine.screen.readString(this.engine.itemNames[this.cells[this.cursorRow][this.cursorCol]]);

        this.engine.screen.drawBoxedText(str, this.screenWidth >> 1, this.screenHeight - this.engine.screen.getTextHeight(this.engine.smallFont), this.engine.smallFont, 0, 14483456);
      }
      else {
        String str = this.engine.screen.readString(this.engine.specialNames[this.engine.screen.challengeRow(this.cells[this.cursorRow][this.cursorCol])]);

        this.engine.screen.drawBoxedText(str, this.screenWidth >> 1, this.screenHeight - this.engine.screen.getTextHeight(this.engine.smallFont), this.engine.smallFont, 0, 14483456);
      }
    }
  }

  /**
   * Lowers the first positive count for ch by one; counts of 0, -1 and -2 are left as they are, so
   * unlimited cells never run out.
   */
  public void decrementCharCount(int ch)
  {
    for (int i = 0; i < this.cells.length; i++) {
      for (int j = 0; j < this.cells[i].length; j++) {
        if ((this.cells[i][j] == ch) && (this.cellCounts[i][j] > 0))
        {
          this.cellCounts[i][j]--;
          return;
        }
      }
    }
  }

  /**
   * True when a cell holding ch has a positive or -1 count and, unless bAll is set, is enabled.
   */
  public boolean isCharAvailable(char ch, boolean bAll) {
    for (int i = 0; i < this.cells.length; i++) {
      for (int j = 0; j < this.cells[i].length; j++) {
        if ((this.cells[i][j] == ch) && (this.cellCounts[i][j] != 0) && (this.cellCounts[i][j] != -2) && ((bAll) || (this.cellEnabled[i][j])))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True only for a counted cell, 0 included; -1 and -2 cells give false.
   */
  public boolean hasCharEntry(char ch) {
    for (int i = 0; i < this.cells.length; i++) {
      for (int j = 0; j < this.cells[i].length; j++) {
        if ((this.cells[i][j] == ch) && (this.cellCounts[i][j] >= 0))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Calls setCharCount with -2 for the six values enableGroup enables in group n, which makes them
   * -1 in unlimited mode; other n change nothing.
   */
  public void resetGroup(int n) {
    switch (n) {
    case 0:
      setCharCount(0, -2);
      setCharCount(3, -2);
      setCharCount(7, -2);
      setCharCount(15, -2);
      setCharCount(6, -2);
      setCharCount(19, -2);
      break;
    case 1:
      setCharCount(4, -2);
      setCharCount(22, -2);
      setCharCount(9, -2);
      setCharCount(12, -2);
      setCharCount(16, -2);
      setCharCount(20, -2);
      break;
    case 2:
      setCharCount(1, -2);
      setCharCount(2, -2);
      setCharCount(10, -2);
      setCharCount(13, -2);
      setCharCount(17, -2);
      setCharCount(21, -2);
      break;
    case 3:
      setCharCount(5, -2);
      setCharCount(8, -2);
      setCharCount(11, -2);
      setCharCount(14, -2);
      setCharCount(18, -2);
      setCharCount(23, -2);
    }
  }
}
