/*
 * Stereo power-on muting. After init, both outputs are silent for Time ms, then the inputs are
 * faded in linearly over Fade ms, then passed straight through. Elapsed time is kept in counter
 * and advanced by millisPerSample on every execute, so the timeline assumes one execute call per
 * sample. init resets counter and amp and derives the per-sample steps from the sample rate and
 * Fade, so calling init again restarts the mute. addScripts holds the same data, init and exec
 * logic as script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

public class PowerOnMuteScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	InputPort l_in;
	InputPort r_in;
	OutputPort l_out;
	OutputPort r_out;
	ControlPort time;
	ControlPort fade;
	
	
	//inner data
	 // holds time in millis
	 float counter;
	 /**
	  * Length of one sample in ms, set in init as 1000 / sampleRate.
	  */
	 float millisPerSample;
	 /**
	  * Current fade gain, starting at 0 and raised only inside the fade window, never above 1.
	  */
	 float amp;
	 // holds amp increase per sample
	 float ampPerSample;
	/**
	 * With both controls at their default of 100, the output is silent for the first 100 ms and
	 * reaches full level at about 200 ms.
	 */
	public PowerOnMuteScriptedComponent(String aName) {
		super("Power on mute", aName);
		
		// define the InputPorts
		l_in = defineInputPort("L-In");
		l_in.setDescription("Left input");
		l_in.setDataType(null);
		r_in = defineInputPort("R-In");
		r_in.setDescription("Right input");
		r_in.setDataType(null);
		
		// define the OutputPorts
		l_out = defineOutputPort("L-Out");
		l_out.setDescription("Left output");
		l_out.setDataType(null);
		r_out = defineOutputPort("R-Out");
		r_out.setDescription("Right output");
		r_out.setDataType(null);
		time = defineControlPort("Time");
		time.setDescription("Mute time in Millis");
		time.setMinimumValue(0f);
		time.setMaximumValue(1000f);
		time.setDefaultValue(100f);
		time.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		time.setDisplayMode(ControlPort.DisplayMode.POT);
		if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
			time.setSteps(0);
			time.setStateNames(makeArrayList(new String[0]));
		}
		time.setValue(100f);
		fade = defineControlPort("Fade");
		fade.setDescription("Fade in time in Millis");
		fade.setMinimumValue(0f);
		// Fade may be 0: init's float division then gives an infinite step, but with Fade still 0
		// the fade window is empty, so the output goes straight from mute to pass-through.
		fade.setMaximumValue(250f);
		fade.setDefaultValue(100f);
		fade.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		fade.setDisplayMode(ControlPort.DisplayMode.POT);
		if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
			fade.setSteps(0);
			fade.setStateNames(makeArrayList(new String[0]));
		}
		fade.setValue(100f);
		
		setBenchComponent( false );
		setCanChangeBenchState( true );
		
	}
	
	// initialize
	public void init( DspContext ctx ) {
		// transform attached resources
		if (resources != null) {
			for (Resource r : resources) {
				try {
					ctx.getResourceContext().transform(r);
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		}
			
			// initialize
			l_in.getValue();
			r_in.getValue();
			float time = this.time.getValue();
			float fade = this.fade.getValue();
			float l_out = this.l_out.getValue();
			float r_out = this.r_out.getValue();
			
			sampleRate = (float) ctx.getSampleRate();
			
			
			counter = 0; 
			// Float division: at 44100 Hz this is about 0.02268 ms, and at 48000 Hz about 0.02083
			// ms.
			millisPerSample = (float) (1000 / sampleRate);
			// The fade starts from silence because amp begins at 0.
			amp = 0;
			// amp reaches 1 after Fade ms of samples, for example 100 * 48000 / 1000 = 4800 samples,
			// and the clamp then holds it. Fade is sampled only here, so later changes to it move
			// the window but not the slope.
			ampPerSample = (float) ( 1000 / ( fade * sampleRate ) );
			
			// write back outputs
			this.l_out.setValue(l_out);
			// Both outputs are read above and written back unchanged; execute sets them from the
			// first sample on.
			this.r_out.setValue(r_out);
			
			// write back if no port
			if ( this.time.getDisplayMode() != ControlPort.DisplayMode.PORT) {
				// Each control is written back only when its display mode is anything other than
				// PORT.
				this.time.setValue(time);
			}
			if ( this.fade.getDisplayMode() != ControlPort.DisplayMode.PORT) {
				this.fade.setValue(fade);
			}
			

	}
	
		public void execute() {
		
		// get local variables
		float l_in = this.l_in.getValue();
		float r_in = this.r_in.getValue();
		float time = this.time.getValue();
		float fade = this.fade.getValue();
		float l_out = this.l_out.getValue();
		float r_out = this.r_out.getValue();
		
		// first mute, the fade in
		counter = counter + millisPerSample;
		// Time and Fade are read on every call, so changing them moves the window edges at once,
		// while the gain step stays as init set it.
		if ( counter < time ) {
			// mute
			l_out = 0;
			r_out = 0;    		
		} else if ( counter < time + fade ) {
			// fade
			amp = amp + ampPerSample;
			// The clamp keeps the gain at unity or below when accumulated steps overshoot, so the
			// input is never amplified.
			if (amp > 1) amp = 1;
			l_out = amp * l_in;
			r_out = amp * r_in;
		} else {
			// Pass-through ignores amp, so if Fade was lowered after init and amp never reached 1,
			// the gain jumps to 1 here.
			l_out = l_in;
			r_out = r_in;
		}      
		
		
		
		this.l_out.setValue(l_out);
		this.r_out.setValue(r_out);
		
		// remember if no port
		if ( this.time.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.time.setValue(time);
		}
		if ( this.fade.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.fade.setValue(fade);
		}
		
		
	}
	
	
	public void draw() {
		
		// get local variables
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float l_in = this.l_in.getValue();
		float r_in = this.r_in.getValue();
		float time = this.time.getValue();
		float fade = this.fade.getValue();
		float l_out = this.l_out.getValue();
		float r_out = this.r_out.getValue();
		
	}
	
	
	public void end() {
		end(null);
	}
	
	public void end( DspContext ctx ) {
		
	}
	

	
	protected void addScripts( ComponentModel m ) {
		StringBuilder dataScript = new StringBuilder();
		 dataScript.append("\n"); 
		 dataScript.append("  // holds time in millis\n"); 
		 // Script declarations of the same state that the Java fields counter, millisPerSample,
		 // amp and ampPerSample hold.
		 dataScript.append("  float $counter;\n"); 
		 dataScript.append("  float $millisPerSample;\n"); 
		 dataScript.append("  float $amp;\n"); 
		 dataScript.append("  // holds amp increase per sample\n"); 
		 dataScript.append("  float $ampPerSample;\n"); 
		 dataScript.append("  \n"); 
		StringBuilder initScript = new StringBuilder();
		 initScript.append("\n"); 
		 initScript.append("	$counter = 0; \n"); 
		 // $sampleRate in the script is the value that init stores in the sampleRate field.
		 initScript.append("	$millisPerSample = (float) (1000 / $sampleRate);\n"); 
		 initScript.append("	$amp = 0;\n"); 
		 initScript.append("	$ampPerSample = (float) ( 1000 / ( $fade * $sampleRate ) );\n"); 
		 initScript.append("  \n"); 
		StringBuilder execScript = new StringBuilder();
		 execScript.append("\n"); 
		 execScript.append("    // first mute, the fade in\n"); 
		 execScript.append("    $counter = $counter + $millisPerSample;\n"); 
		 // Script form of the mute, fade and pass-through branches in execute.
		 execScript.append("    if ( $counter < $time ) {\n"); 
		 execScript.append("    	// mute\n"); 
		 execScript.append("    	$l_out = 0;\n"); 
		 execScript.append("    	$r_out = 0;    	\n"); 
		 execScript.append("    } else if ( $counter < $time + $fade ) {\n"); 
		 execScript.append("    	// fade\n"); 
		 execScript.append("    	$amp = $amp + $ampPerSample;\n"); 
		 execScript.append("    	if ($amp > 1) $amp = 1;\n"); 
		 execScript.append("    	$l_out = $amp * $l_in;\n"); 
		 execScript.append("    	$r_out = $amp * $r_in;\n"); 
		 execScript.append("    } else {\n"); 
		 execScript.append("    	$l_out = $l_in;\n"); 
		 execScript.append("    	$r_out = $r_in;\n"); 
		 execScript.append("    }\n"); 
		 execScript.append("  \n"); 
		StringBuilder endScript = new StringBuilder();
		StringBuilder drawScript = new StringBuilder();
		m.setData( new Script("data", dataScript.toString() ) );
		m.setInit( new Script("init", initScript.toString() ) );
		m.setExec( new Script("exec", execScript.toString() ) );
		m.setDraw( new Script("draw", drawScript.toString() ) );
		m.setEnd( new Script("end", endScript.toString() ) );
	}
	
	
	
}
