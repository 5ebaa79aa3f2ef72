/*
 * Runs a two-pole band-pass filter on one input signal and scales the result by the Gain control.
 * The Freq and Q controls set the centre frequency and Q. init allocates one float array that
 * holds both the coefficients and the filter history, and clears the cached settings. execute
 * rebuilds the coefficients only when the frequency, sample rate or Q differs from the cached
 * copy, then advances the filter by one sample. end passes the array to makeFree.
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

public class BandPassScriptedComponent extends ScriptedComponentBase {
  float sampleRate;
  InputPort in;
  OutputPort out;
  ControlPort freq;
  ControlPort q;
  ControlPort gain;
  /**
   * Slots 0 to 4 hold coefficients, slots 5 to 7 the last three inputs (oldest first), and slots 8
   * to 10 the last three outputs.
   */
  float [] filt;
  /**
   * init sets these to 0, so the first execute finds freq (range minimum 20) different and builds
   * the coefficients.
   */
  float prevFreq;
  float prevSampleRate;
  float prevQ;

  public BandPassScriptedComponent(String aName) {
    super("Band pass", aName);
    in = defineInputPort("In");
    in.setDescription("Signal input");
    in.setDataType(null);
    out = defineOutputPort("Out");
    out.setDescription("Signal output");
    out.setDataType(null);
    freq = defineControlPort("Freq");
    freq.setDescription("");
    // This value reaches iir_bpcoefs as the centre frequency f, in Hz.
    freq.setMinimumValue(20);
    freq.setMaximumValue(18000);
    freq.setDefaultValue(2000);
    freq.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    freq.setDisplayMode(ControlPort.DisplayMode.POT);
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
    freq.setSteps( 0 );
    freq.setStateNames( makeArrayList( new String[]{} ) );
    }
    freq.setValue( 2000 );
    q = defineControlPort("Q");
    q.setDescription("");
    // Q divides the half bandwidth wo/(2q), so this minimum keeps it well away from zero.
    q.setMinimumValue(0.5f);
    q.setMaximumValue(5);
    q.setDefaultValue(3);
    q.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    q.setDisplayMode(ControlPort.DisplayMode.POT);
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
    q.setSteps( 0 );
    q.setStateNames( makeArrayList( new String[]{} ) );
    }
    q.setValue( 3 );
    gain = defineControlPort("Gain");
    gain.setDescription("");
    gain.setMinimumValue(0.0f);
    gain.setMaximumValue(2);
    gain.setDefaultValue(1);
    gain.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    gain.setDisplayMode(ControlPort.DisplayMode.POT);
    if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
    gain.setSteps( 0 );
    gain.setStateNames( makeArrayList( new String[]{} ) );
    }
    gain.setValue( 1 );
    setBenchComponent(false);
    setCanChangeBenchState(true);
  }
  
  public void init ( DspContext ctx ) {
    if (resources != null) {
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
    float freq = this.freq.getValue();
    float q = this.q.getValue();
    float gain = this.gain.getValue();
    float out = this.out.getValue();
    sampleRate = (float)ctx.getSampleRate();
    // Eleven slots are needed because iir_bpexec indexes up to yoff+2, which is 10.
    filt = makeFloat( 11 );
    prevFreq = 0;
    prevSampleRate = 0;
    prevQ = 0;
    this.out.setValue(out);
    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) {this.freq.setValue(freq);}
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) {this.q.setValue(q);}
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) {this.gain.setValue(gain);}
  }
  public void execute()  
  {
    float in = this.in.getValue();
    float freq = this.freq.getValue();
    float q = this.q.getValue();
    float gain = this.gain.getValue();
    float out = this.out.getValue();
    // The gain at the centre frequency, gb, is fixed at 0.5. Slots 5 to 10 are left alone, so the
    // filter keeps its history across a retune.
    if ( prevFreq != freq || prevSampleRate != sampleRate || prevQ != q ) {iir_bpcoefs(filt, sampleRate, 0.5, q, freq);prevFreq = freq;prevSampleRate = sampleRate;prevQ = q;}
    // Gain is applied after the filter, so it never enters the output history that feeds the
    // recursion.
    out = gain * iir_bpexec( in , filt );
   this.out.setValue(out);
    // Outside PORT mode, the value read at the start is written back unchanged.
    if ( this.freq.getDisplayMode() != ControlPort.DisplayMode.PORT ) {this.freq.setValue(freq);}
    if ( this.q.getDisplayMode() != ControlPort.DisplayMode.PORT ) {this.q.setValue(q);}
    if ( this.gain.getDisplayMode() != ControlPort.DisplayMode.PORT ) {this.gain.setValue(gain);}
  }
  public void draw()
  {
    gcontext context = graphicsContext;
    int h = context.h;
    int w = context.w;
    float in = this.in.getValue();
    float freq = this.freq.getValue();
    float q = this.q.getValue();
    float gain = this.gain.getValue();
    float out = this.out.getValue();
  }
  public void end() {
    end(null);
  }
  public void end(DspContext ctx) {
  makeFree( filt );
  }

  protected void addScripts( ComponentModel m ) {
    StringBuilder dataScript = new StringBuilder();
    dataScript.append("\n");
    dataScript.append("	float[] $filt;\n");
    dataScript.append("	float $prevFreq;\n");
    dataScript.append("	float $prevSampleRate;\n");
    dataScript.append("	float $prevQ;\n");
    dataScript.append("  \n");
    StringBuilder initScript = new StringBuilder();
    initScript.append("\n");
    initScript.append("    $filt = #makeFloat( 11 );\n");
    initScript.append("	$prevFreq = 0;\n");
    initScript.append("	$prevSampleRate = 0;\n");
    initScript.append("	$prevQ = 0;\n");
    initScript.append("  \n");
    StringBuilder execScript = new StringBuilder();
    execScript.append("\n");
    execScript.append("    if ( $prevFreq != $freq || $prevSampleRate != $sampleRate || $prevQ != $q ) {\n");
    execScript.append("		#iir:bpcoefs( $filt, $sampleRate, 0.5, $q, $freq);\n");
    execScript.append("		$prevFreq = $freq;\n");
    execScript.append("		$prevSampleRate = $sampleRate;\n");
    execScript.append("		$prevQ = $q;\n");
    execScript.append("	}\n");
    execScript.append("  	$out = $gain * #iir:bpexec( $in, $filt );\n");
    execScript.append("  \n");
    StringBuilder endScript = new StringBuilder();
    endScript.append("\n");
    endScript.append("  #makeFree( $filt );\n");
    endScript.append("  \n");
    StringBuilder drawScript = new StringBuilder();
    
    m.setData( new Script("data", dataScript.toString() ) );
    m.setInit( new Script("init", initScript.toString() ) );
    m.setExec( new Script("exec", execScript.toString() ) );
    m.setDraw( new Script("draw", drawScript.toString() ) );
    m.setEnd( new Script("end", endScript.toString() ) );
  }
  private final void iir_bpcoefs(float[] res , double fs , double gb , double q , double f )  {
  //fs = sample rate f = centre freq. gb = gain at centre freq
  // Q = q factor
  double wo, e, p;
  // With gb 0.5, damp is 0.5/0.866 ≈ 0.577. A gb of 1 or more would give an infinite or NaN damp.
  double damp = gb/(float) Math.sqrt(1-(float)Math.pow(gb,2));
  // wo is the centre frequency in radians per sample: 2000 Hz at a 48000 Hz rate gives about
  // 0.2618.
  wo = 6.283185307*f/fs;
  // With q=3 and the values above: tan(0.2618/6) ≈ 0.0437, so e ≈ 1/(1+0.577*0.0437) ≈ 0.9754.
  // The half bandwidth wo/(2q) is held under pi/2 (at Q 0.5 it passes pi/2 once f > fs/4): beyond
  // it the tangent turns negative, e exceeds 1 and the filter grows without bound.
  e =   1/(1+damp*(float)Math.tan(Math.min(wo/(2*q), 1.5)));
  // For wo 0.2618, p is about 0.9659.
  p = (float)Math.cos(wo);
  // With e ≈ 0.9754 and p ≈ 0.9659, slots 0 to 2 come out near 0.0246, 1.8843 and 0.9508.
  // iir_bpexec never reads slots 3 and 4.
  res[0] = (float)(1-e);
  res[1] = (float)(2*e*p);
  res[2] = (float)(2*e-1);
  res[3] = (float)e;
  res[4] = (float)p;
   }
  private final float iir_bpexec(float in , float [] coefs )  {
  int xoff = 5;
  int yoff = 8;
  // Each call first ages the input history by one slot and puts the new sample in slot 7. It then
  // shifts the outputs so that slot 8 holds y[n-2] and slot 9 holds y[n-1].
  coefs[xoff] = coefs[ xoff+1 ];
  coefs[xoff+1] = coefs[ xoff+2 ];
  coefs[xoff+2] = in;
  coefs[yoff] = coefs[ yoff+1 ];
  coefs[yoff+1] = coefs[ yoff+2 ];
  double res;
 
  // The output is y[n] = (1-e)(x[n]-x[n-2]) + 2ep·y[n-1] - (2e-1)·y[n-2]. For a constant input the
  // input term drops to zero after two samples. Starting from empty history, an input of 1 yields
  // 0.0246 with the example coefficients.
  res = coefs[0]*coefs[xoff+2]-coefs[0]*coefs[xoff]+coefs[1]*coefs[yoff+1]-coefs[2]*coefs[yoff];
  // Saved as y[n] so the next call shifts it into slot 9.
  coefs[ yoff+2 ] = (float)res;
   return (float)res;
  }

}
