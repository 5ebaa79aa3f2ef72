/*
 * Maps each input sample through sine. execute passes In to test_test2, which returns Math.sin of
 * it, and writes the result to Out. Nothing is kept between calls. addScripts states the same step
 * as the script call #test:test2 on $in.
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

public class TestComponentScriptedComponent extends ScriptedComponentBase {

	InputPort in;
	OutputPort out;
	float sampleRate;

	public TestComponentScriptedComponent(String name) {
			super("Test component", name);
		
		in=defineInputPort("In");
		in.setDescription("Signal input");
		in.setDataType(null);
		out=defineOutputPort("Out");
		out.setDescription("Signal output");
		out.setDataType(null);
		setBenchComponent(false);
		setCanChangeBenchState(true);

		
	}
	
	public void init(DspContext ctx) {
				if (resources!=null)
		{
			for (Resource r : resources) {
				// A resource transform that throws is logged, so init still reaches the
				// sample-rate read.
				try
                {
					ctx.getResourceContext().transform(r);
                }
				catch (Exception e) {
					Logger.log (e);
				}
			}
		}
		
		 float _in=in.getValue();
		 float _out=out.getValue();
		 sampleRate=(float)ctx.getSampleRate();
		out.setValue(_out);

	}
	
	public void execute() {
	
		 float _in=in.getValue();
		 float _out=out.getValue();
			// In is taken as radians: 0 gives 0 and about 1.5708 gives about 1, so for finite In,
			// Out stays within -1 to 1.
			_out = test_test2(_in);
	
		out.setValue(_out);

		
	}

	public void draw() {
		// draw reads fields of graphicsContext, so that context must be set before draw is called.
		gcontext context=graphicsContext;
		int h=context.h;
		int w=context.w;

		// code common to init, exec, and draw

		 float _in=in.getValue();
		 float _out=out.getValue();
		
	}
	
	public void end() {
		// Hands null to end(DspContext), which has no body here.
		end (null);
	}
	
	public void end(DspContext ctx) {
	}
	
	protected void addScripts(ComponentModel m) {
		
		StringBuilder dataScript = new StringBuilder();
		
	
		StringBuilder initScript = new StringBuilder();
		
	
		StringBuilder execScript = new StringBuilder();
		
		execScript.append("\n");
		execScript.append("        $out = #test:test2($in);\n");
		execScript.append("\n");
		execScript.append("    \n");
	
		StringBuilder endScript = new StringBuilder();
		
	
		StringBuilder drawScript = new StringBuilder();
		
		
		m.setData(new Script("data", dataScript.toString()));
		m.setInit(new Script("init", initScript.toString()));
		m.setExec(new Script("exec", execScript.toString()));	
		m.setDraw(new Script("draw", drawScript.toString()));
		m.setEnd(new Script("end", endScript.toString()));
	}

	/**
	 * Widens a to double for Math.sin and narrows the result back to float.
	 */
	private  final float test_test2(float a){
		return (float)Math.sin(a);
	}
	
}
