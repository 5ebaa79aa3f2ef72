/*
 * Two-way stereo switch for a processing graph: four inputs form signal pairs A and B, and the
 * Control port picks which pair is copied to the two outputs on each execute call. The constructor
 * defines the ports and their defaults, init stores the sample rate after passing each attached
 * resource through the context's resource context, and execute does the selection. addScripts
 * supplies the same selection as script text for the component model.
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

public class MultiplexerScriptedComponent extends ScriptedComponentBase {
  
  float sampleRate;

  InputPort inal;

  InputPort inar;

  InputPort inbl;

  InputPort inbr;

  OutputPort outl;

  OutputPort outr;

  ControlPort control;

  public MultiplexerScriptedComponent(String aName) {
    super("Multiplexer", aName);
    inal = defineInputPort("InAL");
    inal.setDescription("Left channel input for signal A");
    inal.setDataType(null);
    inar = defineInputPort("InAR");
    inar.setDescription("Right channel input for signal A");
    inar.setDataType(null);
    inbl = defineInputPort("InBL");
    inbl.setDescription("Left channel input for signal B");
    inbl.setDataType(null);
    inbr = defineInputPort("InBR");
    inbr.setDescription("Right channel input for signal B");
    inbr.setDataType(null);
    outl = defineOutputPort("OutL");
    outl.setDescription("Left channel output");
    outl.setDataType(null);
    outr = defineOutputPort("OutR");
    outr.setDescription("Right channel output");
    outr.setDataType(null);
    // Control ranges from 0 to 1 and defaults to 0; because execute picks A only above 0.5, a
    // newly built component passes signal B.
    control = defineControlPort("Control");
    control.setDescription("When less than 0.5, output from A; output from B otherwise");
    control.setMinimumValue(0f);
    control.setMaximumValue(1f);
    control.setDefaultValue(0f);
    control.setPreferredDisplayMode(ControlPort.DisplayMode.SWITCH);
    control.setDisplayMode(ControlPort.DisplayMode.SWITCH);
    // Both sides name the same display mode, so this block always runs and the control gets two
    // steps labelled Off and On.
    if (ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH) {
      control.setSteps(2);
      control.setStateNames(makeArrayList(new String[] {"Off", "On"}));
    }
    control.setValue(0f);
    setBenchComponent(false);
    setCanChangeBenchState(true);
  }

  public void init(DspContext ctx) {
    // Each resource is transformed on its own; a failing one is logged and skipped, so the
    // remaining resources still load and init carries on.
    if (resources != null) {
      for (Resource r : resources) {
        try {
          ctx.getResourceContext().transform(r);
        } catch (Exception e) {
          Logger.log(e);
        }
      }
    }
    // init reads every port and writes the outputs back unchanged; the sample rate is the only
    // state it adds.
    float inal = this.inal.getValue();
    float inar = this.inar.getValue();
    float inbl = this.inbl.getValue();
    float inbr = this.inbr.getValue();
    float control = this.control.getValue();
    float outl = this.outl.getValue();
    float outr = this.outr.getValue();
    this.sampleRate = (float) ctx.getSampleRate();
    this.outl.setValue(outl);
    this.outr.setValue(outr);
    // The control value is written back only when the port is not shown in PORT display mode.
    if (this.control.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.control.setValue(control);
    }
  }

  public void execute() {
    float inal = this.inal.getValue();
    float inar = this.inar.getValue();
    float inbl = this.inbl.getValue();
    float inbr = this.inbr.getValue();
    float control = this.control.getValue();
    float outl = this.outl.getValue();
    float outr = this.outr.getValue();
    // Strictly greater than 0.5 selects A; 0.5 itself and anything below select B, so a control of
    // 0.7 gives OutL = InAL while 0.5 gives OutL = InBL.
    if (control > 0.5) {
      outl = inal;
      outr = inar;
    } else {
      outl = inbl;
      outr = inbr;
    }
    this.outl.setValue(outl);
    this.outr.setValue(outr);
    if (this.control.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.control.setValue(control);
    }
  }

  public void draw() {
    gcontext context = this.graphicsContext;
    int h = context.h;
    int w = context.w;
    float inal = this.inal.getValue();
    float inar = this.inar.getValue();
    float inbl = this.inbl.getValue();
    float inbr = this.inbr.getValue();
    float control = this.control.getValue();
    float outl = this.outl.getValue();
    float outr = this.outr.getValue();
  }

  public void end() {
    // The no-argument end passes a null context, and the overload below does nothing with it.
    this.end(null);
  }

  public void end(DspContext ctx) {
  }

  @Override
  protected void addScripts(ComponentModel m) {
    // The data, init and end scripts hold only whitespace and the draw script is empty; only the
    // exec script carries logic, the same comparison that execute performs.
    StringBuilder dataScript = new StringBuilder();
    dataScript.append("\n");
    dataScript.append("  \n");
    StringBuilder initScript = new StringBuilder();
    initScript.append("\n");
    initScript.append("  \n");
    StringBuilder execScript = new StringBuilder();
    execScript.append("\n");
    execScript.append("	if ( $control > 0.5 ) {\n");
    execScript.append("		$outl = $inal;\n");
    execScript.append("		$outr = $inar;\n");
    execScript.append("	} else {\n");
    execScript.append("		$outl = $inbl;\n");
    execScript.append("		$outr = $inbr;\n");
    execScript.append("	}\n");
    execScript.append("  \n");
    StringBuilder endScript = new StringBuilder();
    endScript.append("\n");
    endScript.append("  \n");
    StringBuilder drawScript = new StringBuilder();
    m.setData(new Script("data", dataScript.toString()));
    m.setInit(new Script("init", initScript.toString()));
    m.setExec(new Script("exec", execScript.toString()));
    m.setDraw(new Script("draw", drawScript.toString()));
    m.setEnd(new Script("end", endScript.toString()));
  }
}
