/*
 * Counts rising edges of the clock input while the enable control is above 0.5, wrapping the count
 * from 15 back to 0, and writes the count's four bits to out0 (lowest) through out3 each block.
 * The constructor defines the ports, init resets the count and the remembered clock state, and
 * execute does the edge detection and bit output. The fields prev and val carry state from one
 * execute call to the next. addScripts builds the same logic as script text for the component
 * model.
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

/**
 * Scripted DspComponent that counts clock pulses as a 4-bit value.
 */
public class Counter4ScriptedComponent extends ScriptedComponentBase {


  /**
   *  Sample rate of the graph, taken from the context in init.
   */
  float sampleRate;


  InputPort clock;
  OutputPort out0;
  OutputPort out1;
  OutputPort out2;
  OutputPort out3;

  ControlPort enable;

  /**
   *  Clock state of the previous block and the current count.
   */
  int prev,
      val;

  /**
   *Constructor for the Counter4ScriptedComponent object
   *
   *@param  aName  the component name
   */
  public Counter4ScriptedComponent(String aName) {
    super("Counter4", aName);

    clock = defineInputPort("clock");
    clock.setDescription("Signal in which to count pulses");
    clock.setDataType(null);

    out0 = defineOutputPort("out0");
    out0.setDescription("Bit 0 (LSB) of the counter");
    out0.setDataType(null);

    out1 = defineOutputPort("out1");
    out1.setDescription("Bit 1 of the counter");
    out1.setDataType(null);

    out2 = defineOutputPort("out2");
    out2.setDescription("Bit 2 of the counter");
    out2.setDataType(null);

    out3 = defineOutputPort("out3");
    out3.setDescription("Bit 4 (MSB) of the counter");
    out3.setDataType(null);

    enable = defineControlPort("enable");
    enable.setDescription("When greater than 0.5, counter counts. Otherwise, counter ignores input pulses");
    enable.setMinimumValue(0.0f);
    enable.setMaximumValue(1.0f);
    enable.setDefaultValue(1.0f);
    enable.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    enable.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      enable.setSteps(0);
      enable.setStateNames(makeArrayList(new String[0]));
    }
    enable.setValue(1.0f);

        setBenchComponent(false);
        setCanChangeBenchState(true);
  }


  /**
   *  Implementation of DSPComponent's init method. Does one-time setup.
   *
   *@param  ctx  the DspContext
   */
  public void init(DspContext ctx) {

    // pass each resource through the context's resource context
    if (this.resources != null) {
      for (Resource r : resources) {
        try {
          // Each resource is transformed in its own try block, so a failure is logged and the loop
          // goes on with the remaining resources.
          ctx.getResourceContext().transform(r);
        }
        catch (Exception e) {
          Logger.log(e);
        }
      }
    }


    clock.getValue();
    float $enable = enable.getValue();
    float $out0 = out0.getValue();
    float $out1 = out1.getValue();
    float $out2 = out2.getValue();
    float $out3 = out3.getValue();
    
    sampleRate = (float) ctx.getSampleRate();

    
    // initial values
    val = 0;
    prev = 0;
    // The outputs are written back with the values just read, so init leaves them unchanged; only
    // val and prev are reset.
    out0.setValue( $out0 );
    out1.setValue( $out1 );
    out2.setValue( $out2 );
    out3.setValue( $out3 );
    
    // The enable value is written back unchanged only when its display mode is not PORT.
    if ( enable.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
      enable.setValue( $enable );
    }
    
  }


  /**
   *  Implementation of the DSPComponent execute method. Is called on every audio block. Does the real
   *  work.
   */
  public void execute() {

    float $clock = clock.getValue();
    float $enable = enable.getValue();
    float $out0 = out0.getValue();
    float $out1 = out1.getValue();
    float $out2 = out2.getValue();
    float $out3 = out3.getValue();
    
    // While disabled, neither val nor prev changes, but the outputs are still rewritten from the
    // held count.
    if ( $enable > 0.5 ) {
      int current = 0;
  	  if ( $clock > 0.5 ) {
  		current = 1;
  	  }
  	  
  	  // Only a 0 to 1 change counts, and the clock is read once per block, so a level held high
  	  // over many blocks adds one. For clock blocks 0, 1, 1, 0, 1, val rises at the second and
  	  // fifth blocks, ending at 2.
  	  if ( ( current != prev ) && ( current == 1 ) ) {
  		// new pulse
  		val = val + 1;
  		// Wraps the 4-bit range: from 15 the next pulse makes 16, which is reset to 0.
  		if ( val > 15 ) val = 0;
  	  } 
  		
  	  prev = current;
  	}
  	
	// Each output takes one bit of val as 0 or 1. For val = 6 (binary 0110): out0 = 0, out1 = 1,
	// out2 = 1, out3 = 0.
	$out0 = 0x1 & val;
	out0.setValue( $out0 );

	$out1 = 0x1 & ( val >> 1 );
	out1.setValue( $out1 );

	$out2 = 0x1 & ( val >> 2 );
	out2.setValue( $out2 );
	
	$out3 = 0x1 & ( val >> 3 );
	out3.setValue( $out3 );

	  
    
    // As in init, the enable value is written back only outside PORT display mode.
    if ( enable.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
      enable.setValue( $enable );
    }
    

  }


  /**
   *  Draws the component; reads the port values only.
   *
   */
  public void draw() {
    gcontext context = graphicsContext;
    int h = context.h;
    int w = context.w;

    float $clock = clock.getValue();
    float $enable = enable.getValue();
    float $out0 = out0.getValue();
    float $out1 = out1.getValue();
    float $out2 = out2.getValue();
    float $out3 = out3.getValue();
    
    
  }


  /** Convenience */
  public void end() {
    // Passes a null context to end(DspContext), whose body does not use it.
    end( null );
  }
  
  
  /**
   *  Implementation of DspComponent end method.
   *
   *@param  ctx  the DspContext
   */
  public void end( DspContext ctx ) {
  }


  /**
   *  Adds implementation for the DspComponent's processing code pieces.
   *
   *@param  m  The ComponentModel instance being built.
   */
  protected void addScripts(ComponentModel m) {
    // The data script declares the script-side state matching the prev and val fields.
    StringBuilder data = new StringBuilder();
    data.append("\n");
    data.append("  \tint $prev;\n");
    data.append("  \tint $val;\n");
    data.append("  \n");
    
    StringBuilder init = new StringBuilder();
    init.append("\n");
    init.append("  \t$val = 0;\n");
    init.append("  \t$prev = 0;\n");
    init.append("  \n");

    StringBuilder exec = new StringBuilder();
    exec.append("\n");
    // Mirrors execute: the same 0.5 thresholds, rising-edge test, wrap above 15 and bit
    // extraction. The $ names match the port names and the fields declared in the data script.
    exec.append("  \tif ( $enable > 0.5 ) {\n");
    exec.append("\t  \tint $current = 0;\n");
    exec.append("\t  \tif ( $clock > 0.5 ) {\n");
    exec.append("\t  \t\t$current = 1;\n");
    exec.append("\t  \t}\n");
    exec.append("\t  \t\n");
    exec.append("\t  \tif ( ($current != $prev ) && ( $current == 1 ) ) {\n");
    exec.append("\t  \t\t// new pulse\n");
    exec.append("\t  \t\t$val = $val + 1;\n");
    exec.append("\t  \t\tif ( $val > 15 ) $val = 0;\n");
    exec.append("\t  \t} \n");
    exec.append("  \t\n");
    exec.append("  \t\t$prev = $current;\n");
    exec.append("  \t}\n");
    exec.append("  \t\n");
    exec.append("\t$out0 = 0x1 & $val;\n");
    exec.append("\t$out1 = 0x1 & ( $val >> 1 );\n");
    exec.append("\t$out2 = 0x1 & ( $val >> 2 );\n");
    exec.append("\t$out3 = 0x1 & ( $val >> 3 );\n");
    exec.append("\n");
    exec.append("  \n");

    // Nothing is appended, so the draw script is empty text.
    StringBuilder draw = new StringBuilder();
    
    StringBuilder end = new StringBuilder();
    end.append("\n");
    end.append("  \n");

    // Registers the five scripts on the model as data, init, exec, draw and end.
    m.setData( new Script("data", data.toString()));
    m.setInit( new Script("init", init.toString()));
    m.setExec( new Script("exec", exec.toString()));
    m.setDraw( new Script("draw", draw.toString()));
    m.setEnd( new Script("end", end.toString()));

  }

}
