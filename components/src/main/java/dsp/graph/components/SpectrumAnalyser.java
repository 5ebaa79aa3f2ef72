package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.math.FFT;
import dsp.util.FastFloatBuffer;
import dsp.util.FastFloatBufferListener;
import dsp.util.ThreadSafeFastFloatBuffer;

import java.util.ArrayList;

/** Spectrum analyser component.
 * 
 * Collects the input signals into buffers; listeners attached to the buffers
 * are responsible for analysing and drawing the spectral information.
 */
public class SpectrumAnalyser extends Component {

	/** Type name of this component */
	public static final String SPECTRUM_TYPE_NAME = "Spectrum Analyser";

	public static final String CONTROL_GAIN_PREFIX = "Ch ";
	public static final String CONTROL_GAIN_0 = CONTROL_GAIN_PREFIX+"0";
	public static final String CONTROL_GAIN_1 = CONTROL_GAIN_PREFIX+"1";
	public static final String CONTROL_GAIN_2 = CONTROL_GAIN_PREFIX+"2";
	public static final String CONTROL_GAIN_3 = CONTROL_GAIN_PREFIX+"3";
	public static final String CONTROL_WINDOW = "Window";
	public static final String CONTROL_RESOL = "Res";
	public static final String CONTROL_MODE = "Mode";
	public static final String CONTROL_SCAN = "Scan";

	public static final String INPUT_SIGNAL_PREFIX = "In ";
	public static final String INPUT_SIGNAL_0 = INPUT_SIGNAL_PREFIX+"0";
	public static final String INPUT_SIGNAL_1 = INPUT_SIGNAL_PREFIX+"1";
	public static final String INPUT_SIGNAL_2 = INPUT_SIGNAL_PREFIX+"2";
	public static final String INPUT_SIGNAL_3 = INPUT_SIGNAL_PREFIX+"3";

	/**
	 * The int values are the Mode control positions and match the order of its state names.
	 */
	public static enum Mode {
		Bar(0), Lines(1), Plot(2);

		private int value;
		private Mode(int value) { this.value=value; }
		public int getValue() { return value; }
		/**
		 * Any value outside 0..2 falls back to Bar.
		 */
		public static Mode valueOf(int i) {
			switch(i) {
			case 0: return Bar;
			case 1: return Lines;
			case 2: return Plot;
			default: return Bar;
			}
		}
	}

	/** default sample rate - updated on init() */
	double sampleRate=44100; 

	/** spectrum analyser buffer size in ms */
	double bufferSizeMs = 200;
	int bufferSize;


	/** input sample buffers, which notify their listeners */
	FastFloatBuffer buffers[];

	/** Listeners which are used for stuff in the GUI world */ 
	FastFloatBufferListener listeners[] = new FastFloatBufferListener[4];

	/** Notification listener invoked when the analyser ends */
	SaListener endListener;


	/** Construct the spectrum analyser */
	public SpectrumAnalyser(String id) {
		super(SPECTRUM_TYPE_NAME,id);

		this.setBenchComponent(true);
		this.setCanChangeBenchState(false);

		// configure inputs
		{
			// input ports
			this.defineInputPort(INPUT_SIGNAL_0).setDescription("Input channel 1");
			this.defineInputPort(INPUT_SIGNAL_1).setDescription("Input channel 2");
			this.defineInputPort(INPUT_SIGNAL_2).setDescription("Input channel 3");
			this.defineInputPort(INPUT_SIGNAL_3).setDescription("Input channel 4");

			// input gains 
			for(int i=0; i<4; i++ ) {
				ControlPort c=this.defineControlPort(CONTROL_GAIN_PREFIX+i);
				c.setMinimumValue(0);
				c.setDefaultValue(1);
				c.setMaximumValue(10);  
				c.setDescription("Gain for channel "+i);
			}

			// select type of FFT 
			ControlPort window = this.defineControlPort(CONTROL_WINDOW);
			window.setMinimumValue(FFT.FftWindow.minValue());
			window.setMaximumValue(FFT.FftWindow.maxValue());
			window.setSteps(FFT.FftWindow.maxValue());
			window.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
			window.setDisplayMode(ControlPort.DisplayMode.SWITCH);
			window.setDescription("Select FFT window.");
			window.setValue(FFT.FftWindow.hanning.intValue());
			ArrayList<String> windowStateNames=new ArrayList<String>();
			windowStateNames.add("NONE");
			windowStateNames.add("HANN");
			windowStateNames.add("HAMM");
			windowStateNames.add("NUTT");
			window.setStateNames(windowStateNames);

			// resolution 
			ControlPort resolution = this.defineControlPort(CONTROL_RESOL);
			resolution.setDescription("Resolution");
			resolution.setMinimumValue(16);
			resolution.setDefaultValue(384);
			resolution.setMaximumValue(512);

			// display mode
			ControlPort mode = this.defineControlPort(CONTROL_MODE);
			mode.setDescription("Mode");
			mode.setMinimumValue(Mode.values()[0].getValue());
			// Default is Plot, but the value set below starts the control at Lines.
			mode.setDefaultValue(Mode.Plot.getValue());
			mode.setMaximumValue(Mode.values().length-1);
			mode.setSteps(Mode.values().length-1);
			mode.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
			mode.setDisplayMode(ControlPort.DisplayMode.SWITCH);
			ArrayList<String> modeStateNames=new ArrayList<String>();
			modeStateNames.add("Bar");
			modeStateNames.add("Line");
			modeStateNames.add("Plot");
			mode.setStateNames(modeStateNames);
			mode.setValue(Mode.Lines.getValue());
			
			// scan resolution
			ControlPort scan = this.defineControlPort(CONTROL_SCAN);
			scan.setDescription("Scan");
			scan.setMinimumValue(0);
			scan.setDefaultValue(10000);
			scan.setMaximumValue(20000);
			
		}
	}

	/** Initialise the buffers
	 */
	public void init(DspContext ctx) {
		sampleRate=ctx.getSampleRate();
		// Overrides the 200 ms field value with 100 ms.
		bufferSizeMs=100;
		
		// nice buffer sizes for FFT 
		int roughBSz=(int) (sampleRate*bufferSizeMs/1000);
		// Made a power of two for the FFT; at 44100 Hz the rough size is 4410 samples.
		// getBufferSizeMs still reports 100 although the buffer holds bufferSize samples.
		int log2N=FFT.log2Rounded(roughBSz);
		this.bufferSize=1<<log2N;
		
		buffers=new FastFloatBuffer[4];
		for( int i=0; i<4; i++ ) {
			buffers[i] = new ThreadSafeFastFloatBuffer(i,bufferSize);
			// Listeners set before init are attached here; later ones through setChannelListener.
			buffers[i].setListener(listeners[i]); 
		}


	}

	@Override
	public void end( DspContext ctx ) {
		// Notifies the end listener only if one is set.
		if( endListener!=null )
			endListener.ended();
	}
	
	
	/**
	 * append the input samples to the buffers
	 */
	@Override
	public void execute() {
		for( int i=0; i<4; i++ ) {
			// One sample per channel per tick.
			buffers[i].append(getInputValue(INPUT_SIGNAL_PREFIX+i));
		}
	}

	public void setChannelListener(int channel, FastFloatBufferListener list) {
		// channel must be 0..3. Before init only the listener array is updated.
		listeners[channel] = list;
		if( buffers!=null && buffers[channel]!=null )
			buffers[channel].setListener(list);
	}

	/**
	 * Returns the sample rate of this DSP context.
	 */
	public double getSampleRate() {
		// 44100 until init reads the context rate.
		return sampleRate;
	}

	/** 
	 * Returns the buffer size of this analyser in ms.  
	 */
	public double getBufferSizeMs() {
		return bufferSizeMs;
	}
	
	/** 
	 * Returns the buffer size of this analyser in units of samples
	 */
	public int getBufferSize() {
		return bufferSize;
	}
	
	/** Get the ended Listener */
	public SaListener getEndListener() {
		return endListener;
	}
	
	/** Listener invoked when the analyser ends */
	public static interface SaListener {
		public void ended();
	}

	/** Set the ended Listener */
	public void setEndListener(SaListener endListener) { 
		this.endListener = endListener;
	}

}
