/*
 * Outputs the difference of its two inputs, a minus b, on every execute call. Nothing is kept
 * between calls. init only loads resources and stores the sample rate, and it leaves Out as it
 * was. addScripts gives the same subtraction as a one-line exec script.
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

public class SubtractorScriptedComponent extends ScriptedComponentBase {

	InputPort a,b;
	OutputPort out;
	float sampleRate;

	public SubtractorScriptedComponent(String name) {
			super("Subtractor", name);
		
		a=defineInputPort("a");
		a.setDescription("Input value a");
		a.setDataType(null);
		b=defineInputPort("b");
		b.setDescription("Input value b");
		b.setDataType(null);
		out=defineOutputPort("Out");
		out.setDescription("The output a-b");
		out.setDataType(null);
		setBenchComponent(false);
		setCanChangeBenchState(true);

		
	}
	
	public void init(DspContext ctx) {
				// A resource whose transform throws is logged and skipped, so the remaining ones
				// still load.
				if (resources!=null)
		{
			for (Resource r : resources) {
				try
                {
					ctx.getResourceContext().transform(r);
                }
				catch (Exception e) {
					Logger.log (e);
				}
			}
		}
		
		 float _a=a.getValue();
		 float _b=b.getValue();
		 float _out=out.getValue();
		 sampleRate=(float)ctx.getSampleRate();
		out.setValue(_out);

	}
	
	public void execute() {
	
		 float _a=a.getValue();
		 float _b=b.getValue();
		 float _out=out.getValue();
		// With a = 5 and b = 2, Out is 3; swapping the inputs flips the sign to -3.
		_out =_a-_b ; 
	
		out.setValue(_out);

		
	}

	public void draw() {
		gcontext context=graphicsContext;
		int h=context.h;
		int w=context.w;

		// code common to init, exec, and draw

		 float _a=a.getValue();
		 float _b=b.getValue();
		 float _out=out.getValue();
		
	}
	
	public void end() {
		// end() forwards null to end(DspContext), which does nothing here.
		end (null);
	}
	
	public void end(DspContext ctx) {
	}
	
	protected void addScripts(ComponentModel m) {
		
		StringBuilder dataScript = new StringBuilder();
		// The data script holds only whitespace, and the init, end and draw scripts are left
		// empty, because the component has no script fields to declare or reset.
		dataScript.append("\n");
		dataScript.append("  \n");
	
		StringBuilder initScript = new StringBuilder();
		
	
		StringBuilder execScript = new StringBuilder();
		
		execScript.append("\n");
		execScript.append("	$out = $a - $b ; \n");
		execScript.append("  \n");
	
		StringBuilder endScript = new StringBuilder();
		
	
		StringBuilder drawScript = new StringBuilder();
		
		
		m.setData(new Script("data", dataScript.toString()));
		m.setInit(new Script("init", initScript.toString()));
		m.setExec(new Script("exec", execScript.toString()));	
		m.setDraw(new Script("draw", drawScript.toString()));
		m.setEnd(new Script("end", endScript.toString()));
	}

	
}
