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

/**
 * Outputs the negated input on every execute call and keeps no state between calls.
 */
public class InverterScriptedComponent extends ScriptedComponentBase {

	//
	// Internal constructs
	//
 
	float sampleRate;
	InputPort in;
	OutputPort out;



	/** Initialize the script. */

	public InverterScriptedComponent(String aName) {
		super("Inverter", aName );
		
		/* #referenceto this with $this */
		
		in = defineInputPort("in");
		in.setDescription("The input");
		in.setDataType(null);
		out = defineOutputPort("out");
		out.setDescription("The inverted output");
		out.setDataType(null);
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
			for ( Resource r : resources ) {
				// A failing transform is logged, and the loop moves on to the next resource.
				try {  ctx.getResourceContext().transform( r ); }
				catch (Exception e) { Logger.log(e); }
			}
		}

		/* #require $in $out */
		
		/* #preconnect $in $out */

		//
		// Get the init value
		//

		float in = this.in.getValue();
		float out = this.out.getValue();
		
		
		sampleRate = (float) ctx.getSampleRate();
		
		// Init only writes the output's existing value back, so the first inverted value appears
		// at the first execute.
		this.out.setValue( out );
		
		/* #save-ports $in $out */
	}
	
	/** 
	 * Execution script. This script is executed continuously during processing. 
	 */
	
	public void execute() {

		/* #require $in $out */
		
		//
		// Read the inputs
		//
		
		float in = this.in.getValue();
		float out = this.out.getValue();
		
		// 
		// Exec the script
		//
		
		/* #exec:begin */
		
		out = -in; 
		
		/* #exec:end */
		
		//
		// Write the outputs
		//
		
		this.out.setValue(out);
	}
	
	/**
	 * The draw script. This is where custom drawings are done. 
	 */
	
	public void draw() {

		/* #require $in $out */
		
		// 
		// Read the inputs
		//
		
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float in = this.in.getValue();
		float out = this.out.getValue();
	}
	
	/** 
	 * End script. This is where you ultimately end the execution and 
	 * discard of result data. 
	 */
	
	public void end() {
		// end(DspContext) is empty, so the null context is never used.
		end(null);
	}
	
	public void end(DspContext ctx) {
	}

	/**
	 * Construct the component model from the scripts. 
	 */

	protected void addScripts(ComponentModel m) {
		
		StringBuilder dataScript = new StringBuilder();
		

		StringBuilder initScript = new StringBuilder();
		

		StringBuilder execScript = new StringBuilder();
		
				execScript.append("\n");
				// This must match execute's body. Float negation keeps NaN as NaN and turns 0 into
				// -0.
				execScript.append("    $out = -$in; \n");
				execScript.append("  \n");

		StringBuilder endScript = new StringBuilder();
		

		StringBuilder drawScript = new StringBuilder();
		

		m.setData( new Script("data",dataScript.toString()) );
		m.setInit( new Script("init",initScript.toString()) );
		m.setExec( new Script("exec",execScript.toString()) );
		m.setDraw( new Script("draw",drawScript.toString()) );
		m.setEnd( new Script("end",endScript.toString()) );
	}
}
