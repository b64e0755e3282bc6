package unnamed;

import com.ea.sdk.Keys;
import com.ea.sdk.Text;
import com.ea.sdk.TextRenderer;
import javax.microedition.lcdui.Canvas;

/**
 * The game screen. It is driven frame by frame through update(delta), and its behaviour is
 * selected by the state code, the board phase in state 3 and the play state in state 4.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private boolean bonusActive;
    private static short[] soundTable;
    private static int[] colorTable;
    private static byte[] keyTable;
    private short[] textBuffer;
    private byte gameMode;
    private byte levelNumber;
    private byte gemColors;
    private byte stage;
    private byte difficulty;
    private byte speed;
    private boolean soundPlayed;
    private int scoreBonus;
    private byte cursorFrame;
    private byte gemVariant;
    private byte comboLevel;
    private byte bonusType;
    private byte features;
    private byte hintLevel;
    private int frameTimer;
    private int scoreTarget;
    private int levelScore;
    private long timeLimit;
    static int boardX;
    static int boardY;
    private Piece[][] cells;
    private byte[][] gems;
    private int[][] cellOffsets;
    private int rows;
    private int cols;
    private int[] fallingMask;
    private byte[][] matchBuffer;
    private byte[] gemCounts;
    private int state;
    private int playState;
    private int endPhase;
    private int scoreMultiplier;
    private byte boardPhase;
    private int cascadeCount;
    private byte stepCounter;
    private int phaseTimer;
    private int moveCount;
    private int undoCount;
    private int score;
    private long[][] undoHistory;
    private boolean actionsEnabled;
    private boolean hintActive;
    private boolean hintBlocked;
    private long elapsedTime;
    private long timeRemaining;
    private long playTime;
    private long bonusMeter;
    private int tickInterval;
    private int frameCounter;
    private int cursorRow;
    private int cursorCol;
    private int previousRow;
    private int previousCol;
    private int placeState;
    private int selectedRow;
    private int selectedCol;
    private boolean inputLocked;
    private int outroStep;
    private int outroCount;
    private byte timerState;
    private byte warningState;
    private long warningTime;
    private long freezeTime;
    private long tickPhase;
    private byte bonusSlot;
    private AnimPlayer freezeAnim;
    private AnimPlayer clockAnim;
    private int pendingEffects;
    public static boolean autoPlay;
    private static boolean aiPaused;
    private int confirmType;
    private boolean overlayActive;
    private AnimPlayer overlayAnim;
    private byte overlayState;
    private long idleTime;
    private int[] possibleMoves;
    private boolean hintShown;
    private static final int[] pauseMenuItems;
    private int[] optionItems;
    private static boolean timerFrozen;
    private int pauseMenuIndex;
    private int optionIndex;
    private Text messageText;
    private Text timeText;
    private boolean arcadeRun;
    private boolean arcadeCleared;
    private int aiTargetRow;
    private int aiTargetCol;
    private int aiDirection;
    private int aiTick;
    private int aiDelay;
    private boolean timeUp;
    private int endReason;
    private short[] messageLines;
    private int messageLineCount;
    private static int unlockedAwards;
    static int shownAwards;
    private static int popupType;
    private static boolean popupRepeat;
    private int popupX;
    private int popupSide;
    private int popupIcon;
    private int popupIconFrame;
    private int popupHeight;
    private int popupTargetHeight;
    private boolean popupWaiting;
    private int popupTicks;
    private static int popupPhase;
    private static int messageMode;
    private Text bannerText;
    private int lastTimeWarning;
    private int[] cheatSequence;
    private int cheatLength;
    private int cheatProgress;

    /**
     * Advances one frame. delta is the elapsed time in milliseconds, as shown by the conversions
     * to seconds and the 5000/20000/30000 thresholds below.
     */
    public final void update(long delta) {
        frameCounter++;
        // Keeps the counter within 28 bits, so it wraps to 0 and never goes negative.
        frameCounter &= 0xfffffff;
        stateSwitch: switch (state) {
            case 1:
                return;
            case 2:
                updateLoadingState();
                return;
            case 3:
                {
                    updateScorePopups();
                    updateCells();
                    updateCellSprites();
                    switch (boardPhase) {
                        case 1:
                            {
                                // The intro stays in this phase while any flag-1 cell has not
                                // started (phase -1) or is in phase 1.
                                int allStarted = 1;
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        if (hasFlag(cells[row][col].getKind(), 1)) {
                                            int phase;
                                            if ((phase = cells[row][col].getAnimPhase()) == -1) {
                                                // cells start one diagonal at a time
                                                if (row + col == stepCounter) {
                                                    cells[row][col].startAnimation(1);
                                                }
                                                allStarted = 0;
                                            } else if (phase == 1) {
                                                allStarted &= cells[row][col].getAnimPhase() == 0 ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                                // The diagonal index row + col runs from 0 to rows + cols - 2, so
                                // the last diagonal starts on that tick.
                                stepCounter++;
                                if (allStarted != 0) {
                                    // Once the flag-1 cells are done, every other non-empty cell
                                    // animates. If there are none, phase 2 is skipped.
                                    int hasOthers = 0;
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            if (cells[row][col].getKind() != -1 && !hasFlag(cells[row][col].getKind(), 1)) {
                                                hasOthers = 1;
                                                cells[row][col].startAnimation(1);
                                            }
                                        }
                                    }
                                    if (hasOthers != 0) {
                                        setBoardPhase((byte) 2);
                                    } else {
                                        setBoardPhase((byte) 3);
                                    }
                                }
                                break;
                            }
                        case 2:
                            {
                                int allDone = 1;
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        if (cells[row][col].getKind() != -1 && !hasFlag(cells[row][col].getKind(), 1)) {
                                            allDone &= cells[row][col].getAnimPhase() == 0 ? 1 : 0;
                                        }
                                    }
                                }
                                if (allDone != 0) {
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            if (hasFlag(cells[row][col].getKind(), 4)) {
                                                cells[row][col].sprite.play(0);
                                            }
                                        }
                                    }
                                    setBoardPhase((byte) 3);
                                }
                                break;
                            }
                        case 3:
                            // Pauses until phaseTimer reaches 6. Phases 3 and 4 both rely on the
                            // value phaseTimer has on entry.
                            if (phaseTimer < 6) {
                                phaseTimer++;
                                break;
                            }
                            setBoardPhase((byte) 4);
                            break;
                        case 4:
                            if (phaseTimer < 6) {
                                phaseTimer++;
                                break;
                            }
                            setBoardPhase((byte) 5);
                            break;
                        case 5:
                            {
                                if (isClearingRows(0)) {
                                    phaseTimer++;
                                    int row;
                                    // every third tick the next row from the bottom starts its animation
                                    if (phaseTimer % 3 == 0 && (row = rows - phaseTimer / 3) >= 0) {
                                        for (int col = 0; col < cols; col++) {
                                            if (hasFlag(cells[row][col].getKind(), 1) && cells[row][col].sprite.getAnimation() == -1) {
                                                cells[row][col].sprite.play(8);
                                            }
                                        }
                                    }
                                    break;
                                }
                                int exploded = 0;
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        if (cells[row][col].getKind() != -1 && hasFlag(cells[row][col].getKind(), 4)) {
                                            Effect effect;
                                            (effect = new Effect()).init(9, 35, boardX + col * 22, boardY + row * 22, row, col, 0);
                                            addEffect(effect);
                                            exploded = 1;
                                        }
                                    }
                                }
                                // Reset here so that phase 6 waits exactly 7 increments before
                                // finishing.
                                phaseTimer = 0;
                                if (exploded != 0) {
                                    setBoardPhase((byte) 6);
                                    break;
                                }
                                // Mode 2 has no time count-down: elapsedTime is zeroed and phase 7
                                // is skipped.
                                if (gameMode == 2) {
                                    elapsedTime = 0L;
                                    setBoardPhase((byte) 8);
                                    break;
                                }
                                setBoardPhase((byte) 7);
                                break;
                            }
                        case 6:
                            if (phaseTimer <= 6) {
                                phaseTimer++;
                                break;
                            }
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    if (hasFlag(cells[row][col].getKind(), 4)) {
                                        cells[row][col].sprite.play(0);
                                    }
                                }
                            }
                            if (gameMode == 2) {
                                elapsedTime = 0L;
                                setBoardPhase((byte) 8);
                                break;
                            }
                            setBoardPhase((byte) 7);
                            break;
                        case 7:
                            if (elapsedTime > 0L) {
                                // Drains elapsedTime by a seventh of the limit per tick. Example:
                                // limit 70000 and elapsed 35000 drain 10000 per tick and reach 0
                                // after 4 ticks. This requires timeLimit of at least 7, otherwise
                                // the step is 0.
                                elapsedTime -= timeLimit / 7L;
                                if (elapsedTime < 0L) {
                                    elapsedTime = 0L;
                                }
                                break;
                            }
                            elapsedTime = 0L;
                            setBoardPhase((byte) 8);
                            break;
                        case 8:
                            // Phases 8 and 9 both wait for the outro to reach step 3 with a count
                            // of at least 3.
                            if (outroStep == 3 && outroCount >= 3) {
                                setBoardPhase((byte) 9);
                            }
                            break;
                        case 9:
                            if (outroStep == 3 && outroCount >= 3) {
                                Game.playSound((short) 3, 1);
                                setActionsEnabled(true);
                                setTimerState((byte) 0);
                                setState(4);
                                setPlayState(1);
                                openPopup(2, false);
                                if (isLevelWon()) {
                                    // An award is queued only when it is earned, its bit is set in
                                    // unlockedAwards and it is not yet set in shownAwards. The
                                    // first array element is the same bit: 524288 = 0x80000.
                                    if (isFirstAwardEarned() && (unlockedAwards & 0x80000) != 0 && (shownAwards & 0x80000) == 0) {
                                        int[] award;
                                        (award = new int[3])[0] = 524288;
                                        queueAward(award);
                                    }
                                    if (isThirdAwardEarned() && (unlockedAwards & 0x200000) != 0 && (shownAwards & 0x200000) == 0) {
                                        int[] award;
                                        (award = new int[3])[0] = 2097152;
                                        queueAward(award);
                                    }
                                    if (isSecondAwardEarned() && (unlockedAwards & 0x100000) != 0 && (shownAwards & 0x100000) == 0) {
                                        int[] award;
                                        (award = new int[3])[0] = 1048576;
                                        queueAward(award);
                                    }
                                }
                                // Called last so that possibleMoves is ready for hints and the AI
                                // when play begins.
                                findMoves();
                            }
                            break;
                        default:
                            break;
                    }
                    updateEffects();
                    return;
                }
            case 4:
                {
                    handled: {
                        try {
                            // Input is read except while a round is ending. Within play state 4,
                            // only end phase 0 still accepts it.
                            if (playState != 4 || endPhase == 0) {
                                int continueUpdate = 1;
                                byte primaryKey = Game.primarySoftKey;
                                if (Game.backSoftKey != -1 && Keys.isPressed(524352)) {
                                    setState(6);
                                    // Clearing continueUpdate skips timers and board updates for
                                    // this frame. updateEffects after the try still runs.
                                    continueUpdate = 0;
                                } else if (primaryKey != -1 && Keys.isPressed(32)) {
                                    if (playState == 1) {
                                        if (gameMode == 2) {
                                            if (undoCount > 0) {
                                                // restore the previous board from the packed undo history
                                                undoCount--;
                                                for (int row = 0; row < rows; row++) {
                                                    // Each undo entry stores two longs per row. The even
                                                    // slot packs the gems at 4 bits per column, lowest
                                                    // column first, with 15 standing for an empty cell.
                                                    // The odd slot is a bitmask of the columns whose
                                                    // kind is restored to 2. Example: a row of gems 3,
                                                    // empty, 5 is stored as 0x5F3. Because of the 4-bit
                                                    // packing, a row can hold at most 16 columns and a
                                                    // gem value of at most 14.
                                                    long packedGems = undoHistory[undoCount][row << 1];
                                                    long packedKinds = undoHistory[undoCount][(row << 1) + 1];
                                                    for (int col = 0; col < cols; col++) {
                                                        byte gem = (byte) (int) (packedGems & 0xfL);
                                                        packedGems >>= 4;
                                                        gems[row][col] = gem == 15 ? (byte) -1 : gem;
                                                    }
                                                    int col = 0;
                                                    for (; col < cols && packedKinds != 0L; packedKinds >>= 1, col++) {
                                                        if ((packedKinds & 1L) != 0L) {
                                                            // Columns whose bit is clear are left as they are.
                                                            // The loop stops as soon as no bits remain.
                                                            cells[row][col].setKind((byte) 2);
                                                            cells[row][col].sprite.setVisible(true);
                                                        }
                                                    }
                                                }
                                                // The second-to-last long holds the cursor column in
                                                // its low 8 bits and the cursor row in the next 8
                                                // bits. The last long holds the score. The shift
                                                // below is done in place on the stored entry.
                                                cursorCol = (int) (undoHistory[undoCount][undoHistory[undoCount].length - 2] & 0xffL);
                                                undoHistory[undoCount][undoHistory[undoCount].length - 2] >>= 8;
                                                cursorRow = (int) (undoHistory[undoCount][undoHistory[undoCount].length - 2] & 0xffL);
                                                score = (int) undoHistory[undoCount][undoHistory[undoCount].length - 1];
                                                selectedCol = -1;
                                                selectedRow = -1;
                                                // Selection is cleared and the board goes through
                                                // the falling/settle pass before play resumes.
                                                setPlayState(3);
                                            }
                                        } else if (gameMode == 1 && actionsEnabled) {
                                            setState(7);
                                        }
                                    }
                                    continueUpdate = 0;
                                } else {
                                    boolean select = false;
                                    boolean moveLeft = false;
                                    boolean moveRight = false;
                                    boolean moveUp = false;
                                    boolean moveDown = false;
                                    if (autoPlay && isAiTurn()) {
                                        if (!aiPaused) {
                                            aiTick++;
                                            // The AI acts once every aiDelay frames, so aiDelay
                                            // must be positive.
                                            aiTick %= aiDelay;
                                            if (aiTick == 0) {
                                                if (selectedCol != -1 && selectedRow != -1) {
                                                    // Direction codes: 1 up, 2 down, 4 right, 8 left.
                                                    // The same codes are used for aiDirection and for
                                                    // the bits of possibleMoves.
                                                    moveLeft = aiDirection == 8;
                                                    moveRight = aiDirection == 4;
                                                    moveUp = aiDirection == 1;
                                                    moveDown = aiDirection == 2;
                                                } else if (aiTargetRow != -1 && aiTargetCol != -1) {
                                                    if (aiTargetRow == cursorRow && aiTargetCol == cursorCol) {
                                                        select = true;
                                                    } else {
                                                        // step the cursor towards the target, going around blocked cells
                                                        int rowDiff = aiTargetRow - cursorRow;
                                                        int colDiff = aiTargetCol - cursorCol;
                                                        // Moves along the axis with the larger distance,
                                                        // with ties going to rows. A blocked neighbour on
                                                        // that axis makes it sidestep along the other axis.
                                                        // If already on the target's line it keeps going,
                                                        // and the wrap loop below skips the blocked cell. A
                                                        // neighbour index is read only in the direction of
                                                        // the target, so it stays on the board.
                                                        if (Math.abs(rowDiff) < Math.abs(colDiff)) {
                                                            if (colDiff < 0) {
                                                                if (cells[cursorRow][cursorCol - 1].isBlocked()) {
                                                                    if (rowDiff < 0) {
                                                                        moveUp = true;
                                                                    } else if (rowDiff > 0) {
                                                                        moveDown = true;
                                                                    } else {
                                                                        moveLeft = true;
                                                                    }
                                                                } else {
                                                                    moveLeft = true;
                                                                }
                                                            } else if (cells[cursorRow][cursorCol + 1].isBlocked()) {
                                                                if (rowDiff < 0) {
                                                                    moveUp = true;
                                                                } else if (rowDiff > 0) {
                                                                    moveDown = true;
                                                                } else {
                                                                    moveRight = true;
                                                                }
                                                            } else {
                                                                moveRight = true;
                                                            }
                                                        } else if (rowDiff < 0) {
                                                            if (cells[cursorRow - 1][cursorCol].isBlocked()) {
                                                                if (colDiff < 0) {
                                                                    moveLeft = true;
                                                                } else if (colDiff > 0) {
                                                                    moveRight = true;
                                                                } else {
                                                                    moveUp = true;
                                                                }
                                                            } else {
                                                                moveUp = true;
                                                            }
                                                        } else if (cells[cursorRow + 1][cursorCol].isBlocked()) {
                                                            if (colDiff < 0) {
                                                                moveLeft = true;
                                                            } else if (colDiff > 0) {
                                                                moveRight = true;
                                                            } else {
                                                                moveDown = true;
                                                            }
                                                        } else {
                                                            moveDown = true;
                                                        }
                                                    }
                                                } else {
                                                    if (possibleMoves == null || possibleMoves.length <= 0) {
                                                        // no known moves: pick a filled neighbour of an empty cell
                                                        for (int row = 0; row < rows; row++) {
                                                            for (int col = 0; col < cols; col++) {
                                                                if (cells[row][col].isActive() && cells[row][col].getContent() == -1) {
                                                                    int leftFilled = col > 0 && cells[row][col - 1].isActive()
                                                                            && gems[row][col - 1] != -1 ? 1 : 0;
                                                                    int rightFilled = col < cols - 1 && cells[row][col + 1].isActive()
                                                                            && gems[row][col + 1] != -1 ? 1 : 0;
                                                                    int side = 0;
                                                                    if (leftFilled != 0 && rightFilled != 0) {
                                                                        // Math.abs(Integer.MIN_VALUE) is still negative, but
                                                                        // % 2 & 1 keeps the result at 0 or 1 either way.
                                                                        side = (Math.abs(Game.random.nextInt()) % 2 & 1) == 0 ? 1
                                                                                : 2;
                                                                    } else if (leftFilled != 0) {
                                                                        side = 1;
                                                                    } else if (rightFilled != 0) {
                                                                        side = 2;
                                                                    }
                                                                    // Side 1 pushes the left neighbour right into the
                                                                    // empty cell, and side 2 pushes the right neighbour
                                                                    // left. Setting row and col to their limits ends
                                                                    // both loops after the first hit.
                                                                    if (side == 1) {
                                                                        aiTargetRow = row;
                                                                        aiTargetCol = col - 1;
                                                                        aiDirection = 4;
                                                                        row = rows;
                                                                        col = cols;
                                                                    } else if (side == 2) {
                                                                        aiTargetRow = row;
                                                                        aiTargetCol = col + 1;
                                                                        aiDirection = 8;
                                                                        row = rows;
                                                                        col = cols;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else if (!hasAiFlag(features, 1024)) {
                                                        // try every known move and keep the one that clears the most cells
                                                        int bestRow = -1;
                                                        int bestCol = -1;
                                                        int bestDir = 0;
                                                        int bestCount = 0;
                                                        for (int move = 0; move < possibleMoves.length; move++) {
                                                            // A move is packed as direction mask in bits 8-11,
                                                            // row in bits 4-7 and column in bits 0-3. Example:
                                                            // 0x437 means directions 4 (right), row 3, column 7.
                                                            // Rows and columns are therefore limited to 0..15.
                                                            int dirs = (possibleMoves[move] & 0xf00) >> 8;
                                                            int moveRow = (possibleMoves[move] & 0xff) >> 4;
                                                            int moveCol = possibleMoves[move] & 0xf;
                                                            int[] dirBits = {dirs & 1, dirs & 2, dirs & 4, dirs & 8};
                                                            byte[][] board = new byte[rows][cols];
                                                            // System.arraycopy on a two-dimensional array copies
                                                            // only the row references, so board shares its rows
                                                            // with gems and every trial swap below changes gems
                                                            // itself. The swap back at the end of each direction
                                                            // is what restores the real board, so no path may
                                                            // leave this loop between the two swaps.
                                                            System.arraycopy(gems, 0, board, 0, rows);
                                                            for (int dir = 0; dir < 4; dir++) {
                                                                int fromRow = moveRow;
                                                                int fromCol = moveCol;
                                                                int toRow = moveRow;
                                                                int toCol = moveCol;
                                                                // Each dirBits entry is either 0 or its own bit
                                                                // value. A 0 falls through to continue.
                                                                if (dirBits[dir] == 1) {
                                                                    toRow = moveRow - 1;
                                                                } else if (dirBits[dir] == 2) {
                                                                    toRow = moveRow + 1;
                                                                } else if (dirBits[dir] == 8) {
                                                                    toCol = moveCol - 1;
                                                                } else {
                                                                    if (dirBits[dir] != 4) {
                                                                        continue;
                                                                    }
                                                                    toCol = moveCol + 1;
                                                                }
                                                                byte swap = board[fromRow][fromCol];
                                                                board[fromRow][fromCol] = board[toRow][toCol];
                                                                board[toRow][toCol] = swap;
                                                                int[] lineMatches;
                                                                (lineMatches = new int[4])[0] = findLineMatches(0, fromRow, 1, 0, board);
                                                                lineMatches[1] = findLineMatches(0, toRow, 1, 0, board);
                                                                lineMatches[2] = findLineMatches(fromCol, 0, 0, 1, board);
                                                                lineMatches[3] = findLineMatches(toCol, 0, 0, 1, board);
                                                                int count = 0;
                                                                boolean[][] matched = new boolean[rows][cols];
                                                                for (int c = 0; c < cols; c++) {
                                                                    matched[fromRow][c] |= (lineMatches[0] & 1 << c) != 0;
                                                                    matched[toRow][c] |= (lineMatches[1] & 1 << c) != 0;
                                                                }
                                                                for (int r = 0; r < rows; r++) {
                                                                    matched[r][fromCol] |= (lineMatches[2] & 1 << r) != 0;
                                                                    matched[r][toCol] |= (lineMatches[3] & 1 << r) != 0;
                                                                }
                                                                for (int r = 0; r < rows; r++) {
                                                                    for (int c = 0; c < cols; c++) {
                                                                        if (matched[r][c]) {
                                                                            // With flag 2048 every matched cell counts. With
                                                                            // 4096 only cells whose kind is not 7 count. With
                                                                            // neither flag nothing counts, so the best stays at
                                                                            // -1 and planning repeats on the next AI tick.
                                                                            if (hasAiFlag(features, 2048)) {
                                                                                count++;
                                                                            } else if (hasAiFlag(features, 4096)
                                                                                    && cells[r][c].getKind() != 7) {
                                                                                count++;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // Strict comparison keeps the first move found among
                                                                // equal scores.
                                                                if (count > bestCount) {
                                                                    bestRow = moveRow;
                                                                    bestCol = moveCol;
                                                                    bestDir = dirBits[dir];
                                                                    bestCount = count;
                                                                }
                                                                byte swapBack = board[fromRow][fromCol];
                                                                board[fromRow][fromCol] = board[toRow][toCol];
                                                                board[toRow][toCol] = swapBack;
                                                            }
                                                        }
                                                        aiTargetRow = bestRow;
                                                        aiTargetCol = bestCol;
                                                        aiDirection = bestDir;
                                                    } else {
                                                        int pick = Math.abs(Game.random.nextInt()) % possibleMoves.length;
                                                        int dirs = (possibleMoves[pick] & 0xf00) >> 8;
                                                        int moveRow = (possibleMoves[pick] & 0xff) >> 4;
                                                        int moveCol = possibleMoves[pick] & 0xf;
                                                        int[] dirBits = {dirs & 1, dirs & 2, dirs & 4, dirs & 8};
                                                        // Takes the highest direction bit set, in the order
                                                        // 8, 4, 2, 1. If none is set, dir stays -1.
                                                        int index = 3;
                                                        int dir = -1;
                                                        while (index >= 0 && dir == -1) {
                                                            if (dirBits[index] != 0) {
                                                                dir = dirBits[index];
                                                                continue;
                                                            }
                                                            index--;
                                                        }
                                                        // The swap is rewritten as seen from the upper or
                                                        // left cell. Up becomes down from the row above, and
                                                        // left becomes right from the column to the left.
                                                        // Any other value, including -1, ends up as
                                                        // direction 2.
                                                        aiTargetRow = moveRow + (dir == 1 ? -1 : 0);
                                                        aiTargetCol = moveCol + (dir == 8 ? -1 : 0);
                                                        aiDirection = dir != 8 && dir != 4 ? 2 : 4;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        select = Keys.isPressed(4112);
                                        // Held direction keys repeat, while select reacts only to
                                        // a fresh press.
                                        moveLeft = Keys.isRepeated(2052);
                                        moveRight = Keys.isRepeated(8200);
                                        moveUp = Keys.isRepeated(513);
                                        moveDown = Keys.isRepeated(32770);
                                    }
                                    if (select) {
                                        if (!inputLocked && cells[cursorRow][cursorCol].isActive()) {
                                            if (playState == 6) {
                                                if (placeState != 2) {
                                                    onCursorAction((byte) 5);
                                                }
                                            } else if (playState == 1 && gems[cursorRow][cursorCol] != -1) {
                                                if (selectedCol != -1 && selectedRow != -1) {
                                                    // Selecting the selected cell again deselects it.
                                                    // Selecting a different cell leaves the selection as
                                                    // it is here, and the action is passed to
                                                    // onCursorAction either way.
                                                    if (selectedCol == cursorCol && selectedRow == cursorRow) {
                                                        cells[selectedRow][selectedCol].sprite.play(2);
                                                        selectedCol = -1;
                                                        selectedRow = -1;
                                                    }
                                                } else {
                                                    selectedCol = cursorCol;
                                                    selectedRow = cursorRow;
                                                    cells[selectedRow][selectedCol].sprite.play(1);
                                                }
                                                onCursorAction((byte) 5);
                                            }
                                        }
                                    } else if (!inputLocked && playState != 0 && (playState != 6 || placeState != 2)) {
                                        if (moveLeft) {
                                            // The previous position is saved before moving so that
                                            // the old cursor location can still be used after the
                                            // move.
                                            previousRow = cursorRow;
                                            previousCol = cursorCol;
                                            // Moves wrap around the board edge and skip blocked
                                            // cells. The loop ends because a full lap returns to
                                            // the starting cell, so this requires the cursor to be
                                            // on a cell that is not blocked.
                                            do {
                                                cursorCol = (cursorCol + cols - 1) % cols;
                                            } while (cells[cursorRow][cursorCol].isBlocked());
                                            onCursorAction((byte) 2);
                                            updateCursorPosition();
                                        } else if (moveRight) {
                                            previousRow = cursorRow;
                                            previousCol = cursorCol;
                                            do {
                                                cursorCol = (cursorCol + 1) % cols;
                                            } while (cells[cursorRow][cursorCol].isBlocked());
                                            onCursorAction((byte) 3);
                                            updateCursorPosition();
                                        } else if (moveUp) {
                                            previousRow = cursorRow;
                                            previousCol = cursorCol;
                                            do {
                                                cursorRow = (cursorRow + rows - 1) % rows;
                                            } while (cells[cursorRow][cursorCol].isBlocked());
                                            onCursorAction((byte) 1);
                                            updateCursorPosition();
                                        } else if (moveDown) {
                                            previousRow = cursorRow;
                                            previousCol = cursorCol;
                                            do {
                                                cursorRow = (cursorRow + 1) % rows;
                                            } while (cells[cursorRow][cursorCol].isBlocked());
                                            onCursorAction((byte) 4);
                                            updateCursorPosition();
                                        }
                                    }
                                }
                                if (continueUpdate == 0) {
                                    break handled;
                                }
                            }
                            if (hasFeature(features, 128)) {
                                // timerFrozen suspends all time handling, including the time-out
                                // check below.
                                if (!timerFrozen) {
                                    if (gameMode == 3) {
                                        // Mode 3 ends with end message 0 once timeRemaining is
                                        // back at or above the limit while an end reason is set.
                                        if (timeRemaining >= timeLimit && endReason != 0) {
                                            bonusMeter = 0L;
                                            setFinishMode((byte) 1);
                                            endReason = 0;
                                            showEndMessage(0);
                                            endPhase = 1;
                                            setPlayState(4);
                                        } else {
                                            int totalSeconds;
                                            // Example: playTime 125000 gives "02:05". Negative
                                            // values are shown as 00:00.
                                            int minutes = (totalSeconds = Math.max(0, (int) (playTime / 1000L))) / 60;
                                            int seconds = totalSeconds % 60;
                                            timeText = new Text(new StringBuffer().append(minutes < 10 ? "0" : "")
                                                    .append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds)
                                                    .toString());
                                            if (timerState == 0) {
                                                playTime += delta;
                                                // The bonus meter drains four times as fast as real
                                                // time and is clamped at 0.
                                                bonusMeter -= delta << 2;
                                                if (bonusMeter < 0L) {
                                                    bonusMeter = 0L;
                                                }
                                                // The countdown runs only once timeRemaining is
                                                // below the limit. A full timer does not drain by
                                                // itself.
                                                if (timeRemaining < timeLimit) {
                                                    timeRemaining -= delta;
                                                }
                                                // timeUp makes the time-out fire only once.
                                                if (timeRemaining <= 0L && !timeUp) {
                                                    timeUp = true;
                                                    timeRemaining = 0L;
                                                    endReason = 1;
                                                    showEndMessage(3);
                                                    endPhase = 1;
                                                    setPlayState(4);
                                                }
                                            }
                                        }
                                    } else if (timerState == 0) {
                                        if (elapsedTime < timeLimit) {
                                            elapsedTime += delta;
                                            long remaining = timeLimit - elapsedTime;
                                            if (state == 3) {
                                                tickPhase = 0L;
                                            } else if (tickPhase != 0L && (remaining / tickInterval != (remaining + delta) / tickInterval || elapsedTime >= timeLimit)) {
                                                tickPhase = 3L;
                                            } else {
                                                tickPhase = 2L;
                                            }
                                            clockAnim.update();
                                            FrameSet clockFrames = Assets.frameSets[16];
                                            if (tickPhase == 2L) {
                                                int third;
                                                // Picks the clock frame from the third of the
                                                // current interval. Example: interval 9000 and
                                                // remaining 14000 give 5000 / 3000 = 1, which is
                                                // animation 3. tickInterval must be at least 3 to
                                                // avoid division by zero, and a result of 3
                                                // (interval not divisible by 3) uses animation 0.
                                                if ((third = (int) (remaining % tickInterval) / (tickInterval / 3)) == 1) {
                                                    clockAnim.setAnimation(clockFrames, 3, false, true, false);
                                                } else if (third == 2) {
                                                    clockAnim.setAnimation(clockFrames, 2, false, true, false);
                                                } else {
                                                    clockAnim.setAnimation(clockFrames, 0, false, true, false);
                                                }
                                            } else if (tickPhase == 3L) {
                                                int ticksLeft = (int) (remaining / tickInterval);
                                                // The HUD slots are 7 pixels apart. The slot for the
                                                // interval just used up is one past ticksLeft,
                                                // except at the very end.
                                                int extra = elapsedTime >= timeLimit ? 0 : 1;
                                                Effect effect;
                                                (effect = new Effect()).init(13, 16, Loadable.timeBarX + 10 + (ticksLeft + extra) * 7, 9, 0, 0, 0);
                                                addEffect(effect);
                                                if (elapsedTime >= timeLimit) {
                                                    tickPhase = 4L;
                                                } else {
                                                    tickPhase = 2L;
                                                }
                                            }
                                            if (warningState == 1) {
                                                warningTime += delta;
                                                // The warning switches on below 20 seconds remaining
                                                // and off again if the remaining time goes back up
                                                // to 20 seconds.
                                                if (remaining >= 20000L) {
                                                    setTimeWarning((byte) 0);
                                                }
                                            } else if (warningState == 0 && remaining < 20000L) {
                                                setTimeWarning((byte) 1);
                                            }
                                            if (remaining < 60000L) {
                                                // Each threshold (60, 30, 10 seconds) is announced
                                                // once. Falling straight below 10 seconds shows only
                                                // that message.
                                                int messageId = -1;
                                                if (remaining < 10000L) {
                                                    if (lastTimeWarning != 10000) {
                                                        lastTimeWarning = 10000;
                                                        messageId = 524;
                                                    }
                                                } else if (remaining < 30000L) {
                                                    if (lastTimeWarning != 30000) {
                                                        lastTimeWarning = 30000;
                                                        messageId = 523;
                                                    }
                                                } else if (remaining < 60000L && lastTimeWarning != 60000) {
                                                    lastTimeWarning = 60000;
                                                    messageId = 522;
                                                }
                                                if (messageId != -1) {
                                                    TextRenderer.setFont(Game.fonts[5]);
                                                    TextRenderer.loadString(messageId, messageText);
                                                    messageLines = TextRenderer.wrapText(messageText, null, Loadable.textWidth - 20, (short) 124);
                                                    messageLineCount = messageLines[0];
                                                    // messageLines[0] is the line count, and the
                                                    // following entries are used as line boundary
                                                    // offsets into messageText. Two or more lines are
                                                    // split into the two banner parts.
                                                    if (messageLineCount >= 2) {
                                                        showBanner(messageText.substring(messageLines[1], messageLines[2]),
                                                                messageText.substring(messageLines[2], messageLines[messageLines.length - 2]), 0);
                                                    } else {
                                                        // A single-line message is shown only in message
                                                        // mode 0. The sound plays in both cases.
                                                        if (messageMode == 0 && messageId != -1) {
                                                            bannerText = TextRenderer.loadString(messageId, bannerText);
                                                            showBanner(bannerText, null, 0);
                                                        }
                                                    }
                                                    Game.playSound((short) 11, 1);
                                                }
                                            }
                                        } else {
                                            elapsedTime = timeLimit;
                                        }
                                    } else if (timerState == 1) {
                                        freezeTime += delta;
                                        // The freeze lasts 30 seconds. After that, hints are
                                        // allowed again and the board is settled before the timer
                                        // resumes.
                                        if (freezeTime > 30000L) {
                                            freezeTime = 0L;
                                            setTimerState((byte) 2);
                                            hintBlocked = false;
                                            bonusActive = isBonusEnabled(2);
                                            setPlayState(3);
                                        }
                                    } else if (timerState == 2) {
                                        freezeAnim.update();
                                        // The timer resumes only when the freeze animation has
                                        // finished.
                                        if (!freezeAnim.isRunning()) {
                                            setActionsEnabled(true);
                                            setTimerState((byte) 0);
                                        }
                                    }
                                }
                                // Time-out ends the round only from an idle or placing play state,
                                // so a running cascade finishes first. Bit 2 of the board status
                                // holds the end back.
                                if (elapsedTime >= timeLimit && (playState == 1 || playState == 6)) {
                                    timeUp = true;
                                    int status = getBoardStatus();
                                    // In an arcade run at stage 1, a time-out counts as a cleared
                                    // result. It is recorded and saved, and the round ends on the
                                    // win path (end reason 0).
                                    if (arcadeRun && gameMode == 1 && stage == 1 && (status & 2) == 0) {
                                        Game.recordResult(levelNumber, -1, 1);
                                        arcadeRun = true;
                                        arcadeCleared = true;
                                        Game.saveProgress();
                                        endReason = 0;
                                        showEndMessage(6);
                                        endPhase = 1;
                                        setPlayState(4);
                                    } else if ((status & 2) == 0) {
                                        endReason = 2;
                                        showEndMessage(1);
                                        endPhase = 1;
                                        setPlayState(4);
                                    }
                                }
                            }
                            // The score ticks only while the timer is running.
                            if (timerState == 0) {
                                tickScore(delta);
                            }
                            // The overlay flag is dropped once its animation stops, and the
                            // animation is updated only while the flag is set.
                            if (!overlayAnim.isRunning()) {
                                overlayActive = false;
                            }
                            if (overlayActive) {
                                overlayAnim.update();
                            }
                            updateCells();
                            updateCellSprites();
                            updateScorePopups();
                            updateHud();
                            tickAnimations(delta);
                            if (hasFeature(features, 256)) {
                                if (hintBlocked && hintShown) {
                                    hideHint();
                                } else {
                                    // Idle time is not counted while a hint is merely shown. The
                                    // mask keeps it non-negative.
                                    if (!hintShown || hintActive) {
                                        idleTime += delta;
                                        idleTime &= 0x7fffffffL;
                                    }
                                    // An active hint is withdrawn after 30 seconds. A new hint
                                    // appears after 5 seconds idle, and only in play state 1.
                                    if (hintActive && idleTime > 30000L) {
                                        hideHint();
                                        idleTime = 0L;
                                        hintActive = false;
                                        setActionsEnabled(true);
                                    }
                                    if (idleTime > 5000L && !hintActive && !hintBlocked && !hintShown && playState == 1) {
                                        showHint();
                                    }
                                }
                            }
                            switch (playState) {
                                case 0:
                                    checkMatches();
                                    break;
                                case 1:
                                    // With feature 2, a match on the idle board drops the
                                    // selection and sends the board into the settle pass.
                                    if (hasFeature(features, 2) && hasMatches()) {
                                        if (selectedRow != -1 && selectedCol != -1) {
                                            cells[selectedRow][selectedCol].sprite.play(2);
                                            selectedCol = -1;
                                            selectedRow = -1;
                                        }
                                        setPlayState(3);
                                    }
                                    break;
                                case 2:
                                    updateSwap();
                                    break;
                                case 3:
                                    {
                                        updateFalling();
                                        // fallingMask[row] holds the columns still moving in that
                                        // row. The board counts as settled only when every marked
                                        // cell is idle and no matches remain.
                                        boolean settled = true;
                                        int row = 0;
                                        while (true) {
                                            if (row >= rows) {
                                                if (settled) {
                                                    // New moves are computed before match checking
                                                    // restarts in play state 0.
                                                    findMoves();
                                                    setPlayState(0);
                                                }
                                                break;
                                            }
                                            for (int col = 0; col < cols; col++) {
                                                if ((fallingMask[row] & 1 << col) != 0) {
                                                    boolean idle = cells[row][col].isIdle();
                                                    settled &= idle;
                                                    if (idle) {
                                                        if (hasFlag(cells[row][col].flags, 4)) {
                                                            // The bit moves down to the active empty cells
                                                            // directly below, so the fall continues one cell per
                                                            // step.
                                                            cells[row][col].flags = -1;
                                                            fallingMask[row] &= ~(1 << col);
                                                            // the empty cells below this one start falling too
                                                            for (int below = row + 1; below < rows
                                                                    && (cells[below][col].isActive() && gems[below][col] == -1); below++) {
                                                                fallingMask[below] |= 1 << col;
                                                            }
                                                        } else if (hasFlag(cells[row][col].getKind(), 8)) {
                                                            // A kind-8 cell is emptied once it goes idle.
                                                            fallingMask[row] &= ~(1 << col);
                                                            gems[row][col] = -1;
                                                            cells[row][col].setContent((byte) -1);
                                                        }
                                                        // Any remaining match keeps the pass from settling.
                                                        if (hasMatches()) {
                                                            settled = false;
                                                        }
                                                    }
                                                }
                                            }
                                            row++;
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        boolean settled = true;
                                        if (endPhase == 1) {
                                            int row = 0;
                                            while (true) {
                                                if (row >= rows) {
                                                    // The game finishes only when all cells are idle, no
                                                    // effects are pending and the overlay is in state 0,
                                                    // 2 or -1.
                                                    if (settled && pendingEffects == 0 && (overlayState == 0 || overlayState == 2 || overlayState == -1)) {
                                                        finishGame();
                                                        if (endReason == 0) {
                                                            setState(11);
                                                            endPhase = -1;
                                                        } else if (endReason == 1) {
                                                            endPhase = -1;
                                                            playMusic(4, 1);
                                                        } else if (endReason == 2) {
                                                            endPhase = -1;
                                                            playMusic(4, 1);
                                                        } else if (endReason == 3) {
                                                            // End reason 3 shuffles instead of ending. End
                                                            // phases 3 and 4 then rebuild the board and return
                                                            // to play state 1.
                                                            playMusic(2, 2);
                                                            startShuffle(false);
                                                            endPhase = 3;
                                                        }
                                                    }
                                                    break;
                                                }
                                                for (int col = 0; col < cols; col++) {
                                                    if (!(settled &= cells[row][col].isIdle())) {
                                                        // Stops at the first busy cell. The row++ that
                                                        // follows still leaves row at or past rows.
                                                        row = rows;
                                                        col = cols;
                                                    }
                                                }
                                                row++;
                                            }
                                            break;
                                        }
                                        if (endPhase == 3) {
                                            int allCleared = 1;
                                            for (int row = 0; row < rows; row++) {
                                                for (int col = 0; col < cols; col++) {
                                                    CellSprite sprite;
                                                    // Phase 3 waits until every cell playing animation
                                                    // 10 has stopped, and resets each cell as it stops.
                                                    if ((sprite = cells[row][col].sprite).getGem() != -1 && sprite.getAnimation() == 10) {
                                                        if (!sprite.isPlaying()) {
                                                            cells[row][col].reset(row, col);
                                                            gems[row][col] = -1;
                                                            allCleared &= 1;
                                                        } else {
                                                            allCleared = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            if (allCleared != 0) {
                                                // New gems appear with animation 11 only in cells
                                                // whose sprite has no gem yet.
                                                generateBoard();
                                                for (int row = 0; row < rows; row++) {
                                                    for (int col = 0; col < cols; col++) {
                                                        CellSprite sprite;
                                                        if ((sprite = cells[row][col].sprite).getGem() == -1 && gems[row][col] != -1) {
                                                            sprite.playGem(gems[row][col], 11);
                                                        }
                                                    }
                                                }
                                                endPhase = 4;
                                            }
                                            break;
                                        }
                                        if (endPhase == 4) {
                                            int allDropped = 1;
                                            for (int row = 0; row < rows; row++) {
                                                for (int col = 0; col < cols; col++) {
                                                    CellSprite sprite;
                                                    // Phase 4 waits for every animation 11 to stop, then
                                                    // returns those sprites to animation 0.
                                                    if ((sprite = cells[row][col].sprite).getAnimation() == 11) {
                                                        if (!sprite.isPlaying()) {
                                                            sprite.play(0);
                                                            allDropped &= 1;
                                                        } else {
                                                            allDropped = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            if (allDropped != 0) {
                                                playMusic(3, 2);
                                                endPhase = -1;
                                                setPlayState(1);
                                            }
                                            break;
                                        }
                                        if (endPhase == 0) {
                                            // End phase 0 waits until stepCounter reaches 4, then
                                            // settles the board. stepCounter is reset for its next
                                            // use.
                                            if (stepCounter < 4) {
                                                stepCounter++;
                                                break;
                                            }
                                            setPlayState(3);
                                            stepCounter = 0;
                                            endPhase = -1;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            // Any exception in a play frame is printed and swallowed, so the frame
                            // loop and updateEffects keep running.
                            System.out.println(new StringBuffer("ERROR ").append(playState).append(" EX ").append(ex)
                                    .toString());
                        }
                    }
                    updateEffects();
                    return;
                }
            case 5:
                {
                    switch (popupPhase) {
                        case 1:
                            // The popup starts a full screen width off the side given by
                            // popupSide.
                            if (popupSide == 1) {
                                popupX = Loadable.textWidth;
                            } else {
                                popupX = -Loadable.textWidth;
                            }
                            popupHeight = 7;
                            popupPhase = 2;
                            break;
                        case 2:
                            if (popupSide == 1) {
                                if (popupX > 0) {
                                    // It slides 40 pixels per frame. Example: width 240 reaches 0
                                    // on the seventh frame.
                                    popupX -= 40;
                                } else {
                                    popupX = 0;
                                    popupPhase = 3;
                                }
                            } else if (popupX < 0) {
                                popupX += 40;
                            } else {
                                popupX = 0;
                                popupPhase = 3;
                            }
                            // A key press while sliding in skips straight to sliding out.
                            if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                                break;
                            }
                            popupPhase = 6;
                            break;
                        case 3:
                            if (popupHeight < popupTargetHeight) {
                                // The height may overshoot the target by up to 15 pixels for one
                                // frame before it is clamped.
                                popupHeight += 15;
                            } else {
                                popupHeight = popupTargetHeight;
                                popupPhase = 4;
                            }
                            // A key press while growing skips to shrinking.
                            if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                                break;
                            }
                            popupPhase = 5;
                            break;
                        case 4:
                            {
                                Game.scrollText(messageLines, popupTargetHeight - 20, null);
                                if (popupIcon != -1) {
                                    FrameSet iconFrames = Assets.frameSets[98];
                                    // Cycles through the icon's frames, wrapping at the frame
                                    // count of animation popupIcon.
                                    popupIconFrame = ++popupIconFrame % iconFrames.getFrameCount(popupIcon);
                                }
                                switch (popupType) {
                                    case 2:
                                        // Type 2 is followed by type 4, and type 64 by type 128.
                                        if (Keys.isPressed(4144)) {
                                            openPopup(4, true);
                                        }
                                        break;
                                    case 4:
                                        // popupWaiting stays set until type 4 is dismissed.
                                        popupWaiting = true;
                                        if (Keys.isPressed(4144)) {
                                            popupPhase = 5;
                                            popupWaiting = false;
                                        }
                                        break;
                                    case 8:
                                        if (Keys.isPressed(4144)) {
                                            popupPhase = 5;
                                        }
                                        break;
                                    case 64:
                                        if (Keys.isPressed(4144)) {
                                            openPopup(128, true);
                                        }
                                        break;
                                    case 4096:
                                    case 524288:
                                    case 1048576:
                                    case 2097152:
                                        // Award popups can also be closed with the back key.
                                        if (!Keys.isPressed(4144) && !Keys.isPressed(524352)) {
                                            break;
                                        }
                                        popupPhase = 5;
                                        break;
                                    default:
                                        if (Keys.isPressed(4144)) {
                                            popupPhase = 5;
                                        }
                                        break;
                                }
                                break;
                            }
                        case 5:
                            if (popupHeight > 7) {
                                popupHeight -= 15;
                                break;
                            }
                            popupHeight = 7;
                            // With popupRepeat the popup grows again with its new content instead
                            // of sliding out.
                            if (popupRepeat) {
                                popupRepeat = false;
                                popupPhase = 3;
                                break;
                            }
                            popupPhase = 6;
                            break;
                        case 6:
                            if (popupSide == 1) {
                                if (popupX < Loadable.textWidth) {
                                    popupX += 40;
                                    break;
                                }
                                closePopup();
                                break;
                            }
                            if (popupX > -Loadable.textWidth) {
                                popupX -= 40;
                                break;
                            }
                            closePopup();
                            break;
                        default:
                            break;
                    }
                    // Counts every frame spent in the popup state, whatever the phase.
                    popupTicks++;
                    return;
                }
            case 6:
                {
                    // a fixed key sequence entered in the pause menu opens state 19
                    int cheatKey;
                    // The expected key advances the sequence, and any other key resets it.
                    if (Keys.isPressed(cheatKey = cheatSequence[cheatProgress])) {
                        cheatProgress++;
                        if (cheatProgress == cheatLength) {
                            cheatProgress = 0;
                            setState(19);
                        }
                    } else if (Keys.isPressed(~cheatKey)) {
                        cheatProgress = 0;
                    }
                    if (Keys.isPressed(32770)) {
                        // Menu navigation wraps in both directions.
                        pauseMenuIndex = (pauseMenuIndex + 1) % pauseMenuItems.length;
                        return;
                    }
                    if (Keys.isPressed(513)) {
                        pauseMenuIndex = (pauseMenuIndex + pauseMenuItems.length - 1) % pauseMenuItems.length;
                        return;
                    }
                    if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                        if (Keys.isPressed(524352)) {
                            setState(4);
                            return;
                        }
                        break;
                    }
                    // Items are matched by id, not by position, so the order of pauseMenuItems can
                    // change without touching this code.
                    if (pauseMenuItems[pauseMenuIndex] == 10) {
                        setState(4);
                        return;
                    }
                    if (pauseMenuItems[pauseMenuIndex] == 516) {
                        setState(15);
                        return;
                    }
                    if (pauseMenuItems[pauseMenuIndex] == 13) {
                        // Confirm type 6 restarts the level, 7 returns to the menu, and 8 returns
                        // to the menu screen for the current game mode.
                        this.confirmType = 6;
                        setState(12);
                        return;
                    }
                    if (pauseMenuItems[pauseMenuIndex] == 57) {
                        setState(14);
                        return;
                    }
                    if (pauseMenuItems[pauseMenuIndex] == 58) {
                        setState(16);
                        return;
                    }
                    if (pauseMenuItems[pauseMenuIndex] == 9) {
                        this.confirmType = 7;
                        setState(12);
                        return;
                    }
                    if (pauseMenuItems[pauseMenuIndex] == 595) {
                        this.confirmType = 8;
                        setState(12);
                        return;
                    }
                    break;
                }
            case 7:
                updateTransitionState();
                return;
            case 8:
                return;
            case 9:
                updateResultsState();
                return;
            case 10:
                updateLevelCompleteState();
                updateEffects();
                return;
            case 11:
                updateGameOverState();
                updateEffects();
                updateHud();
                return;
            case 12:
                {
                    switch (confirmType) {
                        case 6:
                            if (Keys.isPressed(4144)) {
                                Game.nextState = 7;
                                restartLevel();
                                break stateSwitch;
                            }
                            // Back from any confirmation returns to the pause menu.
                            if (Keys.isPressed(524352)) {
                                setState(6);
                                break stateSwitch;
                            }
                            break;
                        case 7:
                            if (Keys.isPressed(4144)) {
                                Game.nextState = 7;
                                Game.returnToMenu();
                                break stateSwitch;
                            }
                            if (Keys.isPressed(524352)) {
                                setState(6);
                                break stateSwitch;
                            }
                            break;
                        case 8:
                        case 9:
                            if (Keys.isPressed(4144)) {
                                // Modes with no matching branch leave Game.nextState unchanged.
                                if (gameMode == 0) {
                                    Game.nextState = 8;
                                } else if (gameMode == 3) {
                                    Game.nextState = 17;
                                } else if (gameMode == 1 || gameMode == 2) {
                                    Game.nextState = 15;
                                }
                                Game.returnToMenu();
                                break stateSwitch;
                            }
                            if (Keys.isPressed(524352)) {
                                setState(6);
                                break stateSwitch;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 14:
                if (Keys.isPressed(32770)) {
                    optionIndex = (optionIndex + 1) % optionItems.length;
                    return;
                }
                if (Keys.isPressed(513)) {
                    optionIndex = (optionIndex + optionItems.length - 1) % optionItems.length;
                    return;
                }
                if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                    if (Keys.isPressed(524352)) {
                        setState(6);
                        return;
                    }
                    break;
                }
                if (optionItems[optionIndex] == 23) {
                    Game.setSoundOn(!Game.isSoundOn());
                    // Turning sound on plays a sound and turning it off stops playback, as
                    // immediate feedback.
                    if (Game.isSoundOn()) {
                        Game.playSound((short) 10, 1);
                    } else {
                        Game.stopSound();
                    }
                }
                if (optionItems[optionIndex] == 476) {
                    Game.setHintsOn(!Game.isHintsOn());
                }
                if (optionItems[optionIndex] == 24) {
                    Game.setVibrationOn(!Game.isVibrationOn());
                    // Turning vibration on gives a 100 ms vibration as feedback.
                    if (Game.isVibrationOn()) {
                        Game.vibrate(100);
                        return;
                    }
                }
                break;
            case 15:
                if (Keys.isPressed(524352)) {
                    setState(6);
                    return;
                }
                break;
            case 16:
                updateInstructionsState();
                return;
            case 17:
                updateEffects();
                return;
            case 18:
                updateCreditsState();
                break;
            case 19:
                updateCheatState();
                return;
            default:
                break;
        }
    }
}
