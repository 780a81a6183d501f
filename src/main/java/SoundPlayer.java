/*
 * Loads count audio resources named by index, such as "/0.mid" and "/1.mid", into realized
 * Players, each with its VolumeControl. setFormat picks the file extension and MIME subtype from
 * the format code. One currentIndex, changed by selectSound, chooses the player that play, stop,
 * reset and seek act on. setVolume covers every loaded control, and close releases all players.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * The format codes that setFormat switches on.
     */
    private final int typeAmr = 0;
    private final int typeMidi = 1;
    private final int typeWav = 2;
    Player[] players;
    private InputStream stream;
    private VolumeControl[] volumeControls;
    int currentIndex;
    private String fileExtension;
    private String mimeSubtype;
    private int count;

    /**
     * Any exception ends loading silently and leaves that slot and every later one null. play,
     * stop and reset check the current slot for null.
     */
    public SoundPlayer(int format, int count) {
        try {
            this.count = count;
            this.setFormat(format);
            this.currentIndex = 0;
            this.players = new Player[count];
            this.volumeControls = new VolumeControl[count];
            for (int i = 0; i < count; ++i) {
                // Example: format 1 with index 2 opens "/2.mid" and creates the player as
                // "audio/midi".
                this.stream = this.getClass().getResourceAsStream("/" + i + "." + this.fileExtension);
                this.players[i] = Manager.createPlayer(this.stream, "audio/" + this.mimeSubtype);
                this.players[i].realize();
                this.volumeControls[i] = (VolumeControl)this.players[i].getControl("VolumeControl");
            }
            // The field only ever holds the latest stream, so clearing it drops the last reference
            // kept here.
            this.stream = null;
            System.gc();
        }
        catch (Exception exception) {}
    }

    /**
     * An index outside the loaded range is reported and leaves currentIndex unchanged.
     */
    public void selectSound(int index) {
        if (index < 0 || index >= this.players.length) {
            System.out.println("soundOpen Error!");
            return;
        }
        if (this.currentIndex > 0 && this.currentIndex < this.players.length) {
            this.reset();
        }
        this.currentIndex = index;
    }

    public void play(int loopCount) {
        if (this.currentIndex < 0 || this.currentIndex >= this.players.length) {
            return;
        }
        // A sound already playing is not restarted.
        if (this.players[this.currentIndex] != null && this.players[this.currentIndex].getState() != Player.STARTED) {
            try {
                Thread.sleep(0L);
                // MMAPI's setLoopCount rejects 0, so 0 keeps the player's current loop count,
                // while -1 loops without end.
                if (loopCount != 0) {
                    this.players[this.currentIndex].setLoopCount(loopCount);
                }
                this.players[this.currentIndex].start();
            }
            catch (Exception exception) {}
        }
    }

    public void stop() {
        try {
            if (this.players[this.currentIndex] == null) {
                return;
            }
            if (this.players[this.currentIndex].getState() == Player.STARTED) {
                this.players[this.currentIndex].stop();
            }
        }
        catch (Exception exception) {}
    }

    /**
     * Unlike stop, which keeps the media position so the next start resumes there, this rewinds a
     * playing sound to time 0. A sound that is not playing keeps its position.
     */
    public void reset() {
        try {
            if (this.players[this.currentIndex] == null) {
                return;
            }
            if (this.players[this.currentIndex].getState() == Player.STARTED) {
                this.players[this.currentIndex].stop();
                this.players[this.currentIndex].setMediaTime(0L);
            }
        }
        catch (Exception exception) {}
    }

    public void setVolume(int volume) {
        try {
            for (int i = 0; i < this.count; ++i) {
                if (this.volumeControls[i] == null) continue;
                this.volumeControls[i].setMute(false);
                // VolumeControl levels run from 0 to 100, so volume 0 to 10 spans that range; for
                // example, 7 gives 70. Unmuting first lets the new level be heard.
                this.volumeControls[i].setLevel(volume * 10);
            }
        }
        catch (Exception exception) {}
    }

    public void close() {
        for (int i = 0; i < this.players.length; ++i) {
            // Players after a failed load stay null.
            if (this.players[i] != null) {
                this.players[i].close();
            }
        }
        this.players = null;
        this.stream = null;
        System.gc();
    }

    /**
     * position is a media time in microseconds. The player moves only when it differs from the
     * current time, and errors are printed rather than thrown.
     */
    public void seek(long position) {
        try {
            if (position != this.players[this.currentIndex].getMediaTime()) {
                this.players[this.currentIndex].setMediaTime(position);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    /**
     * Any other code leaves both the extension and the subtype null.
     */
    private void setFormat(int format) {
        switch (format) {
            case typeAmr: {
                this.fileExtension = "amr";
                this.mimeSubtype = "amr";
                break;
            }
            case typeMidi: {
                this.fileExtension = "mid";
                this.mimeSubtype = "midi";
                break;
            }
            case typeWav: {
                this.fileExtension = "wav";
                this.mimeSubtype = "x-wav";
            }
        }
    }
}
