/*
 * Runs the motion of one cell's gem as a stage machine: -1 is empty, 0 idle, and the other stages
 * are moves (hops, bounces, a jump, a fall, dropping in and falling out) or timed sequences that
 * end by returning to 0 or -1. setAction picks frame set 45 + action, and setStage resets the
 * offsets and starts the stage's sequence. advance, called once per frame, ticks the primary timer
 * and moves the offsets, and draw renders at the base cell plus those offsets. Clears and falls
 * can queue BattleEffects at the front of GameCanvas's list and, for action 7, award experience.
 */
package unnamed;

/**
 * Drives the gem of a single board cell (the {@code motion} of each GameCanvas cell)—hopping,
 * jumping, and attack arcs.
 */
public final class Animator {

    /**
     * Action -1 means the cell has no gem; draw and playPrimary skip such a cell.
     */
    private byte action = -1;
    private int stage = -1;

    /**
     * In stages 3 to 7 offsetX and offsetY are pixel offsets from the base cell position; in
     * stages 8 and 9 they hold absolute screen coordinates, which is why setStage copies baseX
     * into offsetX there.
     */
    private int baseX;
    private int baseY;
    private int offsetX;
    private int offsetY;
    private int animId;
    private int frameIndex;
    /**
     * Directions 1 and 2 move in the negative direction and the others in the positive one; 1 and
     * 4 move along Y, the rest along X.
     */
    private byte direction;
    private boolean skipEffects;
    private boolean secondaryVisible;
    private boolean looping;
    /**
     * Set to 1 once a jump is under way; while it is 0, drawing a stage-5 gem lifts it a full
     * cell.
     */
    private byte phase;

    private Sequencer primaryTimer;
    private Sequencer secondaryTimer;

    /**
     * Each entry is a percentage of the 22-pixel cell, applied with integer division that
     * truncates toward zero: 110 gives 24 pixels and -5 gives -1. advance increments frameIndex
     * before reading, so hops and bounces start from entry 1.
     */
    private static byte[] bounceTable = {0,
        -5, -10, 30, 65, 95, 110, 70, 35, 5, -10, 0};
    private static byte[] hopTable = {105, 110, 70, 35};
    private static byte[] jumpTable = {100, -25, 0, -10, 0};

    public Animator() {
        secondaryTimer = new Sequencer();
        primaryTimer = new Sequencer();
        skipEffects = false;
        secondaryVisible = false;
        looping = false;
    }

    public final void placeAt(int row, int col) {
        baseX = GameCanvas.boardOriginX + col * 22;
        baseY = GameCanvas.boardOriginY + row * 22;
    }

    public final void setActionAndStage(byte id, int newStage) {
        setAction(id);
        setStage(newStage);
    }

    public final void setOverlayVisible(boolean visible) {
        secondaryVisible = visible;
    }

    public final void setSkipEffects(boolean skip) {
        skipEffects = skip;
    }

    /**
     * Plays sequence 2 of the current frame set. An action with flag 32 loops it and keeps the
     * current frame when sequence 2 is already selected; any other action restarts it and plays it
     * once, after which advance clears looping and draw returns to still frame 0.
     */
    public final void startLoop(boolean resetFrame) {
        looping = true;
        if (looping && animId != -1 && action != -1) {
            boolean loop = false;
            boolean reset = true;

            if (GameCanvas.hasAnyIntFlag(action, 32)) {
                loop = true;
                reset = false;
            }

            primaryTimer.play(
                    AssetTable.frameSets[animId],
                    2,
                    reset, loop, false);
        }
    }

    /**
     * A real action maps straight to frame set 45 + action (action 7 uses set 52) without changing
     * stage; -1 clears the frame set and empties the cell through setStage(-1).
     */
    public final void setAction(byte id) {
        action = id;
        if (action == -1) {
            animId = -1;
            setStage(-1);
        } else {
            animId = action + 45;
        }
    }

    public final void setDirection(byte dir) {
        direction = dir;
    }

    /**
     * Lifts the gem three cells (66 pixels) and marks the jump under way; it has to follow
     * setStage(5), because setStage zeroes offsetY.
     */
    public final void beginJump(int velocity) {
        phase = 1;
        offsetY = -66;
    }

    public final int getStage() {
        return stage;
    }

    public final byte getAction() {
        return action;
    }

    public final boolean isPrimaryActive() {
        return primaryTimer.isActive();
    }

    /**
     * Every stage change resets frameIndex and both offsets; leaving stage 0 stops the idle loop
     * and moving to -1 clears skipEffects. Stages 3 and 4 start no sequence, their motion coming
     * entirely from advance.
     */
    public final void setStage(int newStage) {
        frameIndex = 0;
        offsetY = 0;
        offsetX = 0;
        stage = newStage;

        if (newStage != 0) {
            looping = false;
        }

        if (newStage == -1) {
            skipEffects = false;
        }

        switch (stage) {
            case 0:
                if (GameCanvas.hasAnyIntFlag(action, 32)) {
                    startLoop(true);
                }
                break;

            case 1:
                playPrimary(1, true);
                break;

            case 2:
                playPrimary(0, true);
                break;

            case 5:
                animId = 45 + action;
                break;

            case 6:
                if (GameCanvas.hasAnyIntFlag(action, 32)) {
                    secondaryTimer.play(
                            AssetTable.frameSets[79],
                            0, true, false, false);
                }
                playPrimary(6, false);
                break;

            case 7:
                if (action == 7) {
                    playPrimary(5, false);
                }
                secondaryTimer.play(
                        AssetTable.frameSets[42],
                        0, true, false, false);
                break;

            case 8:
                // Drop-in: the gem starts in its own column, 22 pixels above screen y 0, and
                // advance moves it down to baseY.
                offsetY = -22;
                offsetX = baseX;
                break;

            case 9:
                offsetX = baseX;
                offsetY = baseY;
                break;

            case 10:
                animId = 45 + action;
                playPrimary(3, false);
                break;

            case 11:
                animId = 45 + action;
                playPrimary(4, false);
                break;
        }
    }

    private void playPrimary(int seqIndex, boolean loop) {
        // The second argument is passed as the loop flag, so true makes the animation cycle instead
        // of stopping; stages 1 and 2 cycle, the rest play once.
        if (seqIndex != -1 && action != -1) {
            primaryTimer.play(
                    AssetTable.frameSets[animId],
                    seqIndex,
                    true, loop, false);
        }
    }

    /**
     * Stages 1, 2, 10 and 11 only need the primary tick at the top and never end here, so another
     * setStage call has to move them on.
     */
    public final void advance() {
        primaryTimer.tick();
        switch (stage) {
            case 0:
                if (action != -1 && looping && !primaryTimer.isActive()) {
                    looping = false;
                }
                return;

            case 1:
                return;

            case 2:
                return;

            case 3: {
                frameIndex++;
                if (frameIndex >= hopTable.length) {
                    frameIndex = 0;
                    setStage(0);
                    return;
                }
                int dir = (direction == 1 || direction == 2) ? -1 : 1;
                if (direction == 1 || direction == 4) {
                    // Hop trace for direction 3: the first three calls set offsetX to 24, 15 and 7
                    // pixels (110, 70 and 35 percent), and the fourth returns to stage 0, where
                    // setStage clears the offset.
                    offsetY = (22 * hopTable[frameIndex] / 100) * dir;
                } else {
                    offsetX = (22 * hopTable[frameIndex] / 100) * dir;
                }
                return;
            }

            case 4: {
                frameIndex++;
                if (frameIndex >= bounceTable.length) {
                    frameIndex = 0;
                    setStage(0);
                    return;
                }
                int dir = (direction == 1 || direction == 2) ? -1 : 1;
                if (direction == 1 || direction == 4) {
                    // For direction 4 the offset runs -1, -2, 6, 14, 20, 24, 15, 7, 1, -2 and 0
                    // over eleven calls, and the twelfth returns to stage 0.
                    offsetY = (22 * bounceTable[frameIndex] / 100) * dir;
                } else {
                    offsetX = (22 * bounceTable[frameIndex] / 100) * dir;
                }
                return;
            }

            case 5:
                frameIndex++;
                if (frameIndex >= jumpTable.length) {
                    phase = 0;
                    offsetY = 0;
                    frameIndex = 0;
                    setStage(0);
                    return;
                }
                
                // While the gem is more than a cell above its place it rises 22 pixels per call
                // and frameIndex is held at 1; after beginJump the offset goes from -66 to -44,
                // -22, then the table gives 0, -2 and 0, and the next call lands in stage 0.
                if (offsetY + 22 * jumpTable[0] / 100 < 22 * jumpTable[2] / 100) {
                    phase = 1;
                    offsetY += 22 * jumpTable[0] / 100;
                    frameIndex = 1;
                } else {
                    phase = 1;
                    offsetY = 22 * jumpTable[frameIndex] / 100;
                }
                return;

            case 6:
                frameIndex++;
                
                // Gems with flag 32 wait for the set-79 sequence started in setStage to stop, then
                // hand over to a kind-3 effect using set 80 at the gem's spot and empty the cell.
                if (GameCanvas.hasAnyIntFlag(action, 32)) {
                    secondaryTimer.tick();
                    if (!secondaryTimer.isActive()) {
                        BattleEffect fx = new BattleEffect();
                        fx.init(3, 80, baseX, baseY + offsetY, 0, 0, action);
                        GameCanvas.linkFirst(fx);
                        setStage(-1);
                    }
                } else {
                    if (primaryTimer.getFrame() > 0 || offsetY > 0) {
                        // Otherwise the gem falls faster each frame once it has started, adding
                        // (offset + 22) / 5: from 0 the offset goes 4, 9, 15, 22, until the gem
                        // passes the screen bottom and the cell empties.
                        offsetY += (offsetY + 22) / 5;
                    }
                    if (baseY + offsetY > GameCore.screenHeight) {
                        setStage(-1);
                    }
                }
                return;

            case 7: {
                frameIndex++;
                
                // For action 7 the clear lasts while its primary sequence still runs; other
                // actions wait only for the set-42 sequence on the secondary timer.
                boolean done = false;
                if (action == 7) {
                    done = primaryTimer.isActive();
                }

                // On the third advance of a clear, actions 5 and 17 each queue one effect, kinds 1
                // and 12, using the gem's own frame set, unless skipEffects is set.
                if (!skipEffects && frameIndex == 3 && action == 5) {
                    BattleEffect fx = new BattleEffect();
                    fx.init(1, animId, baseX, baseY, 0, 0, 0);
                    GameCanvas.linkFirst(fx);
                }

                if (!skipEffects && frameIndex == 3 && action == 17) {
                    BattleEffect fx = new BattleEffect();
                    fx.init(12, animId, baseX, baseY, 0, 0, 0);
                    GameCanvas.linkFirst(fx);
                }

                secondaryTimer.tick();
                // The cell stays in stage 7 until both waits end, so the bonus check and
                // setStage(-1) below run once, on that call.
                if (done || secondaryTimer.isActive()) {
                    return;
                }

                GameCanvas ac = GameCore.getAdventure();

                // Only action 7 starts the bonus, and not in mode 2.
                if (!skipEffects && ac.getMode() != 2 && action == 7) {
                    ac.addExperience();
                    BattleEffect fx = new BattleEffect();
                    fx.init(2, animId, Loadable.xpIconX, 4, 0, 0, 0);
                    GameCanvas.linkFirst(fx);
                }

                setStage(-1);
                return;
            }

            case 8:
                if (offsetY + 11 < baseY) {
                    // Each step adds a random 11 to 54 pixels (the absolute remainder of nextInt
                    // by 44 is 0 to 43), clamped at baseY; once offsetY is within 11 pixels of
                    // baseY the gem snaps into its cell at stage 0.
                    offsetY += Math.abs(GameCore.random.nextInt() % 44) + 11;
                    if (offsetY > baseY) {
                        offsetY = baseY;
                    }
                } else {
                    offsetX = offsetY = 0;
                    setStage(0);
                }
                return;

            case 9:
                // Falls 30 pixels per call from its own row until offsetY reaches the screen
                // height, then empties the cell.
                if (offsetY < GameCore.screenHeight) {
                    offsetY += 30;
                } else {
                    offsetX = offsetY = 0;
                    setStage(-1);
                }
                return;

            case 10:
                return;

            case 11:
                return;
        }
    }

    /**
     * Nothing is drawn for an empty cell or when hidden is true, and a stage with no case, such as
     * -1, draws nothing either.
     */
    public final void draw(boolean hidden) {
        if (action == -1) {
            return;
        }

        if (hidden) {
            return;
        }

        FrameSet fs = AssetTable.frameSets[animId];

        switch (stage) {
            case 0:
                if (looping) {
                    primaryTimer.drawFrame(baseX, baseY, 0);
                } else {
                    fs.drawFrame(0, baseX, baseY, 0);
                }

                // The overlay, frame 0 of set 35, is drawn over the idle gem only after
                // setOverlayVisible(true).
                if (secondaryVisible) {
                    fs = AssetTable.frameSets[35];
                    fs.drawFrame(0, baseX, baseY, 0);
                }
                return;

            case 1:
                primaryTimer.drawFrame(baseX, baseY, 0);
                return;

            case 2:
                primaryTimer.drawFrame(baseX, baseY, 0);
                return;

            case 3:
                fs.drawFrame(0, baseX + offsetX, baseY + offsetY, 0);
                return;

            case 4:
                fs.drawFrame(0, baseX + offsetX, baseY + offsetY, 0);
                return;

            case 5:
                // Before the first advance of a jump phase is 0, and the gem is drawn a full cell
                // (22 pixels) up; this also assigns offsetY.
                if (phase == 0) {
                    offsetY = -(22 * jumpTable[0]) / 100;
                }
                fs.drawFrame(0, baseX + offsetX, baseY + offsetY, 0);
                return;

            case 6:
                if (GameCanvas.hasAnyIntFlag(action, 32)) {
                    secondaryTimer.drawFrame(baseX, baseY, 0);
                    primaryTimer.drawFrame(baseX, baseY, 0);
                } else {
                    primaryTimer.drawFrame(baseX, baseY + offsetY, 0);
                }
                return;

            case 7:
                if (action == 7) {
                    primaryTimer.drawFrame(baseX, baseY, 0);
                } else if (frameIndex < 3) {
                    fs.drawFrame(0, baseX, baseY, 0);
                }
                secondaryTimer.drawFrame(baseX, baseY, 0);
                return;

            case 8:
                // Stages 8 and 9 draw at the offsets alone, as absolute positions.
                fs.drawFrame(0, offsetX, offsetY, 0);
                return;

            case 9:
                fs.drawFrame(0, offsetX, offsetY, 0);
                return;

            case 10:
            case 11:
                primaryTimer.drawFrame(baseX, baseY, 0);
                return;
        }
    }
}
