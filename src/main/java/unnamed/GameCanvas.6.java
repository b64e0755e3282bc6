package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Game board canvas; the methods here step the board through swaps, end-of-level phases and timed
 * highlight sweeps.
 */
public final class GameCanvas extends Canvas implements Runnable {



    private boolean   paused;

    private static short[]       shortTable;

    private static int[]       intTable;


    private short[]           cellShorts;

    private static byte[]             byteTable2;

    private static short[]              levelData;



    private byte              mode;

    private byte              colorA;

    private byte              variant;

    private byte              slot;

    private boolean            dirty;

    private int               moveLimit;


    private byte              cursorX;

    private byte              cursorY;

    private byte              animTick;

    private byte              animFrame;


    private byte              cellFlags;

    private byte              cellMode;

    private int               hits;

    private long              timeLimit;

    static int               originX;            // the x coordinate of the game grid

    static int               originY;           // the y coordinate of the game grid

    private Cell[][] cells;

    private byte[][]          cellFlags2;

    private int               rows;

    private int               cols;

    /**
     * Bit i of entry j stands for column i of row j.
     */
    private int[]             rowCounts;


    private byte[][]          cellData;

    private int               state;

    private byte              phase;

    private byte              diagonal;

    private int               stepCounter;

    private int               bestMoves;

    private int               blankCount;

    private int               marks;

    private int               bonusCount2;

    private CellState           musicPlayer;

    private CellState           sfxPlayer;

    private boolean            animating;

    private byte              moveType;

    private boolean            busy;

    private boolean            bonusMode;

    private boolean            active;

    private long              elapsedTime;

    private long              deadline;

    private long              frameTime;

    private byte              difficultyTier;

    private int               animFrame2;

    private int               selRow;

    private int               selCol;

    private int               moveRow;

    private int               extraLife;

    private byte              direction;

    private int               animStartY;

    /**
     * animEndX and animStartY hold the column and row of the first pick; both are -1 when there is
     * none.
     */
    private int               animEndX;

    private int               chainLength;

    private boolean            moving;

    private int               hintX;

    private int               animMode;

    private int               idleCount;

    private int               animTimer;

    private int               baseScore;

    public static boolean      soundEnabled;

    private static boolean     autoHint;

    private int               blueCount;

    private int               countB;

    private long              bonusTimer;

    private int[]             hintCells;

    private int[]             levelStars;

    private boolean            cleared;

    private boolean            bonusPending;

    private int               cellCol;

    private int               cellRow;

    private int               directionMask;

    private static Effect              itemList;

    /**
     * Results are 1, 2 or 4, with 0x20 added in some mode 1 cases. The first flag test that
     * matches decides the result.
     */
    private int evaluateStatus() {
        if (hasFlagValue(cellFlags, 4)) {
            // countB is tested before blueCount, so 4 wins when both reach hits.
            if (countB >= hits) {
                return 4;
            }
            if (blueCount >= hits) {
                // 34 is 2 with the 0x20 bit. E.g. blueCount 12, countB 4 and moveLimit 8 give 8 >=
                // 8, so 34.
                if (bonusPending || mode != 1 || !hasFlagValue(cellFlags, 2048) || blueCount - countB < moveLimit) {
                    return 2;
                }
                return 34;
            }
            return 1;
        }
        if (hasFlag(cellFlags, 16384)) {
            if (deadline < timeLimit) {
                return 1;
            }
            // Once deadline reaches timeLimit it is clamped there.
            deadline = timeLimit;
            return 2;
        }
        if (hasFlag(cellFlags, 1)) {
            int v = 0;
            // The 0x20 bit needs bonusPending false and mode 1. For cellFlags 1 baseScore must
            // exceed moveLimit; the other counters only have to reach it.
            if (!bonusPending && mode == 1) {
                if (cellFlags == 0 && chainLength >= moveLimit) {
                    v = 32;
                } else if (cellFlags == 1 && baseScore > moveLimit) {
                    v = 32;
                } else if (cellFlags == 6 && bestMoves >= moveLimit) {
                    v = 32;
                }
            }
            for (int j = 0; j < rows; ++j) {
                for (int i = 0; i < cols; ++i) {
                    // Type 6 cells are skipped. The first other cell passing the 33 mask returns 1
                    // plus any 0x20 already found, e.g. 33.
                    if (cells[j][i].type != 6) {
                        final Cell test = cells[j][i];
                        if (hasBitMask(test.type, 33)) {
                            return v | 0x1;
                        }
                    }
                }
            }
            // The cellFlags 5 case is tested only when no cell matched.
            if (!bonusPending && mode == 1 && cellFlags == 5 && blankCount <= moveLimit) {
                v = 32;
            }
            return v | 0x2;
        } else if (hasFlag(cellFlags, 512)) {
            boolean cleared = true;
            if (cellFlags == 9) {
                for (int j = 0; cleared && j < rows; ++j) {
                    for (int i = 0; cleared && i < cols; ++i) {
                        if (cellFlags2[j][i] != -1) {
                            cleared = false;
                        }
                    }
                }
            } else if (cellFlags == 10) {
                // For 10, 11 and 12 the goal is met once bonusCount2 reaches hits; for 9 when
                // every cellFlags2 entry is -1.
                cleared = (bonusCount2 >= hits);
            } else if (cellFlags == 11) {
                cleared = (bonusCount2 >= hits);
            } else if (cellFlags == 12) {
                cleared = (bonusCount2 >= hits);
            }
            if (cleared) {
                return 2;
            }
            if (cellFlags == 9) {
                if (bonusCount2 >= hits) {
                    return 4;
                }
            } else if (cellFlags == 10) {
                // Only colours with at least 3 tiles count. E.g. hits 10, bonusCount2 4 and 5 such
                // tiles leave 6 > 5, so 4.
                int hidden = 0;
                for (int j = 0; j < cellData.length; ++j) {
                    final int cnt = countTiles(cellData[j][0]);
                    if (cnt >= 3) {
                        hidden += cnt;
                    }
                }
                if (hits - bonusCount2 > hidden) {
                    return 4;
                }
                return 1;
            } else if (cellFlags == 11) {
                final int hidden = countTiles(cellMode);
                // 4 when fewer tiles of cellMode remain than hits still missing, or fewer than 3
                // hits are missing.
                if (bonusCount2 < hits - hidden || hits - bonusCount2 < 3) {
                    return 4;
                }
            } else if (cellFlags == 12) {
                final int[] hidden2 = new int[cellData.length];
                for (int j = 0; j < cellData.length; ++j) {
                    hidden2[j] = countTiles(cellData[j][0]);
                }
                for (int j = 0; j < rows; ++j) {
                    for (int i = 0; i < cols; ++i) {
                        if (testCellBit(cells[j][i].type, 4)) {
                            final byte color = cells[j][i].tile.getColor();
                            for (int k = 0; k < cellData.length; ++k) {
                                // 4 as soon as a cell passing the bit 4 test has a colour with
                                // fewer than 3 tiles left.
                                if (cellData[k][0] == color && hidden2[k] < 3) {
                                    return 4;
                                }
                            }
                        }
                    }
                }
            }
            return 1;
        }
        return 1;
    }

    /**
     * Counts cellFlags2 entries equal to colorId; 0 for an empty grid.
     */
    private int countTiles(final int colorId) {
        int i = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                if (cellFlags2[y][x] == colorId) {
                    ++i;
                }
            }
        }
        return i;
    }

    private void stepPhase() {
        resetCells();
        updateTiles();
        // Phase 1 turns every type 2 or 3 cell into type 0 on each call. Only a call that finds
        // none moves on, and stepCounter restarts at 2 so the first sweep falls on count 4.
        if (this.phase == 1) {
            boolean cleared = true;
            for (int y = 0; y < this.rows; ++y) {
                for (int x = 0; x < this.cols; ++x) {
                    if (this.cells[y][x].type == 2 || this.cells[y][x].type == 3) {
                        cleared = false;
                        final Cell cell = this.cells[y][x];
                        final byte emptyType = 0;
                        cell.type = emptyType;
                        this.cells[y][x].startAnimation(0);
                        this.cells[y][x].tile.setState(-1);
                    }
                }
            }
            if (cleared) {
                this.phase = 2;
                this.stepCounter = 2;
            }
        } else if (hasOtherTiles(-1) || this.stepCounter < 3) {
            ++this.stepCounter;
            if (this.stepCounter % 2 == 0) {
                for (int y = this.rows - 1; y >= 0 && y >= this.rows - this.stepCounter / 2; --y) {
                    for (int x = this.cols - 1; x >= 0; --x) {
                        if (this.cells[y][x].tile.getState() != 9) {
                            if (this.cells[y][x].tile.getState() != -1) {
                                if (this.cells[y][x].tile.getColor() != -1) {
                                    this.cells[y][x].tile.setState(9);
                                }
                            }
                        }
                    }
                }
            }
        } else if (this.hintX == 0) {
            this.applyState(9);
        } else if (this.idleCount == 0) {
            this.restartGame();
        } else {
            if (this.mode == 1 || this.mode == 2) {
                Display.hintLevel = 15;
            } else if (this.mode == 3) {
                Display.hintLevel = 13;
            } else {
                Display.hintLevel = 8;
            }
            Display.startMenu();
        }
    }

    private void updatePhase2() {
        resetCells();
        updateTiles();
        updateItems();
        if (this.phase < 7) {
            int y;
            int x;
            do {
                // The loop ends only when a cell of type 6 or 0 is picked, so the grid must hold
                // one. Effects are placed at 22-pixel steps from the grid origin, with a type from
                // 42 to 44.
                y = Math.abs(Display.random.nextInt()) % this.rows;
                x = Math.abs(Display.random.nextInt()) % this.cols;
            } while (this.cells[y][x].type != 6 && this.cells[y][x].type != 0);
            final Effect effect = new Effect();
            effect.init(8, 42 + Math.abs(Display.random.nextInt()) % 3, GameCanvas.originX + x * 22, GameCanvas.originY + y * 22, 0, 0, 0);
            this.addEffect(effect);
        }
        boolean ok = true;
        switch (this.phase) {
            case 1: {
                ++this.stepCounter;
                if (this.stepCounter == 20) {
                    this.stepCounter = 0;
                    this.phase = 2;
                    break;
                }
                break;
            }
            case 2: {
                ++this.stepCounter;
                if (this.stepCounter == 1) {
                    // Phase 2 lasts one tick. stepCounter resumes at 2, so the first row sweep of
                    // phase 4 falls on count 4.
                    this.phase = 4;
                    this.stepCounter = 2;
                    break;
                }
                break;
            }
            case 4: {
                // Phase 4 ends, after at least three counts, once no playable coloured tile has a
                // state other than -1.
                if (!this.hasOtherTiles(-1) && this.stepCounter >= 3) {
                    this.stepCounter = 0;
                    this.phase = 5;
                } else {
                    ++this.stepCounter;
                    // On each even count the sweep covers stepCounter / 2 rows from the bottom,
                    // e.g. count 6 covers the last 3 rows. Tiles already in state 9, in state -1
                    // or with colour -1 are left alone.
                    if (this.stepCounter % 2 == 0) {
                        for (int y = this.rows - 1; y >= 0 && y >= this.rows - this.stepCounter / 2; --y) {
                            for (int x = this.cols - 1; x >= 0; --x) {
                                if (this.cells[y][x].tile.getState() != 9) {
                                    if (this.cells[y][x].tile.getState() != -1) {
                                        if (this.cells[y][x].tile.getColor() != -1) {
                                            this.cells[y][x].tile.setState(9);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 5: {
                if (this.stepCounter < 10) {
                    ++this.stepCounter;
                } else {
                    this.stepCounter = 0;
                    // Modes 2 and 3 end here; other modes go on to the special-cell and diagonal
                    // animations.
                    if (this.mode != 2 && this.mode != 3) {
                        this.stepCounter = 0;
                        this.phase = 6;
                    } else {
                        this.applyState(9);
                    }
                }
                break;
            }
            case 6: {
                if (this.stepCounter < 6) {
                    ++this.stepCounter;
                    break;
                }
                this.diagonal = 0;
                this.stepCounter = 1;
                boolean found = false;
                for (int y2 = 0; y2 < this.rows; ++y2) {
                    for (int x2 = 0; x2 < this.cols; ++x2) {
                        if (this.cells[y2][x2].isSpecial()) {
                            found = true;
                            this.cells[y2][x2].startAnimation(3);
                        }
                    }
                }
                if (found) {
                    this.phase = 7;
                    break;
                }
                this.phase = 8;
                break;
            }
            case 7: {
                ok = true;
                for (int y2 = 0; y2 < this.rows; ++y2) {
                    for (int x2 = 0; x2 < this.cols; ++x2) {
                        if (this.cells[y2][x2].isSpecial()) {
                            if (this.cells[y2][x2].status != -1) {
                                ok &= this.cells[y2][x2].isAnimationDone();
                            }
                        }
                    }
                }
                if (ok) {
                    this.diagonal = 0;
                    this.stepCounter = 1;
                    this.phase = 8;
                    break;
                }
                break;
            }
            case 8: {
                for (int y2 = 0; y2 < this.rows; ++y2) {
                    for (int x2 = 0; x2 < this.cols; ++x2) {
                        if (y2 + x2 == this.diagonal) {
                            if (this.cells[y2][x2].status != 3) {
                                if (this.cells[y2][x2].status != -1) {
                                    if (!this.cells[y2][x2].isFixed()) {
                                        this.cells[y2][x2].startAnimation(3);
                                    }
                                }
                            }
                        }
                    }
                }
                // Diagonals are numbered x + y; on a 6 by 8 grid the counter stops at 12, rows +
                // cols - 2. The phase then ends only once every non-fixed cell whose status is not
                // -1 has finished animating.
                ok = (++this.diagonal >= this.rows + this.cols - 2);
                ++this.stepCounter;
                if (ok) {
                    for (int y2 = 0; y2 < this.rows; ++y2) {
                        for (int x2 = 0; x2 < this.cols; ++x2) {
                            if (!this.cells[y2][x2].isFixed()) {
                                if (this.cells[y2][x2].status != -1) {
                                    ok &= this.cells[y2][x2].isAnimationDone();
                                }
                            }
                        }
                    }
                }
                if (ok) {
                    this.setAnimation(3, 2);
                    this.phase = 9;
                    break;
                }
                break;
            }
            case 9: {
                // This waits on the animation set by setAnimation(3, 2) at the end of phase 8.
                if (this.animMode == 3 && this.animTimer >= 3) {
                    this.stepCounter = 0;
                    if (this.mode == 1 && this.variant == 1 && Display.isFlagSet(this.colorA, this.variant) && this.hintX == 6) {
                        Display.menuIndex = 9;
                        Display.hintLevel = 14;
                        Display.menuFocus = 1;
                        Display.loadLevelData();
                        Display.saveState();
                        Display.startMenu();
                    } else {
                        this.applyState(9);
                    }
                    break;
                }
                break;
            }
        }
    }

    private void spawnSprites() {
        // Up to 3 hints are shown in bonus mode, otherwise 1, taken from hintCells first and then
        // levelStars.
        final int limit = this.bonusMode ? 3 : 1;
        int total = 0;
        for (int i = 0; i < 2; ++i) {
            final int[] source = (i == 0) ? this.hintCells : this.levelStars;
            if (total >= limit) {
                break;
            }
            for (int j = 0; source != null && total < limit && j < source.length; ++j, ++total) {
                // Setting cleared makes the next clearSprites remove the type 6 effects added
                // here.
                this.cleared = true;
                // each entry packs direction bits (8-11), row (4-7) and column (0-3)
                final int face = (source[total] & 0xF00) >> 8;
                int y = (source[total] & 0xFF) >> 4;
                int x = source[total] & 0xF;
                final int[] digit = { face & 0x1, face & 0x2, face & 0x4, face & 0x8 };
                int dir = -1;
                // Counting k down from 3 keeps the highest set direction bit, so face 0x5 gives
                // dir 4 and face 0 leaves dir at -1.
                for (int k = 3; k >= 0 && dir == -1; --k) {
                    if (digit[k] != 0) {
                        dir = digit[k];
                    }
                }
                // Outside state 5 the hint is drawn as an effect, one cell up for dir 1 or one
                // cell left for dir 8, and flipped for dir 1 and 2. In state 5 the position and
                // direction are only stored.
                if (this.state != 5) {
                    int flip = 0;
                    if (dir == 1) {
                        y += -1;
                    } else if (dir == 8) {
                        x += -1;
                    }
                    if (dir == 1 || dir == 2) {
                        flip = 1;
                    }
                    final Effect fx = new Effect();
                    fx.init(6, 14, GameCanvas.originX + x * 22, GameCanvas.originY + y * 22, 0, this.bonusMode ? 1 : 0, flip);
                    this.addEffect(fx);
                } else {
                    this.cellCol = x;
                    this.cellRow = y;
                    this.directionMask = dir;
                }
            }
        }
    }

    private void clearSprites() {
        if (this.cleared || this.bonusMode) {
            for (Effect next, fx = GameCanvas.itemList.next; fx != null; fx = next) {
                // The successor is read before removal, so taking fx out does not end the walk.
                // The head itemList itself is never visited.
                next = this.getNext(fx);
                if (fx.getType() == 6) {
                    this.removeEffect(fx);
                }
            }
        }
        this.cleared = false;
        // bonusTimer is kept while bonus mode is on.
        if (!this.bonusMode) {
            this.bonusTimer = 0L;
        }
    }

    private void resetCells() {
        for (int j = 0; j < this.rows; ++j) {
            for (int i = 0; i < this.cols; ++i) {
                final Cell cell = this.cells[j][i];
                cell.tick();
            }
        }
    }

    private void updateTiles() {
        for (int y = 0; y < this.rows; ++y) {
            for (int x = 0; x < this.cols; ++x) {
                final CellState player = this.cells[y][x].tile;
                final int before = player.getState();
                player.update();
                final int after = player.getState();
                // Outside state 3, a selected tile whose state just changed to 0 is marked again.
                if (this.state != 3) {
                    if (after != before) {
                        if (after == 0) {
                            if (this.selCol == x && this.selRow == y) {
                                this.markCell(y, x);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateTimer(final long dt) {
        this.frameTime += dt;
        // Masking to 31 bits keeps frameTime non-negative, so the 30000 tests never see a wrapped
        // negative total.
        this.frameTime &= 0x7fffffffL;
        final boolean pulse = (this.difficultyTier & 0x8) != 0x0 && this.frameTime > 30000L;
        final boolean stress = (this.difficultyTier & 0x10) != 0x0 && this.frameTime > 30000L;
        // Bit 0x1 starts a sweep once elapsedTime passes 5000 and bit 0x2 once it is within 20000
        // of timeLimit. Bits 0x8 and 0x10 start one each time frameTime passes 30000. All of these
        // are in the units of dt.
        if ((this.difficultyTier & 0x1) != 0x0 && this.elapsedTime > 5000L || (this.difficultyTier & 0x2) != 0x0 && this.elapsedTime > this.timeLimit - 20000L || pulse || stress) {
            for (int j = 0; j < this.rows; ++j) {
                for (int i = 0; i < this.cols; ++i) {
                    final boolean colorMatch = pulse && hasBitValue(this.cells[j][i].tile.getColor(), 256);
                    final boolean typeMatch = stress && testCellBit(this.cells[j][i].type, 32);
                    if (j + i == this.animFrame2) {
                        if (this.cells[j][i].tile.getColor() != -1) {
                            if (this.cells[j][i].tile.getState() == 0) {
                                // With pulse set, only tiles passing the 256 colour test shine.
                                // Otherwise any coloured tile in state 0 on the current diagonal
                                // does.
                                if (!pulse || colorMatch) {
                                    this.cells[j][i].tile.setShining(true);
                                    if (this.cells[j][i].type == 6 || this.cells[j][i].type == 7) {
                                        this.cells[j][i].setMarked(true);
                                    }
                                }
                            }
                        }
                    }
                    if (j + i == this.animFrame2) {
                        if (stress) {
                            if (typeMatch) {
                                this.cells[j][i].setMarked(true);
                            }
                        }
                    }
                }
            }
            ++this.animFrame2;
            // Each call handles one diagonal (j + i), so a 6 by 8 grid needs 13 calls per pass. At
            // the end of a pass, pulse and stress restart their 30000 wait. Bit 0x1 is cleared if
            // set, otherwise bit 0x2, so each of those two starts a single pass.
            if (this.animFrame2 == this.rows + this.cols - 1) {
                if (pulse || stress) {
                    this.frameTime = 0L;
                }
                this.animFrame2 = 0;
                if ((this.difficultyTier & 0x1) != 0x0) {
                    this.difficultyTier &= 0xFFFFFFFE;
                }
                else {
                    this.difficultyTier &= 0xFFFFFFFD;
                }
            }
        }
    }

    private void handleSwap() {
        if (this.animEndX != -1 && this.animStartY != -1) {
            // The first pick is dropped and the new cell marked when the two cells share neither
            // row nor column, a move is running, or they are more than one step apart.
            if ((this.animEndX != this.selCol && this.animStartY != this.selRow) || this.moving || Math.abs(this.animEndX - this.selCol) > 1 || Math.abs(this.animStartY - this.selRow) > 1) {
                this.cells[this.animStartY][this.animEndX].tile.setState(0);
                this.markCell(this.selRow, this.selCol);
                this.animEndX = -1;
                this.animStartY = -1;
            } else {
                // The two tiles get paired states direction and 5 - direction, e.g. 1 and 4.
                this.cells[this.selRow][this.selCol].tile.setState((byte)(5 - this.direction));
                this.cells[this.animStartY][this.animEndX].tile.setState(this.direction);
                // When either cell holds -1, the swap is carried out whatever trySwap returns.
                // Only the second tile is animated, with moveType 2.
                if (this.cellFlags2[this.animStartY][this.animEndX] == -1 || this.cellFlags2[this.selRow][this.selCol] == -1) {
                    if (this.mode == 2) {
                        this.showEndMessage();
                    }
                    this.trySwap();
                    final byte b = this.cellFlags2[this.selRow][this.selCol];
                    final byte b2 = this.cellFlags2[this.animStartY][this.animEndX];
                    // cellFlags2 and the tile colours are exchanged together so grid data and
                    // drawn colours stay in step.
                    this.cellFlags2[this.animStartY][this.animEndX] = b;
                    this.cellFlags2[this.selRow][this.selCol] = b2;
                    this.cells[this.animStartY][this.animEndX].tile.setColor(b);
                    this.cells[this.selRow][this.selCol].tile.setColor(b2);
                    this.sfxPlayer = this.cells[this.selRow][this.selCol].tile;
                    this.sfxPlayer.setState(3);
                    this.animating = true;
                    this.moveType = 2;
                    this.changeState(2);
                    if (GameCanvas.soundEnabled && this.hasTimerFlag()) {
                        GameCanvas.autoHint = true;
                    }
                    this.animEndX = -1;
                    this.animStartY = -1;
                }
                else if (this.trySwap()) {
                    if (this.mode == 2) {
                        this.showEndMessage();
                    }
                    final byte b = this.cellFlags2[this.selRow][this.selCol];
                    final byte b2 = this.cellFlags2[this.animStartY][this.animEndX];
                    this.cellFlags2[this.animStartY][this.animEndX] = b;
                    this.cellFlags2[this.selRow][this.selCol] = b2;
                    this.cells[this.animStartY][this.animEndX].tile.setColor(b);
                    this.cells[this.selRow][this.selCol].tile.setColor(b2);
                    this.musicPlayer = this.cells[this.animStartY][this.animEndX].tile;
                    this.musicPlayer.setState(3);
                    this.sfxPlayer = this.cells[this.selRow][this.selCol].tile;
                    this.sfxPlayer.setState(3);
                    this.animating = true;
                    this.moveType = 0;
                    this.animEndX = -1;
                    this.animStartY = -1;
                    if (GameCanvas.soundEnabled && this.hasTimerFlag()) {
                        GameCanvas.autoHint = true;
                    }
                    this.changeState(2);
                }
                else {
                    // When trySwap returns false, both tiles play state 4 and finishMove waits on
                    // that with moveType 1.
                    this.musicPlayer = this.cells[this.animStartY][this.animEndX].tile;
                    this.sfxPlayer = this.cells[this.selRow][this.selCol].tile;
                    this.musicPlayer.setState(4);
                    this.sfxPlayer.setState(4);
                    this.animating = true;
                    this.moveType = 1;
                    this.changeState(2);
                    this.animEndX = -1;
                    this.animStartY = -1;
                    if (Display.isMusicOn()) {
                        Display.setVolume(100);
                    }
                }
            }
        }
        else {
            final int before;
            // With no first pick, a tile left in state 2 at moveRow, extraLife is reset to 0
            // before the new pick is marked.
            if ((before = this.cells[this.moveRow][this.extraLife].tile.getState()) == 2) {
                this.cells[this.moveRow][this.extraLife].tile.setState(0);
            }
            this.markCell(this.selRow, this.selCol);
        }
    }

    private void finishMove() {
        if (this.moveType == 2) {
            // The move waits while either animated tile is still in state 3. Both references are
            // cleared before the state changes.
            this.animating = ((this.musicPlayer != null && this.musicPlayer.getState() == 3) || (this.sfxPlayer != null && this.sfxPlayer.getState() == 3));
            if (!this.animating) {
                this.clearSprites();
                this.musicPlayer = null;
                this.sfxPlayer = null;
                boolean remove = false;
                for (int j = 0; j < this.rows; ++j) {
                    for (int i = 0; i < this.cols; ++i) {
                        // rowCounts holds one bit per column, so cols may not exceed 32. A bit
                        // already set makes remove true. Otherwise a playable cell holding -1 gets
                        // its bit set.
                        if ((this.rowCounts[j] & 1 << i) != 0x0) {
                            remove = true;
                        }
                        else if (this.cellFlags2[j][i] == -1 && this.cells[j][i].isPlayable()) {
                            final int[] rowCounts = this.rowCounts;
                            final int n = j;
                            rowCounts[n] |= 1 << i;
                        }
                    }
                }
                // If any bit was already set, moveType stays 2 when state 3 begins.
                if (!this.active) {
                    if (!remove) {
                        this.moveType = -1;
                    }
                    this.changeState(3);
                }
                else {
                    this.changeState(0);
                    this.moveType = -1;
                }
            }
        }
        else if (this.moveType == 0) {
            this.animating = ((this.musicPlayer != null && this.musicPlayer.getState() == 3) || (this.sfxPlayer != null && this.sfxPlayer.getState() == 3));
            if (!this.animating) {
                this.clearSprites();
                this.musicPlayer = null;
                this.sfxPlayer = null;
                // When not active, moveType stays 0 while state 3 runs.
                if (this.active) {
                    this.changeState(1);
                    this.moveType = -1;
                }
                else {
                    this.changeState(3);
                }
            }
        }
        else if (this.moveType == 1) {
            this.animating = ((this.musicPlayer != null && this.musicPlayer.getState() == 4) || (this.sfxPlayer != null && this.sfxPlayer.getState() == 4));
            if (!this.animating) {
                this.musicPlayer = null;
                this.sfxPlayer = null;
                this.moveType = -1;
                this.changeState(1);
            }
        }
    }

    private boolean hasOtherTiles(final int color) {
        boolean ok = false;
        for (int j = 0; j < this.rows; ++j) {
            for (int i = 0; i < this.cols; ++i) {
                if (this.cells[j][i].isPlayable()) {
                    final CellState obj = this.cells[j][i].tile;
                    if (obj.getColor() != -1) {
                        if (obj.getState() != color) {
                            ok = true;
                            // Setting both indexes to their bounds ends both loops at the first
                            // match.
                            j = this.rows;
                            i = this.cols;
                        }
                    }
                }
            }
        }
        return ok;
    }

    private void setBusy(final boolean busy) {
        // In mode 2 the argument is ignored and busy follows marks > 0.
        if (this.mode == 2) {
            if (this.marks > 0) {
                this.busy = true;
            }
            else {
                this.busy = false;
            }
        }
        else {
            this.busy = busy;
        }
    }
}
