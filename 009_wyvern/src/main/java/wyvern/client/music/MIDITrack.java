package wyvern.client.music;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDeviceReceiver;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;

/**
	
	MIDI sound-file player... methods are overridden from
	superclass;  should be pretty self-explanatory give
	the context.
	
*/
public
class
MIDITrack
	extends Track
{
	public boolean start() {
		if (DEBUG) debug("MIDITrack.play(): "+path_+", id: "+id_);
		InputStream is = getInputStream();
		try {
			return playStream(is);
		} finally {
			if (is != null) try { is.close(); } catch (IOException xc) { if (DEBUG) debug(xc); }
		}
	}
	
	public synchronized void stop() {
		if (DEBUG) debug("MIDITrack.stop(): "+path_+", id: "+id_);
		
		// Safe before start or after the track ended on its own.
		if (sequencer_ == null) return;
		sequencer_.stop();
		sequencer_.close();
		sequencer_ = null;
		playing_ = false;
	}
	
	public void pause() {}
	public boolean resume() { return false; }
	public void setMute(boolean mute) {
		muted_ = mute;
		MidiChannel[] channels = getChannels();
		if (channels == null) return;
		for (int i=0; i<channels.length; i++)
			channels[i].setMute(mute);
	}
	public boolean isMuted() { return muted_; }
	public boolean isPlaying() { return playing_; }
	public boolean isPaused() { return false; }
	public boolean isSampled() { return false; }
	
	/**
		Doubles the requested gain (clamped to 1), applies
		<code>adjustGlobalGain()</code>, and sets the result as
		the volume controller of every channel.
	*/
	public void setGain(double gain) {
		if (DEBUG) debug(this+" setGain(): "+gain);
		
		// adjust for preferences
		// and media-mixing level
		gain *= 2;
		if (gain > 1)
			gain  = 1;
		gain = adjustGlobalGain(gain);
		
		MidiChannel[] channels = getChannels();
		if (channels == null) return;
		for (int i=0; i<channels.length; i++) {
			MidiChannel channel = channels[i];
			// Controller 7 is channel volume, 0..127. A requested 0.3 doubles to 0.6 and becomes
			// 76 if adjustGlobalGain leaves it unchanged; 0.5 or more doubles past 1, is clamped,
			// and becomes 127 under the same assumption.
			channel.controlChange(7, (int)(gain * 127));
		}
	}
	
	/**
		Plays an InputStream of MIDI audio data.
	*/
	private final boolean playStream(InputStream is) {
		if (is == null) return false;
		try {
			if (DEBUG) debug(" -- getting/opening sequencer");
			sequencer_ = MidiSystem.getSequencer();
			sequencer_.open();
			
			if (DEBUG) debug(" -- getting sequence for stream");
			Sequence sequence = MidiSystem.getSequence(is);
			sequencer_.setSequence(sequence);
			
			if (DEBUG) debug(" -- adding meta-event listener");
			sequencer_.addMetaEventListener(new MIDIEventListener());
			if (DEBUG) debug(" -- starting the sequencer");
			
			// Volume is set before start so the first notes already play at the requested level.
			setGain(getGain());
			sequencer_.start();
			
			// Mute lives on the channels of this sequencer, so it has to be applied again every
			// time a new sequencer is opened; muted_ survives stop().
			if (isMuted() || AudioManager.isMuted()) {
				if (DEBUG) debug(" -- setting mute");
				setMute(true);
			}
			
			playing_ = true;
			return true;
		} catch (Exception xc) {
			if (DEBUG) debug(xc);
			if (sequencer_ != null) {
				sequencer_.close();
				sequencer_ = null;
			}
			return false;
		}
	}
	
	/**
	 * Runs on the thread that delivers meta events, so the repeat-delay sleep below blocks that
	 * thread.
	 */
	private class MIDIEventListener implements MetaEventListener {
		public void meta(MetaMessage event) {
			// 0x2f: end-of-track meta event
			if (event.getType() == 0x2f) {
				// -1 repeats forever and is never decremented. Otherwise the post-decrement allows
				// that many extra plays: 2 loops twice (at 2 and 1), then at 0 the track stops.
				if (repeatCount_ == -1 || repeatCount_-- > 0) {

					if (DEBUG) debug("looping "+MIDITrack.this);

					// rewind to the beginning
					synchronized (MIDITrack.this) {
						if (sequencer_ == null) return;
						sequencer_.setTickPosition(0);
					}
					checkRepeatDelay();	// respect repeat-delay

					synchronized (MIDITrack.this) {
						if (sequencer_ == null) return;
						// restore & bump volume to user's last setting
						setGain(getGain());

						// play it again, Sam
						sequencer_.start();
					}

				} else {
					// The track releases its own sequencer here, so stop() afterwards does nothing
					// and getChannels() returns null.
					synchronized (MIDITrack.this) {
						if (sequencer_ == null) return;
						playing_ = false;
						sequencer_.stop();
						sequencer_.close();
						sequencer_ = null;
					}
					donePlaying();
				}
			}
		}
	}

	private final void checkRepeatDelay() {
		int delay = getRepeatDelay();
		if (delay <= 0) return;
		try {
			if (DEBUG) debug("repeat delay is "
					+ delay+" millis; sleeping.");
			Thread.currentThread().sleep(delay);
			if (DEBUG) debug("done sleeping for repeat-delay");
		} catch (Exception xc) {
			if (DEBUG) debug(xc);
		}
	}
	
//// FIELDS & MISC. METHODS:
		
	private Sequencer sequencer_;
	private boolean playing_;
	private boolean paused_;
	private boolean muted_;

	public String toString() {
		return "MIDITrack: "+getPath()+", id="+getID();
	}
	
	public MidiChannel[] getChannels() {
		// A sequencer that is not itself a Synthesizer plays through the synthesizer its
		// transmitter feeds, so the channels are that one's. Otherwise this is null and setGain and
		// setMute change nothing audible.
		if (sequencer_ == null)
			return null;
		if (sequencer_ instanceof Synthesizer)
			return ((Synthesizer)sequencer_).getChannels();
		for (Transmitter transmitter : sequencer_.getTransmitters()) {
			Receiver receiver = transmitter.getReceiver();
			if (receiver instanceof MidiDeviceReceiver
					&& ((MidiDeviceReceiver)receiver).getMidiDevice() instanceof Synthesizer)
				return ((Synthesizer)((MidiDeviceReceiver)receiver).getMidiDevice()).getChannels();
		}
		return null;
	}
	
	/**
		Tests the class, using media files relative to the local
		filesystem (/games/).
	*/
	public static void main(String args[]) {
		MIDITrack player1 = new MIDITrack(
				"MUSIC_TYPE", "100", "203948", 0, 0, .5);
		MIDITrack player2 = new MIDITrack(
				"SOUND_TYPE", "-1", "30000", 0, 0, .5);
		
		String root = "/games/wyvern/music/midi/";
		String path1 = root + "misc/kingdom-fanfare.mid";
		String path2 = root + "riff/riff-harp.mid";
		
		player1.setSource(path1);
		player1.start();
		try { Thread.currentThread().sleep(6000); }
		catch (Exception xc) { xc.printStackTrace(); }
		player2.setSource(path2);
		player2.start();
	}


	private final void this_() {
		playing_ = false;
		paused_ = false;
		muted_ = false;
	}


	public MIDITrack(String type,
			 String path,
			 String id,
			 int repeat_count,
			 int repeat_delay,
			 double gain)
	{
		super(type, path, id, repeat_count, repeat_delay, gain);
		this_();
		gain_ = gain;
	}
}
