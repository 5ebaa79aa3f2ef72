/*
 * Computes a logical AND of two float inputs, where a value above 0.5 counts as true, and emits
 * 1.0 or 0.0. The constructor creates InA, InB and out. Each execute call reads both inputs
 * afresh, passes them to logic_and and writes the result to out. addScripts stores the same
 * behaviour as script text: init and end scripts of whitespace only, and an empty draw script.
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

public class AndScriptedComponent extends ScriptedComponentBase {
  float sampleRate;
  InputPort ina;
  InputPort inb;
  OutputPort out;

  public AndScriptedComponent(String aName) {
    super("And", aName);
    ina = defineInputPort("InA");
    ina.setDescription("Input A");
    ina.setDataType(null);
    inb = defineInputPort("InB");
    inb.setDescription("Input B");
    inb.setDataType(null);
    out = defineOutputPort("out");
    out.setDescription("Logic A and B");
    out.setDataType(null);
    setBenchComponent(false);
    setCanChangeBenchState(true);
  }
  
  public void init ( DspContext ctx ) {
    if (resources != null) {
      for (Resource r: resources) {
        try {
          // A failed transform is logged and the loop goes on with the next resource.
          ctx.getResourceContext().transform(r);
        }
        catch(Exception e) {
          Logger.log(e);
        }
      }
    }
    float ina = this.ina.getValue();
    float inb = this.inb.getValue();
    float out = this.out.getValue();
    sampleRate = (float)ctx.getSampleRate();
    this.out.setValue(out);
  }
  public void execute()  
  {
    float ina = this.ina.getValue();
    float inb = this.inb.getValue();
    float out = this.out.getValue();
    // The result depends only on the two inputs, so the out value read just above has no effect.
    out = logic_and( ina , inb );
   this.out.setValue(out);
  }
  public void draw()
  {
    gcontext context = graphicsContext;
    int h = context.h;
    int w = context.w;
    float ina = this.ina.getValue();
    float inb = this.inb.getValue();
    float out = this.out.getValue();
  }
  public void end() {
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
    // Script form of the same AND, with $ina and $inb naming the two input ports.
    execScript.append("  	$out = #logic:and( $ina, $inb ) ;\n");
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
  private final float logic_and(float a,float b )  
  {
  // Both comparisons are strict, so 0.6 with 0.9 gives 1.0, while exactly 0.5 with 1.0 gives 0.0.
  if(a>0.5 && b>0.5){return 1.0f;}
  else{return 0.0f;}
  }

}
