package unnamed;

/**
 * Sequences and renders frame-by-frame animations from a FrameSet with timing.
 */
public final class Sequencer {

    private FrameSet animation = null;
    private int animIndex = 0;
    private int frameCounter = 0;
    private int frame = 0;
    private boolean active = false;
    private boolean loop = false;
    private boolean repeat = false;

    public Sequencer() {
    }

    /**
     * Moves to the next frame once the current frame's duration has passed. At the end the frame
     * wraps to 0, and the animation stays active, looping, only when loop is set.
     */
    public final void tick() {
        if (!active || animation == null) {
            return;
        }

        frameCounter++;

        if (frameCounter >= animation.frameDuration(animIndex, frame)) {
            frameCounter = 0;
            frame++;

            if (frame >= animation.frameCount(animIndex)) {
                frame = 0;

                if (!loop) {
                    active = false;
                }
                if (repeat) {
                    active = true;
                    frame = animation.frameCount(animIndex) - 1;
                }
            }
        }
    }

    public final void play(FrameSet anim, int index, boolean restart, boolean loop, boolean triggerEvent) {
        animation = anim;
        repeat = false;

        if (index == -1) {
            active = false;
            return;
        }

        // Replaying the same index without restart keeps the current frame, or 0 when it is out of
        // range.
        if (restart || animIndex != index) {
            animIndex = index;
            frame = 0;
        } else {
            if (frame >= animation.frameCount(animIndex)) {
                frame = 0;
            } else if (frame < 0) {
                frame = 0;
            }
        }

        active = true;
        this.loop = loop;
    }

    /**
     * Draws even when inactive; a finished animation shows frame 0.
     */
    public final void drawFrame(int x, int y, int flags) {
        if (animation == null) {
            return;
        }

        if (animIndex >= 0) {
            animation.drawAnimFrame(animIndex, frame, x, y, flags);
        }
    }

    public final int getFrame() {
        return frame;
    }

    public final boolean isActive() {
        return active;
    }
}
