/*
 * Feeds a two-channel oscilloscope view: each tick execute appends each input, multiplied by its
 * zoom control, to a per-channel buffer whose GUI listener reads the samples. Listeners may be
 * registered before init; they are kept in the listeners array and attached once init creates the
 * buffers. init sizes the buffers from the context sample rate, then calls valueChanged so their
 * length follows the Time control, which later edits also resize.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlChangeListener;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.util.FastFloatBufferListener;
import dsp.util.ThreadSafeFastFloatBuffer;

/** Signal scope / oscilloscope component.
 */
public class SignalScope extends Component  implements ControlChangeListener {

	/** Number of inputs to this component type */
	public static final int numInputs = 2;

	private final static String INPUT_SIGNAL_PREFIX = "In";
	private final static String CONTROL_TIMESLICE = "Time";

	/** default sample rate - updated on init() */
	double sampleRate=44100; 
	
	/** range of buffer in ms */ 
	double bufferSizeMs = 200;

	/** scope buffer size in samples */
	int bufferSize;	

	/** inputs to the scope */
	ThreadSafeFastFloatBuffer buffers[];
	
	/** listeners which are used for stuff in the GUI world */ 
	FastFloatBufferListener listeners[] = new FastFloatBufferListener[numInputs];
	
	SpectrumAnalyser.SaListener endListener;
	InputPort in0;
	InputPort in1;
	ControlPort timeSlice;
	ControlPort in0zoom;
	ControlPort in1zoom;
	
	
	public SignalScope( String assignedName ) {
		super("Scope",assignedName);
		
		this.setBenchComponent(true);
		this.setCanChangeBenchState(false);

		in0 = this.defineInputPort("In0");
		in0.setDescription("Input channel 0");
		
		in1 = this.defineInputPort("In1");
		in1.setDescription("Input channel 1");
		
		timeSlice = this.defineControlPort(CONTROL_TIMESLICE);
		timeSlice.setDescription("Time window to show in milliseconds");
		timeSlice.setMinimumValue(10);
		timeSlice.setMaximumValue(1000);
		timeSlice.setDefaultValue((float) bufferSizeMs);
		timeSlice.setValue((float) bufferSizeMs);
		// Registered only after the initial value is set, and valueChanged ignores calls before
		// init anyway.
		timeSlice.addControlChangeListener(this);
		
		// input amplitude adjusts
		in0zoom = this.defineControlPort("Zoom 0");
		in0zoom.setDescription("Zoom for channel 0");
		in0zoom.setMinimumValue(0f);		
		in0zoom.setMaximumValue(10f);
		in0zoom.setDefaultValue(1f);
		in0zoom.setValue(1f);
		
		in1zoom = this.defineControlPort("Zoom 1");
		in1zoom.setDescription("Zoom for channel 1");
		in1zoom.setMinimumValue(0f);		
		in1zoom.setMaximumValue(10f);
		in1zoom.setDefaultValue(1f);
		in1zoom.setValue(1f);
		
	}

	/** Initialise the buffers
	 */
	public void init(DspContext ctx) {
		sampleRate=ctx.getSampleRate();
		// With the defaults this is 44100 * 200 / 1000 = 8820 samples, but init then resizes the
		// buffers to the current Time control value.
		bufferSize=(int) (sampleRate*bufferSizeMs/1000);

		buffers=new ThreadSafeFastFloatBuffer[numInputs];
		for( int i=0; i<numInputs; i++ ) {
			buffers[i] = new ThreadSafeFastFloatBuffer(i,bufferSize);
			buffers[i].setListener(listeners[i]); 
		}

		// setup buffer size 
		valueChanged(timeSlice);
	}

	/**
	 * append samples
	 */
	@Override
	public void execute() {
		for( int i=0; i<numInputs; i++ ) {
			// Reads ports by name, so this only works while the constructor's port names stay
			// "Zoom 0"/"Zoom 1" and "In0"/"In1".
			buffers[i].append(getInputValue("Zoom "+i)*getInputValue(INPUT_SIGNAL_PREFIX+i));
		}		
	}

	/**
	 * Channel must be 0 or 1; storing the listener lets init attach it to buffers created later.
	 */
	public void setChannelListener(int channel, FastFloatBufferListener list) {
		listeners[channel] = list;
		if( buffers!=null && buffers[channel]!=null )
			buffers[channel].setListener(list);
	}


	/** update buffer size on time slice change 
	 */
	public void valueChanged(ControlPort p) {
		// Before init there are no buffers to resize, and init calls this method itself once they
		// exist.
		if( p==timeSlice && buffers!=null ) {
			// For example, a Time of 500 ms at 48000 Hz gives 24000 samples.
			bufferSize=(int) (sampleRate*p.getValue()/1000.0);
			for( int i=0; i<numInputs; i++ ) {
				buffers[i].resize(bufferSize);
			}
		}
	}

}
