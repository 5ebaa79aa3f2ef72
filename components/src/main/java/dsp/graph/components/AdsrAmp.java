/*
 * Produces an envelope level from a trigger control. A change from key off to key on restarts a
 * sample counter, a change to key off records the counter as the release start, and LADSR.adsr
 * turns both elapsed counts and the five timing controls into a level on each execute. Activity
 * reads 1 while the envelope runs and returns to 0 once a released level falls below a small
 * threshold. addScripts repeats the same state machine as data, init and exec scripts, so tt, tr,
 * counter and previousTriggerState have script twins that must stay in step with this logic.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.math.LADSR;
import dsp.script.ComponentModel;
import dsp.script.Script;

import java.util.ArrayList;

public class AdsrAmp extends Component {

	public static final String AMP_TYPE_NAME = "ADSR";

    public static final String CONTROL_TRIGGER = "Trigger";
    public static final String CONTROL_ATTACK = "Attack";
    public static final String CONTROL_DECAY = "Decay";
    public static final String CONTROL_SUSTAIN = "Sustain";
    public static final String CONTROL_SUSTAIN_LEVEL = "Sustain Level";
    public static final String CONTROL_RELEASE = "Release";

    public static final String OUTPUT_SIGNAL = "Out";
    public static final String ACTIVITY = "Activity";

    /**
     * This is the level below which a released envelope counts as finished. The init script sets
     * $actThreshold to the same value, so change both together.
     */
    private static final float act_threshold = 0.000001f;

    OutputPort outAmp;
    OutputPort activity;
    ControlPort cTrigger;
    ControlPort cAttack;
    ControlPort cDecay;
    ControlPort cSustain;
    ControlPort cSustainLevel;
    ControlPort cRelease;


    /**
     * This holds 44100 until init copies the context rate. execute truncates it to int before
     * passing it to LADSR.adsr.
     */
    double sampleRate;

	public AdsrAmp( String assignedName) {
        super( AMP_TYPE_NAME, assignedName);

        sampleRate = 44100.0;
        // Starting at 0 (key off) makes the first execute with the trigger above 0.5 count as a
        // key-on change.
        previousTriggerState = 0;
        cTrigger = defineControlPort( CONTROL_TRIGGER );
		cTrigger.setDescription( "Key press trigger: 0 key off, 1 key on" );
		cTrigger.setMinimumValue( 0f );
		cTrigger.setMaximumValue( 1f );
		cTrigger.setDefaultValue( 0f );
        cTrigger.setDisplayMode( ControlPort.DisplayMode.SWITCH );
        final ArrayList<String> cTriggerStates = new ArrayList<String>();
        cTriggerStates.add( "KeyOff" );
        cTriggerStates.add( "KeyOn" );
        // The two steps line up with the two state names added above: index 0 is KeyOff and index
        // 1 is KeyOn.
        cTrigger.setSteps(2);
        cTrigger.setStateNames( cTriggerStates );

        cAttack = defineControlPort( CONTROL_ATTACK );
		cAttack.setDescription( "Attack time in seconds" );
		cAttack.setMinimumValue( 0f );
		cAttack.setMaximumValue( 1f );
		cAttack.setDefaultValue( 0.1f );

        cDecay = defineControlPort( CONTROL_DECAY );
		cDecay.setDescription( "Decay time in seconds" );
		cDecay.setMinimumValue( 0f );
		cDecay.setMaximumValue( 1f );
		cDecay.setDefaultValue( 0.7f );

        cSustain = defineControlPort( CONTROL_SUSTAIN );
		cSustain.setDescription( "Sustain time" );
		cSustain.setMinimumValue( 0f );
		cSustain.setMaximumValue( 1f );
		cSustain.setDefaultValue( 0.1f );

        cSustainLevel = defineControlPort( CONTROL_SUSTAIN_LEVEL );
		cSustainLevel.setDescription( "Sustain level" );
		cSustainLevel.setMinimumValue( 0f );
		cSustainLevel.setMaximumValue( 1f );
		cSustainLevel.setDefaultValue( 0.8f );

		cRelease = defineControlPort( CONTROL_RELEASE );
		cRelease.setDescription( "Release time in seconds" );
		cRelease.setMinimumValue( 0f );
		cRelease.setMaximumValue( 1f );
		cRelease.setDefaultValue( 0.5f );

		outAmp = defineOutputPort( OUTPUT_SIGNAL );
		outAmp.setDescription("Amplitude output");

        activity = defineOutputPort( ACTIVITY );
        activity.setDescription( "1 indicates that the operator is active, 0 for inactive" );
	}

	public void init( DspContext context ) {
        sampleRate = context.getSampleRate();
    }

    /**
     * tt is 0 while an envelope runs and -1 when idle. tr is the counter value at key off, or -1
     * while the key is held or the envelope is idle.
     */
    int tt = -1;
    int tr = -1;
	/**
	 * This counts samples since the last key on. It restarts at 0 on each key on and advances once
	 * per execute only while tt is not negative.
	 */
	int counter = 0;
	int previousTriggerState;
	public void execute() {
        int v = 0;
        // Any trigger value above 0.5 counts as key on, so a control swept from 0 to 1 changes
        // state at the midpoint.
        if( cTrigger.getValue() > .5 ) v = 1;
		if( v != previousTriggerState ) {
			if (v==0) { // key off
				// A key off only records where release began. tt is left alone, so a running
				// envelope continues into its release.
				tr = counter;
			} else { // key on
				// A key on restarts from sample 0 even while an earlier note is still releasing,
				// and it clears any recorded release point.
				counter = 0;
				tt = 0;
				tr = -1;
			}
			previousTriggerState = v;
		}
		
		float ret = 0.f;
		float act = 0.f;
		if ( tt >= 0 ) {
			// counter advances before the call, so the first running sample passes 1 as the first
			// argument. While the key is held, tr is -1, so the second argument is counter + 1.
			// After a key off at counter 1000, the second argument counts 1, 2, 3 on the following
			// samples.
			counter++;
			ret = LADSR.adsr(
					counter - tt,
					counter - tr,
					cAttack.getValue(),
					cDecay.getValue(),
					cSustain.getValue(),
					cSustainLevel.getValue(),
					cRelease.getValue(),
					(int) sampleRate);
			act = 1.f;
			// tr is positive only after a key off, so a held note never ends here. Once a released
			// level drops below the threshold, both marks return to -1 and both outputs read 0
			// until the next key on.
			if ( tr > 0 && ret < act_threshold  ) {
				tt = -1;
				tr = -1;
				ret = 0.f;
				act = 0.f;
			}
		}
		outAmp.setValue( ret );
		activity.setValue( act );
	}

    @Override
    protected void addScripts( final ComponentModel m ) {
        final String pout = cify( OUTPUT_SIGNAL );
        final String pact = cify( ACTIVITY );
        final String ptrigger = cify( CONTROL_TRIGGER );
        final String pattack = cify( CONTROL_ATTACK );
        final String pdecay = cify( CONTROL_DECAY );
        final String psustain = cify( CONTROL_SUSTAIN );
        final String psustainl = cify( CONTROL_SUSTAIN_LEVEL );
        final String prelease = cify( CONTROL_RELEASE );

        // This declares script-side copies of tt, tr, counter and previousTriggerState. It also
        // declares the threshold, which the Java code keeps as a constant.
        m.setData( new Script( "data",
                " int $previousTriggerState;\n" +
                " int $tt;\n" +
                " int $tr;\n" +
                " int $counter;\n" +
                " float $actThreshold;\n"
        ));
        m.setInit( new Script( "init",
                "\t$tt = -1;\n" +
                "\t$tr = -1;\n" +
                "\t$counter = 0;\n" +
                "   $previousTriggerState = 0;\n" +
                "\t$actThreshold = 0.000001f;\n" +
                ""
        ));
        // This follows execute step for step, calling #base:adsr where execute calls LADSR.adsr.
        // $sampleRate is read here but not declared in the data script.
        m.setExec( new Script( "exec",
                "\t\t\tint $v = 0;\n" +
                "\t\tif( $" + ptrigger + " > 0.5 ) $v = 1;\n" +
                "\t\tif( $v != $previousTriggerState ) {\r\n" +
                "\t\t\tif ($v==0) {\r\n" +
                "\t\t\t\t// key off\n" +
                "\t\t\t\t$tr = $counter;\n" +
                "\t\t\t} else {\r\n" +
                "\t\t\t\t// key on\n" +
                "\t\t\t\t$counter = 0;\n" +
                "\t\t\t\t$tt = 0;\n" +
                "\t\t\t\t$tr = -1;\n" +
                "\t\t\t}\n" +
                "\t\t\t$previousTriggerState = $v;\r\n" +
                "\t\t}\r\n" +
                "\t\t\n" +
                "\t\tfloat $ret = 0.f;\r\n" +
                "\t\tfloat $act = 0.f;\r\n" +
                "\t\tif ( $tt >= 0 ) {\r\n" +
                "\t\t\t$counter++;\r\n" +
                "\t\t\t$ret = #base:adsr(\n" +
                "\t\t\t\t\t$counter - $tt, $counter - $tr, \n" +
                "\t\t\t\t\t$" + pattack + ",\n" +
                "\t\t\t\t\t$" + pdecay + ", \n" +
                "\t\t\t\t\t$" + psustain + ", \n" +
                "\t\t\t\t\t$" + psustainl + ", \n" +
                "\t\t\t\t\t$" + prelease + ", \n" +
                "\t\t\t\t\t(int) $sampleRate);\r\n" +
                "\t\t\t$act = 1.f;\n" +
                "\t\t\tif ( $tr > 0 && $ret < $actThreshold  ) {\n" +
                "\t\t\t\t$tt = -1;\n" +
                "\t\t\t\t$tr = -1;\n" +
                "\t\t\t\t$ret = 0.f;\n" +
                "\t\t\t\t$act = 0.f;\n" +
                "\t\t\t}\n" +
                "\t\t}\t\t" +
                "$" + pout + " = $ret;\r\n" +
                "\t\t$" + pact + " = $act;\r\n" +
                "\t"
        ));
    }
}
