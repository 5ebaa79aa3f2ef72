/*
 * Smooths changes of In into a linear ramp on Out, and the Soft control sets how many samples the
 * ramp takes. execute keeps prevout, previn, step and started between calls. The first call after
 * init or end snaps Out to In. A new In value starts a ramp from the current Out, and each later
 * call adds one step until Out reaches In. addScripts carries the same logic as script text.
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

public class SoftChangeScriptedComponent extends ScriptedComponentBase {

	InputPort in;
	OutputPort out;
	ControlPort soft;
	/**
	 * step is the per-sample increment of the running ramp, startval is the Out value where that
	 * ramp began, and prevout is the last Out written.
	 */
	float sampleRate,step,previn,prevout,startval;
	long starttime,time;
	/**
	 * started stays 0 until the first execute after init or end, which then snaps Out to In and
	 * sets it to 1.
	 */
	int started;

	public SoftChangeScriptedComponent(String name) {
			super("Soft change", name);
		
		in=defineInputPort("In");
		in.setDescription("Parameter input");
		in.setDataType(null);
		out=defineOutputPort("Out");
		out.setDescription("Softened output");
		out.setDataType(null);
		soft=defineControlPort("Soft");
		soft.setDescription("Transition softness ");
		soft.setMinimumValue(0);
		soft.setMaximumValue(1);
		soft.setDefaultValue(0.5f);
		soft.setPreferredDisplayMode(ControlPort.DisplayMode.POT);

		{
				soft.setDisplayMode(ControlPort.DisplayMode.POT);
					// The two mode constants differ, so this block never sets steps or state names
					// for Soft.
					if (ControlPort.DisplayMode.POT==ControlPort.DisplayMode.SWITCH) {
				soft.setSteps(0);
				soft.setStateNames(makeArrayList());
			}
		}
		soft.setValue(0.5f);
		setBenchComponent(false);
		setCanChangeBenchState(true);

		
	}
	
	public void init(DspContext ctx) {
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
		 float _soft=soft.getValue();
		 float _out=out.getValue();
		 sampleRate=(float)ctx.getSampleRate();
		 time=0;
		 prevout=0;
		 started=0;
		 starttime=0;
		out.setValue(_out);
		// Writes the Soft value read above back to the control, unless the control is shown as a
		// port.
		if (soft.getDisplayMode() != ControlPort.DisplayMode.PORT) soft.setValue(_soft);

	}
	
	public void execute() {
	
		 float _in=in.getValue();
		 float _soft=soft.getValue();
		 float _out=out.getValue();
		if ( started == 0 ) {
			// startup
			prevout = _in;
			_out = _in;
			started = 1;
		}
		// Ramp length in samples: Soft 0 gives 2, Soft 0.5 gives (int)502.0 = 502, and Soft 1
		// gives 1002.
		int softsteps = (int)(2 + 1000 * _soft);
		// A difference of 0.0001 or less counts as reached, so Out jumps straight to In without
		// ramping.
		if ( Math.abs(_in - prevout) > 0.0001) {
		// transition
		if ( _in != previn ) {
			// start now
			starttime = time;
			startval = prevout;
			// If In jumps from 0 to 1 with Soft at 0.5, step is 1/502, so Out climbs about 0.002
			// per sample and reaches 1 after 502 calls. A new In during a ramp restarts it from
			// the current Out with a new step. A change of Soft alone keeps the old step.
			step = (_in - startval) / softsteps;
		}
		_out = prevout + step;
		// Float rounding can carry the last step past In; Out then stops at In.
		if ( (_in - _out) * step < 0 ) _out = _in;
		prevout = _out;
  	} else {
  		// steady
		_out = _in;
		prevout = _in;
	}
	previn = _in;
	// time counts execute calls since init.
	time ++;
  
	
		out.setValue(_out);
		if (soft.getDisplayMode() != ControlPort.DisplayMode.PORT) soft.setValue(_soft);

		
	}

	public void draw() {
		gcontext context=graphicsContext;
		int h=context.h;
		int w=context.w;

		// code common to init, exec, and draw

		 float _in=in.getValue();
		 float _soft=soft.getValue();
		 float _out=out.getValue();
		
	}
	
	public void end() {
		end (null);
	}
	
	public void end(DspContext ctx) {
	
// Clearing started makes the next execute snap Out to In instead of ramping from the old prevout.
started = 0;
		
	}
	
	protected void addScripts(ComponentModel m) {
		
		StringBuilder dataScript = new StringBuilder();
		
		dataScript.append("\n");
		dataScript.append("  float $step;\n");
		dataScript.append("  float $previn;\n");
		dataScript.append("  float $prevout;\n");
		dataScript.append("  float $startval;\n");
		dataScript.append("  long $starttime;\n");
		dataScript.append("  long $time;\n");
		dataScript.append("  int $started;\n");
		dataScript.append("  \n");
	
		StringBuilder initScript = new StringBuilder();
		
		initScript.append("\n");
		initScript.append("  $time = 0;\n");
		initScript.append("  $prevout = 0;\n");
		initScript.append("  $started = 0;\n");
		initScript.append("  $starttime = 0;\n");
		initScript.append("  \n");
	
		StringBuilder execScript = new StringBuilder();
		
		// The exec script holds the same algorithm, with #math:abs where the Java uses Math.abs.
		execScript.append("\n");
		execScript.append("  	if ( $started == 0 ) {\n");
		execScript.append("  		// startup\n");
		execScript.append("  		$prevout = $in;\n");
		execScript.append("  		$out = $in;\n");
		execScript.append("  		$started = 1;\n");
		execScript.append("  	}\n");
		execScript.append("  	int $softsteps = (int)(2 + 1000 * $soft);\n");
		execScript.append("  	if ( #math:abs ($in - $prevout) > 0.0001) {\n");
		execScript.append("		// transition\n");
		execScript.append("		if ( $in != $previn ) {\n");
		execScript.append("			// start now\n");
		execScript.append("			$starttime = $time;\n");
		execScript.append("			$startval = $prevout;\n");
		execScript.append("			$step = ($in - $startval) / $softsteps;\n");
		execScript.append("		}\n");
		execScript.append("		$out = $prevout + $step;\n");
		execScript.append("		if ( ($in - $out) * $step < 0 ) $out = $in;\n");
		execScript.append("		$prevout = $out;\n");
		execScript.append("  	} else {\n");
		execScript.append("  		// steady\n");
		execScript.append("		$out = $in;\n");
		execScript.append("		$prevout = $in;\n");
		execScript.append("	}\n");
		execScript.append("	$previn = $in;\n");
		execScript.append("	$time ++;\n");
		execScript.append("  \n");
	
		StringBuilder endScript = new StringBuilder();
		endScript.append("\n");
		
		endScript.append("	  $started = 0;\n");
		endScript.append("  \n");
	
		StringBuilder drawScript = new StringBuilder();
		
		
		m.setData(new Script("data", dataScript.toString()));
		m.setInit(new Script("init", initScript.toString()));
		m.setExec(new Script("exec", execScript.toString()));	
		m.setDraw(new Script("draw", drawScript.toString()));
		m.setEnd(new Script("end", endScript.toString()));
	}

	
}
