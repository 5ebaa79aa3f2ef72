/*
 * Outputs the absolute value of a single input signal each time execute runs. init applies any
 * attached resources and stores the context's sample rate, which this component never reads
 * afterwards. addScripts records the same calculation as script text, next to the Java methods.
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

public class AbsScriptedComponent extends ScriptedComponentBase {
  float sampleRate;
  InputPort in;
  OutputPort out;

  public AbsScriptedComponent(String aName) {
    super("Abs", aName);
    in = defineInputPort("In");
    in.setDescription("Input signal");
    in.setDataType(null);
    out = defineOutputPort("out");
    out.setDescription("Output signal");
    out.setDataType(null);
    setBenchComponent(false);
    setCanChangeBenchState(true);
  }
  
  public void init ( DspContext ctx ) {
    if (resources != null) {
      // Each resource is transformed on its own, so a failure is logged and the rest are still
      // processed.
      for (Resource r: resources) {
        try {
          ctx.getResourceContext().transform(r);
        }
        catch(Exception e) {
          Logger.log(e);
        }
      }
    }
    float in = this.in.getValue();
    float out = this.out.getValue();
    // ctx must be non-null here even when there are no resources, because getSampleRate is always
    // called.
    sampleRate = (float)ctx.getSampleRate();
    this.out.setValue(out);
  }
  public void execute()  
  {
    float in = this.in.getValue();
    float out = this.out.getValue();
    // This is the float overload of Math.abs: -0.3 gives 0.3, -0.0 gives 0.0, and NaN stays NaN.
    out = Math.abs(in);
   this.out.setValue(out);
  }
  public void draw()
  {
    gcontext context = graphicsContext;
    int h = context.h;
    int w = context.w;
    float in = this.in.getValue();
    float out = this.out.getValue();
  }
  public void end() {
    // Passing null is harmless because end(DspContext) never reads its argument.
    end(null);
  }
  public void end(DspContext ctx) {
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
    // $in and $out name the ports, so the exec script does the same work as execute.
    execScript.append("	$out = #math:abs($in);\n");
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

}
