package dsp.graph.components;

import dsp.DspContext;
import dsp.Note;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.res.ResourceManager;
import dsp.runtime.buffer;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.Logger;
import dsp.util.Progress;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Sample playing component class 
 */
public class Sampler extends Component {

	/**
	 * Type name, also used in the load-failure log message.
	 */
	static final String TYPE_NAME = "Sample";

	/** We don't do anything until the input becomes > 0.5 at which point we start playing the 
	  * file from start. This and prevInput are used to detect this transition. */
	InputPort trigger;
	
	/** note used to denote sample base frequency / pitch */
	ControlPort baseNote;
	
	/** note used to denote target note frequency */
	ControlPort targetNote;

	/**
	 * Starting at 1 means a trigger that is already high at start is not a rising edge; it must
	 * fall below 0.5 first.
	 */
	float prevInput=1;
	
	//- Constants for resource name and for left and right channel output port names. -//
	public static final String RESOURCE_NAME = "sound";
	public static final String RIGHT = "Right";
	public static final String LEFT = "Left";
	
	/** quality of full sinc table, use this on init() */
	private final static int hifiSincTicks = 2048; 
	/**
	 * Used only by the generated init script: 2048 ticks x (16+1) samples plus the two header
	 * entries is 34818 floats.
	 */
	private final static int hifiSincSamples = 16;
	
	/** for live resampling, use lower quality */
	private final static int resampleSincTicks = 512; 
	/**
	 * Live table: 512 x (8+1) plus header is 4610 floats.
	 */
	private final static int resampleSincLen = 8; 
	
	private OutputPort left=null;
	private OutputPort right=null;
		
	Progress playbackProgress = null;
	int playbackPosPercent = 0;
	
	/** buffer position of current playback, in interlaced samples */
	int ptr=0;
	
	/** sample buffer */
	buffer srcb=null; 
	
	
	/**
	 * Source frames advanced per output frame, target/base; 1 plays at the recorded pitch.
	 */
	float trgRatio=1;

	/**
	 * Playback length in interlaced samples at trgRatio; output is silent once ptr + channels
	 * reaches it.
	 */
	int resampledLen=0;
	
	String sourceFile=null;
	
	/** Constructor that defines the inputs, outputs and resources (i.e. files) needed by this component
	 * for it to work. 
	 */
	public Sampler(String assignedName) {
		super(TYPE_NAME,assignedName);
		this.setBenchComponent(false);
		this.setCanChangeBenchState(true); 
		
		trigger = this.defineInputPort("Trigger");
		trigger.setDescription("Triggers sample playback when input signal becomes greater than 0.5");
		
		left = this.defineOutputPort(Sampler.LEFT);
		left.setDescription("Output port");
		right = this.defineOutputPort(Sampler.RIGHT);
		right.setDescription("Output port");

		// this is where we say that we need the file (probably a .wav).
		Resource res = new Resource(Resource.ResourceType.Audio, RESOURCE_NAME, "");
		
		baseNote = this.defineControlPort("Base");
		baseNote.setDescription("Source sample base frequency / pitch");
		// Base and Target share the range C0..C8 and both default to C3, so the default ratio is
		// 1.
		baseNote.setMinimumValue((float)Note.C.frequency(0));
		baseNote.setDefaultValue((float)Note.C.frequency(3));
		baseNote.setMaximumValue((float)Note.C.frequency(8));
		
		targetNote = this.defineControlPort("Target");
		targetNote.setDescription("Target note frequency");
		targetNote.setMinimumValue((float)Note.C.frequency(0));
		targetNote.setDefaultValue((float)Note.C.frequency(3));
		targetNote.setMaximumValue((float)Note.C.frequency(8));
		
		// define the resource that this component requires 
		this.defineResource(res);
	}
	
	/** This function is run once after all of this components resources have been bound
	 * but before any components' exec() functions are run. 
	 */
	public void init(DspContext ctx) {
		
		// A path from readResources or setFile skips the prompt; only a null path asks the user.
		String filepath=sourceFile;
		if( filepath==null ) {
			// get supported audio file extensions
			AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
			Set<String> extensions = new HashSet<String>();
			for( AudioFileFormat.Type type:types ) { 
				extensions.add(type.getExtension());
			}
			// Offers the extensions AudioSystem reports writing support for. On cancel or a
			// missing file, filepath stays null and the component plays nothing.
			File file = ctx.promptForFile(false,"Please select file for File source "+assignedName, extensions );
			if( file!=null && file.exists() ) {
				filepath=file.getAbsolutePath();
				
				sourceFile=filepath;
			}
		}
		
		Resource res = this.getResource(RESOURCE_NAME);
		
		// this is where we expect to get the resolved location of the resource 
		// when we did file transformations and whatnot. 
		if( filepath!=null ) { 
		
			// set the design location, which is the location
			// where we keep persistent copies of things like this
			res.setDesignLocation(filepath);
			
			// load the data 
			try {
				// A non-empty runtime version takes precedence over loading through the resource
				// context.
				if( res.getRuntimeVersion()!=null && res.getRuntimeVersion().length()>0 ) { 
					srcb = ResourceManager.getResourceAudio(res.getRuntimeVersion());	
				} else { 
					srcb = ResourceManager.getResourceAudio(ctx.getResourceContext(), res);
				}
			} catch (Exception e) {
				// A failed load leaves an empty buffer instead of null, so the srcb.len reads
				// below still work.
				srcb = new buffer();
				Logger.logSevere("Unable to load resource "+res.getName()+" for component "+TYPE_NAME+":"+this.getAssignedName()+" from "+res.getRuntimeVersion());
			}
			
			// use this position such that nothing will be played back until trigger becomes active 
			ptr=srcb.len; 

			// With ptr equal to resampledLen the execute guard holds, so nothing plays until the
			// first trigger edge.
			resampledLen=srcb.len; 	
			
			// Live playback uses the smaller table, rebuilt on every init.
			resampleSinc = resample_sincinit(resampleSincTicks, resampleSincLen);
			
		} else { 
			// no file selected: nothing to play 
			srcb=null; 
			ptr=0;
		}
	}	
	
	/** refresh any resources handles, like load files etc */ 
	public void readResources() {
		sourceFile = getResource(RESOURCE_NAME).getDesignLocation();
	}
	
	/** resampling stuff */
	float[] resampleSinc;
	
	/** This function is run once every tick, and sets the output controls Left and Right. If there is 
	 * no sample loaded, it just sets the values to zero. 
	 */
	public void execute() {
		
		float t = this.trigger.getValue();
		
		// rising edge 
		if( srcb!=null && t > 0.5 && prevInput < 0.5 ) { 
			// set note ratio 
			trgRatio = targetNote.getValue()/baseNote.getValue();
			
			// Length scales inversely with the ratio: 1000 interlaced samples at ratio 2, target
			// an octave above base, gives 501.
			resampledLen = resample_resampleLen( trgRatio, srcb.len );
			
			// reset pointer on trigger 
			ptr = 0; 
		} 
		
		// Updated every tick, even with no sample loaded, so edge detection stays in step.
		prevInput = t; 
		
		// guard against something horrible happening 
		if( srcb==null || srcb.len==0 || ptr + srcb.channels >= resampledLen ) {
			// Covers no sample, an empty buffer and playback past the end; ptr is not advanced
			// here.
			this.left.setValue(0);
			this.right.setValue(0);
		} else { 
			// depending on number of channels in file, do stuff 
			switch ( srcb.channels ) {
			case 0: {
				left.setValue(0);
				right.setValue(0);
				break;
			}
			// Mono: the single channel feeds both outputs.
			case 1: {
				float v = resample_sincexecInterlaced(resampleSinc,ptr,trgRatio,srcb.buffer,srcb.channels, srcb.len );
				left.setValue(v);
				right.setValue(v);
				break;			
			}
			// Two or more channels: ptr is frame-aligned, so ptr and ptr + 1 select channels 0 and
			// 1; further channels are dropped.
			default: {
				float vl = resample_sincexecInterlaced( resampleSinc,ptr,trgRatio,srcb.buffer,srcb.channels, srcb.len );
				float vr = resample_sincexecInterlaced( resampleSinc,ptr + 1,trgRatio,srcb.buffer,srcb.channels, srcb.len );
				left.setValue(vl);
				right.setValue(vr);
				break;			
			}
			}
			
			// update progress bar 
			if( playbackProgress!=null ) {
				// The guard above makes resampledLen positive here. An update is sent only when
				// the whole percentage changes.
				int pos = (int) (100.0*ptr / resampledLen);
				if( pos!= playbackPosPercent ) {
					playbackProgress.update(pos,"");
					playbackPosPercent = pos;
				}
			}
			
			// One frame per tick; with 0 channels ptr does not move.
			ptr += srcb.channels;
		}	
	}

	/** Rewinds the playback head to the beginning of the file */ 
	public void end(DspContext ctx) {
		ptr=0;
	}

	/** get file loaded in this sampler */ 
	public File getFile() {
		return new File(this.getResource(RESOURCE_NAME).getDesignLocation());
	}
	
	/** set file loaded in this sampler */ 
	public void setFile(File file, DspContext ctx) throws Exception {
		// Set before init so init uses this path instead of prompting.
		this.sourceFile = file.getAbsolutePath(); 
		Resource res = this.getResource(RESOURCE_NAME);
		res.setDesignLocation(file.getAbsolutePath());
		// Must run before init, which loads from the runtime version when one is present.
		ctx.getResourceContext().transform( res, ctx );
		
		ptr = 0;
		playbackPosPercent=0;
		if( playbackProgress!=null ) 
			playbackProgress.update(0,"");
		
		// init also moves ptr to the buffer end, so the new file waits for a trigger.
		this.init(ctx);
	}

	/**
	 * Created on first request; execute reports progress only after that.
	 */
	public Progress getPlaybackProgress() {
		if( playbackProgress==null ) {
			playbackProgress=new Progress();
		}
		return playbackProgress;
	}
	
	public void seekTo(int percent) {
		// Maps a percentage to a frame index: 50% of 1000 interlaced samples in stereo is frame
		// 250, ptr 500.
		if( srcb==null ) return; // no file loaded
		int newBufferPointer = (int) ((double)percent*resampledLen/(srcb.channels*100.0));
		// Out-of-range targets are ignored and leave ptr unchanged.
		if( newBufferPointer<0 || newBufferPointer*srcb.channels>=resampledLen )
			return;
		
		ptr=newBufferPointer*srcb.channels;
	}
	
	
	/** assign SC code to evaluate for live playback */ 
	protected void addScripts( ComponentModel m ) {
		Resource res = this.getResource(RESOURCE_NAME);
		
		// State kept by the generated code between calls; the names mirror the Java fields.
		m.setData( new Script("data", 
				"	float $prevInput;\n" +
				"	buffer $srcb;\n" +
		    	"	int $ptr;\n" +
		    	"	float[] $sincTable;\n" +
		    	"	int $sincTicksPerSample;\n" +
		    	"	int $sincLenInSamples;\n" +
				"	float $trgRatio;\n" +
		    	"	int $resampledLen;\n" +
		    	"	int $initDone;\n"
				) );

		// Resamples the file once to the engine rate with the high-quality table, frees the
		// original data, then builds the smaller live table. initDone == 17 marks that this is
		// done, so a later init only rewinds to the end and resets the ratio.
		m.setInit(  new Script("init", 

				// process some of the sampler control data so it makes
				// sense to the SC clock 
				"\n" + 
				"	$prevInput = 1;\n" +
				
				// load + resample here 
				// if this has run already, don't do it again
				"	if ( $initDone == 17 ) {\n" +		
				    "		$ptr = $resampledLen;\n" +
					"		$trgRatio = 1;\n" +
				    "	} else { \n" +		
					
					"		$srcb = #resource:audio( "+res.getID()+" );\n" +

					// setup and resample, overwrite srcb
					"		$sincTicksPerSample = "+hifiSincTicks+"; \n" +
					"		$sincLenInSamples = "+hifiSincSamples+"; \n" +
					"		$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n" +

					"		$resampledLen = #resample:resampleLen((float)( $srcb.sampleRate / $sampleRate), $srcb.len );\n"+

					"		float[] $nbbuffer = #resample:resampleInterlaced($sincTable, (float)( $srcb.sampleRate / $sampleRate), $srcb.buffer, $srcb.channels, $srcb.len );\n" +
					
					"		$srcb.len = $resampledLen;\n" +
					"		$srcb.sampleRate = (int) $sampleRate;\n" +
					"		#makeFree($srcb.buffer);\n" +
					"		$srcb.buffer = $nbbuffer;\n" +
					
					// reinit sinc for live 
					"		// reinit sinc for live \n" +
					"		$sincTicksPerSample = "+resampleSincTicks+"; \n" +
					"		$sincLenInSamples = "+resampleSincLen+"; \n" +
					"		#makeFree($sincTable);\n" +
					"		$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n" +

					"		$ptr = $resampledLen;\n" +
					"		$trgRatio = 1;\n" +
				    "		$initDone = 17;\n" +		
					"	}\n"
					));
		
		// Mirrors execute(), without the null check on srcb and without progress reporting.
		m.setExec( new Script("exec",
				"\t\n" +
				"\t\t// trigger \n" +
				"\t\tif ( $trigger > 0.5 && $prevInput < 0.5 ) {\n" +
				// set note ratio 
				"\t\t\t$trgRatio = (float)($target / $base); \n" +
				"\t\t\t$resampledLen = #resample:resampleLen( $trgRatio, $srcb.len );\n" +
				// reset pointer on trigger 
				"\t\t\t$ptr = 0;\n" +
				"\t\t}\n" +
				"\t\t$prevInput = $trigger;\n" +
				"\t\t\n" +
				"\t\t// guard against something horrible happening \n" +
				"\t\tif( $srcb.len==0 || $ptr + $srcb.channels >= $resampledLen ) {\n" +
				"\t\t\t$left = 0;\n" +
				"\t\t\t$right = 0;\n" +
				"\t\t} else { \n" +
				"\t\t\t// depending on number of channels in file, do stuff \n" +
				"\t\t\tswitch ( $srcb.channels ) {\n" + 
				"\t\t\tcase 0: {\n" +
				"\t\t\t\t$left = 0;\n" +
				"\t\t\t\t$right = 0;\n" +
				"\t\t\t\tbreak;\n" +
				"\t\t\t}\n" +
				"\t\t\tcase 1: {\n" +
				"\t\t\t\tfloat $v = resample_sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n" +
				"\t\t\t\t$left  = $v ;\n" +
				"\t\t\t\t$right = $v ;\n" +
				"\t\t\t\tbreak;\t\t\t\n" +
				"\t\t\t}\n" +
				"\t\t\tdefault: {\n" +
				"\t\t\t\tfloat $vl = resample_sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n" +
				"\t\t\t\tfloat $vr = resample_sincexecInterlaced($sincTable, $ptr + 1, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n" +
				"\t\t\t\t$left  = $vl ;\n" +
				"\t\t\t\t$right = $vr ;\n" +
				"\t\t\t\tbreak;\t\t\t\n" +
				"\t\t\t}\n" +
				"\t\t\t}\n" +
				"\t\t\t$ptr += $srcb.channels;\n" +
				"\t\t}\n"
				));
		
		// Frees the table and buffer and clears initDone so the next init loads the file again.
		m.setEnd(new Script("end",
			"\n" +
			"#makeFree( $sincTable );\n" +
		    "#makeFreeBuffer( $srcb );\n" +
		    "$initDone = 0;\n" ));

	}

	//- ------------------------------------------------------------------------------------------------
	//- all the signal processing code below here
	
	private final int resample_resampleLen( float pitchFactor, int inLen) {
		// Truncated: 1000 samples at ratio 1.5 gives 667.
		return (int) (inLen/pitchFactor+1);
	}
	
	// the nuttall window as a function, size = window size 
	private final double window_blackmanNuttall(double pos,double size) {
		// Positions then run over 0..size-1, with the last one on the window edge.
		size-=1;
		// use floats to roughly match fast-math behaviour of SC for value comparison. 
		final double TAU=2*Math.PI;
		// The coefficients sum to 1, so the window is 1 at its centre and about 0.00036 at its
		// edges.
		final double a0=0.3635819;
		final double a1=0.4891775;
		final double a2=0.1365995;
		final double a3=0.0106411;

		double win=a0 
			- a1 * (float) Math.cos( TAU*pos/size )  
			+ a2 * (float) Math.cos( 2*TAU*pos/size ) 
			- a3 * (float) Math.cos( 3*TAU*pos/size )
			;
		
		return win;
	}


	/**
	 * Resample a audio buffer.
	 * 
	 * @param sinc sinc table from resample_sincinit
	 * @param pos interlaced output sample position
	 * @param pitchFactor playback speed ratio
	 * @param in interlaced input samples
	 * @param numChannels number of interlaced channels
	 * @param inLen length of the input in interlaced samples
	 * @return resampled value, 0 past the end of the input
	 */
	private final float resample_sincexecInterlaced(float[] sinc, int pos, float pitchFactor, float[] in,int numChannels,int inLen) {
		// Header entries written by resample_sincinit; coefficients start at index 2.
		int sincTicksPerSample = (int) sinc[0];
		int	sincLenInSamples = (int) sinc[1];
		int realLen=inLen/numChannels;
		// pos is a frame start plus a channel offset; ch is that offset.
		int ch=pos%numChannels;

		// Output frame times ratio gives the source position: interlaced pos 10 in stereo at ratio
		// 1.5 is source frame 7.5.
		float accuratePos = pitchFactor*(pos/numChannels);
		int srcpos=(int) (accuratePos);

		// Silent from the second-to-last source frame on.
		if( accuratePos>=realLen-1 ) {
			return 0; // signal stop
		}

		// work out examine buffer range
		int start = srcpos - sincLenInSamples;
		// Taps cover sincLenInSamples frames either side; end is exclusive.
		int end = srcpos + sincLenInSamples + 1;

		if( start < 0 )
			start = 0;
		// Clamped to realLen - 1, so the last frame never contributes.
		if( end >= realLen )
			end = realLen - 1;
		
		float result = 0;

		// sum all contributing samples (in range)
		for( int i = start; i < end; i ++ ) {
			// index = position in sinc the time
			int index = (int) ((accuratePos - i) * sincTicksPerSample);
			if( index < 0 )
				index = -index;

			int dei = i*numChannels + ch; // sample ptr

			result += sinc[index + 2] * in[dei];
		}

		return result;
	}
	
	
	/**
	 * Create the resample sinc table.
	 * 
	 * @param sincTicksPerSample
	 * @param sincLenInSamples
	 * @return sincmap where element 0 = sincTicksPerSample, 1 = sincLenInSamples
	 */
	private final float[] resample_sincinit(int sincTicksPerSample, int sincLenInSamples) {
		// Covers distances 0 to sincLenInSamples + 1 samples; 512 ticks and 8 samples give 4608
		// entries.
		int sincmapsize = sincTicksPerSample * (sincLenInSamples + 1);
		float[] sincmap = new float[ sincmapsize + 2 ]; 

		// this is just for bookkeeping
		sincmap[0] = sincTicksPerSample;
		sincmap[1] = sincLenInSamples;

		// Each entry is 1/sincTicksPerSample of a sample further from the centre.
		double timeQuant = 1/((double)sincTicksPerSample);
		double PI = 3.1415926535897;
		// Now actually write the sinc table.
		sincmap[2]=1; // min val
		for( int i = 1; i < sincmapsize; i ++ ) {
			// Right half of a window twice the table length, tapering from 1 at distance 0 to near
			// 0 at the table end.
			double w = window_blackmanNuttall(sincmapsize+i,sincmapsize*2);
			double pi_Fs_t = PI * i * timeQuant;
			// Zero at whole-sample distances, where i is a multiple of sincTicksPerSample.
			double sinc = (float) Math.sin(pi_Fs_t ) / pi_Fs_t;
			sincmap[ i + 2 ] = (float) (sinc*w);
		}

		return sincmap;
	}
}
