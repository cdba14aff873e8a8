/*
 * Turns audio commands from the server and client lifecycle messages into playback of music, sound
 * effects and alerts, and reports finished tracks back to the server. One instance, built when the
 * class loads, subscribes to pub-sub subjects. message() sends XML commands through unpackXML to
 * the play, stop, gain, pause and resume methods, and sends file arrivals through receiveFile to
 * restart tracks that were waiting on a download. All state is static: the current music track, a
 * map of active sounds by ID, the pending and completed download paths, two global gains, and a
 * music state from 0 to 5 that connect, disconnect, donePlaying and switchBackgroundMusic move
 * between. Text commands such as "#endmusic", "#endsound", "#download" and "#noaudio" go to the
 * server through the client input.
 */
package wyvern.client.music;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wyvern.client.core.Config;
import wyvern.client.core.DebugManager;
import wyvern.client.core.IClientInput;
import wyvern.client.util.ConcurrentHashMap;
import wyvern.client.util.PubSubMessage;
import wyvern.client.util.SimplePubSub;
import wyvern.client.util.Subscriber;
import wyvern.common.net.RPCConstants;
import wyvern.common.net.RemoteAudioState;
import wyvern.common.util.Strings;
import wyvern.util.XMLParams;
import wyvern.util.XMLSimple;

/**
 * Module responsible for commands related to audio-events, 
 * namely "sound commands".
 *
 * <pre>
 * [SOUND_EVENT]:  Commands that operate on Sounds
 * SUB-COMMANDS:
 *  play-sound      path, id, [repeats, repeat-delay, gain]
 *  stop-sound      id
 *  set-gain        id, gain
 *  pause-sound     id
 *  resume-sound    id
 *  stop-all-sounds
 *  
 * [MUSIC_EVENT]:  Commands that operate on Music
 * SUB-COMMANDS:
 *  play-music      path, id, [repeats, repeat-delay, gain]
 *  stop-music
 *  set-gain        gain
 *  
 * [ALERT_EVENT]:  Commands that modify UI alerts
 * SUB-COMMANDS:
 *  play-alert      path, [repeats, repeat-delay, gain]
 * </pre>
 *
 * States:  
 * 
 * 0. Starting:  no track playing, server not connected,
 *     waits for client to connect or receive a SoundEvent
 * 1. Ready:  no music available, waiting only on server
 * 2. Playing intro, not connected to server
 * 3. Playing intro, connected to server, sends server "#endmusic" message
 *     when done playing
 * 4. Connected to server with no music available
 * 5. Non-intro track playing, connected to server, will send end-track message
 *     to server when done playing
 */
public final class AudioManager
    implements RPCConstants, RemoteAudioState, Subscriber
{
    /**
     * Built in the static initializer. The constructor's subscriptions are what hook this class
     * into the pub-sub system, so nothing is routed here until the class has loaded.
     */
    private static AudioManager instance_ = new AudioManager();

    /**
     * Only one music track is held at a time. stopMusic stops it and resets this to null, and
     * restartBackgroundMusic sets it when a downloaded track starts.
     */
    static Track soundtrack_;   //current background music
    /**
     * Holds only sound-event tracks with a real ID. Alerts (ID null or "-1") are never put here,
     * so mute and global sound gain changes don't reach them. Entries leave when a sound is
     * stopped, finishes, or fails to start.
     */
    static ConcurrentHashMap sounds_ = new ConcurrentHashMap(); // (ID,Track) mappings
    /**
     * Read once when the class loads, so the client control must already be set up in Config by
     * then.
     */
    static IClientInput input_ = Config.getClientControl().getInput();
   
    //see getStateName() for the meaning of each value
    private static int state_ = 0;
    
    //pause while we download
    //key: path from MUSIC_EVENT or SOUND_EVENT
    //value: the Track waiting for that file
    private static Map fileRequests_ = new HashMap();   
    
    //files already received
    private static Set completedRequests_ = new HashSet();
   
    /**
     * Fractions from 0.0 to 1.0, set from percentages by setGlobalMusicGain and
     * setGlobalSoundGain.
     */
    private static double globalMusicGain_ = 0.5;
    private static double globalSoundGain_ = 0.5;
   
    /**
     * Sent with "#endmusic" when the title track finishes, or when the server is told the client
     * is ready with no music playing.
     */
    private static String TITLE_TRACK_ID = "0"; //special ID for service-defined title track
    
    public static boolean DEBUG = false;

    /**
     * Routes on the exact subject. "settings.audio" is the only settings subject handled, and any
     * other subject that reaches this method is reported to standard error.
     */
    public final void message(PubSubMessage message) {
        String subject = message.getSubject();
        if (DEBUG) {
            debug("AudioManager received message: " + subject);
        }
        if (subject.equals("server.xml.command")) {
            dispatch(message);
        }
        else if (subject.equals("client.created")) {
            initialize();
        }
        else if (subject.equals("client.disconnected")) {
            disconnect();
        }
        else if (subject.equals("client.connected")) {
            connect();
        }
        else if (subject.equals("sound.mute")) {
            handleMute((String) message.getBody());
        }
        else if (subject.equals("settings.audio")) {
            handleAudioSetting(subject, (String) message.getBody());
        }
        else {
            System.err.println("AudioManager:  "
                               + "unknown message subject: " + subject);
        }
    }

    /**
     * The body names the command. The three event kinds are tried first, then SEND_FILE, and a
     * body matching neither is ignored.
     */
    private final void dispatch(PubSubMessage message) {
        //sub-command
        String request = (String) message.getBody();
        if (request == null) {
            return;
        }
        if (audioEvent(request, message)) { return; }
        else if (receiveFile(request, message)) { return; }
    }

    /**
     * Returns true for any of the three event kinds even when unpacking throws, so a malformed
     * event never falls through to receiveFile. The XML element comes from the message's second
     * slot.
     */
    private final boolean audioEvent(String request, PubSubMessage message) {
        if (!request.equals("SOUND_EVENT")
            && !request.equals("MUSIC_EVENT")
            && !request.equals("ALERT_EVENT")) { return false; }
        try {
            XMLSimple.Element node = (XMLSimple.Element)message.getSlot2();
            if (DEBUG) {
                debug("AudioManager receiving XML message:");
            }
            unpackXML(node, request);
            return true;
        }
        catch (Exception xc) {
            xc.printStackTrace();
            return true;
        }
    }
 
    /**
     * Runs on "client.created": it loads the saved gains, then tries the title track, which moves
     * the state from 0 to 2 when it starts.
     */
    public static final void initialize() {
        // initialize relative sound volumes
        setInitialGain();
        playTitleTrack();
    }

    /**
     * A missing or non-numeric property falls back to 50, so music.gain="abc" gives a global music
     * gain of 0.5. The percentages are passed on unclamped and are clamped only when turned into
     * fractions.
     */
    public static final void setInitialGain() {
        String musicGainString = Config.getProperty("music.gain");
        if (musicGainString == null) {
            musicGainString = "50";
        }

        String soundGainString = Config.getProperty("sound.gain");
        if (soundGainString == null) {
            soundGainString = "50";
        }

        int music, sound;
        try {
            music = Integer.parseInt(musicGainString);
        }
        catch(Exception xc) {
            music = 50;
        }
        try {
            sound = Integer.parseInt(soundGainString);
        }
        catch(Exception xc) {
            sound = 50;
        }
        //these will both write the preferences, but that shouldn't matter:
        setGlobalMusicGain(music);
        setGlobalSoundGain(sound);
    }
    
    /**
     * With audio off, the server gets "#noaudio" and the state is left alone. In state 1 nothing
     * is playing, so the server is told at once that the title track is done ("#endmusic 0") and
     * the state becomes 4. In state 2 the intro keeps playing, and its end is reported later from
     * state 3.
     */
    public static final void connect() {
        if (!audioEnabled()) {
            input_.sendCommand("#noaudio");
            return;
        }
        switch (state_) {
            case 1: //READY_NOT_CONNECTED
                notifyServerReady(TITLE_TRACK_ID);
                break;
            case 2: //PLAYING_INTRO_NOT_CONNECTED
                setState(3);
                break;
            default:
                showBadState("connect");
                break;
        }
    }
        
    /**
     * Stops every sound and drops to the matching not-connected state. State 3 becomes 2 so the
     * intro keeps playing, 5 stops its music and becomes 1, and 0, 1 and 4 become 1.
     */
    public static final void disconnect() {
        if (!audioEnabled()) {
            return;
        }
        stopAllSounds();
        switch (state_) {
            case 4:
                //no music -> no music
                setState(1);
                break;
            case 3:
                //playing intro -> intro
                setState(2);
                break;
            case 5:
                //music -> no music
                setState(1);
                stopMusic();
                break;
            case 0:
            case 1:
                setState(1);
                break;
            case 2:
                setState(2);
                break;
            default:
                break;
        }
    }
    
    /**
     * Handles a finished track by its type. Music goes to the state machine, a sound is reported
     * with "#endsound <id>" and removed from sounds_, and an alert needs no follow-up.
     */
    public static final void donePlaying(Track track) {
        if (DEBUG) {
            debug("AudioManager.donePlaying: " + track);
        }
        String type = track.getType();
        if ("MUSIC_EVENT".equals(type)) {
            donePlayingMusic(track.getID());
        }
        else if ("ALERT_EVENT".equals(type)) {
            return;
        }
        else if ("SOUND_EVENT".equals(type)) {
            String cmd = "#endsound " + track.getID();
            input_.sendCommand(cmd);
            
            String id = track.getID();
            sounds_.remove(id);
        }
        else if (DEBUG) {
            debug("Warning:  unknown track type: " + track);
            return;
        }
    }
    
    /**
     * From state 3 or 5 the server gets "#endmusic <id>" and the state becomes 4, while an intro
     * that ends before connection (state 2) just returns to 1. In any other state the warning is
     * printed, and the client recovers by telling the server if connected, or otherwise by going
     * to state 1.
     */
    private static final void donePlayingMusic(String id) {
        switch (state_) {
            case 1:
                //should never happen
                setState(1);
                break;
            case 2:
                setState(1);
                break;
            case 3:
                notifyServerReady(id);
                break;
            case 5:
                notifyServerReady(id);
                break;
            default:
                showBadState("donePlayingMusic");
                if (Config.getClient().connected()) {
                    stopMusic();
                    notifyServerReady(id);
                }
                else {
                    revertToReadyState(id);
                }
                break;
        }
    }
   
    public static final void playAlert(String file) {
        // Defaults: repeats 0, repeat delay 0, gain 0.5.
        playAlert(file, 0, 0, 0.5);
    }
    
    /**
     * Alerts need audio and alerts enabled and must not be muted. The track gets ID "-1" and is
     * started directly, so it is never cached in sounds_ and can't be stopped, paused or re-gained
     * by ID.
     */
    public static final void playAlert(String file, int repeats, 
                                        int repeatDelay, double gain) {
        if (DEBUG) {
            debug("AudioManager.playAlert(): " + file + ", "
                + repeats + ", " + repeatDelay + ", " + gain);
        }
        
        if (!audioEnabled()) {
            if (DEBUG) {
                debug("global audio is disabled");
            }
            return;
        }
        if (!alertsEnabled()) {
            if (DEBUG) {
                debug("alerts are disabled");
            }
            return;
        }
        if (isMuted()) {
            if (DEBUG) {
                debug("audio is muted");
            }
            return;
        }
        try {
            Track t = Track.createTrack("ALERT_EVENT",
                                        file, "-1", repeats, repeatDelay, 
                                        gain);
            if (t == null) {
                if (DEBUG) debug("Couldn't play sound: " + file);
                return;
            }
            t.start();
        }
        catch (Exception xc) {
            xc.printStackTrace();
        }
    }
   
    /**
     * Track for playing the title track or some other server-given music track.
     */
    public static final void playMusic(String path, String id) {
        if (DEBUG) {
            debug("AudioManager.playMusic(): " + path + ", id = " + id);
        }
        // The defaults differ from playSound: repeats is -1 here rather than 0, with delay 0 and
        // gain 0.5.
        playMusic(path, id, -1, 0, 0.5);
    }
    
    /**
     * Any current music is stopped first, so switchBackgroundMusic normally starts from an empty
     * soundtrack_. When audio or music is disabled nothing changes, including the state.
     */
    public static final void playMusic(String path, String id, 
                                       int repeats, int repeatDelay, 
                                       double gain) {
        if (DEBUG) {
            debug("AudioManager.playMusic: "
                    + "path = " + path + ", id = " + id
                    + ", repeats = " + repeats
                    + ", repeatDelay = " + repeatDelay
                    + ", gain = " + gain);
        }

        if (!audioEnabled()) {
            if (DEBUG) {
                debug("global audio is disabled");
            }
            return;
        }
        if (!musicEnabled()) {
            if (DEBUG) {
                debug("music is disabled");
            }
            return;
        }
        stopMusic();
        switchBackgroundMusic(path, id, repeats, repeatDelay, gain);
    }
   
    /**
     * Does nothing when no music is held; otherwise it stops the track and forgets it. The music
     * state is not changed here, so callers set it themselves.
     */
    public static final void stopMusic() {
        if (DEBUG) {
            debug("AudioManager.stopMusic()");
        }
        if (soundtrack_ == null) {
            if (DEBUG) {
                debug("AM: -- soundtrack is null");
            }
            return;
        }
        if (DEBUG) {
            debug("AM: -- calling stop() on: " + soundtrack_);
        }
        soundtrack_.stop();
        soundtrack_ = null;
    }
   
    /**
     * Changes only the current music track's own gain, clamped to 0..1, so 1.3 becomes 1.0. With
     * no music playing the call has no lasting effect, since the value isn't stored.
     */
    public static final void setMusicGain(double gain) {
        gain = checkGain(gain);
        if (DEBUG) {
            debug("AudioManager.setMusicGain: " + gain);
        }
        if (soundtrack_ == null) {
            if (DEBUG) {
                debug(" -- no soundtrack");
            }
            return;
        }
        soundtrack_.setGain(gain);
    }
    
    /**
     * Set the gain for all music to this value.  Should be called whenever
     * we have a new Music Track.
     */
    public static final void setGlobalMusicGain(int pct) {
        // Converts percent to a fraction, then clamps: 75 gives 0.75 and 150 gives 1.0, while the
        // property still records the given 150.
        double gain = pct / 100.0f;
        gain = checkGain(gain);
        globalMusicGain_ = gain;
        if (soundtrack_ != null) {
            //make sure this takes effect
            soundtrack_.setGain(soundtrack_.getGain());
        }
        // Saved on every call, so setInitialGain also writes the loaded values back.
        Config.setUserProperty("music.gain", "" + pct);
        Config.saveUserSettings();
    }
    
    public static final double getGlobalMusicGain() {
        return globalMusicGain_;
    }
    
    public static final void playSound(String path, String id) {
        // Defaults: repeats 0, repeat delay 0, gain 0.5.
        playSound(path, id, 0, 0, 0.5);
    }
    
    /**
     * Needs audio and sound enabled; unlike alerts, the muted setting is not checked here. Any
     * Throwable, not just an Exception, is caught and only traced in debug mode.
     */
    public static final void playSound(String path, String id, int repeats, 
                                        int repeatDelay, double gain) {
        if (DEBUG) {
            debug("AudioManager.playSound: "
                    + "path = " + path + ", id = " + id
                    + ", repeats = " + repeats
                    + ", repeatDelay = " + repeatDelay
                    + ", gain = " + gain);
        }
        if (!audioEnabled()) {
            if (DEBUG) {
                debug("AM: -- global audio is disabled");
            }
            return;
        }
        if (!soundEnabled()) {
            if (DEBUG) {
                debug("AM: -- sound is disabled");
            }
            return;
        }
        try {
            Track t = Track.createTrack("SOUND_EVENT",
                                        path, id, repeats, repeatDelay, gain);
            if (t == null) {
                if (DEBUG) {
                    debug("AM: -- couldn't create Track for " + path);
                }
                return;
            }
            startSound(t);
        }
        catch (Throwable xc) {
            if (DEBUG) {
                debug("AudioManager.playSound: " 
                    + Strings.captureStackTrace(xc));
            }
        }
    }
   
    /**
     * An ID of null or "-1" marks an alert, which is started but not cached. Other tracks are
     * cached before starting and removed again when start() reports failure, so a failed start
     * leaves no entry in sounds_.
     */
    private static final void startSound(Track track) {
        if (DEBUG) {
            debug("AudioManager.startSound(): " + track);
        }
        String id = track.getID();
        boolean alert = false;
        if (id == null || id.equals("-1")) {
            alert = true;
        }
        if (DEBUG) {
            if (alert) {
                debug("AM: -- it's an alert");
            }
            else {
                debug("AM: -- it's a sound, not an alert");
            }
        }
        if (!alert) {
            //will get IDs of -1 for alerts, don't track that
            if (DEBUG) {
                debug("AM: -- putting into sounds_ cache under " + id);
            }
            sounds_.put(id, track);
        }
       
        if (DEBUG) {
            debug("AM: -- calling track.play()");
        }
        boolean success = track.start();
        if (!success) {
            if (DEBUG) debug("AudioManager.startSound(): couldn't play: " + track);
            if (!alert) {
                if (DEBUG) debug("removing " + id + " from sound cache");
                sounds_.remove(id);
            }
        }
    }
    
    /**
     * Removing the entry first means a later stop or donePlaying for the same ID finds nothing. An
     * unknown ID is ignored.
     */
    public static final void stopSound(String id) {
        if (DEBUG) {
            debug("AudioManager.stopSound: " + id);
        }
        Track t = (Track) sounds_.remove(id);
        if (t != null) {
            t.stop();
        }
    }
    
    public static final void stopAllSounds() {
        if (DEBUG) {
            debug("AudioManager.stopAllSounds()");
        }
        //stopSound modifies sounds_ map, so get its keys
        //first of all into a separate set
        Set set = sounds_.keySet();
        String[] IDs = (String[]) set.toArray(new String[set.size()]);
        for (int i = 0; i < IDs.length; i++) {
            stopSound(IDs[i]);
        }
        // Empties the map even if entries remain after each copied ID has been stopped.
        sounds_.clear();
    }
    
    /**
     * Changes one cached sound's own gain, clamped to 0..1. An ID not in sounds_, including any
     * alert, is ignored.
     */
    public static final void setSoundGain(String id, double gain) {
        gain = checkGain(gain);
        if (DEBUG) {
            debug("AudioManager.setSoundGain: id = " + id
                    + ", gain = " + gain);
        }
        Track t = (Track) sounds_.get(id);
        if (t == null) {
            if (DEBUG) {
                debug("AM: -- can't find track id " + id);
            }
            return;
        }
        t.setGain(gain);
    }
    
    /**
     * Set the gain for all sounds.  If you want to set the gain for a
     * single sound, use setSoundGain(id, gain).
     */
    public static final void setGlobalSoundGain(int pct) {
        // Uses the same conversion as the music version: 40 gives 0.4 and -10 gives 0.0.
        double gain = pct / 100.0F;
        gain = checkGain(gain);
        globalSoundGain_ = gain;
        if (DEBUG) {
            debug("AudioManager.setGlobalSoundGain: " + gain);
        }
        Iterator it = sounds_.keySet().iterator();
        while (it.hasNext()) {
            // The lookup can return null if the entry left the map after its key was read; such
            // keys are skipped.
            Track sound = (Track)  sounds_.get(it.next());
            if (sound == null) {
                continue;
            }
            // Re-applies each sound's current gain so sounds already playing get the new global
            // value.
            sound.setGain(sound.getGain());
        }
        Config.setUserProperty("sound.gain", "" + pct);
        Config.saveUserSettings();
    }
    
    public static final double getGlobalSoundGain() {
        return globalSoundGain_;
    }
   
    /**
     * Pause and resume act only on cached sounds, so alerts and music can't be paused this way.
     */
    public static final void pauseSound(String id) {
        if (DEBUG) {
            debug("AudioManager.pauseSound: " + id);
        }
        Track t = (Track) sounds_.get(id);
        if (t == null) {
            if (DEBUG) {
                debug("Couldn't find sound with id = " + id);
            }
            return;
        }
        t.pause();
    }
    
    /**
     * Counterpart of pauseSound; an unknown ID is ignored.
     */
    public static final void resumeSound(String id) {
        if (DEBUG) {
            debug("AudioManager.resumeSound: " + id);
        }
        Track t = (Track) sounds_.get(id);
        if (t == null) {
            if (DEBUG) {
                debug("Couldn't find sound with id = " + id);
            }
            return;
        }
        t.resume();
    }
    
    /**
     * Extracts all the info possible and passes it on to the matching
     * sound, music or alert operation.
     */
    public static final void unpackXML(XMLSimple.Element root, String type) {
        if (DEBUG) {
            debug("AudioManager.unpackXML: " + root);
        }
        // Set as soon as gain, repeats or repeat-delay is present, even if the value fails to
        // parse; the long play overloads are then used with the parsed or default values. For
        // example, a play-music with only gain="0.8" calls playMusic(path, id, 0, 0, 0.8), so
        // repeats is 0 rather than the -1 the short overload gives.
        boolean custom = false; //read anything from XML?
        long timestamp = -1;
        String path = null;
        String id = null;
        String op = null;
        int repeats = 0;
        int repeatDelay = 0;
        double gain = 0.5;
        // Missing attributes come back null. Path and id are passed on as they are, and each
        // numeric field keeps its default.
        XMLParams params = root.toParams();
        op = params.get("op");
        path = params.get("path");
        id = params.get("id");
        String g = params.get("gain");
        if (g != null) {
            try {
                custom = true;
                gain = Double.parseDouble(g);
            }
            catch(Exception xc) {
                if (DEBUG) debug(xc);
                gain = 0.5;
            }
        }
        String rep = params.get("repeats");
        if (rep != null) {
            custom = true;
            try {
                repeats = Integer.parseInt(rep);
            }
            catch(Exception xc) {
                if (DEBUG) debug(xc);
                repeats = 0;
            }
        }
        String r = params.get("repeat-delay");
        if (r != null) {
            custom = true;
            try {
                repeatDelay = Integer.parseInt(r);
            }
            catch(Exception xc) {
                if (DEBUG) debug(xc);
                repeatDelay = 0;
            }
        }
        String t = params.get("timestamp");
        if (t != null) {
            try {
                timestamp = Long.parseLong(t);
            }
            catch(Exception xc) {
                if (DEBUG) debug(xc);
            }
        }
        if (DEBUG) {
            System.out.println("AM: -- type = " + type);
            System.out.println("AM: -- custom = " + custom);
            System.out.println("AM: -- path = " + path);
            System.out.println("AM: -- timestamp = " + timestamp);
            System.out.println("AM: -- id = " + id);
            System.out.println("AM: -- op = " + op);
            System.out.println("AM: -- repeats = " + repeats);
            System.out.println("AM: -- repeatDelay = " + repeatDelay);
            System.out.println("AM: -- gain = " + gain);
        }
       
        if (DEBUG) {
            debug("AM: -- unpacked " + type);
        }
        // A known type with an op not listed here produces no action.
        if (type.equals("SOUND_EVENT")) {
            if (op.equals("play-sound")) {
                if (custom) {
                    playSound(path, id, repeats, repeatDelay, gain);
                }
                else {
                    playSound(path, id);
                }
            }
            else if (op.equals("stop-sound")) {
                stopSound(id);
            }
            else if (op.equals("set-gain")) {
                setSoundGain(id, gain);
            }
            else if (op.equals("stop-all-sounds")) {
                stopAllSounds();
            }
            else if (op.equals("pause-sound")) {
                pauseSound(id);
            }
            else if (op.equals("resume-sound")) {
                resumeSound(id);
            }
        }
        else if (type.equals("ALERT_EVENT")) {
            if (op.equals("play-alert")) {
                if (custom) {
                    playAlert(path, repeats, repeatDelay, gain);
                }
                else {
                    playAlert(path);
                }
            }
        }
        else if (type.equals("MUSIC_EVENT")) {
            if (op.equals("play-music")) {
                if (custom) {
                    playMusic(path, id, repeats, repeatDelay, gain);
                }
                else {
                    playMusic(path, id);
                }
            }
            else if (op.equals("stop-music")) {
                stopMusic();
            }
            else if (op.equals("set-gain")) {
                // Music set-gain ignores id and changes the current track.
                setMusicGain(gain);
            }
        }
    }

    /**
     * The only place state_ is assigned; the names serve the trace.
     */
    private static final void setState(int newstate) {
        int old = state_;
        state_ = newstate;
        if (DEBUG) {
            debug("AudioManager.setState(): " 
                + getStateName(old) + " (" + old + ") => "
                + getStateName(newstate) + " (" + newstate + ')');
        }
    }
    
    /**
     * Plays the configured title track once under ID "0". It returns false without touching the
     * state when audio or music is off or no title is configured.
     */
    private static final boolean playTitleTrack() {
        if (!audioEnabled()) {
            if (DEBUG) {
                debug("global audio is disabled");
            }
            return false;
        }
        if (!musicEnabled()) {
            if (DEBUG) {
                debug("music is disabled");
            }
            return false;
        }
        String title_track = Config.getProperty("music.title");
        if (title_track == null) {
            return false;
        }
        return switchBackgroundMusic(title_track, TITLE_TRACK_ID, 0, 0, 0.5);
    }

    private static final boolean switchBackgroundMusic(String path, String id,
                                                    int repeats, int delay,
                                                    double gain) {
        if (DEBUG) {
            debug("AudioManager.switchBackgroundMusic: " + path);
        }
        boolean success;
        // createTrack returning null while connected with the file's download pending leaves
        // success true, as the download restarts the track; any other track that cannot be created
        // or fails to start reverts to the ready state and returns false before reaching the switch.
        Track t = Track.createTrack("MUSIC_EVENT", path, id, 
                                     repeats, delay, gain);
        success = false;
        if (t == null) {
            if (DEBUG) debug("Couldn't create Track for " + path);
            // A null track counts as success when the client is connected and waiting on a
            // download for this path, because receiveFile starts the track later.
            success = path != null && Config.getClient().connected()
                && fileRequests_.containsKey(path.toLowerCase());
            if (!success) {
                revertToReadyState(id);
                return false;
            }
        }
        else {
            // Stops a track a caller left in place, so the replaced track doesn't keep playing
            // unreferenced.
            if (soundtrack_ != null) {
                if (DEBUG) {
                    debug("AudioManager: WARNING: "
                        + "switchBackgroundMusic  called with non-null soundtrack_");
                }
                soundtrack_.stop();
            }
            soundtrack_ = t;
            success = soundtrack_.start();
            if (success) {
                if (DEBUG)
                debug("AM: -- successfully started " + path);
            }
            else {
                if (DEBUG)
                debug("AM: -- couldn't start track: " + t);
            }
            if (!success) {
                revertToReadyState(id);
                return false;
            }
        }
        // From the start state, a started track is the intro, so the state becomes 2. From any
        // other state it counts as server music and the state becomes 5, including when the intro
        // is replaced before it ends.
        switch (state_) {
            case 0:
                //intro started play before server calls back
                if (success) {
                    setState(2);
                }
                //intro failed, have nothing to play before server calls back
                else {
                    setState(1);
                }
                break;
            default:
                setState(5);
                break;
        }
        return success;
    }
    
    /**
     * Used after a music failure or a setting change. When connected, the server is told with
     * "#endmusic <id>" that the client is free for its next music (state 4); offline, the state
     * drops to 1.
     */
    private static final void revertToReadyState(String id) {
        if (DEBUG) debug("revertToReadyState()");
        stopMusic();
        //will send endmusic to server, we assume that's what it expects
        if (Config.getClient().connected()) {
            notifyServerReady(id);
        }
        else {
            setState(1);
        }
    }

    /**
     * The state is set to 4 before the audio check, so even with audio off the client records
     * itself as ready and connected while sending nothing.
     */
    private static final void notifyServerReady(String id) {
        setState(4);
        if (!audioEnabled()) {
            if (DEBUG) {
                debug("AudioManager.notifyServerReady: audio is off");
            }
            return;
        }
        String cmd = "#endmusic " + id;
        //play index to say which we're done
        //with:
        input_.sendCommand(cmd);
        if (DEBUG) {
            debug("AudioManager sent " + cmd);
        }
    }
    
    /**
     * Reports an unexpected state for the named method to standard error; it never changes the
     * state.
     */
    private static final void showBadState(String method) {
        String msg = method + ": Warning:  "
            + "invalid background music state: "
            + state_;
        System.err.println(msg);
        if (DEBUG) {
            DebugManager.message(msg);
        }
    }
    
    /**
     * Clamps to the closed range 0.0 to 1.0: 1.7 gives 1.0 and -0.2 gives 0.0. A NaN passes
     * through unchanged, since both comparisons are false.
     */
    private static final double checkGain(double gain) {
        if (gain < 0.0) {
            return 0.0;
        }
        if (gain > 1.0) {
            return 1.0;
        }
        return gain;
    }

    /**
     * Only the exact body "on" mutes; any other string unmutes. The choice is saved and applied to
     * the music and the cached sounds at once.
     */
    public static final void handleMute(String op) {
        boolean mute = op.equals("on");
        String value = mute ? "true" : "false";
        Config.setUserProperty("muted", value);
        Config.saveUserSettings();
        muteTracks(mute);
    }
    
    /**
     * Alerts are not in sounds_, so they aren't muted here; playAlert checks the muted setting
     * before starting instead.
     */
    private static final void muteTracks(boolean mute) {
        if (soundtrack_ != null) {
            soundtrack_.setMute(mute);
        }
        Iterator it = sounds_.values().iterator();
        while (it.hasNext()) {
            Track t = (Track) it.next();
            t.setMute(mute);
        }
    }
    
    public static final boolean isMuted() {
        return Config.isPropertySet("muted");
    }


    /**
     * Each path is requested from the server at most once, since pending and received paths are
     * never cleared here. A repeat request is skipped, so the first waiting track stays the one
     * restarted.
     */
    public static final void downloadTrack(String path, Track track) {
        if (fileRequests_.containsKey(path)
            || completedRequests_.contains(path)) {
            if (DEBUG) {
                debug("AudioManager:  already asked for " + path);
            }
            return;
        }
        else {
            if (DEBUG) {
                debug("Requesting to download: " + path);
            }
            fileRequests_.put(path, track);
            input_.sendCommand("#download " + path);
        }
    }
    
    /**
     * Takes the file parameters from the message's fifth slot. A path with no pending request
     * returns false and leaves both collections unchanged; otherwise the path moves from pending
     * to completed and its waiting track is restarted.
     */
    public final boolean receiveFile(String request,
                                      PubSubMessage message) {
        if (!request.equals("SEND_FILE")) { return false; }
        if (DEBUG) {
            debug("AudioManager.receiveFile: ");
        }
        XMLParams params = (XMLParams) message.getSlot5();
        if (params == null || !params.containsKey("path")) {
            if (DEBUG) debug("  no path parameter => bailing");
            return false;
        }
        
        String path = params.get("path");
        if (DEBUG) {
            debug("  - path: " + path);
        }
        if (!fileRequests_.containsKey(path)) {
            if (DEBUG) debug("  - path wasn't in our file-request cache");
            return false;
        }
        
        Track track = (Track) fileRequests_.remove(path);
        completedRequests_.add(path);
        restartTrack(track);
        return true; 
    }
    
    /**
     * A track whose ID is "soundtrack" is treated as music. Every other track gets its source
     * reset to its path and is started as a sound.
     */
    public final void restartTrack(Track track) {
        if ("soundtrack".equals(track.getID())) {
            restartBackgroundMusic(track);
        }
        else {
            try {
                if (DEBUG) {
                    debug("AM: -- restarting Sound: " + track);
                }
                track.setSource(track.getPath());
                restartSound(track);
            }
            catch (Exception xc) {
                if (DEBUG) {
                    debug("AudioManager.restartTrack: "
                        + Strings.captureStackTrace(xc));
                }
            }
        }
    }
    
    /**
     * On success the track becomes the current music and the state is left as it is. On failure,
     * on an exception, or with audio or music off, the client reverts to the ready state under the
     * track's ID.
     */
    public final void restartBackgroundMusic(Track track) {
        if (DEBUG) {
            debug("AudioManager.restartBackgroundMusic: " + track);
        }
        if (!audioEnabled() || !musicEnabled()) {
            if (DEBUG) {
                debug("AM: -- music is disabled");
            }
            revertToReadyState(track.getID());
            return;
        }
        String path = track.getPath();
        try {
            track.setSource(path);
            boolean success = track.start();
            if (success) {
                if (DEBUG) {
                    debug("AM: -- started successfully: " + path);
                }
                soundtrack_ = track;
            }
            else {
                if (DEBUG) {
                    debug("AM: -- couldn't start track: " + path);
                }
                revertToReadyState(track.getID());
            }
        }
        catch (Exception xc) {
            xc.printStackTrace();
            revertToReadyState(track.getID());
        }
    }
    
    /**
     * Starts the track without caching it in sounds_ and without checking the start result.
     */
    public final void restartSound(Track track) {
        track.getID();
        track.start();
    }

    /**
     * These four checks read settings from Config. The play methods check audio first, then their
     * own kind.
     */
    public static final boolean audioEnabled() {
        return Config.isPropertySet("audio");
    }
     
    public static final boolean alertsEnabled() {
        return Config.isPropertySet("alerts");
    }

    public static final boolean musicEnabled() {
        return Config.isPropertySet("music");
    }

    public static final boolean soundEnabled() {
        return Config.isPropertySet("sound");
    }

    /**
     * Only the body "true" counts as on. Turning audio on stops any music and sends "#endmusic"
     * with the current music's ID, or the title ID if there is none. Turning it off sends
     * "#noaudio", stops music and sounds, and leaves the state unchanged.
     */
    private static final void handleAudioSetting(String subject,
                                                  String body) {
        if (DEBUG) {
            debug("AudioManager.handleAudioSetting: " 
                + subject + ": " + body);
        }
        boolean on = "true".equals(body);
        if (subject.equals("settings.audio")) {
            if (on) {
                String id = (soundtrack_ == null) 
                    ? TITLE_TRACK_ID : soundtrack_.getID();
                revertToReadyState(id);
            }
            else {
                input_.sendCommand("#noaudio");
                stopMusic();
                stopAllSounds();
            }
        }
    }
   
    /**
     * Names for the states listed in the class comment, used in traces.
     */
    private static final String getStateName(int state) {
        switch (state) {
            case 0:
                return "START_STATE";
            case 1:
                return "READY_NOT_CONNECTED";
            case 2:
                return "PLAYING_INTRO_NOT_CONNECTED";
            case 3:
                return "PLAYING_INTRO_CONNECTED";
            case 4:
                return "READY_CONNECTED";
            case 5:
                return "PLAYING_OTHER_CONNECTED";
            default:
                return "(unknown state)";
        }
    }
   
    /**
     * Prints to standard output and to DebugManager, only when DEBUG is on.
     */
    public static final void debug(String msg) {
        if (DEBUG) {
            System.out.println(msg);
            DebugManager.message(msg);
        }
    }
   
    /**
     * Same as above, with the exception's stack trace as the message.
     */
    public static final void debug(Exception xc) {
        if (DEBUG) {
            String msg = Strings.captureStackTrace(xc);
            System.out.println(msg);
            DebugManager.message(msg);
        }
    }
   
    /**
     * Private, so instance_ is the only object. It subscribes to the XML command, client
     * lifecycle, mute and "settings." subjects that message() handles.
     */
    private AudioManager() {
        SimplePubSub.subscribe(this, "server.xml.command");
        SimplePubSub.subscribe(this, "client.created");
        SimplePubSub.subscribe(this, "client.connected");
        SimplePubSub.subscribe(this, "client.disconnected");
        SimplePubSub.subscribe(this, "sound.mute");
        SimplePubSub.subscribe(this, "settings.");
    }

}
