/*
 * Samples In when Trigger rises through 0.5 and holds that sample on Out until the next rise. The
 * constructor defines the ports, and init loads resources and clears prev and value. execute runs
 * once per sample and compares the current Trigger with the one kept from the previous call.
 * addScripts stores the same logic as script text in the component model.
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

public class SampleAndHoldScriptedComponent extends ScriptedComponentBase {

	InputPort in,trigger;
	OutputPort out;
	/**
	 * prev is the Trigger value from the previous execute and value is the held sample; init sets
	 * both to 0.
	 */
	float sampleRate,prev,value;

	public SampleAndHoldScriptedComponent(String name) {
			super("Sample and hold", name);
		
		in=defineInputPort("In");
		in.setDescription("Input signal value");
		in.setDataType(null);
		trigger=defineInputPort("Trigger");
		trigger.setDescription("Trigger for sampling");
		trigger.setDataType(null);
		out=defineOutputPort("Out");
		out.setDescription("The output");
		out.setDataType(null);
		setBenchComponent(false);
		setCanChangeBenchState(true);

		
	}
	
	public void init(DspContext ctx) {
				// Each resource goes through the context's resource transform. A failure is logged
				// and the loop moves on, so init still finishes.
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
		
		 float _in=in.getValue();
		 float _trigger=trigger.getValue();
		 // Out is read and written back unchanged, so init leaves its current value in place.
		 float _out=out.getValue();
		 sampleRate=(float)ctx.getSampleRate();
		 prev=0;
		 value=0;
		out.setValue(_out);

	}
	
	public void execute() {
	
		 float _in=in.getValue();
		 float _trigger=trigger.getValue();
		 float _out=out.getValue();
		// Only a rising edge samples. With Trigger at 0.2 and then 0.8, prev is 0.2, so In is
		// taken. If the next Trigger is 0.9, prev is 0.8, so the held value stays.
		if ( _trigger > 0.5 && prev < 0.5) {
			value = _in;
		}
		_out = value;
		prev = _trigger; 
	
		out.setValue(_out);

		
	}

	public void draw() {
		gcontext context=graphicsContext;
		int h=context.h;
		int w=context.w;

		// code common to init, exec, and draw

		 float _in=in.getValue();
		 float _trigger=trigger.getValue();
		 float _out=out.getValue();
		
	}
	
	public void end() {
		end (null);
	}
	
	public void end(DspContext ctx) {
	}
	
	protected void addScripts(ComponentModel m) {
		
		// The data and init scripts declare $prev and $value and set them to zero, matching the
		// fields and the Java init.
		StringBuilder dataScript = new StringBuilder();
		
		dataScript.append("\n");
		dataScript.append("    float $prev;\n");
		dataScript.append("    float $value;\n");
		dataScript.append("  \n");
	
		StringBuilder initScript = new StringBuilder();
		
		initScript.append("\n");
		initScript.append("    $prev = 0;\n");
		initScript.append("    $value = 0;\n");
		initScript.append("  \n");
	
		StringBuilder execScript = new StringBuilder();
		
		execScript.append("\n");
		execScript.append("    if ( $trigger > 0.5 && $prev < 0.5) {\n");
		execScript.append("    	$value = $in;\n");
		execScript.append("    }\n");
		execScript.append("	$out = $value;\n");
		execScript.append("	$prev = $trigger; \n");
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
