/*
 * Writes each sample from the channel inputs to the active audio system's output. The constructor
 * defines one input per channel, and init fetches the audio system and enables output. The first
 * execute starts the system and obtains the output stream, which later calls reuse to write one
 * frame, with each value clipped just inside ±1. end stops the system and drops the stream, so the
 * next run starts it again.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.audio.AudioManager;
import dsp.audio.AudioSystem;
import dsp.audio.FloatAudioOutput;
import dsp.graph.Component;

public class AudioSink extends Component {

    public static final String NUM_CHANNELS = "numChannels";

    public static final String myTypeName = "Audio sink";
    AudioSystem audioSystem;
    FloatAudioOutput fao;

    /**
     * These limits clip values just inside ±1 before they are written.
     */
    public static final float max_pos = +0.9999f;
    public static final float max_neg = -0.9999f;

    public AudioSink(String name) {
        super(myTypeName, name);

        setBenchComponent(true);
        setCanChangeBenchState(false);
        setClocked(true);

        // The channel count comes from the numChannels attribute when it is set, otherwise it is
        // 2. A non-numeric value makes parseInt throw from the constructor.
        String numChannelsAttribute = getAttribute(NUM_CHANNELS);
        int numInputs = 2;
        if(null != numChannelsAttribute && numChannelsAttribute.length() > 0) {
            numInputs = Integer.parseInt(numChannelsAttribute);
        }
        for(int i = 0; i < numInputs; ++i) {
            defineInputPort("CH"+i).setDescription("Signal input for channel " + i);
        }
    }

    @Override
    public void init(DspContext context) {
        audioSystem =  AudioManager.getInstance().getActiveAudioSystem();
        audioSystem.setEnableOutput(true);
    }

    @Override
    public void execute() {
        // Starting is deferred to the first execute, so init must already have set audioSystem.
        if(null == fao) {
            audioSystem.start();
            fao = audioSystem.getOutput();
            if(null == fao) throw new RuntimeException("Audio system not initialised properly. Please check audio settings.");
        }

        // The frame is sized by the output's channel count, and channel i is read from input port
        // i.
        float []b = new float[ fao.getNumberOfChannels() ];
        for ( int i = 0; i < b.length; ++i ) {
            try {
                // Any exception while reading a channel is replaced by the audio-input error
                // below.
                b[ i ] = clip( getInputPort( i ).getValue() );
            } catch( Exception e ) {
                throw new RuntimeException("Audio input not reachable. Check audio input configuration.");
            }
        }
        fao.write( b );
    }

    private static final float clip( float value ) {
        if ( value < max_neg )
            return max_neg;
        else if ( value > max_pos )
            return max_pos;
        else
            return value;
    }

    @Override
    public void end(DspContext context) {
        // Clearing fao makes the next execute start the system and fetch a fresh output stream.
        audioSystem.stop();
        fao = null;
    }


}
