/*
 * Mixes four input signals into one output, scaling each by its own volume control. The
 * constructor defines the four inputs, the output and four control ports that range from 0 to 1
 * and start at 1. init transforms any attached resources, stores the context's sample rate and
 * reads every port once; execute recomputes the weighted sum on each call. After init and after
 * execute, each volume is written back to its port unless that port's display mode is PORT.
 * addScripts carries the same formula as script text with $-prefixed names, so the Java body and
 * the script text should describe the same mix.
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

public class MixerScriptedComponent extends ScriptedComponentBase {

	//
	// Internal constructs
	//
 
	float sampleRate;
	/**
	 * The four signal inputs; each one is multiplied by the volume control with the same number in
	 * execute.
	 */
	InputPort in1;
	InputPort in2;
	InputPort in3;
	InputPort in4;
	OutputPort out;
	/**
	 * One volume per input, limited to 0..1, so a channel can only be attenuated and never
	 * amplified.
	 */
	ControlPort vol1;
	ControlPort vol2;
	ControlPort vol3;
	ControlPort vol4;



	/** Initialize the script. */

	public MixerScriptedComponent(String aName) {
		super("Mixer", aName );
		
		/* #referenceto this with $this */
		
		in1 = defineInputPort("In1");
		in1.setDescription("Input 1");		
		in1.setDataType(null);
		in2 = defineInputPort("In2");
		in2.setDescription("Input 2");		
		in2.setDataType(null);
		in3 = defineInputPort("In3");
		in3.setDescription("Input 3");		
		in3.setDataType(null);
		in4 = defineInputPort("In4");
		in4.setDescription("Input 4");		
		in4.setDataType(null);
		out = defineOutputPort("Out");
		out.setDescription("The output");		
		out.setDataType(null);
		vol1 = defineControlPort("Vol1");
		vol1.setDescription("Channel 1 volume");
		vol1.setMinimumValue( 0f ); 
		vol1.setMaximumValue( 1f );
		// A default of 1 together with the starting value below means a new mixer passes every
		// input at full level.
		vol1.setDefaultValue(1f); 
		vol1.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		vol1.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			vol1.setSteps(0);
			vol1.setStateNames(makeArrayList(new String[0]));
		}
		vol1.setValue(1f);
		vol2 = defineControlPort("Vol2");
		vol2.setDescription("Channel 2 volume");
		vol2.setMinimumValue( 0f ); 
		vol2.setMaximumValue( 1f );
		vol2.setDefaultValue(1f); 
		vol2.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		vol2.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			vol2.setSteps(0);
			vol2.setStateNames(makeArrayList(new String[0]));
		}
		vol2.setValue(1f);
		vol3 = defineControlPort("Vol3");
		vol3.setDescription("Channel 3 volume");
		vol3.setMinimumValue( 0f ); 
		vol3.setMaximumValue( 1f );
		vol3.setDefaultValue(1f); 
		vol3.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		vol3.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			vol3.setSteps(0);
			vol3.setStateNames(makeArrayList(new String[0]));
		}
		vol3.setValue(1f);
		vol4 = defineControlPort("Vol4");
		vol4.setDescription("Channel 4 volume");
		vol4.setMinimumValue( 0f ); 
		vol4.setMaximumValue( 1f );
		vol4.setDefaultValue(1f); 
		vol4.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		vol4.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			vol4.setSteps(0);
			vol4.setStateNames(makeArrayList(new String[0]));
		}
		vol4.setValue(1f);
		setBenchComponent(false);
		setCanChangeBenchState(true);
	}

	//
	// Runtime methods
	//
	
	/** 
	 * Initialization script. This script is executed before execute and draw/end. 
	 */
	
	public void init(DspContext ctx) {

		/* #transform resources */

		if ( resources != null ) {
			// Each attached resource is transformed through the context's resource context. A
			// failure is logged, and the loop goes on to the next resource, so one bad resource
			// does not stop init.
			for ( Resource r : resources ) {
				try {  ctx.getResourceContext().transform( r ); }
				catch (Exception e) { Logger.log(e); }
			}
		}

		/* #require $in1 $in2 $in3 $in4 $vol1 $vol2 $vol3 $vol4 $out */
		
		/* #preconnect $in1 $in2 $in3 $in4 */

		//
		// Get the init value
		//

		float in1 = this.in1.getValue();
		float in2 = this.in2.getValue();
		float in3 = this.in3.getValue();
		float in4 = this.in4.getValue();
		float vol1 = this.vol1.getValue();
		float vol2 = this.vol2.getValue();
		float vol3 = this.vol3.getValue();
		float vol4 = this.vol4.getValue();
		float out = this.out.getValue();
		
		
		// ctx is dereferenced here and in the loop above, so init needs a non-null context.
		sampleRate = (float) ctx.getSampleRate();
		
		// Writes back the value just read, leaving the output unchanged during init.
		this.out.setValue( out );
		
		/* #save-ports $vol1 $vol2 $vol3 $vol4 */
		if ( this.vol1.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			// A volume is written back only when its port is not shown as PORT; in PORT mode the
			// port's value is left as it is.
			this.vol1.setValue( vol1 ); 
		}
		if ( this.vol2.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.vol2.setValue( vol2 ); 
		}
		if ( this.vol3.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.vol3.setValue( vol3 ); 
		}
		if ( this.vol4.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.vol4.setValue( vol4 ); 
		}
	}
	
	/** 
	 * Execution script. This script is executed continuously during processing. 
	 */
	
	public void execute() {

		/* #require $in1 $in2 $in3 $in4 $vol1 $vol2 $vol3 $vol4 $out */
		
		//
		// Read the inputs
		//
		
		float in1 = this.in1.getValue();
		float in2 = this.in2.getValue();
		float in3 = this.in3.getValue();
		float in4 = this.in4.getValue();
		float vol1 = this.vol1.getValue();
		float vol2 = this.vol2.getValue();
		float vol3 = this.vol3.getValue();
		float vol4 = this.vol4.getValue();
		// The output's previous value is read, but the sum below replaces it. For example, in1 0.5
		// with vol1 1, in2 0.2 with vol2 0.5 and the rest 0 gives 0.5 + 0.1 = 0.6. Nothing clamps
		// the result, so four inputs at 1 with full volume give 4.
		float out = this.out.getValue();
		
		// 
		// Exec the script
		//
		
		/* #exec:begin */
		
		out = in1 * vol1
		     + in2 * vol2
		     + in3 * vol3 
		     + in4 * vol4;
		
		/* #exec:end */
		
		//
		// Write the outputs
		//
		
		this.out.setValue(out);
		
		/* #save-ports $vol1 $vol2 $vol3 $vol4 */
		if ( this.vol1.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			// Same write-back rule as in init, applied after every execution.
			this.vol1.setValue( vol1 ); 
		}
		if ( this.vol2.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.vol2.setValue( vol2 ); 
		}
		if ( this.vol3.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.vol3.setValue( vol3 ); 
		}
		if ( this.vol4.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.vol4.setValue( vol4 ); 
		}
	}
	
	/**
	 * The draw script. This is where custom drawings are done. 
	 */
	
	public void draw() {

		/* #require $in1 $in2 $in3 $in4 $vol1 $vol2 $vol3 $vol4 $out */
		
		// 
		// Read the inputs
		//
		
		gcontext context = graphicsContext;
		// Reads the drawing area size and all port values into locals; nothing is drawn with them.
		int h = context.h;
		int w = context.w;
		float in1 = this.in1.getValue();
		float in2 = this.in2.getValue();
		float in3 = this.in3.getValue();
		float in4 = this.in4.getValue();
		float vol1 = this.vol1.getValue();
		float vol2 = this.vol2.getValue();
		float vol3 = this.vol3.getValue();
		float vol4 = this.vol4.getValue();
		float out = this.out.getValue();
	}
	
	/** 
	 * End script. This is where you ultimately end the execution and 
	 * discard of result data. 
	 */
	
	public void end() {
		// Passes null, which is harmless here because end(DspContext) neither uses its argument
		// nor holds any resources.
		end(null);
	}
	
	public void end(DspContext ctx) {
	}

	/**
	 * Construct the component model from the scripts. 
	 */

	protected void addScripts(ComponentModel m) {
		
		// The data, init, end and draw scripts stay empty because the mixer keeps no state between
		// calls.
		StringBuilder dataScript = new StringBuilder();
		

		StringBuilder initScript = new StringBuilder();
		

		StringBuilder execScript = new StringBuilder();
		
				execScript.append("\n");
				// Script form of the exec step: the same weighted sum, with port names prefixed by
				// $.
				execScript.append("    $out = $in1 * $vol1\n");
				execScript.append("         + $in2 * $vol2\n");
				execScript.append("         + $in3 * $vol3\n");
				execScript.append("         + $in4 * $vol4;\n");
				execScript.append("  \n");

		StringBuilder endScript = new StringBuilder();
		

		StringBuilder drawScript = new StringBuilder();
		

		// All five phases are registered, the empty ones included, each under its phase name.
		m.setData( new Script("data",dataScript.toString()) );
		m.setInit( new Script("init",initScript.toString()) );
		m.setExec( new Script("exec",execScript.toString()) );
		m.setDraw( new Script("draw",drawScript.toString()) );
		m.setEnd( new Script("end",endScript.toString()) );
	}
}
