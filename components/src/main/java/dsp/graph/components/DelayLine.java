/*
 * Delays the input by Length samples through a one-second ring buffer and writes back the input
 * plus Feedback times the delayed sample, so the output repeats as decaying echoes. init sizes the
 * buffer from the sample rate and clamps Length to it, so it must run before execute. addScripts
 * emits the same steps as script source.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/**
 * 
 * Memorize buffer sample for the specified length, feed them back to out, and value, accumulated with feedback factor
 *
 */
public class DelayLine extends Component {
	
	public final static String DELAY_TYPE_NAME = "Delay";
	
	public final static String CONTROL_LENGTH="Length";
	public final static String CONTROL_FEEDBACK="Feedback";
	public final static String INPUT_SIGNAL="In";
	public final static String OUTPUT_SIGNAL="Out";

	private transient float [] buffer;
	private transient int pos = 0;
	private transient int buffLen = 0;
	
	
	public DelayLine(String id) {
		super(DELAY_TYPE_NAME, id);
		defineInputPort(INPUT_SIGNAL).setDescription("Signal input");
		ControlPort feed = defineControlPort(CONTROL_FEEDBACK);
		feed.setMinimumValue(0);
		feed.setMaximumValue(1);
		feed.setValue (0.5f);
		feed.setDescription("Feedback");
		
		ControlPort len = defineControlPort(CONTROL_LENGTH);
		len.setMinimumValue(1);
		len.setMaximumValue(44100); // capacity will be modified when initialized
		// 2756 is 44100/16, rounded down.
		len.setDefaultValue(2756); // sixteenth of maximum capacity by default
		len.setValue(2756);
		len.setPreferredDisplayMode(ControlPort.DisplayMode.PROPERTY);
		len.setDescription("Length in samples");
		
		defineOutputPort(OUTPUT_SIGNAL).setDescription("Signal input");
	}

	@Override
	public void init(DspContext ctx) 
	{
		ControlPort length=(ControlPort) getPort(CONTROL_LENGTH);
		length.setMaximumValue((float)ctx.getSampleRate());
		// A stored length above the new sample rate is pulled down to it so it fits the buffer.
		if ( length.getValue() > ctx.getSampleRate())
			length.setValue((float)ctx.getSampleRate());
		pos = 0;
		buffLen = (int)ctx.getSampleRate();
		buffer = new float[buffLen];
	}

	@Override
	public void execute() {
		float in = getInputValue(INPUT_SIGNAL, 0f);
		float feedback = getInputValue(CONTROL_FEEDBACK, 0.5f);
		// Length is truncated to whole samples; the fallback is a sixteenth of the buffer.
		int len = (int) getInputValue(CONTROL_LENGTH, buffer.length/16f); 
		// Clamping keeps the read index within one lap of the ring.
		if ( len > buffLen )
			len = buffLen ;
		// Adding buffLen keeps the value non-negative; e.g. buffLen 44100, pos 5 and len 2756 give
		// 41349. When len equals buffLen it reads the slot about to be overwritten, which is one
		// second old.
		int readPos = (buffLen + pos - len) % buffLen;
		float delayed = buffer[ readPos ];
		// The write comes after the read, so each sample is heard len steps later.
		buffer [ pos ] = in + feedback * delayed;
		pos = (pos+1) % buffLen;
		// Only the delayed signal is output; the dry input is not mixed in.
		setOutputValue(OUTPUT_SIGNAL, delayed );
	}


	@Override
	protected void addScripts( ComponentModel m )
	{
		String pout = cify(OUTPUT_SIGNAL);
		String plen = cify(CONTROL_LENGTH);
		String pin = cify(INPUT_SIGNAL);
		
		m.setData(new Script ( "data", "float [] $buffer;\n" + "int $pos;\n" + ";int $buffLen;\n") ) ;
		// The init script mirrors init's buffer setup and leaves clamping of the length to exec.
		m.setInit( new Script ( "init", "$pos = 0;\r\n$buffLen = (int) $sampleRate;\n$buffer = #makeFloat( $buffLen );\n" )) ;
		
		// The exec script repeats execute step by step, using port names from cify.
		m.setExec( new Script ( "exec","" + 
		"		int $len = (int) $"+plen+";\n" + 
		"		if ( $len > $buffLen ) $len = $buffLen ;\n" + 
		"		int $readPos = ($buffLen + $pos - $len) % $buffLen;\n" + 
		"		float $delayed = $buffer[$readPos];\n" + 
		" 	$buffer[$pos] = $"+pin+" + $feedback * $delayed;\n" +  
		" 	$pos = ($pos+1) % $buffLen;\n" +
		"		$"+pout+" = $delayed;\n" ));
		
		m.setEnd( new Script ( "end",
				"#makeFree($buffer);\n" ) ) ;
	}

}
