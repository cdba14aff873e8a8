/*
 * Shows two sliders that set the global music and sound volume through AudioManager, starting from
 * the stored config values. One shared listener sends each slider change to the matching gain
 * setter. It is attached before the initial values are set, so loading those values also applies
 * them to the audio.
 */
package wyvern.client.dialogs;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import wyvern.client.core.Config;
import wyvern.client.music.AudioManager;

public class SoundPane extends JPanel {
    JSlider music_;
    JSlider sound_;
    JCheckBox mute_;

    public void addUI() {
	setLayout(new BorderLayout());

	// Make music and sound sliders
	SliderListener listener = new SliderListener();
	// A JSlider built with no arguments runs from 0 to 100 and starts at 50, which matches the
	// fallback gain used below.
	music_ = new JSlider();
	music_.addChangeListener(listener);
	JPanel music = new JPanel(new BorderLayout());
	music.add(music_, BorderLayout.CENTER);
	music.setBorder(new TitledBorder("Music Volume"));
	add(music, BorderLayout.NORTH);
	JPanel bottom = new JPanel(new BorderLayout());
	sound_ = new JSlider();
	sound_.addChangeListener(listener);
	JPanel sound = new JPanel(new BorderLayout());
	sound.add(sound_, BorderLayout.CENTER);
	sound.setBorder(new TitledBorder("Sound Volume"));
	bottom.add(sound, BorderLayout.NORTH);
	add(bottom, BorderLayout.CENTER);

	// Set the initial settings
	setInitialSettings();
    }

    public void setMusicGain() {
	int value = music_.getValue();
	AudioManager.setGlobalMusicGain(value);
    }
    public void setSoundGain() {
	int value = sound_.getValue();
	AudioManager.setGlobalSoundGain(value);
    }


    public void setInitialSettings() {
	String music = Config.getProperty("music.gain");
	if (music == null) {
	    music = "50";
	}
	String sound = Config.getProperty("sound.gain");
	if (sound == null) {
	    sound = "50";
	}

	// set music sound gains
	int im;
	// A missing key or text that is not an integer, such as "loud", falls back to 50. setValue
	// clamps out-of-range numbers like 150 to 100, and fires the listener only when the value
	// actually changes.
	try {
	    im = Integer.parseInt(music);
	} catch (Exception xc) {
	    im = 50;
	}
	int is;
	try {
	    is = Integer.parseInt(sound);
	} catch (Exception xc) {
	    is = 50;
	}

	// set sliders
	music_.setValue(im);
	sound_.setValue(is);
    }

    public SoundPane()
    {
	super();
	addUI();
    }

    class SliderListener implements ChangeListener {
	public void stateChanged(ChangeEvent e) {
	    JSlider s = (JSlider)e.getSource();
	    // This is an identity test, so any slider other than music_ is treated as the sound
	    // slider.
	    if (s == music_) {
		setMusicGain();
	    } else {
		setSoundGain();
	    }
	}
    }
}
