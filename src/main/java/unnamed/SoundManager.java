/*
 * Manages MMAPI Players, one slot per entry of LevelIds.resourceIds, but loads only slot 0 from
 * the resource cache. select marks a slot as the current track. While playback is enabled and the
 * game is not paused, update restarts that track whenever it is not in the STARTED state. The
 * listener callback, the stop paths and play failures all reset playingIndex to -1, and
 * synchronized methods guard the fields shared with that callback.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
    private ResourceCache source;
    private boolean enabled;
    /**
     * Static, so all instances share it. resetIdle sets it to 4500 and update subtracts each step
     * while it is positive, so steps of 1000 take it from 500 to -500.
     */
    private static int idleTimer;
    private Player[] players;
    private int playingIndex;
    private boolean prepared;
    /**
     * Indexed by the entries of LevelIds.mimeIndexes to pick the content type passed to
     * Manager.createPlayer.
     */
    private static final String[] mimeTypes;

    static {
        mimeTypes = new String[] { "audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi", "audio/x-wav" };
    }

    private int selectedIndex;

    public SoundManager(final ResourceCache source) {
        final int resourceCount = LevelIds.resourceIds.length;
        this.source = source;
        this.enabled = false;
        SoundManager.idleTimer = 0;
        this.players = new Player[resourceCount];
        this.playingIndex = -1;
        this.prepared = false;
        this.selectedIndex = -1;
    }

    @Override
    public final synchronized void playerUpdate(final Player player, final String s, final Object o) {
        if (s.equals("endOfMedia") || s.equals("stopped") || s.equals("stoppedAtTime")) {
            this.playingIndex = -1;
        }
    }

    // only the first player slot is ever loaded, whatever the argument
    public final boolean open(final int n) {
        // Returns true without loading when there are no slots, when slot 0 already holds a
        // player, or when a load has already succeeded.
        int n2 = 0;
        if (0 >= this.players.length) {
            n2 = 1;
        }
        else if (this.players[0] != null) {
            n2 = 2;
        }
        else if (this.prepared) {
            n2 = 4;
        }
        if (n2 != 0) {
            return true;
        }
        InputStream openStream = null;
        try {
            final int n3 = LevelIds.resourceIds[0];
            final int n4 = LevelIds.mimeIndexes[0];
            final String s = SoundManager.mimeTypes[n4];
            openStream = this.source.openStream(n3);
            this.players[0] = Manager.createPlayer(openStream, s);
            this.players[0].addPlayerListener(this);
            this.players[0].prefetch();
            this.players[0].realize();
            GameScreen.collectGarbage();
        }
        catch (Exception ex) {
            // If openStream failed, the stream is null, and the inner catch absorbs the resulting
            // exception.
            try {
                openStream.close();
            }
            catch (Exception ex2) {}
            this.players[0] = null;
            return false;
        }
        // Cleared again by closePlayer, which lets a later open reload slot 0.
        this.prepared = true;
        return true;
    }

    public final void closePlayer(final int n) {
        if (this.players == null) {
            return;
        }
        if (n < 0 || n >= this.players.length || this.players[n] == null) {
            return;
        }
        this.stopPlayer(n);
        if (this.players[n] == null) {
            return;
        }
        this.players[n].deallocate();
        this.players[n].removePlayerListener(this);
        this.players[n].close();
        this.players[n] = null;
        GameScreen.collectGarbage();
        this.prepared = false;
    }

    public final void closeAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.closePlayer(i);
        }
    }

    public final synchronized void play(final int playingIndex) {
        if (!this.enabled) {
            return;
        }
        System.out.println(new StringBuffer().append("playing... ").append(playingIndex).toString());
        try {
            this.playingIndex = playingIndex;
            final VolumeControl volumeControl;
            // A volume of 100 is the top of VolumeControl's 0 to 100 scale, and a loop count of -1
            // repeats without end. Any exception, including one from an empty slot, leaves
            // playingIndex at -1.
            if ((volumeControl = (VolumeControl)this.players[playingIndex].getControl("VolumeControl")) != null) {
                volumeControl.setLevel(100);
            }
            this.players[playingIndex].setLoopCount(-1);
            this.players[playingIndex].start();
        }
        catch (Exception ex) {
            this.playingIndex = -1;
        }
    }

    public final synchronized void select(final int selectedIndex) {
        // Changing to a different slot stops the old one if it is running; selecting the same slot
        // again keeps it playing.
        if (selectedIndex != this.selectedIndex) {
            this.stopSelected();
        }
        this.selectedIndex = selectedIndex;
    }

    public final synchronized void stopSelected() {
        if (this.selectedIndex == -1 || !this.isStarted(this.selectedIndex)) {
            return;
        }
        this.stopPlayer(this.selectedIndex);
        this.selectedIndex = -1;
    }

    private synchronized void stopPlayer(final int n) {
        if (n < 0 || n >= this.players.length || this.players[n] == null) {
            return;
        }
        try {
            this.players[n].stop();
        }
        catch (Exception ex) {}
        // Clears playingIndex only when it names this slot, so stopping another slot leaves it
        // unchanged.
        if (n == this.playingIndex) {
            this.playingIndex = -1;
        }
    }

    public final void update(final int n) {
        if (GameScreen.paused) {
            return;
        }
        if (SoundManager.idleTimer > 0) {
            SoundManager.idleTimer -= n;
            System.out.println(new StringBuffer().append("US").append(SoundManager.idleTimer).toString());
        }
        // Restarts the selected track each time it is found not started, which is how a stopped or
        // ended track comes back. Failures from setMediaTime are ignored.
        if (this.enabled && this.selectedIndex != -1 && !this.isStarted(this.selectedIndex)) {
            try {
                this.players[this.selectedIndex].setMediaTime(-1L);
            }
            catch (Exception ex) {}
            this.play(this.selectedIndex);
        }
    }

    public final synchronized void pause() {
        // selectedIndex is kept, so update restarts the selected track on a later call while
        // playback is enabled and the game is not paused.
        this.stopAll();
    }

    public final synchronized void resetIdle() {
        SoundManager.idleTimer = 4500;
    }

    public final synchronized void stopAll() {
        for (int n = 0; n < this.players.length; ++n) {
            this.stopPlayer(n);
        }
        this.playingIndex = -1;
    }

    private boolean isStarted(final int n) {
        return n >= 0 && n < this.players.length && this.players[n] != null && this.players[n].getState() == Player.STARTED;
    }

    public final void setEnabled(final boolean enabled) {
        // Disabling stops every player first. Enabling starts nothing by itself and leaves update
        // to start the selected track.
        if (!enabled) {
            this.stopAll();
        }
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
