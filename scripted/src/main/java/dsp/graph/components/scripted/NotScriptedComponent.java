/*
 * Logic inverter: execute reads In, treats any value strictly above 0.5 as true and writes 0 for
 * true and 1 for false. init transforms attached resources, records the sample rate and writes the
 * output's current value back unchanged, so Out holds its earlier value until the first execute.
 * addScripts stores the same inversion as a #logic:not script in the component model, alongside
 * whitespace-only data, init and end scripts and an empty draw script.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

public class NotScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	InputPort in;
	OutputPort out;
	
	public NotScriptedComponent(String aName) {
		super("Not", aName);
		
		// define the InputPorts
		in = defineInputPort("In");
		in.setDescription("Input A");
		in.setDataType(null);
		
		// define the OutputPorts
		out = defineOutputPort("out");
		out.setDescription("Logic inverter");
		out.setDataType(null);
		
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
		
		// initialize  the outputs
		in.getValue();
		// Reading In here discards the result; only the output is read and then written back
		// unchanged below.
		float out = this.out.getValue();
		
		sampleRate = (float) ctx.getSampleRate();
		
		
		// write back outputs
		this.out.setValue(out);
		

	}
	
		public void execute() {
		
		// get local variables
		float in = this.in.getValue();
		float out = this.out.getValue();
		
		// With In 0.7 the output is 0, and with In 0.5 it is 1, because the test is strictly
		// greater than 0.5.
		out = logic_not( in ); 
		
		
		this.out.setValue(out);
		
		
		
	}
	
	
	public void draw() {
		
		// get local variables
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float in = this.in.getValue();
		float out = this.out.getValue();
		
	}
	
	
	public void end() {
		end(null);
	}
	
	public void end( DspContext ctx ) {
		
	}
	

	
	protected void addScripts( ComponentModel m ) {
		StringBuilder dataScript = new StringBuilder();
		 dataScript.append("\n"); 
		 dataScript.append("  \n"); 
		StringBuilder initScript = new StringBuilder();
		 initScript.append("\n"); 
		 initScript.append("  \n"); 
		StringBuilder execScript = new StringBuilder();
		 execScript.append("\n"); 
		 // Script form of the same inversion; $in and $out name the ports read and written in
		 // execute.
		 execScript.append("  	$out = #logic:not( $in ) ;\n"); 
		 execScript.append("  \n"); 
		StringBuilder endScript = new StringBuilder();
		 endScript.append("\n"); 
		 endScript.append("  \n"); 
		StringBuilder drawScript = new StringBuilder();
		m.setData( new Script("data", dataScript.toString() ) );
		m.setInit( new Script("init", initScript.toString() ) );
		m.setExec( new Script("exec", execScript.toString() ) );
		m.setDraw( new Script("draw", drawScript.toString() ) );
		m.setEnd( new Script("end", endScript.toString() ) );
	}
	
	
	/**
	 * A NaN input fails the comparison and so yields 1, the same as a false input.
	 */
	private final float logic_not( float a) {
		return a > 0.5 ? 0f : 1f;
	}
	
	
}
