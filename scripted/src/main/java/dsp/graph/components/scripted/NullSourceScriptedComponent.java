/*
 * Constant-zero source: execute writes 0 to the single Out port on every call, whatever the port
 * held before. init transforms attached resources, records the sample rate and writes Out's
 * current value back unchanged, so before the first execute the port keeps its earlier value.
 * addScripts stores the same assignment as script text alongside whitespace-only data and init
 * scripts and empty draw and end scripts.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

public class NullSourceScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	OutputPort out;
	
	public NullSourceScriptedComponent(String aName) {
		super("Null source", aName);
		
		// define the OutputPorts
		out = defineOutputPort("Out");
		out.setDescription("Zero output");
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
			
			// init
			float out = this.out.getValue();
			
			// Out is read above and written back below without change, so init itself does not
			// zero it; execute does.
			sampleRate = (float) ctx.getSampleRate();
			
			// write back outputs
			this.out.setValue(out);
			

	}
	
		public void execute() {
		
		// get local variables
		float out = this.out.getValue();
		
		// The value read on the line above is overwritten, so the output never depends on earlier
		// state.
		out = 0.f;
		
		
		//write to output port
		this.out.setValue(out);
		
		
	}
	
	
	public void draw() {
		
		// get local variables
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float out = this.out.getValue();
		
	}
	
	
	/**
	 * Delegates to end(DspContext) with a null context, whose body is empty.
	 */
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
		 // Script form of the Java assignment; $out names the Out port.
		 execScript.append("	$out = 0.f;\n"); 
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
