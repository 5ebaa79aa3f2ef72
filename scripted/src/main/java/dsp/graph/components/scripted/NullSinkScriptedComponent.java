/*
 * Sink with one input and no outputs: execute reads In on every call and does nothing with the
 * value, so a signal path can end here. init transforms any attached resources and records the
 * sample rate. addScripts stores whitespace-only data, init and exec scripts and empty draw and
 * end scripts, which matches the empty Java bodies.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

public class NullSinkScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	InputPort in;
	
	public NullSinkScriptedComponent(String aName) {
		super("Null sink", aName);
		
		// define the InputPorts
		in = defineInputPort("In");
		in.setDescription("Ignored");
		in.setDataType(null);
		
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
		in.getValue();
		
		sampleRate = (float) ctx.getSampleRate();
		
		

	}
	
		/**
		 * Reading the input is the only effect, since there is no output port to carry a result.
		 */
		public void execute() {
		
		// get local variables
		float in = this.in.getValue();
		
		//do nothing        
		
		
		
		
	}
	
	
	public void draw() {
		
		// get local variables
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float in = this.in.getValue();
		
	}
	
	
	/**
	 * Delegates to end(DspContext) with a null context, which has an empty body here.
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
		 // The exec script holds only whitespace, matching the Java execute, which discards its
		 // input.
		 execScript.append("\n"); 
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
