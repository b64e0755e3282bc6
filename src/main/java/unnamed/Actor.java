/*
 * Keeps one board cell's type byte (action) and a draw stage, and plays the matching frame-set
 * sequence on its own Sequencer while an Animator (motion) moves the gem itself. Callers call
 * update once per frame and then draw. update ticks the timer and, when a timed stage runs out,
 * moves stage 1 back to 0, stage 3 to -1 (hidden), and stage 2 to 0 after choosing the next
 * action. setStage reads action, the turn and the pending flags to choose animId and the sequence,
 * so the action should be set before the stage. The flag queries test action through
 * GameCanvas.hasAllByteFlags.
 */
package unnamed;

/**
 * Controls a board cell's idle, hurt, and attack animations.
 */
public class Actor {

    /** Draw X position in pixels. */
    public int drawX;

    /** Draw Y position in pixels. */
    public int drawY;

    /** Frame-set index (AssetTable.frameSets[animId]); -1 = none. */
    public int animId;

    /** Timer that drives the current animation phase. */
    Sequencer timer;

    /** Draw stage for this frame; -1 means hidden. */
    public int stage;

    /** Pending special attack flag. */
    public boolean special;

    /** Pending alternate attack flag. */
    public boolean alternate;

    /** The cell's type, an index into GameCanvas.cellTypeFlags. */
    public byte action;

    /** The action held before the last run-out finished. */
    public byte previousAction;

    /** State machine for this actor's movement and attack sequence. */
    public Animator motion;

    /**
     * Set by playHurt and cleared when the timer stops in stage 0 or when any non-zero stage is
     * set; while it is set, stage 0 draws the running timer frame instead of the idle frame.
     */
    private boolean finishing;

    /**
     * placeAt runs after motion is created because it also positions the Animator. The Sequencer
     * is created only after setStage(0), which never touches it because stage 0 starts no
     * sequence.
     */
    public Actor(int row, int col) {
        stage = -1;
        motion = new Animator();
        placeAt(row, col);
        setStage(0);
        timer = new Sequencer();
        special = false;
        alternate = false;
        finishing = false;
    }

    private void placeAt(int row, int col) {
        // Each grid cell is 22 pixels from the board origin; row 2, col 3 gives (boardOriginX + 66,
        // boardOriginY + 44).
        drawX = (GameCanvas.boardOriginX + col * 22);
        drawY = (GameCanvas.boardOriginY + row * 22);
        // Keeps the Animator's base position on the same cell as the Actor.
        motion.placeAt(row, col);
    }

    /**
     * Replaces the Animator and returns to stage 0 at the new cell, but keeps the timer, action,
     * previousAction and the special, alternate and finishing flags; stage is assigned directly
     * and setStage(0) does not clear finishing.
     */
    public final void reset(int row, int col) {
        stage = -1;
        motion = new Animator();
        placeAt(row, col);
        setStage(0);
    }

    public final void setAction(byte id) {
        action = id;
    }

    public final byte getAction() {
        return action;
    }

    /**
     * Restarts the Animator in stage 0 with the new action, so any hop, jump or clear in progress
     * is dropped and its offsets reset.
     */
    public final void setMotionAction(byte id) {
        motion.setActionAndStage(id, 0);
    }

    public final byte getMotionAction() {
        return motion.getAction();
    }

    public final void update() {
        // The timer ticks before the stage checks, even while hidden, so a sequence started
        // earlier keeps running.
        timer.tick();

        switch (stage) {
            case -1:
                return;

            case 0:
                // Clears finishing once a hurt sequence from playHurt has run out, so draw goes
                // back to the idle frame.
                if (finishing && !timer.isActive()) {
                    finishing = false;
                }
                return;

            case 1:
                if (!timer.isActive()) {
                    setStage(0);
                }
                return;

            case 2:
                // Once the attack animation ends, the next action is picked: 2 and 3 become 0 and
                // 5 becomes 4. Otherwise a pending special or alternate is consumed. Without
                // either, the action becomes 7 during the second player's turn, 6 otherwise.
                if (!timer.isActive()) {
                    previousAction = action;

                    if (action == 3 || action == 2) {
                        action = 0;
                    } else if (action == 5) {
                        action = 4;
                    } else if (special) {
                        action = 5;
                        special = false;
                    } else if (alternate) {
                        action = 0;
                        alternate = false;
                    } else if (GameCanvas.secondPlayerTurn) {
                        action = 7;
                    } else {
                        action = 6;
                    }
                    setStage(0);
                }
                return;

            case 3:
                if (!timer.isActive()) {
                    setStage(-1);
                }
                return;
        }
    }

    /**
     * An empty cell (action -1) can always act. Otherwise the cell must be in stage 0, and when
     * action has flag 1 its Animator must also be outside stages 6 and 7; for example such a cell
     * idling at stage 0 whose gem is in motion stage 7 returns false.
     */
    public final boolean canAct() {
        if (action == -1) {
            return true;
        }

        return GameCanvas.hasAllByteFlags(action, 1)
                ? (stage == 0
                    && motion.getStage() != 7
                    && motion.getStage() != 6)
                : stage == 0;
    }

    /**
     * For a non-empty action isFree and isBlocked return the same value, true when flag 2 is
     * missing; they differ only for an empty cell, which is free but not blocked.
     */
    public final boolean isFree() {
        return action == -1 || !GameCanvas.hasAllByteFlags(action, 2);
    }

    public final boolean isBlocked() {
        return action != -1 && !GameCanvas.hasAllByteFlags(action, 2);
    }

    public final boolean isGrounded() {
        return GameCanvas.hasAllByteFlags(action, 2);
    }

    public final int getStage() {
        return stage;
    }

    /**
     * Starts a one-shot hurt sequence without changing stage and sets finishing, so a stage-0 cell
     * draws it until update sees the timer stop. Actions 3, 6 and 7 choose frame sets 36, 37 and
     * 39; any other action plays sequence 0 of whatever animId last held.
     */
    public final void playHurt(boolean faceLeft) {
        finishing = true;
        int seqIndex = 0;

        switch (action) {
            case 3:
                animId = 36;
                seqIndex = 3;
                break;

            case 6:
                animId = 37;
                seqIndex = 4;
                break;

            case 7:
                animId = 39;
                seqIndex = 4;
                break;
        }

        timer.play(AssetTable.frameSets[animId], seqIndex, true, false, false);
    }

    /**
     * Stages -1 and 0 leave seqIndex at -1, so no sequence starts: -1 also clears animId and 0
     * leaves the timer as it was. In stages 1 to 3 the action, and in stage 2 also the turn and
     * alternate, selects the set and sequence, played once from its first frame; for example stage
     * 2 with action 6 on the first player's turn and alternate set plays set 37, sequence 5.
     */
    public final void setStage(int newStage) {
        stage = newStage;

        // Only stage 0 draws through finishing, so any other stage ends a pending hurt display.
        if (newStage != 0) {
            finishing = false;
        }

        int seqIndex = -1;

        switch (stage) {
            case -1:
                animId = -1;
                break;

            case 0:
                break;

            case 1:
                switch (action) {
                    case 1:
                        animId = 40;
                        seqIndex = 0;
                        break;

                    case 3:
                        animId = 36;
                        seqIndex = 0;
                        break;

                    case 5:
                        animId = 38;
                        seqIndex = 0;
                        break;

                    default:
                        animId = 34;
                        seqIndex = 0;
                        break;
                }
                break;

            case 2:
                switch (action) {
                    case 1:
                        animId = 40;
                        seqIndex = 1;
                        break;

                    case 2:
                        animId = 35;
                        seqIndex = 0;
                        break;

                    case 3:
                        animId = 36;
                        seqIndex = 1;
                        break;

                    case 5:
                        animId = 38;
                        seqIndex = 1;
                        break;

                    case 6:
                        if (GameCanvas.secondPlayerTurn) {
                            animId = 39;
                            seqIndex = 1;
                        } else if (alternate) {
                            animId = 37;
                            seqIndex = 5;
                        } else {
                            animId = 37;
                            seqIndex = 2;
                        }
                        break;

                    case 7:
                        if (GameCanvas.secondPlayerTurn) {
                            animId = 39;
                            seqIndex = 2;
                        } else {
                            animId = 39;
                            seqIndex = 5;
                        }
                        break;

                    default:
                        if (GameCanvas.secondPlayerTurn) {
                            animId = 39;
                        } else if (alternate) {
                            // With alternate pending on the first player's turn an unlisted action
                            // skips its attack: the nested call sets stage 0 and plays nothing,
                            // alternate is consumed, and seqIndex stays -1 so this call starts
                            // nothing either.
                            setStage(0);
                            alternate = false;
                            break;
                        } else {
                            animId = 37;
                        }
                        seqIndex = 0;
                        break;
                }
                break;

            case 3:
                switch (action) {
                    case 1:
                        animId = 40;
                        seqIndex = 2;
                        break;

                    case 2:
                        animId = 35;
                        seqIndex = 1;
                        break;

                    case 3:
                        animId = 36;
                        seqIndex = 1;
                        break;

                    case 5:
                        animId = 38;
                        seqIndex = 2;
                        break;

                    case 7:
                        animId = 39;
                        seqIndex = 3;
                        break;

                    default:
                        animId = 37;
                        seqIndex = 3;
                        break;
                }
                break;
        }

        if (seqIndex != -1) {
            timer.play(
                    AssetTable.frameSets[animId],
                    seqIndex,
                    true, false, false);
        }
    }

    /**
     * Stage 0 draws the idle frame of set 33 chosen by action unless finishing, and an empty cell
     * there draws nothing. Stages 1 and 3 show only the timer frame, stage 2 draws the idle frame
     * beneath it, and stage -1 draws nothing.
     */
    public final void draw() {
        switch (stage) {
            case 0:
                if (!finishing) {
                    if (action != -1) {
                        AssetTable.frameSets[33].drawFrame(action, drawX, drawY, 0);
                        return;
                    }
                    break;
                }
                // while finishing, the running animation is drawn as in stage 3

            case 3:
                timer.drawFrame(drawX, drawY, 0);
                break;

            case 1:
                timer.drawFrame(drawX, drawY, 0);
                return;

            case 2:
                if (action != -1) {
                    AssetTable.frameSets[33].drawFrame(action, drawX, drawY, 0);
                }

                timer.drawFrame(drawX, drawY, 0);
                return;

            default:
                return;
        }
    }

    /**
     * Leaves every field at its Java default: no Sequencer or Animator is created, and stage is 0
     * rather than -1.
     */
    public Actor() {
    }
}
