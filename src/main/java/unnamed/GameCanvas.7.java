package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Game canvas driven by three state setters. applyState picks the screen, changeState picks the
 * play phase, and setStage picks the board stage. Each setter runs cleanup or setup for the new
 * value.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private boolean paused;
    private static short[] shortTable;

    private static int[] intTable;
    private static short[][] bitmapRows;
    private static short[] shortTable2;

    private short[] cellShorts;

    private static byte[] byteTable2;
    private static short[] shortTable3;

    private byte mode;
    private byte colorA;
    private byte cursorIndex;
    private byte variant;
    private byte kind2;
    private boolean dirty;
    private byte cursorX;
    private byte animTick;
    private byte auxByte;

    private byte cellFlags;

    private int hits;
    private int energy;
    private int labelId;
    private int goalTextId;

    private int boardCenter;
    private long timeLimit;
    static int sharedIndex;
    static int sharedOffset;

    private Actor[][] cells;
    private byte[][] byteGrid;
    private int rows, cols;

    private int state;
    private int currentState;
    private int difficulty;
    private int delay;

    private byte stageStep;
    private byte diagonal;
    private int stepCounter;
    private int boardOffsetY;
    private int bestMoves;
    private int blankCount;
    private int bankIndex;
    private byte moveType;
    private boolean noHint;
    private boolean bonusMode;
    private boolean active;
    private static int pageIndex;
    private long elapsedTime;
    private long deadline;
    private long elapsedMillis;
    private long bonusTime;
    private int selRow, selCol;
    private int hintX;
    private int lastKey;
    private int baseScore;
    private int bonusBase;
    private int flashA;
    private int chain;
    public static boolean soundEnabled;
    private boolean gameOver;
    private int blueCount;
    private int countB;
    private int goalType;
    private int goalTarget;
    private int goalCount;
    private boolean isMulti;
    private int helpX;
    private int helpY;
    private static int[] hintCounts;
    private int bonusOffset;
    private int delayStep;
    private int panelHeight;
    private com.ea.sdk.Text titleText;
    private static int[] bonusValues;
    private static int[] bonusCounts;
    private boolean actionTriggered;
    private Sequencer fontImage;
    private byte actionKind;
    private long bonusTimer;
    private com.ea.sdk.Text lineText;
    private com.ea.sdk.Text timeText;
    private short[] summaryTiles;
    private short[] goalTiles;
    private com.ea.sdk.Text goalText;
    private int messageId;
    private short[] infoTiles;
    private boolean bonusGiven;
    private int endState;
    private com.ea.sdk.Text detailText;
    private short[] iconTiles;
    private short[] bonusTiles;
    static int activeStateFlags;
    private static int currentKey;
    private int pendingRefresh;

    /**
     * Switches the screen state. Leaving state 2 stops audio, then the new state builds its texts
     * and tiles. selFrame and selMenu stay -1 unless a case sets them, and they go to
     * GameCore.setSelection together at the end.
     */
    private void applyState(int newState) {
        int selFrame = -1;
        int selMenu = -1;

        // cleanup current state
        switch (state) {
            case 2:
                GameCore.stopAudio();
                break;
            default:
                break;
        }

        // setup new state
        switch (newState) {
            case 2:
                {
                    titleText = new com.ea.sdk.Text(30, 0);
                    if (mode != 2 && mode != 1) {
                        com.ea.sdk.TextRenderer.loadString(37, titleText);
                        titleText = titleText.formatNumber(cursorIndex + 1);
                    } else {
                        // The title id is a per-colorA base plus cursorIndex, so colorA 1 with
                        // cursorIndex 3 gives 549. A colorA outside 0 to 4 leaves the base at -1.
                        int worldTitle = -1;
                        switch (colorA) {
                            case 0:
                                worldTitle = 540;
                                break;
                            case 1:
                                worldTitle = 546;
                                break;
                            case 2:
                                worldTitle = 553;
                                break;
                            case 3:
                                worldTitle = 560;
                                break;
                            case 4:
                                worldTitle = 567;
                                break;
                            default:
                                break;
                        }
                        com.ea.sdk.TextRenderer.loadString(worldTitle + cursorIndex, titleText);
                    }
                    boolean showGoal = false;
                    int goalValue = -1;
                    if (mode == 1) {
                        byte level = cursorIndex;
                        byte world = colorA;
                        byte levelVariant = variant;
                        try {
                            // scan the level data for its goal records
                            int dataSlot = levelVariant == 2 ? 2 : 1;
                            // Each level owns four consecutive entries in bitmapRows[world], so
                            // the row is level * 4 plus a slot. Level 3 with levelVariant 2 reads
                            // entry 14; any other variant reads entry 13.
                            com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(bitmapRows[world][(level << 2) + dataSlot]);
                            // Record format: tag 0 is followed by 6 bytes and tag 1 by 2 bytes,
                            // and both are skipped. Tag 2 carries goalType and goalTarget. Any
                            // other tag consumes only its own byte, and a later tag 2 record
                            // overwrites an earlier one.
                            while (in.available() > 0) {
                                byte tag;
                                if ((tag = (byte) in.read()) == 0) {
                                    in.skip(6L);
                                    continue;
                                }
                                if (tag == 1) {
                                    in.skip(2L);
                                    continue;
                                }
                                if (tag == 2) {
                                    goalType = (byte) in.read();
                                    goalTarget = in.readInt();
                                }
                            }
                            // Only levelVariant 1 also reads slot 0. A tag 9 record there replaces
                            // goalType and also sets goalCount and goalTextId. Tags 5 to 8 each
                            // carry one byte that is skipped.
                            if (levelVariant == 1) {
                                in = new com.ea.sdk.ResourceStream(bitmapRows[world][level << 2]);
                                while (in.available() > 0) {
                                    switch ((byte) in.read()) {
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            in.skip(1L);
                                            break;
                                        case 9:
                                            goalType = (byte) in.read();
                                            goalCount = in.readInt();
                                            goalTextId = in.readShort();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // World 2 takes goalCount from the tag 2 record of slot 1 instead,
                                // skipping that record's type byte. This count is later formatted
                                // into the goal line when colorA is 2.
                                if (world == 2) {
                                    in = new com.ea.sdk.ResourceStream(bitmapRows[world][(level << 2) + 1]);
                                    while (in.available() > 0) {
                                        byte tag;
                                        if ((tag = (byte) in.read()) == 0) {
                                            in.skip(6L);
                                            continue;
                                        }
                                        if (tag == 1) {
                                            in.skip(2L);
                                            continue;
                                        }
                                        if (tag == 2) {
                                            in.skip(1L);
                                            goalCount = in.readInt();
                                        }
                                    }
                                }
                            }
                            in.close();
                            System.gc();
                        } catch (Exception e) {}
                        // The catch above ignores read errors, so goalType and goalTarget keep
                        // their earlier values. Types 0 and 8 hide the goal and types 1 to 7 show
                        // goalTarget. Any other type leaves showGoal false and goalValue -1.
                        switch (goalType) {
                            case 0:
                            case 8:
                                showGoal = false;
                                goalValue = -1;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                showGoal = true;
                                goalValue = goalTarget;
                                break;
                            default:
                                break;
                        }
                    } else if (mode == 0) {
                        switch (byteTable2[kind2]) {
                            case 0:
                                showGoal = false;
                                goalValue = -1;
                                break;
                            case 1:
                            case 3:
                            case 6:
                                showGoal = true;
                                goalValue = goalTarget;
                                break;
                            default:
                                break;
                        }
                    }
                    com.ea.sdk.TextRenderer.loadString(60, lineText);
                    // The capacity starts at 4 for the separators appended below: "|", "||" and
                    // "|" add up to 4 characters.
                    int length = 4 + lineText.a();
                    com.ea.sdk.TextRenderer.loadString(labelId, lineText);
                    length += lineText.a();
                    if (variant == 1 && mode == 1) {
                        com.ea.sdk.TextRenderer.loadString(36, lineText);
                    } else {
                        com.ea.sdk.TextRenderer.loadString(61, lineText);
                    }
                    length += lineText.a();
                    com.ea.sdk.TextRenderer.loadString(goalTextId, lineText);
                    // This suffix must match the one appended in the second pass below. Otherwise
                    // the capacity computed here no longer covers the text written into goal.
                    if (goalTextId == 66 || goalTextId == 76 || goalTextId == 93) {
                        if (goalTextId == 66) {
                            lineText = lineText.concat(com.ea.sdk.TextRenderer.loadString(615, (com.ea.sdk.Text) null));
                        } else {
                            lineText = lineText.concat(com.ea.sdk.TextRenderer.loadString(614, (com.ea.sdk.Text) null));
                        }
                    }
                    length += lineText.a();
                    com.ea.sdk.Text goal = new com.ea.sdk.Text(length, 0);
                    com.ea.sdk.TextRenderer.loadString(60, lineText);
                    goal.append(lineText);
                    goal.append("|");
                    com.ea.sdk.TextRenderer.loadString(labelId, lineText);
                    goal.append(lineText);
                    // In mode 0 the goal text holds only the two opening parts and their
                    // separator.
                    if (mode != 0) {
                        goal.append("||");
                        if (variant == 1 && mode == 1) {
                            com.ea.sdk.TextRenderer.loadString(36, lineText);
                            goal.append(lineText);
                            goal.append("|");
                            if (colorA == 2) {
                                com.ea.sdk.Text countLine = new com.ea.sdk.Text(100, 0);
                                com.ea.sdk.TextRenderer.loadString(goalTextId, countLine);
                                countLine.formatNumber(goalCount);
                                lineText = new com.ea.sdk.Text(countLine.toString());
                            } else {
                                com.ea.sdk.TextRenderer.loadString(goalTextId, lineText);
                            }
                        } else {
                            com.ea.sdk.TextRenderer.loadString(61, lineText);
                            goal.append(lineText);
                            goal.append("|");
                            com.ea.sdk.TextRenderer.loadString(goalTextId, lineText);
                            if (goalTextId == 66 || goalTextId == 76 || goalTextId == 93) {
                                if (goalTextId == 66) {
                                    lineText = lineText.concat(com.ea.sdk.TextRenderer.loadString(615, (com.ea.sdk.Text) null));
                                } else {
                                    lineText = lineText.concat(com.ea.sdk.TextRenderer.loadString(614, (com.ea.sdk.Text) null));
                                }
                            }
                        }
                        goal.append(lineText);
                    }
                    goalText = goal;
                    // The height leaves 32 + 15 + 12 + 40 = 99 pixels for other elements. On a 320
                    // pixel screen the text gets 221.
                    int textHeight = GameCore.screenHeight - 32 - 15 - 12 - 40;
                    goalTiles = GameCore.wrapTextWithIndex(GameCore.screenWidth - 8, textHeight, titleText, goalText, 0, 3, showGoal, goalValue);
                    // isMulti and helpX keep the goal flag and value so that state 15 can rebuild
                    // the summary with the same goal.
                    isMulti = showGoal;
                    helpX = goalValue;
                    break;
                }

            case 3:
                setStage((byte) 1);
                break;

            case 4:
                if (mode == 1) {
                    // Frame 5 is offered in mode 1 only when hasBonusOption is true. Otherwise
                    // selFrame stays -1.
                    if (hasBonusOption()) {
                        selFrame = 5;
                    }
                } else if (mode == 2) {
                    selFrame = 7;
                } else {
                    selFrame = -1;
                }
                selMenu = 2;
                break;

            case 5:
                if ((currentKey & 0x381000) != 0) {
                    selFrame = 5;
                    selMenu = 3;
                    break;
                }
                selFrame = 0;
                selMenu = -1;
                break;

            case 6:
                selFrame = 0;
                selMenu = 1;
                GameCore.stopAudio();
                break;

            case 7:
                pageIndex = 0;
                selFrame = 0;
                selMenu = 1;
                break;

            case 9:
                dirty = true;
                AssetTable.loadFrameSet(7);
                if (mode == 1) {
                    // computeScore must run first, because it fills hintCounts[3], which the next
                    // two lines read.
                    computeScore();
                    // The total is split into sixteenths, so a total of 48000 gives an offset of
                    // -48000 and a step of 3000.
                    bonusOffset = -hintCounts[3];
                    delayStep = hintCounts[3] >> 4;
                    pendingRefresh = 0;
                    GameCore.layoutResults(GameCore.bestScore);
                    GameCore.setStarSlot(colorA, cursorIndex, variant);
                    // Variant 1 never goes through setFlag. It reaches menu 9 only when its flag
                    // for colorA is already set.
                    if (!GameCore.isFlagSet(colorA, variant) && variant != 1) {
                        if (GameCore.setFlag(colorA, cursorIndex, variant)) {
                            GameCore.menuIndex = 9;
                            GameCore.hintLevel = 14;
                            if (variant == 0) {
                                GameCore.menuFocus = 0;
                            } else {
                                GameCore.menuFocus = 2;
                            }
                            GameCore.loadLevelData();
                        } else {
                            if (variant == 0 && GameCore.isFlagSet(colorA, 1) && bonusGiven) {
                                GameCore.menuIndex = 9;
                                GameCore.hintLevel = 14;
                                GameCore.menuFocus = 1;
                                GameCore.loadLevelData();
                            } else {
                                GameCore.hintLevel = 15;
                            }
                        }
                    } else if (variant == 1 && GameCore.isFlagSet(colorA, variant)) {
                        GameCore.menuIndex = 9;
                        GameCore.hintLevel = 14;
                        GameCore.menuFocus = 1;
                        GameCore.loadLevelData();
                    } else {
                        GameCore.hintLevel = 15;
                    }
                } else if (mode == 2) {
                    // The value returned by setPieceBit is kept to look up the next cursorIndex
                    // when the region does not unlock.
                    byte pieceBit = (byte) GameCore.setPieceBit(colorA, cursorIndex);
                    if (GameCore.unlockRegion(colorA, cursorIndex)) {
                        if (GameCore.sumLimits(2) != GameCore.countPieces() || GameCore.hasBadge(2, false)) {
                            GameCore.hintLevel = 15;
                        } else {
                            GameCore.hintLevel = 16;
                            GameCore.menuIndex = 9;
                        }
                    } else {
                        cursorIndex = GameCore.levelLimit(colorA, (int) pieceBit);
                        dirty = false;
                    }
                    computeScore();
                    selFrame = 0;
                    selMenu = dirty ? -1 : 3;
                    bonusOffset = 0;
                    delayStep = 0;
                    short[] testTiles = GameCore.wrapTextWithNumber(GameCore.screenWidth - ((GameCore.screenWidth / 10) << 1), GameCore.screenHeight - 32 - 15 - 70, -1, energy, 0, 0, false, -1);
                    iconTiles = testTiles;
                } else if (mode == 3) {
                    computeScore();
                    bonusOffset = 0;
                    delayStep = 0;
                    pendingRefresh = 0;
                    GameCore.layoutResults(GameCore.bestScore);
                    selFrame = 0;
                    GameCore.hintLevel = 13;
                    GameCore.raiseHintCount(cursorIndex);
                    // cursorIndex advances up to 11. From 11 on, the badge check decides between
                    // hint levels 16 and 17, and 17 leaves no menu.
                    if (cursorIndex < 11) {
                        cursorIndex++;
                        dirty = false;
                    } else if (!GameCore.hasBadge(3, false)) {
                        GameCore.hintLevel = 16;
                        GameCore.menuIndex = 9;
                    } else {
                        GameCore.hintLevel = 17;
                    }
                    selMenu = GameCore.hintLevel == 17 ? -1 : 3;
                } else if (mode == 0) {
                    computeScore();
                    bonusOffset = -hintCounts[3];
                    delayStep = hintCounts[3] >> 4;
                    pendingRefresh = 0;
                    GameCore.layoutResults(GameCore.bestScore);
                    GameCore.hintLevel = 8;
                }
                // Every mode branch ends with a save, including the case where no mode matched.
                GameCore.saveState();
                break;

            case 10:
                stepCounter = 0;
                stageStep = 2;
                // go back to stage 1 while any cell is still moving
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (cells[row][col].isMoving()) {
                            stageStep = 1;
                            break;
                        }
                    }
                    // One moving cell is enough to return to stage 1, so both loops stop at the
                    // first one found.
                    if (stageStep == 1) {
                        break;
                    }
                }
                break;

            case 11:
                stepCounter = 0;
                stageStep = 1;
                break;

            case 12:
                {
                    selFrame = 0;
                    selMenu = 1;
                    int headingId = -1;
                    int bodyId = -1;

                    // Only helpY values 6 to 9 choose texts. Any other value passes -1 for both
                    // ids.
                    switch (helpY) {
                        case 6:
                            headingId = 13;
                            bodyId = 517;
                            break;

                        case 7:
                            headingId = 9;
                            bodyId = 612;
                            break;

                        case 8:
                            headingId = 595;
                            bodyId = 612;
                            break;

                        case 9:
                            headingId = 14;
                            bodyId = 15;
                            break;

                        default:
                            break;
                    }

                    bonusTiles = GameCore.wrapTextWithNumber(GameCore.screenWidth, GameCore.screenHeight >> 1, headingId, bodyId, 0, 3, false, -1);
                    break;
                }

            case 14:
                selFrame = 0;
                selMenu = 1;
                break;

            case 15:
                summaryTiles = GameCore.wrapTextWithNumber(GameCore.screenWidth - 8, 100, 60, labelId, 0, 3, isMulti, helpX);
                selMenu = 1;
                break;

            case 16:
                {
                    selMenu = 1;
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                    com.ea.sdk.Text[] parts;
                    (parts = new com.ea.sdk.Text[2])[0] = new com.ea.sdk.Text();
                    parts[1] = new com.ea.sdk.Text();

                    switch (mode) {
                        case 0:
                            messageId = 594;
                            com.ea.sdk.TextRenderer.loadString(messageId, detailText);
                            detailText = detailText.concat(com.ea.sdk.TextRenderer.loadString(615, (com.ea.sdk.Text) null));
                            break;

                        case 1:
                            messageId = 593;
                            break;

                        case 2:
                            messageId = 591;
                            break;

                        case 3:
                            messageId = 592;
                            com.ea.sdk.TextRenderer.loadString(messageId, detailText);
                            detailText = detailText.concat(com.ea.sdk.TextRenderer.loadString(615, (com.ea.sdk.Text) null));
                            break;

                        default:
                            messageId = 59;
                            break;
                    }

                    // Modes 0 and 3 have already appended only text 615 above. Every other mode,
                    // the default included, fills both parts, with 614 first and then 615.
                    if (mode != 3 && mode != 0) {
                        com.ea.sdk.TextRenderer.loadString(messageId, detailText);
                        com.ea.sdk.TextRenderer.loadString(614, parts[0]);
                        com.ea.sdk.TextRenderer.loadString(615, parts[1]);
                        detailText = detailText.format(parts);
                    }

                    infoTiles = GameCore.wrapTextWithIndex(Loadable.boxWidth, (GameCore.screenHeight >> 1) - (com.ea.sdk.TextRenderer.getFontHeight() << 1), null, detailText, 0, 3, false, -1);
                    break;
                }

            case 17:
                if (hintX != 0) {
                    if (hintX == 1) {
                        selFrame = 0;
                        selMenu = 1;
                        break;
                    }

                    if (hintX == 2) {
                        selFrame = 0;
                        selMenu = 1;
                        break;
                    }

                    if (hintX == 3) {
                        selFrame = 0;
                        selMenu = 1;
                    }
                }
                break;

            case 18:
                AssetTable.loadFrameSet(88);
                boardCenter = scanTiles((int) mode, (int) variant, (int) colorA, (int) cursorIndex);
                bonusTiles = GameCore.wrapTextWithNumber(GameCore.screenWidth - 8, Loadable.storyPanelHeight, 431, boardCenter, 0, 3, false, -1);
                // Only modes 2 and 3 choose a frame set. In modes 0 and 1, or with colorA outside
                // 0 to 4, cursorX keeps its previous value and that set is loaded.
                if (mode == 3) {
                    cursorX = 25;
                } else if (mode == 2) {
                    if (colorA == 0) {
                        cursorX = 20;
                    } else if (colorA == 1) {
                        cursorX = 21;
                    } else if (colorA == 2) {
                        cursorX = 22;
                    } else if (colorA == 3) {
                        cursorX = 23;
                    } else if (colorA == 4) {
                        cursorX = 24;
                    }
                }
                AssetTable.loadFrameSet(cursorX);
                selFrame = 0;
                selMenu = -1;
                break;

            case 19:
                selFrame = 0;
                selMenu = 1;
                break;

            default:
                break;
        }

        // state is overwritten only after both switches, so the cleanup switch above always sees
        // the state being left.
        state = newState;
        GameCore.setSelection((byte) selFrame, (byte) selMenu);
    }

    /**
     * Fills hintCounts for the results panel, where -1 marks a row that is not shown. It also
     * updates bonusCounts and the progress records, then sizes panelHeight from the rows that
     * remain.
     */
    private void computeScore() {

        // Every row is cleared first, so rows left from an earlier result do not count toward the
        // panel height.
        for (int i = 0; i < hintCounts.length; i++) {
            hintCounts[i] = -1;
        }

        if (hasFlag(cellFlags, 2)) {
            hintCounts[4] = hits;
        }
        if (hasFlag(cellFlags, 64)) {
            // bankIndex 18 maps to entry 0 and each further 4 to the next entry, so 26 gives 2.
            // Values below 18 give a negative index.
            int cmi = (bankIndex - 18) >> 2;
            int matched = bonusValues[cmi];
            hintCounts[5] = matched;
        }
        if (hasFlag(cellFlags, 8) && !hasFlag(cellFlags, 512)) {
            hintCounts[6] = bestMoves;
            bonusCounts[1] = bestMoves;
        }

        if (hasFlag(cellFlags, 4)) {
            int var = 0;
            if (cellFlags == 2) {
                var = 486;
            } else if (cellFlags == 3) {
                var = 487;
            } else {
                var = 488;
            }

            hintCounts[7] = var;
        }

        if (hasFlag(cellFlags, 4)) {
            hintCounts[8] = blueCount - countB;
        }

        if (hasFlag(cellFlags, 32)) {
            hintCounts[9] = blankCount;
        }

        // Mode 2 leaves the score rows at -1.
        if (mode != 2) {
            if (hasFlag(cellFlags, 4)) {
                // With flag 4 the score is 5000 for each point of blueCount minus countB, so a
                // difference of 3 gives 15000.
                hintCounts[0] = (blueCount - countB) * 5000;
            } else {
                hintCounts[0] = baseScore;
            }
            bonusCounts[6] = hintCounts[0];
        }

        if (mode == 1 || mode == 0) {
            // The seconds are truncated before multiplying. A difference of 42750 ms gives 42 s,
            // worth 4200.
            int cm = (int) ((timeLimit - elapsedTime) / 1000L * 100L);
            hintCounts[1] = cm;
            int bonusNoInfo = 0;
            // The 15000 bonus applies only in mode 1 with the bonus option and only when noHint is
            // false. Its row is shown whenever the option exists, even at 0.
            if (hasBonusOption() && mode == 1) {
                bonusNoInfo = noHint ? 0 : 15000;
                hintCounts[2] = bonusNoInfo;
            }
            // This total feeds the star count below and, through case 9 of applyState, the results
            // animation.
            hintCounts[3] =
                    hintCounts[0] + hintCounts[1] + bonusNoInfo;
            bonusCounts[6] = hintCounts[3];
            bonusCounts[2] = (int) (elapsedTime / 1000L);
            bonusCounts[7] = (int) (timeLimit / 1000L - elapsedTime / 1000L);
        }

        if (mode == 1 && !hasFlag(cellFlags, 4) && hasBonusOption()) {
            hintCounts[10] = boardOffsetY;
        }

        if (!hasFlag(cellFlags, 516)) {
            bonusCounts[0] = flashA;
        }

        if (mode == 1 || mode == 0) {
            // One star per full 20000 points, at most 5. A total of 65000 gives 3 stars and 130000
            // gives 5.
            short stars = (short) (hintCounts[3] / 20000 > 5 ? 5
                    : hintCounts[3] / 20000);
            if (mode == 1) {
                GameCore.startAdventure(colorA, cursorIndex, variant, stars);
                GameCore.setProgress(boardOffsetY);
            } else {
                GameCore.bestScore = stars;
            }
        } else if (mode == 3) {
            bonusCounts[8] = (int) (elapsedMillis / 1000L);
            bonusCounts[9] = (int) (elapsedMillis / 1000L);

            // The time reads as mm:ss with both fields zero-padded, and minutes are not capped:
            // 125 s gives "02:05". A negative time is shown as 00:00.
            int tt = Math.max(0, (int) (elapsedMillis / 1000L));
            int minute = tt / 60;
            int second = tt % 60;
            StringBuffer buf = new StringBuffer();

            if (minute < 10) {
                buf.append('0');
            }

            buf.append(minute);
            buf.append(':');

            if (second < 10) {
                buf.append('0');
            }

            buf.append(second);
            timeText = new com.ea.sdk.Text(buf.toString());

            // Each started minute costs one of 5 points. 1 to 60 s gives 5 and 61 to 120 s gives
            // 4. At 0 s Java division truncates toward zero, so the result is 5. From 301 s on the
            // result is 0.
            short st = (short) (5 - (int) ((elapsedMillis / 1000L - 1L) / 60L));
            if (st < 1) {
                st = 0;
            }
            GameCore.recordStageScore((int) cursorIndex, st);
        } else if (mode == 2) {
            int gotCircles = 0;

            // Counts the set piece bits over colorA 0 to 4, each limited by its levelLimit.
            for (int i = 0; i < 5; i++) {

                int levelCount = GameCore.levelLimit(i, 2);
                for (int j = 0; j < levelCount; j++) {
                    if (GameCore.hasPieceBit(i, j)) {
                        ++gotCircles;
                    }
                }
            }

            bonusCounts[10] = gotCircles;
        }

        // Mode 0 never merges its bonusCounts into the best values.
        if (mode != 0) {
            GameCore.mergeBest(bonusCounts);
        }

        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        int panelPadding = 8;
        int rowGap = 1;
        int baseHeight = panelPadding;
        // The height is 8 + (c + 3) * 2 + 24 plus c + 1 for each shown row, where c is
        // com.ea.sdk.TextRenderer.getFontHeight(). Mode 3 adds one extra row. With c = 12 and four shown rows this gives
        // 62 + 4 * 13 = 114.
        baseHeight += (com.ea.sdk.TextRenderer.getFontHeight() + 3) << 1;
        baseHeight += 24;
        int perRowHeight = com.ea.sdk.TextRenderer.getFontHeight() + rowGap;

        int extraRowHeight = 0;
        if (mode == 3) {
            extraRowHeight = perRowHeight;
        }
        int totalHeight = baseHeight + extraRowHeight;

        int dCount = hintCounts.length;

        for (int ci = 0; ci < dCount; ++ci) {
            if (hintCounts[ci] != -1) {
                totalHeight += perRowHeight;
            }
        }

        panelHeight = totalHeight;

    }

    /**
     * Moves the play phase to newState. Leaving phase 2 or 4 for phase 3 can trigger the action
     * animation and gauge. Entering a phase runs its setup.
     */
    private void changeState(int newState) {
        switch (currentState) {
            case 2:
                if (newState == 3) {
                    if (testFlag(cellFlags, 8192)) {
                        // From phase 2, the action runs only with flag 8192 and moveType 0 or 2.
                        // actionKind -1 or 2 sets gauge 0 and actionKind 1 sets gauge 3.
                        if (moveType == 0 || moveType == 2) {

                            if (actionKind == -1 || actionKind == 2) {
                                tickPopupTimer();
                                actionTriggered = true;

                                fontImage.play(AssetTable.frameSets[15], 0, false, false, false);
                                setGaugeAction((byte) 0);
                            } else if (actionKind == 1) {
                                tickPopupTimer();
                                fontImage.play(AssetTable.frameSets[15], 0, false, false, false);
                                actionTriggered = true;
                                setGaugeAction((byte) 3);
                            }

                            // In mode 3 each action adds 4500 ms to the deadline, capped at
                            // timeLimit. bonusTime grows by the full 4500 with no cap.
                            if (mode == 3 && actionTriggered) {
                                deadline += 4500L;
                                bonusTime += 4500L;
                                if (deadline > timeLimit) {
                                    deadline = timeLimit;
                                }

                            }
                        }

                    }
                    // moveType is reset to -1 only on the change from phase 2 to phase 3.
                    moveType = -1;
                }
                break;
            case 4:

                if (difficulty == 0 && newState == 3) {
                    // A pending gameOver is consumed here. It is cleared, and that change to phase
                    // 3 triggers no action.
                    if (gameOver || !testFlag(cellFlags, 8192)) {
                        gameOver = false;

                        break;
                    }

                    if (actionKind == -1 || actionKind == 2) {
                        tickPopupTimer();
                        fontImage.play(AssetTable.frameSets[15], 0, false, false, false);

                        actionTriggered = true;
                        setGaugeAction((byte) 0);
                    } else if (actionKind == 0) {
                        tickPopupTimer();

                        actionTriggered = true;
                        fontImage.play(AssetTable.frameSets[15], 0, false, false, false);

                    } else if (actionKind == 1) {
                        tickPopupTimer();

                        actionTriggered = true;
                        fontImage.play(AssetTable.frameSets[15], 0, false, false, false);
                        setGaugeAction((byte) 3);
                    } else if (actionKind == 3) {
                        tickPopupTimer();

                        fontImage.play(AssetTable.frameSets[15], 0, false, false, false);
                        actionTriggered = true;
                    }

                    if (mode == 3 && actionTriggered) {
                        deadline += 4500L;
                        bonusTime += 4500L;
                        if (deadline > timeLimit) {
                            deadline = timeLimit;
                        }

                    }
                }
                break;
            default:
                break;
        }

        // Any change clears paused. Only a change to phase 3 also fires the action with gauge 3,
        // after any action started above.
        if (paused) {
            if (newState == 3) {
                tickPopupTimer();

                actionTriggered = true;
                fontImage.play(AssetTable.frameSets[15], 0, false, false, false);

                setGaugeAction((byte) 3);
            }
            paused = false;
        }

        // The old phase is kept before overwriting, because phase 1 checks whether it was entered
        // from phase 2.
        int prevState = currentState;
        currentState = newState;

        switch (newState) {
            case 1:
                endState = -1;
                if (!active && !bonusMode) {
                    setBusy(true);
                }

                // Sprites are rebuilt only in bonus mode, while bonusTimer is under 30000, and
                // never when coming from phase 2.
                if (bonusMode && bonusTimer < 30000L && prevState != 2) {
                    clearSprites();
                    spawnSprites();
                }
                markCell(selRow, selCol);
                break;

            case 2:

                if (moveType == 0 || moveType == 2) {
                    setBusy(false);
                }

                break;

            case 3:
                // A chain of 2 adds nothing, a chain of 5 adds 15, and a chain below 2 subtracts.
                // The result is never below 0.
                bonusBase += (chain - 2) * 5;
                if (bonusBase < 0) {
                    bonusBase = 0;
                }
                break;
            case 6:

                clearSprites();
                break;

            case 0:
                delay = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Sets the board stage. stepCounter restarts from 0 on every change.
     */
    private void setStage(byte newStage) {
        stageStep = newStage;
        stepCounter = 0;

        switch (stageStep) {
            case 1:

                for (int tr = 0; tr < rows; tr++) {
                    for (int tc = 0; tc < cols; tc++) {

                        // Stage 1 resets every cell to stage -1 and resets diagonal to 0.
                        cells[tr][tc].setStage(-1);

                    }
                }
                diagonal = 0;
                break;

            case 9:
                setScreenState(5);
                // lastKey is cleared to -1 whenever stage 9 or stage 8 switches the screen state.
                lastKey = -1;
                break;
            case 4:

                // Modes 2 and 3 start elapsedTime at 0. Modes 0 and 1 start it at timeLimit.
                if (mode == 2 || mode == 3) {
                    elapsedTime = 0L;
                } else {
                    elapsedTime = timeLimit;
                }
                break;

            case 5:
                GameCore.selectLevel((short) 2, 1);

                stepCounter = 0;
                for (int tr = 0; tr < rows; tr++) {
                    for (int tc = 0; tc < cols; tc++) {

                        cells[tr][tc].motion.setFrame(-1);
                    }
                }
                break;

            case 6:

                break;

            case 7:

                break;
            case 8:
                setScreenState(4);
                lastKey = -1;
                break;

            default:
                break;
        }
    }

}
