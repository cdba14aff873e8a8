package wyvern.common.net;

/**
 * Defines methods for implementing remote audio event including music and
 * sound events.
 *
 * The gain range is 0-1. 0 is quietest and 1 is loudest.
 */
public interface RemoteAudio {
	/**
	 * The default number of milliseconds to pause between repeats.
	 */
	public static final int DEFAULT_REPEAT_DELAY = 0;

	/**
	 * The value for an infinite number of repeats.
	 */
	public static final int DEFAULT_REPEATS = -1;

	/**
	 * The default gain, half volume.
	 */
	public static final double DEFAULT_GAIN = 0.5f;

	/**
	 * The default for playing a sound the number of time to repeat
	 * it after the initial play. Making this zero means the alert plays once.
	 */
	public static final int DEFAULT_ALERT_REPEATS = 0;

	/**
	 * The default number of milliseconds to pause between repeats.
	 */
	public static final int DEFAULT_ALERT_REPEAT_DELAY = 0;


	/**
	 * The default alert gain, half volume.
	 */
	public static final double DEFAULT_ALERT_GAIN = 0.5f;


	/**
	 * Plays the sound once with, the default gain.
	 */
	public void playAlert(String file);


	/**
	 * @param file
	 * @param repeatCount
	 * The number of times to repeat the sound using RemoteAudio.DEFAULT_REPEATS for 
	 * infinite repeats.
	 *  @param repeatDelay
	 * The number of milliseconds to wait before repeating a sound.
	 * @param gain
	 * The level of volume attenuation, from 0f to 1f. 0 is quiet, 1 is loud.
	 */
	public void playAlert(String file, int repeatCount, int repeatDelay, double gain);


	/**
	 * Plays the default music once with, the default gain. If already playing,
	 * nothing will happen. If set, this music will be played after any alerts 
	 * or sounds stop playing, or if priority music interrupts a piece of default music
	 * the default music will be started.
	 */
	public void playDefaultMusic();

	/**
	 * Plays the music once with, the default gain.
	 */
	public void playPriorityMusic(String file);


	/**
	 * @param file
	 * @param repeatCount
	 * The number of times to repeat the sound using RemoteAudio.DEFAULT_REPEATS for 
	 * infinite repeats.
	 *  @param repeatDelay
	 * The number of milliseconds to wait before repeating a sound.
	 * @param gain
	 * The level of volume attenuation, from 0f to 1f. 0 is quiet, 1 is loud.
	 */
	public void playPriorityMusic(String file, int repeatCount, int repeatDelay, double gain);


	/**
	 * Stops the currently playing music, priority or default.
	 */
	public void stopMusic();


	/**
	 * Sets the music gain, taking effect immediately.
	 */
	public void setMusicGain(double newGain);


	/**
	 * Plays the sound once with, the default gain.
	 */
	public void playSound(String soundId, String file);


	/**
	 * @param soundId
	 * @param file
	 * @param repeatCount
	 * The number of times to repeat the sound using RemoteAudio.DEFAULT_REPEATS for 
	 * infinite repeats.
	 *  @param repeatDelay
	 * The number of milliseconds to wait before repeating a sound.
	 * @param gain
	 * The level of volume attenuation, from 0f to 1f. 0 is quiet, 1 is loud.
	 */
	public void playSound(String soundId, String file, int repeatCount, int repeatDelay, double gain);


	/**
	 * Stops the sound with this id.
	 */
	public void stopSound(String soundId);


	/**
	 * Stops all sounds. 
	 */
	public void stopAllSounds();


	/**
	 * Sets the gain of the playing sound, taking effect immediately.
	 */
	public void setSoundGain(String soundId, double newGain);


	/**
	 * Pauses the sound with this id. In repeat mode, if the sound is not
	 * playing when resumed, it will restart the next cycle.
	 */
	public void pauseSound(String soundId);


	/**
	 * 
	 * Resumes the sound from the paused spot, if the sound is not playing play
	 * it from the begining.
	 * @param soundId
	 */
	public void resumeSound(String soundId);


}
