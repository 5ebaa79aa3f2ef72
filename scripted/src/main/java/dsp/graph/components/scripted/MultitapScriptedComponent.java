/*
 * Stereo multi-tap delay with feedback: each channel has a circular buffer holding three seconds
 * of samples, and four taps read back from it at their own delays. The constructor defines the
 * ports with defaults, init sizes and allocates the buffers from the context's sample rate,
 * execute reads the taps, writes input plus tap sum into the buffer, advances the position and
 * mixes the output, and end frees the buffers. init must run before execute, because buffLen, the
 * buffers and the sample rate are only set there. addScripts holds the same steps as script text.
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

public class MultitapScriptedComponent extends ScriptedComponentBase {
  
  float sampleRate;

  InputPort inl;

  InputPort inr;

  OutputPort outl;

  OutputPort outr;

  ControlPort feed1;

  ControlPort feed2;

  ControlPort feed3;

  ControlPort feed4;

  ControlPort tap1;

  ControlPort tap2;

  ControlPort tap3;

  ControlPort tap4;

  ControlPort dry;

  ControlPort wet;

  /**
   * Write index shared by both buffers; execute keeps it within 0 to buffLen - 1.
   */
  int pos;

  /**
   * Buffer length in samples, three seconds at the sample rate (132300 at 44100 Hz); it matches
   * the 3 s maximum of the tap controls and is the modulus for every index.
   */
  int buffLen;

  /**
   * Circular left-channel history; each slot holds the input plus the fed-back tap sum, not the
   * raw input alone.
   */
  float[] bufferLeft;

  /**
   * Right-channel counterpart of bufferLeft, indexed by the same positions.
   */
  float[] bufferRight;

  /**
   * Each control gets a range, a default and a display mode, and is then set to that default, so
   * the component starts with working delays and mix levels.
   */
  public MultitapScriptedComponent(String aName) {
    super("Multitap", aName);
    inl = defineInputPort("inl");
    inl.setDescription("Left channel input");
    inl.setDataType(null);
    inr = defineInputPort("inr");
    inr.setDescription("Right channel input");
    inr.setDataType(null);
    outl = defineOutputPort("outl");
    outl.setDescription("Left channel output");
    outl.setDataType(null);
    outr = defineOutputPort("outr");
    outr.setDescription("Rigth channel output");
    outr.setDataType(null);
    // Feed1 to Feed4 are the gains applied to the four tap reads, from 0 to 1 and 0.1 each by
    // default; the scaled values go both to the output and back into the buffer.
    feed1 = defineControlPort("Feed1");
    feed1.setDescription("Tap 1 volume");
    feed1.setMinimumValue(0f);
    feed1.setMaximumValue(1f);
    feed1.setDefaultValue(0.1f);
    feed1.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    feed1.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      feed1.setSteps(0);
      feed1.setStateNames(makeArrayList(new String[] {}));
    }
    feed1.setValue(0.1f);
    feed2 = defineControlPort("Feed2");
    feed2.setDescription("Tap 2 volume");
    feed2.setMinimumValue(0f);
    feed2.setMaximumValue(1f);
    feed2.setDefaultValue(0.1f);
    feed2.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    feed2.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      feed2.setSteps(0);
      feed2.setStateNames(makeArrayList(new String[] {}));
    }
    feed2.setValue(0.1f);
    feed3 = defineControlPort("Feed3");
    feed3.setDescription("Tap 3 volume");
    feed3.setMinimumValue(0f);
    feed3.setMaximumValue(1f);
    feed3.setDefaultValue(0.1f);
    feed3.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    feed3.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      feed3.setSteps(0);
      feed3.setStateNames(makeArrayList(new String[] {}));
    }
    feed3.setValue(0.1f);
    feed4 = defineControlPort("Feed4");
    feed4.setDescription("Tap 4 volume");
    feed4.setMinimumValue(0f);
    feed4.setMaximumValue(1f);
    feed4.setDefaultValue(0.1f);
    feed4.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    feed4.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      feed4.setSteps(0);
      feed4.setStateNames(makeArrayList(new String[] {}));
    }
    feed4.setValue(0.1f);
    // Tap delays are in seconds, from 0 to 3, with defaults of 0.1, 0.3, 0.6 and 0.9; execute
    // turns them into sample offsets by multiplying by the sample rate, so 0.1 s at 44100 Hz is
    // 4410 samples.
    tap1 = defineControlPort("Tap1");
    tap1.setDescription("Tap 1 delay in seconds");
    tap1.setMinimumValue(0f);
    tap1.setMaximumValue(3f);
    tap1.setDefaultValue(0.1f);
    tap1.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    tap1.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      tap1.setSteps(0);
      tap1.setStateNames(makeArrayList(new String[] {}));
    }
    tap1.setValue(0.1f);
    tap2 = defineControlPort("Tap2");
    tap2.setDescription("Tap 2 delay in seconds");
    tap2.setMinimumValue(0f);
    tap2.setMaximumValue(3f);
    tap2.setDefaultValue(0.3f);
    tap2.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    tap2.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      tap2.setSteps(0);
      tap2.setStateNames(makeArrayList(new String[] {}));
    }
    tap2.setValue(0.3f);
    tap3 = defineControlPort("Tap3");
    tap3.setDescription("Tap 3 delay in seconds");
    tap3.setMinimumValue(0f);
    tap3.setMaximumValue(3f);
    tap3.setDefaultValue(0.6f);
    tap3.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    tap3.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      tap3.setSteps(0);
      tap3.setStateNames(makeArrayList(new String[] {}));
    }
    tap3.setValue(0.6f);
    tap4 = defineControlPort("Tap4");
    tap4.setDescription("Tap 4 delay in seconds");
    tap4.setMinimumValue(0f);
    tap4.setMaximumValue(3f);
    tap4.setDefaultValue(0.9f);
    tap4.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    tap4.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      tap4.setSteps(0);
      tap4.setStateNames(makeArrayList(new String[] {}));
    }
    tap4.setValue(0.9f);
    // Dry and Wet weight the direct input and the tap sum in the output; their defaults of 0.6 and
    // 0.4 add up to 1.
    dry = defineControlPort("Dry");
    dry.setDescription("Dry mix");
    dry.setMinimumValue(0f);
    dry.setMaximumValue(1f);
    dry.setDefaultValue(0.6f);
    dry.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    dry.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      dry.setSteps(0);
      dry.setStateNames(makeArrayList(new String[] {}));
    }
    dry.setValue(0.6f);
    wet = defineControlPort("Wet");
    wet.setDescription("Wet mix");
    wet.setMinimumValue(0f);
    wet.setMaximumValue(1f);
    wet.setDefaultValue(0.4f);
    wet.setPreferredDisplayMode(ControlPort.DisplayMode.POT);
    wet.setDisplayMode(ControlPort.DisplayMode.POT);
    if (ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH) {
      wet.setSteps(0);
      wet.setStateNames(makeArrayList(new String[] {}));
    }
    wet.setValue(0.4f);
    setBenchComponent(false);
    setCanChangeBenchState(true);
  }

  public void init(DspContext ctx) {
    // Each resource is transformed on its own; a failure is logged and the loop goes on to the
    // next resource.
    if (resources != null) {
      for (Resource r : resources) {
        try {
          ctx.getResourceContext().transform(r);
        } catch (Exception e) {
          Logger.log(e);
        }
      }
    }
    // These reads feed only the write-back below; the buffers always span three seconds whatever
    // the tap settings are.
    float inl = this.inl.getValue();
    float inr = this.inr.getValue();
    float feed1 = this.feed1.getValue();
    float feed2 = this.feed2.getValue();
    float feed3 = this.feed3.getValue();
    float feed4 = this.feed4.getValue();
    float tap1 = this.tap1.getValue();
    float tap2 = this.tap2.getValue();
    float tap3 = this.tap3.getValue();
    float tap4 = this.tap4.getValue();
    float dry = this.dry.getValue();
    float wet = this.wet.getValue();
    float outl = this.outl.getValue();
    float outr = this.outr.getValue();
    // The sample rate has to be stored before buffLen is computed from it; at 48000 Hz buffLen
    // becomes 144000.
    this.sampleRate = (float) ctx.getSampleRate();
    // pos restarts at 0 and both buffer references are replaced on every init, so no earlier
    // history is carried over.
    this.pos = 0;
    this.buffLen = (int) (3 * sampleRate);
    // Both channels get buffers of the same length, so one read index and one write index serve
    // both.
    this.bufferLeft = makeFloat(buffLen);
    this.bufferRight = makeFloat(buffLen);
    this.outl.setValue(outl);
    this.outr.setValue(outr);
    // Each control is written back only when its port is not shown in PORT display mode.
    if (this.feed1.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed1.setValue(feed1);
    }
    if (this.feed2.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed2.setValue(feed2);
    }
    if (this.feed3.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed3.setValue(feed3);
    }
    if (this.feed4.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed4.setValue(feed4);
    }
    if (this.tap1.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap1.setValue(tap1);
    }
    if (this.tap2.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap2.setValue(tap2);
    }
    if (this.tap3.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap3.setValue(tap3);
    }
    if (this.tap4.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap4.setValue(tap4);
    }
    if (this.dry.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.dry.setValue(dry);
    }
    if (this.wet.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.wet.setValue(wet);
    }
  }

  /**
   * Each call handles one sample per channel, and both channels advance together through the
   * shared pos.
   */
  public void execute() {
    float inl = this.inl.getValue();
    float inr = this.inr.getValue();
    float feed1 = this.feed1.getValue();
    float feed2 = this.feed2.getValue();
    float feed3 = this.feed3.getValue();
    float feed4 = this.feed4.getValue();
    float tap1 = this.tap1.getValue();
    float tap2 = this.tap2.getValue();
    float tap3 = this.tap3.getValue();
    float tap4 = this.tap4.getValue();
    float dry = this.dry.getValue();
    float wet = this.wet.getValue();
    float outl = this.outl.getValue();
    float outr = this.outr.getValue();
    // The float expression is truncated to int before the modulus; adding buffLen keeps it
    // non-negative for any delay up to 3 s, since pos is never negative. At 44100 Hz with pos 0
    // and tap1 0.1, 132300 - 4410 = 127890, which reads 4410 samples back; with tap1 at 3 the
    // result is pos itself, the slot about to be overwritten, which still holds the sample from
    // buffLen steps ago.
    int readPos1 = (int) (buffLen + pos - tap1 * sampleRate) % buffLen;
    float delayedL1 = feed1 * bufferLeft[readPos1];
    float delayedR1 = feed1 * bufferRight[readPos1];
    int readPos2 = (int) (buffLen + pos - tap2 * sampleRate) % buffLen;
    float delayedL2 = feed2 * bufferLeft[readPos2];
    float delayedR2 = feed2 * bufferRight[readPos2];
    int readPos3 = (int) (buffLen + pos - tap3 * sampleRate) % buffLen;
    float delayedL3 = feed3 * bufferLeft[readPos3];
    float delayedR3 = feed3 * bufferRight[readPos3];
    int readPos4 = (int) (buffLen + pos - tap4 * sampleRate) % buffLen;
    float delayedL4 = feed4 * bufferLeft[readPos4];
    float delayedR4 = feed4 * bufferRight[readPos4];
    // The sums are built from already scaled taps, so the same values serve both the feedback
    // write and the wet output.
    float delayedLSum = delayedL1 + delayedL2 + delayedL3 + delayedL4;
    float delayedRSum = delayedR1 + delayedR2 + delayedR3 + delayedR4;
    // The taps are read before this write, so a tap landing on pos still sees the old sample and
    // not the current input; adding the tap sum makes echoes recirculate, each pass scaled again
    // by the feed gains.
    bufferLeft[pos] = inl + delayedLSum;
    bufferRight[pos] = inr + delayedRSum;
    // Advancing after the write wraps pos from buffLen - 1 back to 0, so the oldest slot is the
    // next one overwritten.
    pos = (pos + 1) % buffLen;
    // With the default dry 0.6 and wet 0.4, an input of 1.0 and a tap sum of 0.5 give an output of
    // 0.6 + 0.2 = 0.8.
    outl = inl * dry + delayedLSum * wet;
    outr = inr * dry + delayedRSum * wet;
    this.outl.setValue(outl);
    this.outr.setValue(outr);
    // As in init, the controls are written back unless their port is in PORT display mode.
    if (this.feed1.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed1.setValue(feed1);
    }
    if (this.feed2.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed2.setValue(feed2);
    }
    if (this.feed3.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed3.setValue(feed3);
    }
    if (this.feed4.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.feed4.setValue(feed4);
    }
    if (this.tap1.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap1.setValue(tap1);
    }
    if (this.tap2.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap2.setValue(tap2);
    }
    if (this.tap3.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap3.setValue(tap3);
    }
    if (this.tap4.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.tap4.setValue(tap4);
    }
    if (this.dry.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.dry.setValue(dry);
    }
    if (this.wet.getDisplayMode() != ControlPort.DisplayMode.PORT) {
      this.wet.setValue(wet);
    }
  }

  public void draw() {
    gcontext context = this.graphicsContext;
    int h = context.h;
    int w = context.w;
    float inl = this.inl.getValue();
    float inr = this.inr.getValue();
    float feed1 = this.feed1.getValue();
    float feed2 = this.feed2.getValue();
    float feed3 = this.feed3.getValue();
    float feed4 = this.feed4.getValue();
    float tap1 = this.tap1.getValue();
    float tap2 = this.tap2.getValue();
    float tap3 = this.tap3.getValue();
    float tap4 = this.tap4.getValue();
    float dry = this.dry.getValue();
    float wet = this.wet.getValue();
    float outl = this.outl.getValue();
    float outr = this.outr.getValue();
  }

  public void end() {
    // The no-argument end passes a null context; the overload ignores it and only releases the two
    // buffers that init allocated.
    this.end(null);
  }

  public void end(DspContext ctx) {
    makeFree(bufferLeft);
    makeFree(bufferRight);
  }

  @Override
  protected void addScripts(ComponentModel m) {
    // The data script declares the state kept across calls, with $ names that match this class's
    // fields; the init, exec and end scripts repeat the Java steps of init, execute and end, with
    // # before helper calls.
    StringBuilder dataScript = new StringBuilder();
    dataScript.append("\n");
    dataScript.append("	int $pos;\n");
    dataScript.append("	int $buffLen;\n");
    dataScript.append("	float[] $bufferLeft;\n");
    dataScript.append("	float[] $bufferRight;\n");
    dataScript.append("  \n");
    StringBuilder initScript = new StringBuilder();
    initScript.append("\n");
    initScript.append("	$pos = 0;\n");
    // As in init, the script sizes the buffers to three seconds of samples from the sample rate.
    initScript.append("	$buffLen = (int) ( 3 * $sampleRate );\n");
    initScript.append("	$bufferLeft = #makeFloat( $buffLen );\n");
    initScript.append("	$bufferRight = #makeFloat( $buffLen );\n");
    initScript.append("  \n");
    StringBuilder execScript = new StringBuilder();
    execScript.append("\n");
    execScript.append("    // read position for tap 1\n");
    execScript.append("	int $readPos1 = (int) ( $buffLen + $pos - $tap1 * $sampleRate ) % $buffLen;\n");
    execScript.append("    // compute tap1\n");
    execScript.append("	float $delayedL1 = $feed1 * $bufferLeft[$readPos1];\n");
    execScript.append("	float $delayedR1 = $feed1 * $bufferRight[$readPos1];\n");
    execScript.append("\n");
    execScript.append("    // read position for tap 2\n");
    execScript.append("	int $readPos2 = (int) ( $buffLen + $pos - $tap2 * $sampleRate) % $buffLen;\n");
    execScript.append("    // compute tap2\n");
    execScript.append("	float $delayedL2 = $feed2 * $bufferLeft[$readPos2];\n");
    execScript.append("	float $delayedR2 = $feed2 * $bufferRight[$readPos2];\n");
    execScript.append("	\n");
    execScript.append("    // read position for tap 3\n");
    execScript.append("	int $readPos3 = (int) ( $buffLen + $pos - $tap3 * $sampleRate) % $buffLen;\n");
    execScript.append("    // compute tap3\n");
    execScript.append("	float $delayedL3 = $feed3 * $bufferLeft[$readPos3];\n");
    execScript.append("	float $delayedR3 = $feed3 * $bufferRight[$readPos3];\n");
    execScript.append("	\n");
    execScript.append("    // read position for tap 4\n");
    execScript.append("	int $readPos4 = (int) ( $buffLen + $pos - $tap4 * $sampleRate) % $buffLen;\n");
    execScript.append("    // compute tap4\n");
    execScript.append("	float $delayedL4 = $feed4 * $bufferLeft[$readPos4];\n");
    execScript.append("	float $delayedR4 = $feed4 * $bufferRight[$readPos4];\n");
    execScript.append("	\n");
    execScript.append("    // compute sum\n");
    execScript.append("	float $delayedLSum = $delayedL1 +  $delayedL2 +  $delayedL3 + $delayedL4;\n");
    execScript.append("	float $delayedRSum = $delayedR1 +  $delayedR2 +  $delayedR3 + $delayedR4;\n");
    execScript.append("	\n");
    execScript.append("    // store\n");
    // The script keeps the same order as execute: the taps are read first, then the buffer is
    // written, then pos advances, and the outputs are mixed last.
    execScript.append("	$bufferLeft[$pos] = $inl + $delayedLSum;\n");
    execScript.append("	$bufferRight[$pos] = $inr + $delayedRSum;\n");
    execScript.append("	\n");
    execScript.append("    // update buffer position\n");
    execScript.append("	$pos = ($pos+1) % $buffLen;\n");
    execScript.append("	\n");
    execScript.append("    // send to outputs\n");
    execScript.append("	$outl = $inl * $dry + $delayedLSum * $wet;\n");
    execScript.append("	$outr = $inr * $dry + $delayedRSum * $wet;\n");
    execScript.append("  \n");
    StringBuilder endScript = new StringBuilder();
    endScript.append("\n");
    endScript.append("  #makeFree( $bufferLeft );\n");
    endScript.append("  #makeFree( $bufferRight );\n");
    endScript.append("  \n");
    StringBuilder drawScript = new StringBuilder();
    m.setData(new Script("data", dataScript.toString()));
    m.setInit(new Script("init", initScript.toString()));
    m.setExec(new Script("exec", execScript.toString()));
    m.setDraw(new Script("draw", drawScript.toString()));
    m.setEnd(new Script("end", endScript.toString()));
  }
}
