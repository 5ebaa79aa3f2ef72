/*
 * Reads one frame per execute from the active audio system's input and copies each channel to an
 * output port. init enables input on the system. The first execute starts the system and obtains
 * the input stream. end stops it and clears the stream, so a later run starts it again.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.audio.AudioManager;
import dsp.audio.AudioSystem;
import dsp.audio.FloatAudioInput;
import dsp.graph.Component;

public class AudioSource extends Component {

    public static final String NUM_CHANNELS = "numChannels";

    public static final String myTypeName = "Audio source";
    AudioSystem audioSystem;
    FloatAudioInput fai;

    public AudioSource(String name)
    {
        super( myTypeName, name );

        setClocked(true);
        setBenchComponent(true);
        setCanChangeBenchState(false);

        // Outputs are named CH0, CH1 and so on. There are 2 unless the numChannels attribute gives
        // another count, and a non-numeric value makes parseInt throw.
        String numChannelsAttribute = getAttribute(NUM_CHANNELS);
        int numOutputs = 2;
        if(null != numChannelsAttribute && numChannelsAttribute.length() > 0) {
            numOutputs = Integer.parseInt(numChannelsAttribute);
        }

        for(int i = 0; i < numOutputs; ++i) {
            defineOutputPort("CH"+i).setDescription("Signal output for channel " + i);
        }
    }

    @Override
    public void init(DspContext context) {
        audioSystem =  AudioManager.getInstance().getActiveAudioSystem();
        audioSystem.setEnableInput(true);
    }

    @Override
    public void execute() {
        // Starting is deferred to the first execute, so init must already have set audioSystem.
        if(null == fai) {
            audioSystem.start();
            fai = audioSystem.getInput();
            if(null == fai) throw new RuntimeException("Audio system not properly initialised. Please check audio settings.");
        }

        // The frame is sized by the input's channel count, and each value goes to the output port
        // with the same index.
        float []buf = new float[ fai.getNumberOfChannels() ];
        fai.read(buf);
        for(int i = 0; i < buf.length; ++i) {
            getOutputPort(i).setValue( buf[i] );
        }
    }

    @Override
    public void end(DspContext context) {
        audioSystem.stop();
        fai = null;
    }
}
