package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Board canvas. cells, cellFlags2 and cellFlags3 take the first index below rows and the second
 * below cols, and cells sit on a 22-pixel pitch from originX/originY. cellFlags2 holds the gem
 * type, with -1 meaning no gem.
 */
public final class GameCanvas extends Canvas
    implements Runnable
{
    // -------------------------------------------------------
    //  Constants / flag bits
    // -------------------------------------------------------
    private static final int GEM_TYPE_MASK  = 0x20;
    /**
     * Tip bits shared by clipFlags and seenTipFlags. A tip event is queued only while its
     * clipFlags bit is set and its seenTipFlags bit is still clear.
     */
    private static final int GEM_SPECIAL_A  = 0x800;
    private static final int GEM_SPECIAL_B  = 0x8000;
    private static final int GEM_SPECIAL_C  = 0x10000;
    private static final int RARE_GEM_D     = 0x200;
    private static final int RARE_GEM_E     = 0x20000;
    private static final int MODE_NORMAL           = 0;
    private static final int MODE_TARGET           = 1;
    private static final int MODE_ARCADE           = 2;

    private static final int DIFF_NORMAL       = 1;
    private static final int DIFF_TIMED        = 3;
    private static final int GEM_CHAIN = 5;
    private static final int GEM_MOCHI = 16;
    private static final int PUZZLE_GEM_LIMIT = 5;
    private static final int ROW_STATUS_MASK   = 16;

    private static final byte GAUGE_NEUTRAL = 1;

    /**
     * Stored in endState just before setScreenState picks the end screen.
     */
    private static final byte RESULT_BOSS = 2;
    private static final byte RESULT_REWARD = 0;
    private static final byte RESULT_FAIL = 1;


    // -------------------------------------------------------
    //  Instance fields
    // -------------------------------------------------------
    private boolean running;
    private static short[] shortTable;
    private static int[] intTable;
    private static byte[] byteTable;
    private short[] shortBuffer;
    private static short[] sharedShorts;
    private byte mode;
    private byte colorA;
    private byte episode;
    private byte variant;
    private byte stageIndex;
    private byte roundIndex;
    private byte setting;
    private boolean ready;
    private int moveLimit;
    private byte levelKind;
    private byte cellFlags;
    private byte cellMode;
    private int hits;
    private int scoreGoal;
    private int limitValue;
    static int originX;
    static int originY;
    private Actor[][] cells;
    private byte[][] cellFlags2;
    private int[][] cellFlags3;
    private int rows;
    private int cols;
    /**
     * One mask per first index, where bit c marks cell [i][c] for collapse and refill. Because it
     * is an int, the second index must stay below 32.
     */
    private int[] rowCounts;
    private int state;
    private int difficulty;
    private int delay;
    private int bestMoves;
    private int cursorCol;
    private int chainCount;
    private int count16;
    private int markedCount;
    private int bonusCount;
    private int comboCount;
    private int crushCount;
    private int collectedCount;
    private boolean bonusMode;
    private boolean active;
    private long freezeTime;
    private int selRow;
    private int selCol;
    private int moveRow;
    private int extraLife;
    private int dragX;
    private int dragY;
    private byte direction;
    private byte frameIndex;
    private int animStartX;
    private int animStartY;
    private int animEndX;
    private boolean moving;
    private int baseScore;
    private int bonusBase;
    private int bonusCount2;
    private int buttonY;
    public static boolean soundEnabled;
    private static boolean autoHint;
    private boolean isLocked;
    private boolean goalMessageShown;
    private int blueCount;
    private int countB;
    private byte animType;
    private long timerValue;
    private int[] hintCells;
    private int[] levelStars;
    private static boolean forceGoal;
    private com.ea.sdk.Text textBuffer;
    private boolean bonusPending;
    private boolean bonusGiven;
    private int gridLeft;
    private int gridTop;
    private int gridRight;
    private int gridBottom;
    private int hoverRow;
    private int hoverCol;
    private boolean endRequested;
    private int endState;
    private static int clipFlags;
    static int seenTipFlags;
    private static int hintLock;

    /**
     * Records grounded cells with no gem that have a gem-holding grounded neighbour to the left or
     * right. levelStars is reset to null first, so null afterwards means nothing was found, and
     * the return value says the same.
     */
    private boolean collectLinks()
    {
        boolean found = false;
        levelStars = null;

        for(int col = 0; col < cols; col++)
        {
            for(int row = 0; row < rows; row++)
            {
                if(!cells[row][col].isGrounded())
                    continue;
                // Only empty cells are candidates; a cell that already holds a gem is never
                // recorded.
                if(cellFlags2[row][col] != -1)
                    continue;

                int flags = 0;

                // flag 0x8: the left neighbour holds a gem
                if(col > 0
                        && cells[row][col - 1].isGrounded()
                        && cellFlags2[row][col - 1] != -1)
                    flags = 0x8;

                // flag 0x4: the right neighbour holds a gem
                // Combines with existing flags so both can be set simultaneously
                if(col < cols - 1
                        && cells[row][col + 1].isGrounded()
                        && cellFlags2[row][col + 1] != -1)
                    flags |= 0x4;

                if(flags == 0)
                    continue;

                // Record encoding: col[0-3] | row[4-7] | direction_flags[8-11]
                if(levelStars == null)
                    levelStars = new int[0];

                // Grows the array by one per record, copying all earlier records each time.
                int[] old = levelStars;
                levelStars = new int[old.length + 1];
                System.arraycopy(old, 0, levelStars, 0, old.length);
                // Each field is 4 bits wide, so row or column values above 15 wrap. For row 3,
                // column 5 with gems on both sides (flags 0xC), the record is 0xC35 = 3125.
                levelStars[old.length] = (flags & 0xF) << 8 | (row & 0xF) << 4 | (col & 0xF);
                found = true;
            }
        }

        return found;
    }

    /**
     * Cases 1 to 4 set an 11-pixel step, half the 22-pixel cell, in one direction. When the
     * selection is already at or past the target on that axis, movement is flagged and direction
     * reset. Values outside 1 to 5 only store frameIndex.
     */
    private void setState(byte anim)
    {
        frameIndex = anim;

        switch(frameIndex)
        {
            case 1:
                dragX = 0;
                dragY = 11;
                animStartX = 1;
                if(moveRow <= selRow)
                {
                    moving = true;
                    direction = 0;
                    return;
                }
                break;

            case 2:
                dragY = 0;
                dragX = 11;
                animStartX = 1;
                if(extraLife <= selCol)
                {
                    moving   = true;
                    direction = 0;
                    return;
                }
                break;

            case 3:
                dragY = 0;
                dragX = -11;
                animStartX = 1;
                if(extraLife >= selCol)
                {
                    moving   = true;
                    direction = 0;
                    return;
                }
                break;

            case 4:
                dragX = 0;
                dragY = -11;
                animStartX = 1;
                if(moveRow >= selRow)
                {
                    moving   = true;
                    direction = 0;
                }
                break;

            // Case 5 sets no step and uses animStartX 2 instead of 1.
            case 5:
                dragX = 0;
                dragY = 0;
                animStartX = 2;
                if(state == 6)
                {
                    direction = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Exchanges the gridLeft..gridBottom anchors with selRow/selCol/moveRow/extraLife. The old
     * values must be saved before either side is overwritten. All hover, drag and hint markers are
     * then cleared so nothing points at the old selection.
     */
    private void swapAnchors()
    {
        // Step 1 — save current as previous
        int prevX = gridLeft;
        int prevY = gridTop;
        int prevX2 = gridRight;
        int prevY2 = gridBottom;

        // Step 2 — current = selection
        gridLeft = selRow;
        gridTop = selCol;
        gridRight = moveRow;
        gridBottom = extraLife;

        // Step 3 — selection = old current
        selRow = prevX;
        selCol = prevY;
        moveRow = prevX2;
        extraLife = prevY2;

        // Step 4 — reset transient / marker state
        animEndX = -1;
        animStartY = -1;
        hoverRow = -1;
        hoverCol = -1;
        moving = false;
        autoHint = false;
        direction = 0;
    }

    /**
     * Only a cell that holds a gem and whose motion is at stage 0 moves to stage 2; every other
     * stage is left alone.
     */
    private void markCell(int col, int row)
    {
        Actor actor = cells[col][row];
        Animator timer = actor.motion;

        if(cellFlags2[col][row] != -1)
        {
            if(timer.getStage() == 0)
            {
                timer.setStage(2);
            }
        }
    }

    /**
     * Marks extra cells for removal until bonusCount catches up with a share of markedCount. It
     * returns false when nothing is owed.
     */
    private boolean dropNewPieces()
    {
        if(bonusCount >= markedCount) return false;
        int total = 0;
        int col;
        int row;
        if(hasFlag(cellFlags, 8))
        {
            // Only the first matching flag among 8, 64 and 2 picks the ratio, and with none set
            // total stays 0. Example: markedCount 10, bestMoves 7, hits 20 gives 70 / 20 = 3 by
            // integer division.
            total = (markedCount * bestMoves) / hits;
        }
        else if(hasFlag(cellFlags, 64))
        {
            total = (markedCount * cursorCol) / comboCount;
        }
        else if(hasFlag(cellFlags, 2))
        {
            total = (markedCount * baseScore) / hits;
        }

        // Clamping keeps needed from going negative when bonusCount already passed the share.
        if(bonusCount > total) bonusCount = total;

        int needed = total - bonusCount;
        if(needed <= 0) return false;

        // Scans from the bottom row up, so the lowest matching cells are marked first.
        for(col = rows - 1; col >= 0; col--)
        {
            for(row = 0; row < cols; row++)
            {
                Actor cell = cells[col][row];

                if(!isMasked(cell.action, GEM_TYPE_MASK)) continue;
                rowCounts[col] |= (1 << row);
                cellFlags3[col][row] |= 0x100;

                // Grounded empty cells at and below the marked one in the same column are marked
                // too, so the collapse refills them.
                for(int r2 = col; r2 < rows; r2++)
                {
                    if(cells[r2][row].isGrounded() && cellFlags2[r2][row] == -1)
                    {
                        rowCounts[r2] |= (1 << row);
                    }
                }

                needed--;
                // Setting row to cols and col to 0 ends both loops after the outer col-- runs. The
                // method still returns true if the board ran out of cells before needed reached 0.
                if(needed == 0)
                {
                    row = cols;
                    col = 0;
                }
            }
        }

        return true;
    }

    /**
     * Stages keyed by delay: 0 collapses the columns, 1 refills, 2 settles and applies gem rules,
     * 3 evaluates the result. A stage that sets the next delay falls through into it within the
     * same call.
     */
    private void updateBoard()
    {
        // These masks are local, so a call that enters at stage 2 or 3 sees them all zero and
        // starts no drop or spawn animation.
        int[] deferredRemoval = new int[rows];
        int[] stageOnePending = new int[rows];


        if(delay == 0)
        {
            for(int col = 0; col < cols; col++)
            {
                for(int row = rows - 1; row >= 0; row--)
                {
                    if((rowCounts[row] & (1 << col)) == 0) continue;
                    cellFlags2[row][col] = -1;

                    for(int above = row - 1; above >= 0; above--)
                    {
                        // A free cell cuts the column. Setting row to above makes the outer row--
                        // resume with the cell just above it.
                        if(cells[above][col].isFree())
                        {
                            cellFlags2[row][col] = -1;
                            row = above;
                            above = 0;
                            continue;
                        }
                        // The nearest unmarked cell above hands its gem down and the marks swap.
                        // The donor becomes the hole to fill, and the receiving cell is flagged
                        // for the drop animation.
                        if((rowCounts[above] & (1 << col)) == 0)
                        {
                            rowCounts[above] |= (1 << col);
                            rowCounts[row] ^= (1 << col);
                            cellFlags2[row][col] = cellFlags2[above][col];
                            deferredRemoval[row] |= (1 << col);
                            cellFlags2[above][col] = -1;
                            above = 0;
                        }
                        else
                        {
                            // Marked cells passed over lose their gem. If every cell up to the top
                            // is marked, row 0 ends this column.
                            cellFlags2[above][col] = -1;
                            if(above == 0) row = 0;
                        }
                    }
                }
            }

            // Arcade mode skips the refill stage.
            if(mode == MODE_ARCADE)
            {
                delay = 2;
            }
            else
            {
                delay = 1;
            }
        }


        if(delay == 1)
        {
            for(int col = 0; col < rows; col++)
		    {
                for(int row = 0; row < cols; row++)
			    {
                    if((rowCounts[col] & (1 << row)) == 0) continue;
                    if(cells[col][row].isFree())
			        {
                        cellFlags2[col][row] = -1;
                        continue;
                    }

                    // skip the cell if anything above it blocks a new gem from falling in
                    boolean blocked = false;
                    // Walks up through cells without a gem; reaching a cell with a gem or the top
                    // row leaves the cell unblocked.
                    for(int above = col; above > 0 && cellFlags2[above][row] == -1; above--)
                    {
                        if(cells[above - 1][row].isBlocked())
                        {
                            blocked = true;
                            break;
                        }
                        // An action -1 cell lets gems through only if every cell above it up to
                        // the top also has action -1.
                        if(cells[above - 1][row].action == -1)
			            {
                            int deeper = above - 2;
                            while(deeper >= 0 && cells[deeper][row].action == -1)
                            {
                                deeper--;
                            }
                            if(deeper == -1)
                            {
                                continue;
                            }
                            blocked = true;
                            break;
                        }
                    }

                    if(blocked) continue;

                    boolean randomGem = true;
                    // Redraws while the drawn type has reached its cap, so chain and mochi gems
                    // never exceed PUZZLE_GEM_LIMIT (5) on the board.
                    while(randomGem)
                    {
                        cellFlags2[col][row] = nextGemType();
                        if(!hasEnough(cellFlags2[col][row]))
                        {
                            randomGem = false;
                        }
                    }

                    switch(cellFlags2[col][row])
                    {
                        default:
                            break;

                        // effectData is {tip bit, centre x, centre y}, where +11 is half the
                        // 22-pixel cell.
                        case GEM_CHAIN:
                            if((clipFlags & GEM_SPECIAL_A) != 0 && (seenTipFlags & GEM_SPECIAL_A) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[col][row].drawX + 11;
                                effectData[2] = cells[col][row].drawY + 11;
                                effectData[0] = GEM_SPECIAL_A;
                                queueEvent(effectData);
                            }
                            break;

                        case 6:
                            if((clipFlags & GEM_SPECIAL_B) != 0 && (seenTipFlags & GEM_SPECIAL_B) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[col][row].drawX + 11;
                                effectData[2] = cells[col][row].drawY + 11;
                                effectData[0] = GEM_SPECIAL_B;
                                queueEvent(effectData);
                            }
                            break;

                        case 17:
                            if((clipFlags & RARE_GEM_E) != 0 && (seenTipFlags & RARE_GEM_E) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[col][row].drawX + 11;
                                effectData[2] = cells[col][row].drawY + 11;
                                effectData[0] = RARE_GEM_E;
                                queueEvent(effectData);
                            }
                            break;

                        case 15:
                            if((clipFlags & GEM_SPECIAL_C) != 0 && (seenTipFlags & GEM_SPECIAL_C) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[col][row].drawX + 11;
                                effectData[2] = cells[col][row].drawY + 11;
                                effectData[0] = GEM_SPECIAL_C;
                                queueEvent(effectData);
                            }
                            break;

                        case 16:
                            if((clipFlags & RARE_GEM_D) != 0 && (seenTipFlags & RARE_GEM_D) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[col][row].drawX + 11;
                                effectData[2] = cells[col][row].drawY + 11;
                                effectData[0] = RARE_GEM_D;
                                queueEvent(effectData);
                            }
                            break;

                    }

                    // Keeps chainCount/count16 in step with spawns; removals call addCount with
                    // -1.
                    addCount(cellFlags2[col][row], 1);

                    // Both masks are set so stage 2 gives the cell stage 5 and a jump of 66.
                    deferredRemoval[col] |= (1 << row);
                    stageOnePending[col] |= (1 << row);
                }
		    }

            delay = 2;
        }
       


        boolean needsAnim = false;
        // needsAnim ends true when any grounded cell is still without a gem.
        if(delay == 2)
        {
            boolean endgame = evaluateMatches(1);
            boolean goldChest = false;
            isLocked = false;

            blueCount = 0;
            countB = 0;
            for(int col = 0; col < rows; col++)
            {
                for(int row = 0; row < cols; row++)
                {
                    blueCount += cells[col][row].action == 6 ? 1 : 0;
                    countB += cells[col][row].action == 7 ? 1 : 0;

                    cells[col][row].setMotionAction(cellFlags2[col][row]);
                    needsAnim |= cells[col][row].isGrounded() && cellFlags2[col][row] == -1;

                    if((deferredRemoval[col] & (1 << row)) != 0)
                    {
                        cells[col][row].motion.setStage(5);

                        if((stageOnePending[col] & (1 << row)) != 0)
                        {
                            cells[col][row].motion.beginJump(66);
                        }
                    }

                    // Gem rules apply only when not active and only to cells not already marked.
                    if(!active && (rowCounts[col] & (1 << row)) == 0)
                    {
                        // A mask-64 gem resting on a mask-8 cell crushes it. Both cells are
                        // marked, and the lower one gets 0x100 so resolveMatches takes its 0x100
                        // branch.
                        if(hasMask(cellFlags2[col][row], 64) && col < rows - 1
                                && isMasked(cells[col + 1][row].action, 8))
                        {
                            rowCounts[col] |= (1 << row);
                            rowCounts[col + 1] |= (1 << row);
                            cellFlags3[col + 1][row] |= 0x100;
                            crushCount++;
                            goldChest = true;

                            BattleEffect crushEffect = new BattleEffect();
                            crushEffect.init(14, 41, originX + row * 22, originY + col * 22, 0, 0, 0);
                            addEffect(crushEffect);

                            BattleEffect puffEffect = new BattleEffect();
                            puffEffect.init(5, 12, originX + row * 22, originY + col * 22, 0, 0, 0);
                            addEffect(puffEffect);
                        }

                        // Testing col == rows - 1 first keeps the lookup at col + 1 inside the
                        // board.
                        if(hasMask(cellFlags2[col][row], 128)
                                && (col == rows - 1 || cells[col + 1][row].action == -1
                                    || isMasked(cells[col + 1][row].action, 8)))
                        {
                            rowCounts[col] |= (1 << row);
                            cellFlags3[col][row] |= 0x100;
                            goldChest = true;
                            addCount(cellFlags2[col][row], -1);

                            BattleEffect puffEffect = new BattleEffect();
                            puffEffect.init(5, 12, originX + row * 22, originY + col * 22, 0, 0, 0);
                            addEffect(puffEffect);
                        }
                        else if(hasTileFlag(cellFlags2[col][row], 16)
                                && (col == rows - 1 || cells[col + 1][row].action == -1))
                        {
                            rowCounts[col] |= (1 << row);
                            cellFlags3[col][row] = 64;
                            goldChest = true;
                            addCount(cellFlags2[col][row], -1);

                            // Flag 32 also advances cursorCol, which feeds the flag-64 ratio in
                            // dropNewPieces, and may mark more cells at once.
                            if(hasTileFlag(cellFlags2[col][row], 32))
                            {
                                cursorCol++;
                                dropNewPieces();
                            }

                            cellFlags2[col][row] = -1;
                            cells[col][row].motion.setStage(6);
                        }
                    }
                }
            }


            // Order sets priority: active wins over gem rules, and gem rules win over the endgame
            // result.
            if(active)
            {
                changeState(1);
            }
            else if(goldChest)
            {
                // goldChest is always true here, so isLocked is just !endgame.
                isLocked = !endgame && goldChest;

                // Every grounded empty cell is marked so the next collapse pass fills it.
                for(int col = 0; col < rows; col++)
                {
                    for(int row = 0; row < cols; row++){
                        if(cellFlags2[col][row] == -1 && cells[col][row].isGrounded())
                        {
                            rowCounts[col] |= (1 << row);
                        }
                    }
                }

                difficulty = 0;
                changeState(4);
            }

            else if(endgame)
            {
                // bonusPending is set by showEndMessage, so this popup appears at most once until
                // it is cleared.
                if(!bonusPending && mode == MODE_TARGET && 
                cellFlags != 5 && cellFlags != 4)
                {
                    int evalResult = evaluateStatus();

                    if((evalResult & 0x20) != 0 && (evalResult & 0x2) == 0)
                    {
                        showEndMessage();
                    }
                }

                difficulty = 0;
                changeState(4);
            }
            else
            {
                delay = 3;
            }
        }



        // Final evaluation once the board has settled with no pending rules.
        if(delay == 3)
        {
            if(!bonusMode)
            {
                timerValue = 0;
            }

            if(animType == 0 || animType == 3)
            {
                setGaugeAction(GAUGE_NEUTRAL);
            }

            findPossibleMoves();

            // Old link records are dropped. They are rebuilt only when gaps remain and there are
            // fewer than three hint cells.
            if(levelStars != null) levelStars = null;


            if(needsAnim && (hintCells == null || hintCells.length < 3)) { collectLinks(); }

            // Outside arcade mode, with no hints and no links, only the difficulty -1 branch below
            // acts.
            if(mode == MODE_ARCADE || hintCells != null || levelStars != null)
            {
                if(needsAnim && (hintCells == null || hintCells.length < 3)) { collectLinks(); }

                bonusCount2 = 0;
                buttonY = 0;
                bonusBase = 0;

                int evalResult = evaluateStatus();

                // forceGoal replaces the result with bit 2 alone, dropping the play-on, fail and
                // 0x20 bits so the goal branch runs.
                if(forceGoal) evalResult = 2;
                if((evalResult & 0x20) != 0) showEndMessage();
                if((evalResult & 1) == 0)
                {
                    clearSprites();
                    if(hintLock == 2 || hintLock == 4)
                    {
                        hintLock = 5;
                    }
                    else if(hintLock == 1) 
                    {
                        hintLock = 0;
                    }
                }

                // The check order is the priority: bit 1 (play on), then the target variant 1
                // reward, then bit 2 (goal), bit 4 (fail), and finally endRequested.
                if((evalResult & 1) != 0)
                {
                    if(hasTimerFlag())
                    {
                        soundEnabled = !soundEnabled;
                        swapAnchors();
                    }

                    changeState(1);
                    return;
                }

                // In target variant 1 with the message already shown, the reward ends the round
                // even though bit 2 is clear.
                if(bonusPending && mode == MODE_TARGET && variant == 1 && 
                (evalResult & 2) == 0)
                {
                    endState = RESULT_REWARD;
                    setScreenState(6);
                    difficulty = DIFF_NORMAL;
                    changeState(4);
                    return;
                }


                if((evalResult & 2) != 0)
                {
                    if(hasFlag(cellFlags, 16384))
                    {
                        freezeTime = 0L;
                        setGaugeAction(GAUGE_NEUTRAL);
                    }

                    endState = RESULT_REWARD;
                    setScreenState(0);
                    difficulty = DIFF_NORMAL;
                    changeState(4);
                    return;
                }


                if((evalResult & 4) != 0)
                {
                    endState = RESULT_FAIL;
                    setScreenState(3);
                    difficulty = DIFF_NORMAL;
                    changeState(4);
                    return;
                }

                else if(endRequested)
                {
                    endState = RESULT_BOSS;
                    setScreenState(1);
                    difficulty = DIFF_NORMAL;
                    changeState(4);
                    return;
                }
            }
            else
            {
                // With no moves, hints or links, only difficulty -1 leads anywhere; any other
                // value leaves the board as it is.
                if(difficulty == -1)
                {
                    if(endRequested)
                    {
                        endState = RESULT_BOSS;
                        setScreenState(1);
                        difficulty = DIFF_NORMAL;
                        changeState(4);
                        return;
                    }

                    if(hasTimerFlag())
                    {
                        soundEnabled = !soundEnabled;
                        swapAnchors();
                    }

                    clearSprites();
                    clearMatched(false);
                    difficulty = DIFF_TIMED;
                    setScreenState(2);
                    changeState(4);

                    if(GameCore.isMusicOn())
                    {
                        GameCore.setVolume(200);
                    }
                }
            }
        }
    }

    /**
     * Builds "<text 477> - <mode text with moveLimit>" and shows it centred vertically. A
     * cellFlags value matching no branch leaves only the prefix and " - ".
     */
    private void showEndMessage()
    {
        GameCore.setFlag(colorA, -1, 1);
        GameCore.loadLevelData();
        GameCore.saveState();
        // Both flags are set before the text is built, so stage 2 will not call this again.
        bonusPending = true;
        bonusGiven = true;

        com.ea.sdk.Text str = new com.ea.sdk.Text(100, 0);
        com.ea.sdk.TextRenderer.loadString(477, textBuffer);
        str.append(textBuffer);
        str.append(" - ");

        // hasModeFlag is checked first, so it wins over the exact cellFlags values below.
        if(hasModeFlag(cellFlags, 4))
        {
            com.ea.sdk.TextRenderer.loadString(527, textBuffer);
            textBuffer = textBuffer.formatNumber(moveLimit);
            str.append(textBuffer);
        }

        else if(cellFlags == 5)
            {
                com.ea.sdk.TextRenderer.loadString(528, textBuffer);
                textBuffer = textBuffer.formatNumber(moveLimit);
                str.append(textBuffer);
            }

        else if(cellFlags == 0)
        {
            com.ea.sdk.TextRenderer.loadString(525, textBuffer);
            textBuffer = textBuffer.formatNumber(moveLimit);
            str.append(textBuffer);
        }

        else if(cellFlags == 1)
        {
            com.ea.sdk.TextRenderer.loadString(526, textBuffer);
            textBuffer = textBuffer.formatNumber(moveLimit);
            str.append(textBuffer);
        }

        else if(cellFlags == 6)
        {
            com.ea.sdk.TextRenderer.loadString(529, textBuffer);
            textBuffer = textBuffer.formatNumber(moveLimit);
            str.append(textBuffer);
        }

        showPopup(str, GameCore.screenHeight >> 1);
        pollEvent();

    }


    /**
     * True only for a chain or mochi gem whose on-board count has reached 5; any other type always
     * gives false.
     */
    private boolean hasEnough(byte gem)
    {
        boolean doReset = false;
        if(gem == GEM_CHAIN)
        {
            if(chainCount >= PUZZLE_GEM_LIMIT) doReset = true;
        }
        else if(gem == GEM_MOCHI)
        {
            if(count16 >= PUZZLE_GEM_LIMIT) doReset = true;
        }

        return doReset;
    }

    /**
     * Counts one move per call. Dialog 531 is shown once, when flag 8 is set and bestMoves reaches
     * hits, in normal mode or in target mode with a variant other than 1.
     */
    public final void tick()
    {
        bestMoves++;

        if(goalMessageShown || !hasFlag(cellFlags, 8) || bestMoves < hits)
            return;
        
        if(mode != MODE_NORMAL && (mode != MODE_TARGET || variant == 1))
            return;

        goalMessageShown = true;
        showDialog(531, GameCore.screenHeight >> 1);

    }

    /**
     * Only chain and mochi gems are counted; other types are ignored.
     */
    private void addCount(byte gem, int offset)
    {
        if(gem == GEM_CHAIN) chainCount += offset;
        if(gem == GEM_MOCHI) count16 += offset;
    }

    /**
     * First pass resolves cells marked 16 (matched) or 0x100 (removed by a rule) and tags them
     * 0x20. The second pass spreads matches over link bits and wipes the resolved cells.
     */
    private void resolveMatches()
    {
        
        for(int col = 0; col < rows; col++)
        {
            for(int row = 0; row < cols; row++)
            {
                if((cellFlags3[col][row] & ROW_STATUS_MASK) != 0)
                {
                    // 0x80 means the cell carries an overlay; the overlay is removed instead of
                    // scoring the gem.
                    if((cellFlags3[col][row] & 0x80) != 0)
                    {
                        if(cellFlags == 12)
                        {
                            collectedCount++;
                        }

                        BattleEffect eff1 = new BattleEffect();
                        eff1.init(10, 35, originX + row * 22, originY + col * 22, 0, 0, 0);
                        addEffect(eff1);

                        cells[col][row].motion.setOverlayVisible(false);
                        cells[col][row].setStage(2);
                    }

                    else
                    {
                        if(hasFlag(cellFlags, 8192))
                        {
                            int gain;
                            // Example with bonusBase 10: an ordinary gem gains 60, and an action 6
                            // gem or cellFlags 13 gains 10. A type 15 gem with buttonY > 0 costs
                            // 25, or 75 if its action is 6.
                            if(cellFlags2[col][row] == 15 && buttonY > 0)
                            {
                                gain = (cells[col][row].action == 6 ? -50 : 0) - 25;
                            }
                            else
                            {
                                gain = (cells[col][row].action != 6 && cellFlags != 13 ? 50 : 0) + bonusBase;
                            }

                            baseScore += gain;

                            BattleEffect effScore = new BattleEffect();
                            effScore.init(7, 19, originX + row * 22, originY + col * 22, 0, 0, gain);
                            addEffect(effScore);
                        }

                        // Modes 3 and arcade skip the count decrement and the tip.
                        if (mode != 3 && mode != MODE_ARCADE) 
                        {

                            if(!hasFlag(cellFlags, 4))
                            {
                                addCount(cellFlags2[col][row], -1);
                            }

                            cells[col][row].setStage(2);

                            if((clipFlags & 0x20) != 0 && (seenTipFlags & 0x20) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[col][row].drawX + 11;
                                effectData[2] = cells[col][row].drawY + 11;
                                effectData[0] = 32;
                                queueEvent(effectData);
                            }
                        }

                        if(cellFlags == 10)
                        {
                            collectedCount++;
                        }

                        else if(cellFlags == 11 && cellFlags2[col][row] == cellMode)
                        {
                            collectedCount++;
                        }

                        cells[col][row].motion.setStage(7);
                    }

                }
                else
                {
                    // Cells with neither 16 nor 0x100 leave here and are not tagged 0x20.
                    if((cellFlags3[col][row] & 0x100) == 0) continue;
                    Actor gem = cells[col][row];

                    if(isMasked(gem.action, 32))
                    {
                        bonusCount++;
                        if((mode == MODE_NORMAL || mode == MODE_TARGET && variant != 1) && 
                        bonusCount >= markedCount && 
                        hasFlag(cellFlags, 2))
                        {
                            showDialog(530, GameCore.screenHeight >> 1);
                        }
                    }

                    cells[col][row].setStage(2);

                    if(hasMask(cellFlags2[col][row], 128))
                    {
                        Actor cell = cells[col][row];
                        cell.special = true;
                        cell.animId = 38;
                        cell.timer.play(AssetTable.frameSets[cell.animId], 0, true, false, false);
                        cells[col][row].motion.setAction((byte)(-1));
                    }
                }

                cellFlags3[col][row] |= 0x20;
            }
        }

        // spread the match mark to linked neighbours, then clear the processed cell
        for(int col = 0; col < rows; col++)
        {
            for(int row = 0; row < cols; row++)
            {
                if((cellFlags3[col][row] & 0x20) == 0) continue;

                // A match spreads only when both cells carry the same link bit. 0x1 links upward,
                // 0x2 downward, 0x8 left and 0x4 right.
                if(col > 0 && (cellFlags3[col][row] & 0x1) != 0 && (cellFlags3[col - 1][row] & 0x1) != 0)
                {
                    // The 0x30 test stops a cell already matched or resolved from being marked
                    // again. Newly marked cells lack 0x20, so they resolve on a later call, one
                    // ring per call.
                    if((cellFlags3[col - 1][row] & 0x30) == 0)
                    {
                        cellFlags3[col - 1][row] |= ROW_STATUS_MASK;
                    }
                }
                 
                if(col < rows - 1 && (cellFlags3[col][row] & 0x2) != 0 && (cellFlags3[col + 1][row] & 0x2) != 0)
                {
                    if((cellFlags3[col + 1][row] & 0x30) == 0)
                    {
                        cellFlags3[col + 1][row] |= ROW_STATUS_MASK;
                    }
                }
                
                if(row > 0 && (cellFlags3[col][row] & 0x8) != 0 && (cellFlags3[col][row - 1] & 0x8) != 0)
                {
                    if((cellFlags3[col][row - 1] & 0x30) == 0)
                    {
                        cellFlags3[col][row - 1] |= ROW_STATUS_MASK;
                    }
                }

                if(row < cols - 1 && (cellFlags3[col][row] & 0x4) != 0 && (cellFlags3[col][row + 1] & 0x4) != 0)
                {
                    if((cellFlags3[col][row + 1] & 0x30) == 0)
                    {
                        cellFlags3[col][row + 1] |= ROW_STATUS_MASK;
                    }
                }
                

                // Wiping the cell also clears its link bits, so the spread cannot bounce back into
                // it.
                cellFlags3[col][row] = 0;
            }
            
        }
    }

}
