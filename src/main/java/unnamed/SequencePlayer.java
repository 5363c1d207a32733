package unnamed;

/**
 * Plays one animation sequence from an {@link EntityTable}, driving a
 * {@link SceneNode} listener as the position advances.
 *
 * <p>Positions are tracked in raw table units; {@code position / unit}
 * yields a frame index. The {@code flags} field is a four-bit state word:</p>
 * <ul>
 *   <li>{@code 0x01} - valid;</li>
 *   <li>{@code 0x02} - playing;</li>
 *   <li>{@code 0x04} - repeat;</li>
 *   <li>{@code 0x08} - play in reverse (counting down from {@code max}).</li>
 * </ul>
 */
public final class SequencePlayer {

    private static final int FLAG_VALID = 0x01;
    private static final int FLAG_PLAYING = 0x02;
    private static final int FLAG_REPEAT = 0x04;
    private static final int FLAG_REVERSE = 0x08;

    /** Index of the active sequence; other code reads this field directly. */
    public int sequenceIndex;

    /** Position in raw table units; other code reads this field directly. */
    public int position;

    /** Loop start bound in raw table units. */
    public int min;

    /** Loop end bound in raw table units. */
    private int max;

    /** Speed expressed as a Q7 fixed-point factor; {@code 128} plays at 1.0x. */
    public int speed;

    /** Notified of every position change; settable by other code. */
    public SceneNode listener;

    private EntityTable table;
    private int unit;
    private int flags;

    /**
     * @param table the table backing this player; supplies the sequence
     *              bounds and segments
     */
    protected SequencePlayer(EntityTable table) {
        this.table = table;
        this.sequenceIndex = -1;
        this.unit = 40;
        this.speed = 128;
        this.flags = FLAG_VALID;
    }

    /** Advances the playback position according to the elapsed time. */
    public final void move(int dt) {
        int f = flags;
        if ((f & FLAG_VALID) == 0) {
            return;
        }
        // Skip when the player isn't running
        if ((f & FLAG_PLAYING) == 0) {
            return;
        }
        int pos = position;
        // Speed is Q7, so with speed 128 delta equals dt, and with speed 64 it is half of dt.
        int delta = (dt * speed) >> 7;
        int lo = min;
        int hi = max;
        if ((f & FLAG_REVERSE) != 0) {
            // Step backwards
            pos -= delta;
            if (pos < lo) {
                // Hit the lower bound of the loop
                if ((f & FLAG_REPEAT) != 0) {
                    // Repeat wraps around from the top
                    if (delta < hi - lo) {
                        pos = pos + hi - lo;
                    } else {
                        pos = hi;
                    }
                } else {
                    // Stop playing at the lower bound
                    pos = lo;
                    f &= ~FLAG_PLAYING;
                }
            }
        } else {
            // Step forward
            pos += delta;
            if (pos > hi) {
                // Hit the upper bound of the loop
                if ((f & FLAG_REPEAT) != 0) {
                    // Repeat wraps around from the bottom
                    if (delta < hi - lo) {
                        pos = pos - hi + lo;
                    } else {
                        pos = lo;
                    }
                } else {
                    // Stop playing at the upper bound
                    pos = hi;
                    f &= ~FLAG_PLAYING;
                }
            }
        }
        position = pos;
        flags = f;
        if (listener != null) {
            listener.animate(pos);
        }
    }

    /** Starts (or replaces) the active sequence. */
    public final void setSequence(int index, boolean unused, boolean repeat) {
        // An out-of-range index is ignored silently, leaving the current sequence, position and
        // flags untouched.
        if ((flags & FLAG_VALID) == 0 || index >= table.ids.length || index < 0) {
            return;
        }
        // The cast to short truncates indices above 32767.
        sequenceIndex = (short) index;
        short startFrame = table.ids[index];
        short endFrame = table.values[index];
        // Frame bounds are multiplied by the unit of 40, so frames 2 to 5 give min 80 and max 200.
        min = startFrame * unit;
        max = endFrame * unit;
        if ((flags & FLAG_REVERSE) != 0) {
            // Reverse-playback: start from the upper bound
            position = max;
        } else {
            // Regular-playback: start from the lower bound
            position = min;
        }
        // Keep the reverse bit, set the playing bit, set repeat when asked
        flags = FLAG_VALID | FLAG_PLAYING | (repeat ? FLAG_REPEAT : 0) | (flags & FLAG_REVERSE);
        if (listener != null) {
            listener.animate(position);
        }
    }

    /** Returns the active sequence index, or -1 when none has been set. */
    public final int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * Reports only the playing bit; it is cleared when a non-repeating sequence reaches its bound.
     */
    public final boolean isRunning() {
        return (flags & FLAG_PLAYING) != 0;
    }

    /** Returns the current position in raw units. */
    public final int getPosition() {
        return position;
    }

    /** Returns the current position in whole frame units. */
    public final int getFrame() {
        // Integer division, so a position of 79 with the unit of 40 is still frame 1.
        return position / unit;
    }

    /** Returns the index of the target segment covering the current frame, or -1. */
    public final int findSegment() {
        if ((flags & FLAG_VALID) == 0) {
            return -1;
        }
        int frame = position / unit;
        // Reached with sequenceIndex -1 when no sequence has been set; what the table returns for
        // -1 depends on EntityTable.
        int count = table.getTargetCount(sequenceIndex);
        for (int i = 0; i < count; i++) {
            int start = table.getTargetId(sequenceIndex, i);
            int end = table.getTargetIndex(sequenceIndex, i);
            if (frame >= start && frame <= end) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the OR of the kind bits of every segment covering the current frame, or -1. */
    public final int getFrameFlags() {
        if ((flags & FLAG_VALID) == 0) {
            return -1;
        }
        int result = 0;
        int frame = position / unit;
        int count = table.getTargetCount(sequenceIndex);
        for (int i = 0; i < count; i++) {
            int start = table.getTargetId(sequenceIndex, i);
            int end = table.getTargetIndex(sequenceIndex, i);
            if (frame >= start && frame <= end) {
                result |= table.getTargetKind(sequenceIndex, i);
            }
        }
        return result;
    }

    /**
     * The argument is ignored; only the playing bit is cleared and the position stays where it is.
     */
    public final void stop(boolean reset) {
        flags &= ~FLAG_PLAYING;
    }

    /** Rewinds the position to zero; the argument is ignored. */
    public final void reset(int target) {
        position = 0;
        if (listener != null) {
            listener.animate(position);
        }
    }
}
