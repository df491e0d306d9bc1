/*
 * Stand-in for the phone's MIDI player: it takes the place of MicroEmulator 2.0.4's class of this
 * name, whose Manager.createPlayer(InputStream, "audio/midi") makes it with new MidiAudioPlayer()
 * and open(InputStream, String). MicroEmulator's own player closes itself at the end of media,
 * where JSR-135 says a Player goes back to PREFETCHED (the game waits for that after the intro
 * jingle and after each song), and it cannot open at all on a machine without a sound card.
 * This one plays the MIDI data with javax.sound.midi's Sequencer, into the default Synthesizer
 * where one can be opened, and otherwise unconnected: silent, but timed the same.
 * It is compiled before the MicroEmulator jar on the class path and kept out of the MIDlet jar.
 */
package javax.microedition.media;

import java.io.InputStream;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

import org.microemu.MIDletBridge;

class MidiAudioPlayer implements Player, MetaEventListener {

    private static final int END_OF_TRACK = 0x2F;

    private volatile int state = UNREALIZED;
    private Sequence sequence;
    private Sequencer sequencer;
    private int loopCount = 1;

    public boolean open(InputStream stream, String type) {
        try {
            this.sequence = MidiSystem.getSequence(stream);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public void realize() throws MediaException {
        if (this.state == UNREALIZED) {
            this.state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        this.realize();
        if (this.state == REALIZED) {
            try {
                try {
                    this.sequencer = MidiSystem.getSequencer();
                    this.sequencer.open();
                } catch (MidiUnavailableException noSynthesizer) {
                    this.sequencer = MidiSystem.getSequencer(false);
                    this.sequencer.open();
                }
                this.sequencer.setSequence(this.sequence);
            } catch (Exception exception) {
                throw new MediaException(exception.toString());
            }
            this.sequencer.addMetaEventListener(this);
            this.state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        this.prefetch();
        if (this.state == PREFETCHED) {
            this.sequencer.setLoopCount(this.loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : this.loopCount - 1);
            this.state = STARTED;
            this.sequencer.start();
        }
    }

    public void stop() throws MediaException {
        if (this.state == STARTED) {
            this.sequencer.stop();
            this.state = PREFETCHED;
        }
    }

    public void meta(MetaMessage message) {
        if (message.getType() == END_OF_TRACK && this.state == STARTED) {
            this.state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (this.sequencer != null) {
            this.sequencer.close();
            this.sequencer = null;
            this.state = REALIZED;
        }
    }

    public void close() {
        this.deallocate();
        this.state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
    }

    public long setMediaTime(long now) throws MediaException {
        if (this.sequencer != null) {
            this.sequencer.setMicrosecondPosition(now);
        }
        return this.getMediaTime();
    }

    public long getMediaTime() {
        return this.sequencer == null ? TIME_UNKNOWN : this.sequencer.getMicrosecondPosition();
    }

    public int getState() {
        return this.state;
    }

    public long getDuration() {
        return this.sequence.getMicrosecondLength();
    }

    public String getContentType() {
        return "audio/midi";
    }

    public void setLoopCount(int count) {
        this.loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }
}
