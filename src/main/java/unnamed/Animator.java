/*
 * Steps through one sprite sequence frame by frame using SpriteData's duration table, and draws
 * the current frame through SpriteData. play picks the sequence and restarts it at frame 0,
 * advance is then fed elapsed time, and draw renders the frame at the position the caller gives.
 * Until play is called, sequence is -1 and draw does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animator
{
    public int sequence;
    public int frame;
    private int tick;
    public boolean playing;
    private boolean looping;
    private boolean started;

    public Animator() {
        this.sequence = -1;
        this.frame = 0;
        this.tick = 0;
        this.playing = false;
        this.looping = false;
        this.started = false;
    }

    /**
     * Adds n to the tick and moves at most one frame per call, once the tick is strictly greater
     * than the current frame's duration; the surplus carries over to the next frame. Example: with
     * a duration of 100 and a tick of 90, advance(30) gives 120, so the tick becomes 20 and the
     * frame goes up by one. At the end, a looping animator wraps to frame 0; otherwise it holds
     * the last frame and stops playing.
     */
    public final void advance(final int n) {
        if (!this.playing) {
            return;
        }
        this.tick += n;
        if (this.tick > SpriteData.getFrameDuration(this.sequence, this.frame)) {
            this.tick -= SpriteData.getFrameDuration(this.sequence, this.frame);
            if (this.tick < 0) {
                this.tick = 0;
            }
            ++this.frame;
            if (this.frame >= SpriteData.getFrameCount(this.sequence)) {
                if (this.looping) {
                    this.frame = 0;
                }
                else {
                    this.frame = SpriteData.getFrameCount(this.sequence) - 1;
                    this.playing = false;
                }
            }
        }
    }

    public final void play(final int sequence, final boolean b, final boolean looping) {
        this.sequence = sequence;
        this.frame = 0;
        this.tick = 0;
        this.playing = true;
        this.looping = looping;
    }

    public final void draw(final Graphics graphics, final int n, final int n2) {
        if (this.sequence >= 0) {
            SpriteData.drawFrame(graphics, this.sequence, this.frame, n, n2);
        }
    }

    public final int getFrame() {
        return this.frame;
    }

    public final boolean isPlaying() {
        return this.playing;
    }
}
