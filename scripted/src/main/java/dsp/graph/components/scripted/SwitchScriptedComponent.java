/*
 * Gates In onto Out by multiplying it by the OnOff control, which is shown as a two-state switch.
 * The constructor sets up the switch and init loads resources. execute computes Out afresh on each
 * call, and nothing is kept between calls. addScripts holds the same product as script text.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

public class SwitchScriptedComponent extends ScriptedComponentBase {

	InputPort in;
	OutputPort out;
	ControlPort onoff;
	float sampleRate;

	public SwitchScriptedComponent(String name) {
			super("Switch", name);
		
		in=defineInputPort("In");
		in.setDescription("Input signal");
		in.setDataType(null);
		out=defineOutputPort("Out");
		out.setDescription("Output signal");
		out.setDataType(null);
		onoff=defineControlPort("OnOff");
		onoff.setDescription("Switch on or off");
		onoff.setMinimumValue(0);
		onoff.setMaximumValue(1);
		onoff.setDefaultValue(1f);
		onoff.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);

		{
				onoff.setDisplayMode(ControlPort.DisplayMode.SWITCH);
					// The two constants are equal, so the switch always gets two steps, named Off
					// and On.
					if (ControlPort.DisplayMode.SWITCH==ControlPort.DisplayMode.SWITCH) {
				onoff.setSteps(2);
				onoff.setStateNames(makeArrayList("Off","On"));
			}
		}
		// The control starts at its default 1, so In passes until it is switched off.
		onoff.setValue(1f);
		setBenchComponent(false);
		setCanChangeBenchState(true);

		
	}
	
	public void init(DspContext ctx) {
				if (resources!=null)
		{
			// A failure in a resource transform is logged, and init continues with the next
			// resource.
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
		 float _onoff=onoff.getValue();
		 float _out=out.getValue();
		 sampleRate=(float)ctx.getSampleRate();
		out.setValue(_out);
		// Writes OnOff's value back to the control unless the control is shown as a port; execute
		// repeats this after each product.
		if (onoff.getDisplayMode() != ControlPort.DisplayMode.PORT) onoff.setValue(_onoff);

	}
	
	public void execute() {
	
		 float _in=in.getValue();
		 float _onoff=onoff.getValue();
		 float _out=out.getValue();
		// OnOff 0 gives 0 and OnOff 1 passes In unchanged. A value between them scales In, so
		// OnOff 0.5 with In 4 gives 2.
		_out = _in*_onoff;
	
		out.setValue(_out);
		if (onoff.getDisplayMode() != ControlPort.DisplayMode.PORT) onoff.setValue(_onoff);

		
	}

	public void draw() {
		gcontext context=graphicsContext;
		int h=context.h;
		int w=context.w;

		// code common to init, exec, and draw

		 float _in=in.getValue();
		 float _onoff=onoff.getValue();
		 float _out=out.getValue();
		
	}
	
	public void end() {
		// Passes null to end(DspContext), which is empty here.
		end (null);
	}
	
	public void end(DspContext ctx) {
	}
	
	protected void addScripts(ComponentModel m) {
		
		StringBuilder dataScript = new StringBuilder();
		
	
		StringBuilder initScript = new StringBuilder();
		
	
		StringBuilder execScript = new StringBuilder();
		
		// Only the exec script has content; the data, init, draw and end scripts reach the model
		// empty.
		execScript.append("\n");
		execScript.append("    $out = $in * $onoff;\n");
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
