/*
 * Plays an audio resource once for each rising edge on Trigger, pitch-shifted by the ratio
 * Target/Base through windowed-sinc interpolation, and writes the result to the Left and Right
 * outputs. init loads the file into srcb, prompting for one if none is remembered, and builds the
 * sinc table. execute then advances ptr by one interleaved frame per call until it reaches
 * resampledLen. The generated scripts repeat this logic, except that their init first resamples
 * the whole buffer to the runtime sample rate with a larger table. seekTo and the Progress object
 * convert between ptr and a percentage.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.Note;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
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

public class Sample extends Component {
	static final String TYPE_NAME = "Sample";

	InputPort trigger;
	ControlPort baseNote;
	ControlPort targetNote;

	/**
	 * Starting at 1 means a trigger that is already high on the first step does not fire; playback
	 * starts only when the value crosses from below 0.5 to above it.
	 */
	float prevInput = 1f;
	public static final String RESOURCE_NAME = "sound";

	public static final String RIGHT = "Right";
	public static final String LEFT = "Left";

	/**
	 * The hifi pair is used only by the init script's one-time whole-buffer resampling. The
	 * resample pair is used for live playback, in both Java and the scripts. A table holds
	 * ticks*(len+1)+2 floats, for example 512*9+2 = 4610.
	 */
	private final static int hifiSincTicks = 2048;
	private final static int hifiSincSamples = 16;
	private final static int resampleSincTicks = 512;
	private final static int resampleSincLen = 8;

	private OutputPort left = null;
	private OutputPort right = null;
	Progress playbackProgress = null;
	int playbackPosPercent = 0;

	/**
	 * ptr is an interleaved sample index on the output timeline and steps by the channel count;
	 * resampledLen is its exclusive limit.
	 */
	int ptr = 0;
	buffer srcb = null;
	float trgRatio = 1f;
	int resampledLen = 0;
	String sourceFile = null;
	float[] resampleSinc;

	public Sample(String assignedName) {
		super(TYPE_NAME, assignedName);
		setBenchComponent(false);
		setCanChangeBenchState(true);
		trigger = defineInputPort("Trigger");
		trigger.setDescription("Triggers sample playback when input signal becomes greater than 0.5");
		left = defineOutputPort(LEFT);
		left.setDescription("Output port");
		right = defineOutputPort(RIGHT);
		right.setDescription("Output port");
		Resource res = new Resource(Resource.ResourceType.Audio, RESOURCE_NAME, "");

		baseNote = defineControlPort("Base");
		baseNote.setDescription("Source sample base frequency / pitch");
		baseNote.setMinimumValue((float) Note.C.frequency(0));
		baseNote.setDefaultValue((float) Note.C.frequency(3));
		baseNote.setMaximumValue((float) Note.C.frequency(8));

		targetNote = defineControlPort("Target");
		targetNote.setDescription("Target note frequency");
		targetNote.setMinimumValue((float) Note.C.frequency(0));
		targetNote.setDefaultValue((float) Note.C.frequency(3));
		targetNote.setMaximumValue((float) Note.C.frequency(8));

		defineResource(res);
	}

	@Override
	public void init(DspContext ctx) {
		String filepath = sourceFile;

		// With no remembered file, the context is asked for one, offering every extension that
		// Java Sound lists as a supported file type. If the prompt returns null or a file that
		// does not exist, filepath stays null and the else branch clears srcb.
		if (filepath == null) {
			AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
			Set<String> extensions = new HashSet<String>();
			for (AudioFileFormat.Type type : types) {
				extensions.add(type.getExtension());
			}
			File file = ctx.promptForFile(false, "Please select file for File source " + assignedName, extensions);
			if (file != null && file.exists()) {
				filepath = file.getAbsolutePath();
				sourceFile = filepath;
			}
		}

		Resource res = getResource(RESOURCE_NAME);

		if (filepath != null) {
			res.setDesignLocation(filepath);

			try {

				// A non-empty runtime version of the resource is loaded directly; otherwise the
				// resource context resolves it.
				if (res.getRuntimeVersion() != null && res.getRuntimeVersion().length() > 0) {
					srcb = dsp.res.ResourceManager.getResourceAudio(res.getRuntimeVersion());
				} else {
					srcb = dsp.res.ResourceManager.getResourceAudio(ctx.getResourceContext(), res);
				}
			} catch (Exception e) {
				// A load failure is logged and replaced with a fresh buffer object, so srcb is not
				// null when the lines below read srcb.len.
				srcb = new buffer();
				Logger.logSevere("Unable to load resource " + res.getName() + " for component Sample:"
						+ getAssignedName() + " from " + res.getRuntimeVersion());
			}

			ptr = srcb.len; // to not output anything unless triggered
			resampledLen = srcb.len; // to guard against getting pointer
										// outside
			// valid range
			resampleSinc = resample_sincinit(resampleSincTicks, resampleSincLen);

		} else {
			// With no file, execute sees a null srcb and outputs silence.
			srcb = null;
			ptr = 0;

		}
	}

	/**
	 * Copies the design location into sourceFile so that the next init loads it without prompting.
	 */
	public void readResources() {
		this.sourceFile = getResource(RESOURCE_NAME).getDesignLocation();
	}

	@Override
	public void execute() {
		float t = trigger.getValue();
		// On a rising edge the pitch ratio is Target/Base. Example: Target 440 and Base 220 give
		// 2.0, so the source is read twice as fast, and a 1000-sample buffer gives a resampledLen
		// of 501.
		if (t > 0.5 && prevInput < 0.5 && srcb != null) {
			this.trgRatio = targetNote.getValue() / baseNote.getValue();
			resampledLen = resample_resampleLen(this.trgRatio, srcb.len);
			ptr = 0;
		}
		prevInput = t;

		// Outputs silence when there is no buffer, the buffer is empty, or ptr plus one frame
		// reaches resampledLen, so the last frame before the limit is also silent.
		if (srcb == null || srcb.len == 0 || ptr + srcb.channels >= resampledLen) {
			left.setValue(0);
			right.setValue(0);
			return;
		}

		// Mono is copied to both outputs. With two or more channels, only the first two channels
		// (ptr and ptr+1) are played.
		switch (srcb.channels) {
		case 0:
			left.setValue(0);
			right.setValue(0);
			break;
		case 1:
			float v = resample_sincexecInterlaced(resampleSinc, ptr, trgRatio, srcb.buffer, srcb.channels, srcb.len);
			left.setValue(v);
			right.setValue(v);
			break;
		default:
			float vl = resample_sincexecInterlaced(resampleSinc, ptr, trgRatio, srcb.buffer, srcb.channels, srcb.len);
			float vr = resample_sincexecInterlaced(resampleSinc, ptr + 1, trgRatio, srcb.buffer, srcb.channels, srcb.len);
			left.setValue(vl);
			right.setValue(vr);
			break;
		}
		if (playbackProgress != null) {
			// Example: ptr 250 with resampledLen 501 gives 49 percent. The progress object is only
			// updated when the whole percentage changes.
			int pos = (int) (100 * (double) (ptr) / resampledLen);
			if (pos != playbackPosPercent) {
				playbackProgress.update(pos, "");
				playbackPosPercent = pos;
			}
		}
		ptr += srcb.channels;
	}

	@Override
	public void end(DspContext ctx) {
		// ptr is reset to 0 here. A later init with a file sets it back to srcb.len, so playback
		// stays off until the next trigger.
		ptr = 0;
	}

	public File getFile() {
		return new File(getResource(RESOURCE_NAME).getDesignLocation());
	}

	/**
	 * Stores the path, lets the resource context transform the resource, and resets the playback
	 * position and progress. It then reruns init, which finds sourceFile set and does not prompt.
	 * An exception from transform propagates before any reset happens.
	 */
	public void setFile(File file, DspContext ctx) throws Exception {
		this.sourceFile = file.getAbsolutePath();
		Resource res = getResource(RESOURCE_NAME);
		res.setDesignLocation(file.getAbsolutePath());

		ctx.getResourceContext().transform(res, ctx);
		ptr = 0;
		playbackPosPercent = 0;
		if (playbackProgress != null) {
			playbackProgress.update(0, "");
		}
		init(ctx);
	}

	public Progress getPlaybackProgress() {
		if (playbackProgress == null) {
			playbackProgress = new Progress();
		}
		return playbackProgress;
	}

	public void seekTo(int percent) {
		if (srcb == null) return; // no file loaded
		// The percentage is mapped to a frame and then back to a sample index, so ptr stays on a
		// channel boundary. Example: 50 percent, resampledLen 1000, 2 channels gives frame 250 and
		// ptr 500. A result outside the range is ignored.
		int newBufferPointer = (int) ((double) percent * resampledLen / (100.0 * srcb.channels));
		if (newBufferPointer >= 0 && newBufferPointer * srcb.channels < resampledLen) {
			ptr = newBufferPointer * srcb.channels;
		}
	}

	@Override
	protected void addScripts(ComponentModel m) {

		Resource res = getResource(RESOURCE_NAME);

		// Declares script-side state that mirrors the Java fields, plus initDone, which marks a
		// buffer that has already been resampled.
		m.setData(new Script("data", "\tfloat $prevInput;\n\tbuffer $srcb;\n\tint $ptr;\n\tfloat[] $sincTable;\n" + "\tint $sincTicksPerSample;\n\tint $sincLenInSamples;\n\tfloat $trgRatio;\n\tint $resampledLen;\n\tint $initDone;\n"));
		// When initDone is 17, re-init only silences playback and resets the ratio. Otherwise the
		// script loads the buffer and resamples it from the file rate to $sampleRate with the
		// 2048/16 table; for example, 44100 to 48000 turns 1000 samples into 1089. It then swaps
		// in the new buffer and length, frees the old buffer and table, and builds the 512/8 live
		// table.
		m.setInit(new Script("init", "\n\t$prevInput = 1;\n" + "\tif ( $initDone == 17 ) {\n"
				+ "\t\t$ptr = $resampledLen;\n" + "\t\t$trgRatio = 1;\n"
				+ "\t} else { \n" + "\t\t$srcb = #resource:audio( " + res.getID() + " );\n" + "\t\t$sincTicksPerSample = "
				+ hifiSincTicks + "; \n" + "\t\t$sincLenInSamples = " + hifiSincSamples + "; \n"
				+ "\t\t$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n"
				+ "\t\t$resampledLen = #resample:resampleLen((float)( $srcb.sampleRate / $sampleRate), $srcb.len );\n"
				+ "\t\tfloat[] $nbbuffer = #resample:resampleInterlaced($sincTable, (float)( $srcb.sampleRate / $sampleRate), $srcb.buffer, $srcb.channels, $srcb.len );\n"
				+ "\t\t$srcb.len = $resampledLen;\n" + "\t\t$srcb.sampleRate = (int) $sampleRate;\n"
				+ "\t\t#makeFree($srcb.buffer);\n" + "\t\t$srcb.buffer = $nbbuffer;\n" + "\t\t// reinit sinc for live \n"
				+ "\t\t$sincTicksPerSample = " + resampleSincTicks + "; \n" + "\t\t$sincLenInSamples = " + resampleSincLen
				+ "; \n" + "\t\t#makeFree($sincTable);\n"
				+ "\t\t$sincTable = #resample:sincinit($sincTicksPerSample, $sincLenInSamples );\n" + "\t\t$ptr = $resampledLen;\n"
				+ "\t\t$trgRatio = 1;\n" + "\t\t$initDone = 17;\n" + "\t}\n"));

		// Repeats the Java execute logic, except that it has no null check on srcb and no progress
		// updates.
		m.setExec(new Script(
				"exec",
				"\t\n"
						+ "\t\t// trigger \n"
						+ "\t\tif ( $trigger > 0.5 && $prevInput < 0.5 ) {\n"
						+ "\t\t\t$trgRatio = (float)($target / $base); \n"
						+ "\t\t\t$resampledLen = #resample:resampleLen( $trgRatio, $srcb.len );\n" + "\t\t\t$ptr = 0;\n"
						+ "\t\t}\n" + "\t\t$prevInput = $trigger;\n" + "\t\t\n" + "\t\t// guard against something horrible happening \n"
						+ "\t\tif( $srcb.len==0 || $ptr + $srcb.channels >= $resampledLen ) {\n" + "\t\t\t$left = 0;\n"
						+ "\t\t\t$right = 0;\n" + "\t\t} else { \n" + "\t\t\t// depending on number of channels in file, do stuff \n"
						+ "\t\t\tswitch ( $srcb.channels ) {\n" + "\t\t\tcase 0: {\n" + "\t\t\t\t$left = 0;\n"
						+ "\t\t\t\t$right = 0;\n" + "\t\t\t\tbreak;\n" + "\t\t\t}\n" + "\t\t\tcase 1: {\n"
						+ "\t\t\t\tfloat $v = resample_sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n"
						+ "\t\t\t\t$left  = $v ;\n" + "\t\t\t\t$right = $v ;\n" + "\t\t\t\tbreak;\t\t\t\n" + "\t\t\t}\n"
						+ "\t\t\tdefault: {\n"
						+ "\t\t\t\tfloat $vl = resample_sincexecInterlaced($sincTable, $ptr, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n"
						+ "\t\t\t\tfloat $vr = resample_sincexecInterlaced($sincTable, $ptr + 1, $trgRatio, $srcb.buffer, $srcb.channels, $srcb.len );\n"
						+ "\t\t\t\t$left  = $vl ;\n" + "\t\t\t\t$right = $vr ;\n" + "\t\t\t\tbreak;\t\t\t\n" + "\t\t\t}\n"
						+ "\t\t\t}\n" + "\t\t\t$ptr += $srcb.channels;\n" + "\t\t}\n"));

		// Frees the table and buffer and clears initDone, so the next init loads and resamples
		// again.
		m.setEnd(new Script("end", "\n#makeFree( $sincTable );\n" + "#makeFreeBuffer( $srcb );\n" + "$initDone = 0;\n"));
	}

	private final int resample_resampleLen(float pitchFactor, int inLen) {
		// Adds 1 before truncating. Example: 1000 samples at a ratio of 2 gives 501.
		return (int) (inLen / pitchFactor + 1);
	}

	/**
	 * Nuttalls blackman for sinc resampler
	 */
	private final double window_blackmanNuttall(double pos, double size) {
		// resample_sincinit passes pos = N+i and size 2N, so only the right half of the window is
		// used. It is near its peak at i = 0 and falls to about 0.0003 at the far end.
		size = size - 1;
		double TAU = 2 * Math.PI;
		double a0 = .3635819, a1 = .4891775, a2 = .1365995, a3 = .0106411;
		a1 *= (float) (Math.cos(TAU * pos / size));
		a2 *= (float) (Math.cos(2 * TAU * pos / size));
		a3 *= (float) (Math.cos(3 * TAU * pos / size));
		double win = a0 - a1 + a2 - a3;
		return win;
	}

	/**
	 * Performs sinc resampling with exec mode on a simple float[] of (possibly
	 * interlaced) samples, which must be supplied as normalized.
	 * 
	 * @param sinc
	 *            The sinc table built for resampling, calculated using
	 *            resample_sincinit
	 * @param pos
	 *            Position in output array, usually just a counter starting from
	 *            0
	 * @param pitchFactor
	 *            Ratio of source rate to output rate, or target / source
	 * @param in
	 *            Float array to resample from. This should be supplied with an
	 *            initial normalization to a range of -1f to 1f, to avoid
	 *            problems with extreme values.
	 * @param numChannels
	 *            How many channels there is to be resampled
	 * @param inLen
	 *            Length of input array
	 * @return Resampled value for pos
	 */
	private final float resample_sincexecInterlaced(float[] sinc, int pos, float pitchFactor, float[] in, int numChannels,
			int inLen) {
		// The table's first two entries carry the tick count and the kernel half-length that
		// resample_sincinit stored there.
		int sincTicksPerSample = (int) sinc[0]; // for convenience these are
												// embedded in array
		int sincLenInSamples = (int) sinc[1];

		// Example: pos 7 with 2 channels and a pitch of 1.5 gives channel 1, output frame 3,
		// accuratePos 4.5 and srcpos 4.
		int realLen = inLen / numChannels;
		int ch = pos % numChannels;
		float accuratePos = pitchFactor * (pos / numChannels);
		int srcpos = (int) accuratePos;

		// At or past the last source frame, the result is 0.
		if (accuratePos >= realLen - 1) {
			return 0;
		}

		// The kernel covers srcpos±len and is clamped to [0, realLen-1). Because end is exclusive,
		// the final frame is never summed.
		int start = srcpos - sincLenInSamples;
		int end = srcpos + sincLenInSamples + 1;

		if (start < 0) {
			start = 0;
		}
		if (end >= realLen) {
			end = realLen - 1;
		}
		float result = 0;
		for (int i = start; i < end; i++) {
			// The distance ranges from -len up to less than len+1 samples, so the absolute index
			// stays below ticks*(len+1), the table size. The sign is dropped because sinc is
			// symmetric.
			int index = (int) (sincTicksPerSample * (accuratePos - i));
			if (index < 0) {
				index = -index; // got to live with a lookup() there
			}
			// Index into the interleaved input for frame i of channel ch.
			int dei = (numChannels * i + ch);
			result = result + (1.0f * sinc[index + 2] * in[dei]);
		}
		return result;
	}

	/**
	 * Initializes sinc interpolation tables for later use.
	 * 
	 * @param sincTicksPerSample
	 *            Number of ticks per one sample, [self explanatory]
	 * @param sincLenInSamples
	 *            Sinc size, ie. filter kernel, in samples
	 * @return a table containing sinc data
	 */
	private final float[] resample_sincinit(int sincTicksPerSample, int sincLenInSamples) {

		// Layout: entries 0 and 1 hold the parameters, followed by ticks*(len+1) sinc values
		// spaced 1/ticks of a sample apart. Example: 512*9 = 4608 values.
		int sincmapsize = sincTicksPerSample * (sincLenInSamples + 1);
		float[] sincmap = new float[sincmapsize + 2];
		sincmap[0] = sincTicksPerSample;
		sincmap[1] = sincLenInSamples;

		double timeQuant = 1.0 / sincTicksPerSample;
		double PI = 3.1415926535897;
		int i;
		// sin(x)/x tends to 1 as x approaches 0, so this entry is set directly instead of
		// computed.
		sincmap[2] = 1.0f; // avoid NaN by adjusting zero point to
									// limit

		for (i = 1; i < sincmapsize; i++) {
			double w = window_blackmanNuttall(sincmapsize + i, 2 * sincmapsize);
			double pi_Fs_t = PI * i * timeQuant;
			// The sine is rounded to float before the division.
			double sinc = (float) Math.sin(pi_Fs_t) / pi_Fs_t;
			sincmap[i + 2] = (float) (sinc * w);
		}
		return sincmap;
	}
}
