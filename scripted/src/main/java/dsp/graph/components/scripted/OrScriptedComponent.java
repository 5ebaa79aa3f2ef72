/*
 * Two-input logic OR: execute reads InA and InB, treats each value strictly above 0.5 as true, and
 * writes 1 when either is true and 0 otherwise. init transforms attached resources, records the
 * sample rate and writes the output's current value back unchanged. addScripts stores the same
 * operation as a #logic:or script together with whitespace-only data, init and end scripts and an
 * empty draw script.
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

public class OrScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	InputPort ina;
	InputPort inb;
	OutputPort out;
	
	public OrScriptedComponent(String aName) {
		super("Or", aName);
		
		// define the InputPorts
		ina = defineInputPort("InA");
		ina.setDescription("Input A");
		ina.setDataType(null);
		inb = defineInputPort("InB");
		inb.setDescription("Input B");
		inb.setDataType(null);
		
		// define the OutputPorts
		out = defineOutputPort("out");
		out.setDescription("Logic A or B");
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
		ina.getValue();
		// Both input reads in init discard their values; only the output is read and written back
		// unchanged.
		inb.getValue();
		float out = this.out.getValue();
		
		sampleRate = (float) ctx.getSampleRate();
		
		
		// write back outputs
		this.out.setValue(out);
		

	}
	
		public void execute() {
		
		// get local variables
		float ina = this.ina.getValue();
		float inb = this.inb.getValue();
		float out = this.out.getValue();
		
		// For example InA 0.3 and InB 0.6 give 1, while 0.5 and 0.5 give 0, because each test is
		// strictly greater than 0.5.
		out = logic_or( ina, inb ) ;
		
		
		this.out.setValue(out);
		
		
		
	}
	
	
	public void draw() {
		
		// get local variables
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float ina = this.ina.getValue();
		float inb = this.inb.getValue();
		float out = this.out.getValue();
		
	}
	
	
	/**
	 * Delegates to end(DspContext) with a null context, which has an empty body.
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
		 // Script form of the same OR, with $ina and $inb naming the two inputs.
		 execScript.append("  	$out = #logic:or( $ina, $inb ) ;\n"); 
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
	 * A NaN input counts as false here, so the result then depends only on the other input.
	 */
	private final float logic_or( float a, float b) {
		return a > 0.5 || b > 0.5 ? 1f : 0f;
	}
	
	
}
