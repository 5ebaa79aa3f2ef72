/*
 * Passes a signal through a circular delay line with one gain used for both feedforward and
 * feedback. A sine sweeps the delay length, with a depth given as a percentage of the delay. init
 * must run before execute: it sizes the buffer to one second of samples and sets the time step.
 * Each execute then reads one delayed sample, stores one new sample and advances the position.
 * addScripts emits the same algorithm as data, init, exec and end scripts, with the end script
 * freeing the buffer.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class AllPassFilter extends Component {

    public static final String ALLPASS_TYPE_NAME = "All-pass filter";

    public static final String INPUT_SIGNAL = "X";
    public static final String CONTROL_DELAY = "D";
    public static final String CONTROL_GAIN = "G";
    public static final String CONTROL_MODULATEDELAY = "M";
    public static final String CONTROL_MODULATEFREQ = "MF";
    public static final String OUTPUT_SIGNAL = "Y";

    /**
     * The buffer holds one second of samples. pos is the write index and the point that reads
     * count back from.
     */
    float[] buf;
    int pos = 0;
    /**
     * t is the time in seconds fed to the modulating sine, and dt is one sample period.
     */
    double t, dt;

    public AllPassFilter( String assignedName)
    {
        super(ALLPASS_TYPE_NAME, assignedName);

        defineInputPort(INPUT_SIGNAL).setDescription("Signal input");
        ControlPort delay = defineControlPort(CONTROL_DELAY);
        ControlPort gain = defineControlPort(CONTROL_GAIN);
        ControlPort moddelay = defineControlPort(CONTROL_MODULATEDELAY);
        ControlPort modfreq = defineControlPort(CONTROL_MODULATEFREQ);
        defineOutputPort(OUTPUT_SIGNAL).setDescription("Output signal");

        delay.setMinimumValue(1f);
        delay.setMaximumValue(44100f);
        delay.setDefaultValue(500f);
        delay.setDescription("Delay");

        gain.setMinimumValue(0f);
        gain.setMaximumValue(1f);
        gain.setDefaultValue(0.7f);
        gain.setDescription("Gain");

        moddelay.setMinimumValue(0f);
        moddelay.setMaximumValue(5f);
        moddelay.setDefaultValue(0.1f);
        moddelay.setDescription("Modulation amount (%)");

        modfreq.setMinimumValue(0f);
        modfreq.setMaximumValue(10f);
        modfreq.setDefaultValue(1f);
        modfreq.setDescription("Modulation frequency");
    }

    public void init(DspContext context)
    {
        ControlPort delay = (ControlPort)(getPort(CONTROL_DELAY));
        if(null == delay) throw new RuntimeException("AllPassFilter has not been constructed correctly - missing ControlPort");

        // This raises the delay control's upper limit from the constructor's 44100 to the actual
        // rate, matching the buffer length set below.
        delay.setMaximumValue((float)context.getSampleRate());

        // The sample rate is truncated to int, so the buffer holds exactly one second of whole
        // samples.
        buf = new float[(int)context.getSampleRate()];
        t = 0.0;
        dt = 1.0 / context.getSampleRate();
    }

    public void execute()
    {
        float in = getInputValue(INPUT_SIGNAL);
        float gain = getInputValue(CONTROL_GAIN);
        float delay = getInputValue(CONTROL_DELAY);
        float modCtrl = getInputValue(CONTROL_MODULATEDELAY);
        float modFreq = getInputValue(CONTROL_MODULATEFREQ);

        // The swing is measured in samples, since M is a percentage of D: with D 500 and M 0.1 it
        // moves up to 0.5 samples either way. The factor 6.28 approximates 2π.
        double modVal = (float)(0.01 * modCtrl * delay * Math.sin(6.28 * modFreq * t));

        t += dt;
        // Wraps t back by one modulation period, so the sine goes on without a jump.
        if(t * modFreq > 1.0) t -= 1.0 / modFreq;

        int bufLen = buf.length;
        // Adding 2*bufLen keeps the dividend non-negative. The controls allow up to 1.05 * bufLen,
        // so the delay is held at bufLen. Example: bufLen 44100, pos 10, delay 500 gives (88200 +
        // 10 - 500) % 44100 = 43610.
        int readpoint = ((int)(2*bufLen + pos - Math.min(delay + modVal, bufLen))) % bufLen;
        int writepoint = pos;
        // The output is the delayed sample plus G times the input. The stored sample is the input
        // minus G times that output, so one gain serves both directions.
        float out = buf[ readpoint ] + gain * in;
        buf[ writepoint ] = in - gain * out;
        setOutputValue(OUTPUT_SIGNAL, out);
        // pos advances after the write, so the sample just stored is read back delay samples
        // later.
        pos = (pos + 1) % bufLen;
    }

    @Override
    protected void addScripts(ComponentModel m) {
        // bufLen is kept as its own script variable and set once in init from $sampleRate.
        m.setData( new Script( "data",
                "float [] $buf;\r\n" +
                "int $pos;\r\n" +
                ";int $bufLen;\r\n" +
                ";double $t;\r\n" +
                "double $dt;\r\n"
        ) );
        m.setInit( new Script( "init",
                "$pos = 0;\r\n" +
                "$bufLen = (int) $sampleRate;\r\n" +
                ";$buf = #makeFloat( $bufLen );\r\n" +
                "$t = 0;\r\n" +
                "$dt = 1. / $sampleRate;\r\n"
        ) );
        // The port variables appear here as $x, $d, $g, $m, $mf and $y rather than being built
        // from the constants with cify, so renaming a port means editing this text by hand.
        m.setExec( new Script( "exec",
                "\t\tdouble $modVal = (float) ( 0.01 * $m * $d * #math:sin(6.28 * $mf * $t) );\r\n" +
                "\t\t$t += $dt;\n" +
                "\t\tif ( $t * $mf > 1 ) $t -= 1. / $mf;\n" +
                "\t\tint $readpoint = ((int)( 2*$bufLen + $pos - #math:min($d + $modVal, $bufLen) )) % $bufLen;\r\n" +
                "\t\tint $writepoint = $pos ;\r\n" +
                "\t\tfloat $out = $buf[ $readpoint ] + $g * $x ;\r\n" +
                "\t\t$buf[ $writepoint ] = $x - $g * $out;\r\n" +
                "\t\t$y = $out ;\r\n" +
                "\t\t$pos = ( $pos + 1 ) % $bufLen ;"
        ) );
        // This frees the buffer that the init script allocated with #makeFloat.
        m.setEnd( new Script( "end", "#makeFree($buf);\n" ) );
    }
}
