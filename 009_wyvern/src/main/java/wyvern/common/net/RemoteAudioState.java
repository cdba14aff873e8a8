package wyvern.common.net;

/**
 * Defines the state machine for client music and sound states.
 * 
 * The client is always digesting about 2 seconds worth of audio in its 
 * local sound buffer. This is designed to prevent lost sound data at 
 * the beginning of sounds and music, and to remove the shift between
 * large buffer sizes when music and sound simultaneously activate.
 * 
 * This approach is designed to ensure all the sound and music data 
 * gets played on the client, even over imperfect connections.
 * It is better to have a little lag between audio events then it is to 
 * lose part of the audio and not have it play at all.
 * 
 * It is difficult to tell what mode the client is in during a given audio 
 * event unless the client keeps a state machine.
 * 
 * Here is the state machine for the client to use to determine how to handle
 * audio events properly:
 * 
 * Start State
 * READY_NOT_CONNECTED 
 * PLAYING_NOT_CONNECTED 
 * PLAYING_CONNECTED
 * READY_CONNECTED
 * PLAYING_OTHER_CONNECTED
 * PLAYING_OTHER_NOT_CONNECTED
 *
 * Events
 * T - connect to editor
 * S - start a sound event
 * F - finish a sound even and revert (back to default music, if any)
 * M - start default music
 * O - other music state (not default  music)
 * D - disconnect from editior  
 * 
 * There is only one state transition on variable to handle:
 *  
 * D - disconnect from editor
 * then use the last world music, or go to Ready and use the state of 
 * other sound events to determine what to do next. If all sound events 
 * are dead, go to ready, else compute the proper path given the other
 * sounds or different world music.
 * 
 * When disconnected - ready and other events are active - compute
 * the proper transition...
 * 
 * RN
 * +T -> RC
 * +S -> PNC
 * +M -> ROMNC   only change if other music not sent
 * 
 * PINC
 * +T -> ROMC     only change if other music not sent, if other music and pinc do nothing
 * +F -> RN
 * 
 * RC
 * +S -> PC
 * +O -> PIC
 * 
 * PC
 * +T -> RIC
 * +F -> RC
 * +M -> PC  only change if other music not sent, else ignore
 * +O -> PC only change if other music not sent, else ignore
 * 
 * PIC
 * -S -> RC
 * +T -> PC
 * +O -> PIC
 * 
 * ROMC
 * +S -> POMC 
 * -M -> RC
 * +O -> PICnotSent   ...no sound should be next...said set-music is new...
 * 
 * POMC
 * -T -> PC
 * -S -> RC 
 * +M -> POMC
 * -O -> PICnotsent  ....no sound should be next...as per definition
 * 
 * ROMNC
 * +S -> POMNC
 * -M -> RN
 * +T + O -> PINCnotS  ...said set-music was new...no sound is next
 * +T + -O -> POMC  ..no set music, so restart
 * +O -> PINCntS
 * 
 * POMNC
 * -S -> RON
 * +M -> POMNC
 * OS  c->PINCS if O sent else ignore
 * 
 * PICS
 * -S  -> RCS
 * +M -> PICS
 *
 * PINCS
 * -S -> RNCS
 * M -> PINC
 * OS c->ROMCS if O was sent else ignore
 * 
 * ROMCS
 * +S -> PO
 * RONCS
 * +S -> PON
 * +O -> PO
 * 
 *  
 * States:
 * PNC
 * PC
 * PIC
 * ROMC
 * POMC
 * RONC
 * POMNC
 * RNC
 */
public interface RemoteAudioState {

	/**
	 * The initial state.
	 */
	public final static int START_STATE = 0;

	/**
	 * Ready, not connected to editor.
	 */
	public final static int READY_NOT_CONNECTED = 1;

	/**
	 * Playing sound, but not connected to editor.
	 */
	public final static int PLAYING_INTRO_NOT_CONNECTED = 2;

	/**
	 * Playing sound, connected to editor.
	 */
	public final static int PLAYING_INTRO_CONNECTED = 3;

	/**
	 * Ready, connected to editor.
	 */
	public final static int READY_CONNECTED = 4;

	/**
	 * Playing music and sound, connected to the editor.
	 */
	public final static int PLAYING_OTHER_CONNECTED = 5;

	/**
	 * Not connected to editor, but still playing editor sounds.
	 */
	public final static int PLAYING_OTHER_NOT_CONNECTED = 6;

}
