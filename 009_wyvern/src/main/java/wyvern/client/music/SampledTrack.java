package wyvern.client.music;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
	Plays sampled audio through a SourceDataLine from its own thread.
	Note that the wait() / notifyAll()
	calls are synchronized on pauseLock_.
	
	A repeat-count of -1 means "loop indefinitely".
	
	@see MIDITrack
*/
public
class
SampledTrack
	extends Track
	implements Runnable
{
	public static final int PLAYING = 0;
	public static final int PAUSED  = 1;
	public static final int STOPPED = 2;
	public static final int READY   = 3;
	
	public void stop() {
		if (DEBUG) debug(this+": stop()");
		status_ = STOPPED;
		synchronized(pauseLock_) { pauseLock_.notifyAll(); }
		closeLine();
	}
	
	public void pause() {
		if (DEBUG) debug(this+": pause");
		// Only a playing track with an open line can be paused.
		if (line_ == null || status_ != PLAYING) {
			if (DEBUG) debug(this+": no line, or not playing => bailing");
			return;
		}
		
		// Audio already written but not yet played is dropped, so the pause takes effect at once.
		line_.flush();
		line_.stop();
		
		status_ = PAUSED;
	}
	
	public boolean resume() {
		if (DEBUG) debug(this+": resume");
		if (line_ == null || status_ != PAUSED) {
			if (DEBUG) debug(this+": no line, or not paused => bailing");
			return false;
		}
		
		line_.start();
		
		if (DEBUG) debug(this+": setting status to PLAYING");
		status_ = PLAYING;
		synchronized(pauseLock_) { pauseLock_.notifyAll(); }
		return true;
	}
	
	/**
		Sets the "mute" property on the sampled data-line, if it
		has a mute control.
		
		@param mute "mute" state
	*/
	public void setMute(boolean mute) {
		muted_ = mute;
		if (line_ == null) {
			if (DEBUG)
				debug(this+": no line, can't set mute");
			return;
		}
		
		BooleanControl muter = getMuteControl();

		if (muter != null) {
			if (DEBUG) debug("adjusting mute control mute: "+mute);
			
			muter.setValue(false);
			muter.setValue(mute);
		}
	}
	
	public boolean isMuted() { return muted_; }

	/**
	 * Only ever turns mute on, and does nothing in command-line mode.
	 */
	public void resetMute() {
		if (!cmdLine_) {
			if (muted_ || AudioManager.isMuted()) {
				if (DEBUG) debug(" -- setting muted");
				setMute(true);
			}
		}
	}
	
	private final BooleanControl getMuteControl() {
		if (line_ == null || !line_.isControlSupported(BooleanControl.Type.MUTE)) return null;
		return (BooleanControl)line_.
				getControl(BooleanControl.Type.MUTE);
		// ^^ returns null above if the line lacks this type.
	}

	public boolean isPlaying() {
		boolean b = false;
		if (status_ == PLAYING) b = true;
		return b; }
	public boolean isPaused() {
		boolean b = false;
		if (status_ == PAUSED) b = true;
		return b; }
	public boolean isSampled() { return true; }
	
//////////
		
	private static final double CSTE = Math.log(10) / 20;	// ln(10) / 20
	
	/**
		Max # of bytes to read from stream
		at a go.  write() will block until
		the line can consume the audio
		contained within this buffer.
	*/
	private static final int EXTERNAL_BUFFER_SIZE = 16000;

	/**
		Number of bytes marked on the source stream so that
		it can be reset for repeats.
	*/
	public static final int MAX_FILE_SIZE = 1500000;

	private static boolean cmdLine_ = false;
	
	private int status_;
	private Thread thread_;

	private AudioInputStream audioInputStream_; 
	private SourceDataLine line_;
	private boolean muted_;

	// AKA the monitor the thread waits/notifies on.
	private Object pauseLock_;
	
	private final boolean createAudioInputStream() {
		if (audioInputStream_ != null) {
			try { audioInputStream_.close(); }
			catch (Exception xc) { 
				if (DEBUG) debug(xc);
			}
		}

		InputStream stream = getNewInputStream();
		if (stream == null) {
			if (DEBUG) debug(" -- getInputStream() returned null");
			return false;
		}

		try { audioInputStream_ = AudioSystem.getAudioInputStream(stream); }
		catch (Exception xc) { if (DEBUG) debug(xc); return false; }

		// convert the stream to 16-bit signed little-endian PCM
		AudioFormat source_format = audioInputStream_.getFormat();
		// The frame size is channels * 2 bytes, e.g. stereo at 44100 Hz gives 4-byte frames, or
		// 176400 bytes per second.
		AudioFormat target_format = new AudioFormat(
				AudioFormat.Encoding.PCM_SIGNED,
				source_format.getSampleRate(), 16, source_format.getChannels(),
				source_format.getChannels() * 2,
				source_format.getSampleRate(), false);
		audioInputStream_ = AudioSystem.getAudioInputStream(
														target_format,
														audioInputStream_);

		// if we can repeat the track, we need to mark
		// the stream, so we can reuse the data.
		try {
			// With a count of 0 the track never rewinds, so no mark is needed.
			if (repeatCount_ != 0)
				stream_.mark(MAX_FILE_SIZE);
		} catch (Exception xc) {
			if (DEBUG) debug(xc);
		}
		return true;
	}
	
	private final boolean createLine() {
		// An existing line makes this fail, so start() returns false while a line is open.
		if (line_ != null) return false;
		if (DEBUG) debug(this+": createLine");
		if (!createAudioInputStream()) return false;
		AudioFormat audio_format = audioInputStream_.getFormat();
		DataLine.Info data_info = new DataLine.Info(
					SourceDataLine.class,
					audio_format,
					AudioSystem.NOT_SPECIFIED);

		try {
			line_ = (SourceDataLine)AudioSystem.getLine(data_info);
			// The line is opened with its own default buffer size.
			line_.open(audio_format, line_.getBufferSize());
			if (DEBUG) debug(this+" done with createLine");
		} catch (Exception xc) {
			if (DEBUG) debug(xc);
			line_ = null;
			return false;
		}
		
		return true;
	}
	
	public boolean start() {
		if (DEBUG) debug(this+": start()");
		// A playing or paused track refuses to start again; it has to be stopped first.
		if (status_ != STOPPED && status_ != READY) {
			if (DEBUG) debug(" -- not stopped or ready => bailing");
			return false;
		}

		if (!createLine()) return false;
		setGain(getGain());
		startLine();
		resetMute();
		return true;
	}
	
	private final void startLine() {
		// The thread is started before the line, and status_ stays READY until run() sets PLAYING,
		// so isPlaying() can briefly be false after start().
		thread_ = new Thread(this);

		if (DEBUG) debug(" -- starting new thread");
		thread_.start();
		if (DEBUG) debug(" -- starting sound data line: "+line_);
		line_.start();
		if (DEBUG) debug(" -- success!");
	}
	
	/**
		Starts playing the current audio-stream.
	*/
	public void run() {
		if (DEBUG) debug(this+" run");
		// The mark is placed again before any audio is read, so a reset returns to the start.
		if (repeatCount_ != 0)
			stream_.mark(MAX_FILE_SIZE);
		status_ = PLAYING;
		
		int n_read = 0;
		byte[] audio_buffer = new byte[EXTERNAL_BUFFER_SIZE];

		// Ends at end of data with no repeats left, on stop(), or when closeLine() has nulled the
		// line.
		readLoop: while (n_read != -1
				    && status_ != STOPPED
				    && line_ != null) {   

			if (status_ == PLAYING) {	   					
				try { n_read = audioInputStream_.read(
										audio_buffer,
										0,
										audio_buffer.length); }
				catch (Exception xc) {
					if (DEBUG) debug(xc);
					status_ = STOPPED;
					break readLoop;
				}

				if (n_read >= 0) {
					SourceDataLine line = line_;
					if (line == null)
						break readLoop;
					// write() blocks until the line has taken the data, which paces this thread.
					line.write(audio_buffer, 0, n_read);
				}

				// see if we should loop & check-and-enact this
				else if (checkLoop())
					n_read = 0;
				else n_read = -1;
			}

			// else paused => wait to be notified / resumed
			else if (status_ == PAUSED) {
				if (DEBUG)
					debug(this+": paused; waiting");
				
				try {
					synchronized (pauseLock_) {
						// wait() releases pauseLock_ until resume() calls notifyAll().
						if (status_ == PAUSED)
							pauseLock_.wait();
						if (DEBUG)
							debug(this+" resumed; continuing");
					}
				} catch (Exception x) { }
			} // if/else status_
		} // readLoop: ...


		if (DEBUG) debug(" -- done with read-loop, closing line");
		closeLine();
		
		if (DEBUG) debug(" -- calling donePlaying()");
		// In command-line mode the JVM exits as soon as playback ends.
		if (!cmdLine_) donePlaying();
		else System.exit(0);
	}

	/**
		 Sees if the audio-loop should start over again playing
		 its lovely audio data.
	 */
	private final boolean checkLoop() {
		// -1 loops forever without decrementing; otherwise repeatCount_ extra plays are allowed,
		// e.g. 2 gives three plays in all.
		if (repeatCount_ == -1 || repeatCount_-- > 0) {
			if (DEBUG) debug("looping: "+this);

			checkRepeatDelay();
			try {
				// Fails once more than MAX_FILE_SIZE bytes were read past the mark; playback then
				// ends instead of looping.
				stream_.reset();
				if (!createAudioInputStream()) return false;
			} catch (Exception xc) {
				if (DEBUG) debug(xc);
				return false;
			}

			return true;
		}

		else return false;
	}

	private final void checkRepeatDelay() {
		int delay = getRepeatDelay();
		if (delay <= 0) return;
		try {
			if (DEBUG)
				debug("repeat delay is "
						 + delay+" millis; sleeping.");
			Thread.currentThread().sleep(delay);
			if (DEBUG)
				debug("done sleeping for repeat-delay");
		} catch (Exception xc) {
			if (DEBUG) debug(xc);
		}
	}

	/**
	 * Always leaves line_ null; status_ stays unchanged only if closing threw.
	 */
	private final void closeLine() {
		if (line_ == null) {
			status_ = STOPPED;
			return;
		}

		try {
			line_.flush();
			line_.stop();
			line_.close();
			line_ = null;
			status_ = STOPPED;
		} catch (Throwable t) {
			if (DEBUG) debug(t);
			line_ = null;
		}
	}
	
//////////
	
	/**
		When run from the command line, opens the path as a
		local file; otherwise defers to the superclass.
	*/
	protected void setSource(String path) {
		if (!cmdLine_)
			super.setSource(path);

		else {
			try {
				File f = new File(path);
				String abspath = f.getAbsolutePath();
				InputStream in = new FileInputStream(abspath);
				if (in == null) {
					System.out.println("Couldn't open stream to "
							+abspath);
					System.exit(0);
				}
				setSource(in, path);
			} catch (Exception xc) { xc.printStackTrace(); System.exit(0); }
		}
	}
	
	/**
		Sets the line's master gain from a 0..1 gain value,
		on a logarithmic scale.
		
		@param gain gain value
	*/
	public void setGain(double gain) {
		if (DEBUG) debug(this+" setGain(): "+gain);
		gain = adjustGlobalGain(gain);

		FloatControl control = getGainControl();
		if (control == null) return;

		double min = getMinimum();
		double max = getMaximum();

		// value = xl + 1 /c * ln ( 1 + y (e^cd - 1) )
		// c = ln(10)/20
		// d = 0.5 * maximum - minimum
		// y is the 0..1-based gain of the audio
		// xl is the minimum value

		double range = 0.5*max - min;
		// Example: min -80 and max 6 give range 83. Gain 1 gives 3 dB (half the maximum), 0 gives
		// -80, and 0.5 gives about -3 dB.
		double value = min + 1 / CSTE
										* Math.log( 1 + (Math.exp((CSTE) * range)
												- 1) * gain );
		control.setValue((float)value);
		
		// Re-applies mute after a gain change; resetMute() never unmutes.
		resetMute();
	}
	
	public FloatControl getGainControl() {
		if (line_ == null) return null;
		  FloatControl.Type gain = FloatControl.Type.MASTER_GAIN;
		  if (line_.isControlSupported(gain)) 
			  return (FloatControl)line_.getControl(gain);
		  else
			  return null;
	}
	
	public float getMaximum() {
		FloatControl control = getGainControl();
		if (control == null) return 0;
		else return control.getMaximum();
	}
	
	/**
		Returns the minimum supported gain level of the
		line's gain control, or 0 if there is none.
	*/
	public float getMinimum() {
		FloatControl control = getGainControl();
		if (control == null) return 0;
		else return control.getMinimum();
	}

	/**
		Plays the file named on the command line.
	*/
	public static void main(String args[]) throws Exception {
		// cmdLine_ is static, so it switches every instance in this JVM to local-file sources and
		// exit-on-finish.
		cmdLine_ = true;
		playArgv(args);
	}

	private static final void playArgv(String[] args) {
		if (args == null || args.length == 0) {
			System.out.println("Usage:  java SampledTrack <oggfile> [repeats]");
			System.exit(0);
		}

		String piece = args[0];
		File f = new File(piece);
		if (!f.exists()) {
			System.out.println("Er, couldn't find "+piece
				+" - try again.");
			System.exit(0);
		}

		int reps = 0;
		if (args.length > 1)
			reps = Integer.parseInt(args[1]);

		SampledTrack t = new SampledTrack(
				"ALERT_EVENT", piece, "whatever", reps, 0, 1);
		t.start();
		// Keeps main alive until the playback thread finishes.
		try { t.thread_.join(); }
		catch (Exception xc) { xc.printStackTrace(); System.exit(0); }
	}

	private static final void testWav() {
		try {
			String file = "/games/wyvern/music/sounds/"
					+ "marimba5.wav";
			File f = new File(file);
			AudioInputStream stream = AudioSystem.getAudioInputStream(f);
			AudioFormat format = stream.getFormat();

			if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
				format = new AudioFormat(
						AudioFormat.Encoding.PCM_SIGNED,
						format.getSampleRate(),
						format.getSampleSizeInBits()*2,
						format.getChannels(),
						format.getFrameSize()*2,
						format.getFrameRate(), true);

				stream = AudioSystem.getAudioInputStream(
						format, stream);
			}

			DataLine.Info data_info = new DataLine.Info(
				Clip.class, stream.getFormat(),
				(int)stream.getFrameLength()
					* format.getFrameSize());

			Clip clip = (Clip)AudioSystem.getLine(data_info);
			clip.open(stream);
			clip.start();
			System.out.println("started playing!");
		} catch (Exception x) { x.printStackTrace(); }
	}

	private static final void testRandomCrap() {
			System.out.println("types we can write:");
			AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
			System.out.println(types.length + " types total");
			for (int i=0; i<types.length; i++)
				System.out.println(types[i]);

			String[] files = {
				"/games/wyvern/music/ogg/kingdom-fanfare.ogg",
				"/games/wyvern/music/sounds/marimba1.wav",
				"/games/wyvern/music/mp3/kingdom-fanfare.mp3",
				"/games/wyvern/music/midi/riff/riff-harp.mid"
			};

			SampledTrack player = new SampledTrack("", "", "", 0, 0, 0.5);
			player.setSource(files[0]);
			player.start(); 
	}

	public String toString() {
		return "SampledTrack: "+getPath()+": id="+getID();
	}
	
	private final void this_() {
		// New tracks begin READY, which start() accepts.
		status_ = READY;
		thread_ = null;
		muted_ = false;
		pauseLock_ = new Object();
	}
	
	public SampledTrack(String repeat_type,
			 String app_path,
			 String app_id,
			 int repeat_count,
			 int repeat_delay,
			 double gain)
	{
		super(repeat_type, app_path, app_id, repeat_count, repeat_delay, gain);
		this_();
	}
}
