/*
 * Delays In by exactly one execute call, so Out is the previous sample's input. init sets the
 * stored sample to zero, and execute moves it to Out before storing the new input. addScripts
 * keeps the same two-step logic as script text.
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

public class SingleDelayScriptedComponent extends ScriptedComponentBase {

	InputPort in;
	OutputPort out;
	/**
	 * prev holds the In value seen on the last execute; init sets it to 0.
	 */
	float sampleRate,prev;

	public SingleDelayScriptedComponent(String name) {
			super("Single Delay", name);
		
		in=defineInputPort("in");
		in.setDescription("The Input ");
		in.setDataType(null);
		out=defineOutputPort("out");
		out.setDescription("The output ");
		out.setDataType(null);
		setBenchComponent(false);
		setCanChangeBenchState(true);

		
	}
	
	public void init(DspContext ctx) {
				if (resources!=null)
		{
			// Resource transform failures are logged one resource at a time and do not stop init.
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
		
		 float _in=in.getValue();
		 float _out=out.getValue();
		 sampleRate=(float)ctx.getSampleRate();
		 prev=0;
		out.setValue(_out);

	}
	
	public void execute() {
	
		 float _in=in.getValue();
		 float _out=out.getValue();
		// Out must take prev before prev is overwritten. For example, inputs 3, 5 and 7 give
		// outputs 0, 3 and 5.
		_out = prev;
		prev = _in; 
	
		out.setValue(_out);

		
	}

	public void draw() {
		gcontext context=graphicsContext;
		int h=context.h;
		int w=context.w;

		// code common to init, exec, and draw

		 float _in=in.getValue();
		 float _out=out.getValue();
		
	}
	
	public void end() {
		// The no-argument end passes null to end(DspContext), which does nothing with it here.
		end (null);
	}
	
	public void end(DspContext ctx) {
	}
	
	protected void addScripts(ComponentModel m) {
		
		StringBuilder dataScript = new StringBuilder();
		
		// The script declares $prev and sets it to zero in init, mirroring the field.
		dataScript.append("\n");
		dataScript.append("    float $prev;\n");
		dataScript.append("  \n");
	
		StringBuilder initScript = new StringBuilder();
		
		initScript.append("\n");
		initScript.append("    $prev = 0;\n");
		initScript.append("  \n");
	
		StringBuilder execScript = new StringBuilder();
		
		execScript.append("\n");
		execScript.append("    $out = $prev;\n");
		execScript.append("    $prev = $in; \n");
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
