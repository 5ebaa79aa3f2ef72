/*
 * Generates white noise. Each execute call draws a uniform number from Math.random, maps it from
 * [0,1) to [-1,1) and scales it by the Amp control before writing it to the single output port.
 * The constructor declares the ports and their ranges. init transforms any attached resources and
 * records the sample rate. addScripts stores the same exec expression as script text in the
 * component model, so the Java methods and the scripts describe one behaviour and can drift apart
 * if only one is edited.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

public class NoiseScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	OutputPort out;
	ControlPort amp;
	
	public NoiseScriptedComponent(String aName) {
		super("Noise", aName);
		
		// define the OutputPorts
		out = defineOutputPort("out");
		out.setDescription("The noisy output ");
		out.setDataType(null);
		amp = defineControlPort("Amp");
		amp.setDescription("");
		amp.setMinimumValue(0f);
		amp.setMaximumValue(1f);
		amp.setDefaultValue(1f);
		amp.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
		amp.setDisplayMode(ControlPort.DisplayMode.POT);
		// This block only applies to a switch display; with POT chosen just above, the step count
		// and state names are never set.
		if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
			amp.setSteps(0);
			amp.setStateNames(makeArrayList(new String[0]));
		}
		// Amp starts at full scale, so the first executions give noise spanning the whole [-1,1)
		// range.
		amp.setValue(1f);
		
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
			
			// initialize the outputs
			float amp = this.amp.getValue();
			float out = this.out.getValue();
			
			sampleRate = (float) ctx.getSampleRate();
			
			// write back outputs
			this.out.setValue(out);
			
			// write back if no port
			if ( this.amp.getDisplayMode() != ControlPort.DisplayMode.PORT) {
				// Amp is written back only when its display mode is anything other than PORT.
				this.amp.setValue(amp);
			}
			

	}
	
		public void execute() {
		
		// get local variables
		float amp = this.amp.getValue();
		float out = this.out.getValue();
		
	    //random value between [-1...1]
	    out = amp * (2.0f * (float) Math.random() - 1.0f);
		
		// out now holds amp * (2r - 1) for r in [0,1), so with Amp 0.5 and r 0.75 it is 0.5 * 0.5
		// = 0.25, and the range is [-Amp, Amp).
		this.out.setValue(out);
		
		// remember if no port
		if ( this.amp.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.amp.setValue(amp);
		}
		
		
	}
	
	
	public void draw() {
		
		// get local variables
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float amp = this.amp.getValue();
		float out = this.out.getValue();
   
	}
	
	
	public void end() {
		end(null);
	}
	
	public void end( DspContext ctx ) {
		
		
	}
	

	
	protected void addScripts( ComponentModel m ) {
		StringBuilder dataScript = new StringBuilder();
		StringBuilder initScript = new StringBuilder();
		StringBuilder execScript = new StringBuilder();
		 execScript.append("\n"); 
		 // In the script, $name stands for a port value and #math:random for the random source;
		 // the empty data, init, draw and end builders give those hooks empty scripts.
		 execScript.append("    $out = (float) ( $amp * (2 * #math:random() - 1) ); \n"); 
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
