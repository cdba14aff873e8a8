/*
 * Loads an audio resource for playback, picks a MIDI or sampled subclass by file extension, and
 * holds the data both as a byte array and as a replayable stream. The subclass constructor runs
 * initialize, then sets type, source, ID, repeat settings and gain, in that order. setSource reads
 * the resource into bytes_ and wraps it in stream_. On first load, non-MIDI resources are also
 * copied under the root directory. If stream_ is still null after construction, createTrack hands
 * the path to AudioManager for download and returns no track, and subclasses supply playback
 * through the abstract methods.
 */
package wyvern.client.music;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class Track {

	public final static String TRACK_ID_MUSIC_OTHER = "@music";
	
	public final static int LOOP_CONTINUOUSLY = -1;
	
    public static boolean DEBUG = false;

    /**
     * Returns null in three cases: a null path, a subclass constructor that throws, or a track
     * whose stream could not be loaded, and only the last starts a download. For example,
     * "Theme.MID" is lowercased to "theme.mid" and yields a MIDITrack, while "hit.wav" yields a
     * SampledTrack.
     */
    public static Track createTrack(String type, String path, 
                                    String id, int repeatCount, 
                                    int repeatDelay, double gain) {
        if (path == null) {
            return null;
        }
        path = path.toLowerCase();  // no mixed-case pathnames
        Track t = null;
			
        try {
            if (path.endsWith(".mid")) {
                t = new MIDITrack(type, path, id, 
                                  repeatCount, repeatDelay, gain);
            }
            else {
                t = new SampledTrack(type, path, id,
                                     repeatCount, repeatDelay, gain);
            }
        }
        catch (Exception xc) {
            if (DEBUG) {
                debug(xc);
            }
        }
        if (t == null) {
            return null;
        }
        if (t.stream_ == null) {
            AudioManager.downloadTrack(path, t);
            return null;
        }
			
        if (DEBUG) debug(" -- finished Track constructor");
        return t;
    }

    /**
     * Current playable stream over bytes_, and null when the source failed to load or playback has
     * finished.
     */
    protected InputStream stream_;
    /**
     * Full resource contents, kept so that getNewInputStream can restart playback by wrapping them
     * again.
     */
    protected byte[] bytes_;
    protected String path_;
    protected String name_;
    protected String type_;
    protected int repeatCount_;
    protected int repeatDelay_;
    protected String id_;
    protected double gain_;

    public String getType() {
        return type_;
    }
    public void setType(String type) {
        type_ = type;
    }

    public InputStream getInputStream() {
        return stream_;
    }
    public void setID(String id) {
        if (id == null) {
            id = "-1";
        }
        id_ = id;
    }
    public String getID() {
        return id_ == null ? "-1" : id_;
    }

    public void setName(String name) {
        name_ = name;
    }
    public String getName() {
        return name_;
    }
    public void setPath(String path) {
        path_ = path;
    }
    public String getPath() {
        return path_;
    }

    /** set the number of times to repeat this track */
    public void setRepeatCount(int count) {
        repeatCount_ = count;
    }
    /** number of times to repeat this track */
    public int getRepeatCount() {
        return repeatCount_;
    }
    /** set the number of milliseconds to wait between repeats. */
    public void setRepeatDelay(int delay) {
        repeatDelay_ = delay;
    }
    /** number of milliseconds to wait between repeats. */
    public int getRepeatDelay() {
        return repeatDelay_;
    }

    abstract boolean start();
    abstract void stop();
    abstract void pause();
    abstract boolean resume();
    abstract void setMute(boolean b);
    abstract boolean isMuted();
    abstract boolean isPlaying();
    abstract boolean isPaused();
    abstract boolean isSampled();
    abstract void setGain(double db);

    public double getGain() {
        return gain_;
    }
    /**
     * Only the type "MUSIC_EVENT" uses the global music gain, and every other type uses the global
     * sound gain. Doubling makes a global gain of 0.5 leave db unchanged: with 0.5, db 3.0 stays
     * 3.0, while with 0.25 it becomes 1.5.
     */
    protected double adjustGlobalGain(double db) {
        String type_ = getType();
        double globalvolume_ = 1;
        if ("MUSIC_EVENT".equals(type_)) {
            globalvolume_ = AudioManager.getGlobalMusicGain() * 2;
        }
        else {
            globalvolume_ = AudioManager.getGlobalSoundGain() * 2;
        }
        db *= globalvolume_;
        return db;
    }

    /** called when finished playing */
    public void donePlaying() {
        // AudioManager is notified before the data is released, and any exception while closing,
        // including one from a null stream_, is ignored.
        AudioManager.donePlaying(this);
        try {
            bytes_ = null;
            stream_.close();
            stream_ = null;
        }
        catch (Exception xc){}
    }

    protected void setSource(String path) {
        if (DEBUG) {
            debug("Track.setSource: "+path);
        }
        setPath(path);
        try {
            // Resources are looked up under the "/wyvern/" prefix, and a missing one leaves
            // stream_ null, which createTrack treats as needing a download.
            InputStream is = wyvern.common.config.Wyvern.getResourceAsStream("/wyvern/"+path);
            if (is == null) {
                if (DEBUG) debug(getClass()+": unable to get stream for resource: "+ path);
                return;
            }
            setSource(is, path);
        }
        catch (Exception xc) {
            if (DEBUG) debug(xc);
        }
    }

    
	protected void setSource(InputStream is, String path) throws Exception {
        setPath(path);
        convertStream(is);
    }

    /**
     * Each call replaces stream_ with a fresh stream positioned at the start of bytes_, so a
     * finished track can be played again without rereading the resource.
     */
    protected InputStream getNewInputStream() {
        stream_ = new ByteArrayInputStream(bytes_);
        return stream_;
    }

    private final void convertStream(InputStream in) {
        if (in == null) {
            stream_ = null;
            return;
        }
        // MIDI data is only ever held in memory, while other formats are copied to disk under the
        // root directory the first time the file is absent there.
        if (!path_.endsWith(".mid")) {
            File f = new File(wyvern.common.config.Wyvern.getRootDir() + path_);
            if (!f.exists()) {
                extractFromJarfile(in, f);
                return;
            }
        }
        
		try {
            bytes_ = getBytes(in);
            getNewInputStream();
        }
        catch (Exception xc) {
            if (DEBUG) debug(xc);
            stream_ = null;
        }
    }

    private final void extractFromJarfile(InputStream in, File f) {
        if (DEBUG) {
            debug("Track.extractFromJarfile: "+f);
        }
        try {
            // getBytes closes the stream it reads, so after the disk copy the resource is opened a
            // second time to fill bytes_ and stream_.
            byte[] bytes = getBytes(in);
            writeToDisk(bytes, f);
            in = wyvern.common.config.Wyvern.getResourceAsStream("/wyvern/"+path_);
            if (in != null) {
                bytes_ = getBytes(in);
                getNewInputStream();
            }
        }
        catch (Exception xc) {
            if (DEBUG) debug(xc);
            stream_ = null;
        }
    }

    private final byte[] getBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        BufferedInputStream bin = new BufferedInputStream(in);
        // Reads in 16000-byte chunks until read returns -1, then closes both the buffered wrapper
        // and the caller's stream, so the input cannot be reused afterwards.
        byte[] buffer = new byte[16000];
        int got = 0;

        while (true) {
            got = bin.read(buffer);
            if (got == -1) {
                break;
            }
            bout.write(buffer, 0, got);
        }
        byte[] bytes = bout.toByteArray();
        bout.flush();
        bout.close();
        bin.close();
        in.close();
        return bytes;
    }
    public void writeToDisk(byte[] bytes, File f) {
        try {
            String path = f.getAbsolutePath();
            File parentdir = f.getParentFile();
            // Missing parent directories are created first, and any failure while writing is
            // swallowed, printed only when DEBUG is on.
            if (!parentdir.exists()) {
                parentdir.mkdirs();
            }
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
                out.write(bytes);
                out.flush();
            }
        }
        catch (Exception xc) {
            if (DEBUG) debug(xc);
        }
        
    }
    /**
     * Output goes both to standard output and to DebugManager, and only while DEBUG is true.
     */
    public static void debug(String s) {
        if (DEBUG) {
            System.out.println(s);
            wyvern.client.core.DebugManager.message(s);
        }
    }
    public static void debug(Throwable s) {
        if (DEBUG) {
            String t = wyvern.common.util.Strings.captureStackTrace(s);
            System.out.println(t);
					
            wyvern.client.core.DebugManager.message(t);
        }
    }		
    private final void initialize() {
        repeatCount_ = 1;
        repeatDelay_ = 0;
        gain_ = 0.5;
    }
    /**
     * setSource runs before setID and the repeat setters, so loading happens with only the
     * initialize defaults and the type in place; the gain argument then replaces the 0.5 default.
     */
    protected Track(String type, String path,
                    String id, int repeatCount,
                    int repeatDelay, double gain) {
        initialize();
        setType(type);
        setSource(path);
        setID(id);
        setRepeatCount(repeatCount);
        setRepeatDelay(repeatDelay);
        gain_ = gain;
    }
}
