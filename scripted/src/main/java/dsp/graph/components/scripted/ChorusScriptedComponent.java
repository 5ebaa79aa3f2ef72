/*
 * Implements a two-channel chorus as a graph component that processes one stereo sample per
 * execute call. The constructor declares four pot controls, two control ports used as inputs and
 * two outputs, and init sizes one circular delay line per channel from the sample rate. For each
 * channel, execute reads a delayed sample and writes input plus feedback back into the line rate
 * samples ahead, widened by a sine sweep. It then mixes dry input and delayed signal with weights
 * derived from DryWet. init must run before execute, since the buffers, their lengths and the time
 * step exist only after it, and addScripts gives the model a script-text copy of the same logic.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.ControlPort.DisplayMode;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

/**
 * Per-sample state lives in fields so that each execute call continues where the previous one
 * stopped; only init resets it.
 */
public class ChorusScriptedComponent extends ScriptedComponentBase {

    
    /**
     * Set from the context in init; it fixes both delay-line lengths at one second of samples and
     * sets the time step of the sine sweep.
     */
    float sampleRate;
    
    OutputPort l_out;
    OutputPort r_out;
    ControlPort depth;
    ControlPort speed;
    ControlPort rate;
    ControlPort drywet;
    ControlPort l_in;
    ControlPort r_in;
    /**
     * Junction fields carry intermediate values between the stages of execute; each is written
     * before it is read within the same call.
     */
    float graph_junc_0;
    float graph_junc_1;
    float graph_junc_2;
    float graph_junc_3;
    float graph_junc_4;
    float graph_junc_5;
    float graph_junc_6;
    float graph_junc_7;
    float graph_junc_8;
    float graph_junc_9;
    float graph_junc_10;
    float graph_junc_11;
    float graph_junc_12;
    float graph_junc_13;
    float graph_junc_14;
    float graph_junc_15;
    /**
     * Left delay line: buf is a circular buffer of bufLen samples, pos is the read index advanced
     * once per sample, t is the sweep time in seconds and dt its per-sample step.
     */
    float [] cvar_cleft_buf;
    int cvar_cleft_pos;
    int cvar_cleft_bufLen;
    double cvar_cleft_t;
    double cvar_cleft_dt;
    /**
     * Feedback gain of the left comb: each written sample is the input plus this fraction of the
     * sample read out on the same call.
     */
    float ctrl_cleft_g ;
    /**
     * Right delay line, laid out like the left one and driven by the same sweep formula and start
     * time.
     */
    float [] cvar_cright_buf;
    int cvar_cright_pos;
    int cvar_cright_bufLen;
    double cvar_cright_t;
    double cvar_cright_dt;
    float ctrl_cright_g ;
    /**
     * Constant signal source; execute forms (int)multi * value from these two, which with the
     * values set in init gives 1.0, the total that the dry and wet gains split.
     */
    float ctrl_88_value ;
    float ctrl_88_multi ;

    
    /**
     * Declares the ports in order: two outputs, four pot controls with range and starting value,
     * and two inputs. Rate, 200 to 1000, is used by execute directly as a delay in samples, so it
     * must stay below the delay-line length set in init. Depth and Rate together set the sweep
     * amplitude, up to 0.01 × 2 × 1000 = 20 at their maxima.
     */
    public ChorusScriptedComponent(String aName) {
        super("Chorus", aName);
        l_out = defineOutputPort("L-Out");
        l_out.setDescription("Adder output A+B");
        l_out.setDataType( null);
        r_out = defineOutputPort("R-Out");
        r_out.setDescription("Adder output A+B");
        r_out.setDataType( null);
        depth = defineControlPort("Depth");
        depth.setDescription("");
        depth.setMinimumValue( 0.0f );
        depth.setMaximumValue( 2.0f );
        depth.setDefaultValue( 1.3f );
        depth.setPreferredDisplayMode( DisplayMode.POT );
        depth.setDisplayMode( DisplayMode.POT );
        if (DisplayMode.POT == DisplayMode.SWITCH) {
            depth.setSteps(0);
            depth.setStateNames(makeArrayList(new String[] {}));
        }
        depth.setValue( 1.3f );
        speed = defineControlPort("Speed");
        speed.setDescription("");
        speed.setMinimumValue( 0.0f );
        speed.setMaximumValue( 3.0f );
        speed.setDefaultValue( 1.8f );
        speed.setPreferredDisplayMode( DisplayMode.POT );
        speed.setDisplayMode( DisplayMode.POT );
        if (DisplayMode.POT == DisplayMode.SWITCH) {
            speed.setSteps(0);
            speed.setStateNames(makeArrayList(new String[] {}));
        }
        speed.setValue( 1.8f );
        rate = defineControlPort("Rate");
        rate.setDescription("");
        rate.setMinimumValue( 200.0f );
        rate.setMaximumValue( 1000.0f );
        rate.setDefaultValue( 350.0f );
        rate.setPreferredDisplayMode( DisplayMode.POT );
        rate.setDisplayMode( DisplayMode.POT );
        if (DisplayMode.POT == DisplayMode.SWITCH) {
            rate.setSteps(0);
            rate.setStateNames(makeArrayList(new String[] {}));
        }
        rate.setValue( 350.0f );
        drywet = defineControlPort("DryWet");
        drywet.setDescription("");
        drywet.setMinimumValue( 0.0f );
        drywet.setMaximumValue( 1.0f );
        drywet.setDefaultValue( 1.0f );
        drywet.setPreferredDisplayMode( DisplayMode.POT );
        drywet.setDisplayMode( DisplayMode.POT );
        if (DisplayMode.POT == DisplayMode.SWITCH) {
            drywet.setSteps(0);
            drywet.setStateNames(makeArrayList(new String[] {}));
        }
        drywet.setValue( 1.0f );
        // The inputs are control ports in PORT mode with an unbounded float range, so each execute
        // call takes one audio sample from each as its current value.
        l_in = defineControlPort("L-In");
        l_in.setDescription("");
        l_in.setMinimumValue( -Float.MAX_VALUE );
        l_in.setMaximumValue( Float.MAX_VALUE );
        l_in.setDefaultValue( 0.0f );
        l_in.setPreferredDisplayMode( DisplayMode.PORT );
        l_in.setDisplayMode( DisplayMode.PORT );
        if (DisplayMode.PORT == DisplayMode.SWITCH) {
            l_in.setSteps(0);
            l_in.setStateNames(makeArrayList(new String[] {}));
        }
        l_in.setValue( 0.0f );
        r_in = defineControlPort("R-In");
        r_in.setDescription("");
        r_in.setMinimumValue( -Float.MAX_VALUE );
        r_in.setMaximumValue( Float.MAX_VALUE );
        r_in.setDefaultValue( 0.0f );
        r_in.setPreferredDisplayMode( DisplayMode.PORT );
        r_in.setDisplayMode( DisplayMode.PORT );
        if (DisplayMode.PORT == DisplayMode.SWITCH) {
            r_in.setSteps(0);
            r_in.setStateNames(makeArrayList(new String[] {}));
        }
        r_in.setValue( 0.0f );
        setBenchComponent(false);
        setCanChangeBenchState(true);
    }
    
    /**
     * Applies each resource through the context, then allocates the two delay lines, resets their
     * indices and sweep times, and sets the constant gains. Port values are read first and written
     * back at the end, so init leaves control settings as they were.
     */
    public void init(DspContext ctx) {
        
        // A failing resource is logged and skipped, so one bad resource neither stops the rest
        // from being applied nor keeps init from completing.
        if (resources != null) {
            for(Resource r : resources) {
                try {
                    ctx.getResourceContext().transform(r);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }
        
        float depth = this.depth.getValue();
        
        float speed = this.speed.getValue();
        
        float rate = this.rate.getValue();
        
        float drywet = this.drywet.getValue();
        
        float l_in = this.l_in.getValue();
        
        float r_in = this.r_in.getValue();
        
        float l_out = this.l_out.getValue();
        
        float r_out = this.r_out.getValue();
        
        
        sampleRate = (float) ctx.getSampleRate();
        
        
        cvar_cleft_pos = 0; 
        
        // Each buffer holds one second of audio: at 48000 Hz bufLen is 48000. Rate (at most 1000)
        // plus the sweep (at most 20) fits inside it with room to spare.
        cvar_cleft_bufLen = (int) sampleRate; 
        
        cvar_cleft_buf = makeFloat( cvar_cleft_bufLen );
        
        cvar_cleft_t = 0; 
        
        // dt is one sample period, so t counts seconds of processed audio; at 48000 Hz each
        // execute call adds about 0.0000208.
        cvar_cleft_dt = 1. / sampleRate; 
        
        // The two feedback gains, 0.6000003 and 0.6, are the only parameter in which the left and
        // right comb chains differ.
        ctrl_cleft_g =  (float) 0.6000003 ;
        
        cvar_cright_pos = 0; 
        
        cvar_cright_bufLen = (int) sampleRate; 
        
        cvar_cright_buf = makeFloat( cvar_cright_bufLen );
        
        cvar_cright_t = 0; 
        
        cvar_cright_dt = 1. / sampleRate; 
        
        ctrl_cright_g =  (float) 0.6 ;
        
        ctrl_88_value =  (float) 1.0 ;
        
        ctrl_88_multi =  (float) 1.0 ;
        

        // Outputs and pots are written back with the values just read; ports in PORT mode are left
        // untouched.
        this.l_out.setValue(l_out);
        this.r_out.setValue(r_out);
        if (this.depth.getDisplayMode() != DisplayMode.PORT){
            this.depth.setValue(depth);
        }
        if (this.speed.getDisplayMode() != DisplayMode.PORT){
            this.speed.setValue(speed);
        }
        if (this.rate.getDisplayMode() != DisplayMode.PORT){
            this.rate.setValue(rate);
        }
        if (this.drywet.getDisplayMode() != DisplayMode.PORT){
            this.drywet.setValue(drywet);
        }
        if (this.l_in.getDisplayMode() != DisplayMode.PORT){
            this.l_in.setValue(l_in);
        }
        if (this.r_in.getDisplayMode() != DisplayMode.PORT){
            this.r_in.setValue(r_in);
        }
    }
    
    /**
     * Copies controls and inputs into junctions, runs the left then the right comb filter, derives
     * the wet gain and its complement, and sets both outputs. Depends on init: with bufLen still 0
     * the first modulo throws ArithmeticException.
     */
    public void execute() {
        float depth           = this.depth.getValue();
        float speed           = this.speed.getValue();
        float rate            = this.rate.getValue();
        float drywet          = this.drywet.getValue();
        float l_in            = this.l_in.getValue();
        float r_in            = this.r_in.getValue();
        float l_out           = this.l_out.getValue();
        float r_out           = this.r_out.getValue();
        
        graph_junc_0 = depth;
        graph_junc_1 = speed;
        graph_junc_2 = rate;
        graph_junc_7 = drywet;
        // The cast applies to ctrl_88_multi alone, not to the product, matching the script text;
        // with multi 1 and value 1 the result is 1.0. A multi of 1.9 would truncate to 1 before
        // multiplying.
        graph_junc_5 = (int) ctrl_88_multi * ctrl_88_value;
        graph_junc_9 = l_in;
        graph_junc_10 = r_in;
        {
            //cvar_cleft
            float cvar_cleft_modVal = (float) ( 0.01 * graph_junc_0 * graph_junc_2 * (float)Math.sin(6.28 * graph_junc_1 * cvar_cleft_t) );
            // The sweep just computed swings between ±0.01·depth·rate with phase 6.28·speed·t
            // radians, so one cycle lasts about 1/speed seconds. Default depth 1.3 and rate 350
            // give amplitude 4.55, and speed 1.8 gives about 0.56 s per cycle. t advances only
            // after use, so the first call sees sin(0) = 0.
            cvar_cleft_t += cvar_cleft_dt;
            // The write point sits rate samples ahead of the read index, making rate the base
            // delay: a value stored at fbpoint is read back when pos reaches it, rate calls later.
            // The fraction of rate is dropped; with bufLen 48000, pos 47900 and rate 350.7 this
            // gives (int)48250.7 % 48000 = 250.
            int cvar_cleft_fbpoint = (int)( cvar_cleft_pos + graph_junc_2 ) % cvar_cleft_bufLen;
            int cvar_cleft_outpoint = cvar_cleft_pos;
            // Reading before the writes below means the older sample is fed back. With ranges as
            // declared and a sample rate above 1020, the writes cover at most 21 cells starting at
            // least 200 ahead, so they never reach the cell being read.
            float cvar_cleft_out = cvar_cleft_buf[ cvar_cleft_outpoint ] ;
            // The loop runs floor(|modVal|)+1 times and writes the same value to fbpoint,
            // fbpoint±1 and so on, stepping in the direction of modVal's sign. At |modVal| = 4.55
            // it covers i = 0..4, five cells. If modVal is exactly 0, the sign is 0 and the single
            // write lands at fbpoint.
            for ( int cvar_cleft_i = 0 ; cvar_cleft_i <= Math.abs(cvar_cleft_modVal) ; cvar_cleft_i++) {
                // Adding bufLen before the modulo keeps the index non-negative when a step goes
                // below zero: fbpoint 2, i 4 and a negative sign give (48000 − 2) % 48000 = 47998.
                // This holds while a downward step is no larger than bufLen. Each later call
                // writes again from its own fbpoint. So cells written ahead of fbpoint are
                // overwritten on the following calls. Cells written behind it replace values
                // stored on earlier calls that pos has not yet reached.
                int cvar_cleft_buffPtr = (cvar_cleft_bufLen + (int)(cvar_cleft_fbpoint + cvar_cleft_i * Math.signum( cvar_cleft_modVal )) )  % cvar_cleft_bufLen;
                // Each stored value is the current input plus the gain times the delayed sample,
                // so with the sweep at zero an impulse returns every rate samples scaled by 0.6
                // each time: 1, 0.6, 0.36 and so on.
                cvar_cleft_buf[ cvar_cleft_buffPtr ] = graph_junc_9 + ctrl_cleft_g * cvar_cleft_out;
            }
            // The wet signal is the sample read from the line, not the value just written.
            graph_junc_3 = cvar_cleft_out ;
            // pos advances once per call and wraps at bufLen, so the read index walks the whole
            // buffer once per second of audio.
            cvar_cleft_pos = ( cvar_cleft_pos + 1 ) % cvar_cleft_bufLen ;
        }
        {
            //cvar_cright
            float cvar_cright_modVal = (float) ( 0.01 * graph_junc_0 * graph_junc_2 * (float)Math.sin(6.28 * graph_junc_1 * cvar_cright_t) );
            // Same steps as the left block, on the right buffer and input; t starts at 0 for both
            // and advances by the same dt, so both sweeps stay in phase on every call.
            cvar_cright_t += cvar_cright_dt;
            int cvar_cright_fbpoint = (int)( cvar_cright_pos + graph_junc_2 ) % cvar_cright_bufLen;
            int cvar_cright_outpoint = cvar_cright_pos;
            float cvar_cright_out = cvar_cright_buf[ cvar_cright_outpoint ] ;
            for ( int cvar_cright_i = 0 ; cvar_cright_i <= Math.abs(cvar_cright_modVal) ; cvar_cright_i++) {
                int cvar_cright_buffPtr = (cvar_cright_bufLen + (int)(cvar_cright_fbpoint + cvar_cright_i * Math.signum( cvar_cright_modVal )) )  % cvar_cright_bufLen;
                cvar_cright_buf[ cvar_cright_buffPtr ] = graph_junc_10 + ctrl_cright_g * cvar_cright_out;
            }
            graph_junc_4 = cvar_cright_out ;
            cvar_cright_pos = ( cvar_cright_pos + 1 ) % cvar_cright_bufLen ;
        }
        
        // Maps DryWet through 2x/(1+|x|) to the wet gain: 0 gives 0, 0.5 gives 0.667 and 1 gives
        // 1. On 0..1 this curve lies on or above the straight line x.
        graph_junc_8 = (float)( 2 * graph_junc_7 / ( 1 + Math.abs( graph_junc_7 ) ) );
        
        // Dry gain is the constant 1.0 minus the wet gain, so at DryWet 0.5 dry is 0.333 against
        // wet 0.667.
        graph_junc_11 = graph_junc_5 - graph_junc_8 ;
        
        graph_junc_6 = graph_junc_11;
        
        // Dry terms scale the undelayed inputs by the dry gain.
        graph_junc_12 = graph_junc_6 * graph_junc_9;
        
        graph_junc_13 = graph_junc_6 * graph_junc_10;
        
        // Wet terms scale each channel's delay-line output by the wet gain.
        graph_junc_14 = graph_junc_8 * graph_junc_3;
        
        graph_junc_15 = graph_junc_8 * graph_junc_4;
        
        
        // Each output is dry input plus wet delayed signal. At the default DryWet of 1.0 the dry
        // gain is 0, so the output is only the comb output; at DryWet 0 it is only the input.
        l_out = graph_junc_12 + graph_junc_14;
        
        r_out = graph_junc_13 + graph_junc_15;
        
        // Same write-back as in init: the new outputs are stored, pots get back the value read at
        // the top, and PORT-mode ports are left alone.
        this.l_out.setValue(l_out);
        this.r_out.setValue(r_out);
        if (this.depth.getDisplayMode() != DisplayMode.PORT){
            this.depth.setValue(depth);
        }
        if (this.speed.getDisplayMode() != DisplayMode.PORT){
            this.speed.setValue(speed);
        }
        if (this.rate.getDisplayMode() != DisplayMode.PORT){
            this.rate.setValue(rate);
        }
        if (this.drywet.getDisplayMode() != DisplayMode.PORT){
            this.drywet.setValue(drywet);
        }
        if (this.l_in.getDisplayMode() != DisplayMode.PORT){
            this.l_in.setValue(l_in);
        }
        if (this.r_in.getDisplayMode() != DisplayMode.PORT){
            this.r_in.setValue(r_in);
        }
    }
    
    public void draw() {
        gcontext context = graphicsContext;
        int h = context.h;
        int w = context.w;
        float depth           = this.depth.getValue();
        float speed           = this.speed.getValue();
        float rate            = this.rate.getValue();
        float drywet          = this.drywet.getValue();
        float l_in            = this.l_in.getValue();
        float r_in            = this.r_in.getValue();
        float l_out           = this.l_out.getValue();
        float r_out           = this.r_out.getValue();
    }

    /**
     * Forwards with a null context, so the overload must not depend on its argument; as written it
     * ignores it.
     */
    public void end() {
        end(null);
    }
    public void end(DspContext ctx) {
    }
    
    /**
     * Builds five texts for the script model (data, init, exec, draw and end). They name fields
     * and ports with a $ prefix and helper calls with a # prefix, and restate the Java bodies of
     * this class step for step. A change to init or execute therefore needs the matching change
     * here, or the two descriptions diverge.
     */
    @Override
    protected void addScripts(ComponentModel model) {
        // Declares one entry per field: junctions first, then each comb's state and gain, then the
        // constant's value and multiplier. The blank and whitespace-only lines carry no
        // declarations.
        StringBuilder dataScript = new StringBuilder();
        
        dataScript.append(" float $graph_junc_0 ;\n");
        
        
        dataScript.append(" float $graph_junc_1 ;\n");
        
        
        dataScript.append(" float $graph_junc_2 ;\n");
        
        
        dataScript.append(" float $graph_junc_3 ;\n");
        
        
        dataScript.append(" float $graph_junc_4 ;\n");
        
        
        dataScript.append(" float $graph_junc_5 ;\n");
        
        
        dataScript.append(" float $graph_junc_6 ;\n");
        
        
        dataScript.append(" float $graph_junc_7 ;\n");
        
        
        dataScript.append(" float $graph_junc_8 ;\n");
        
        
        dataScript.append(" float $graph_junc_9 ;\n");
        
        
        dataScript.append(" float $graph_junc_10 ;\n");
        
        
        dataScript.append(" float $graph_junc_11 ;\n");
        
        
        dataScript.append(" float $graph_junc_12 ;\n");
        
        
        dataScript.append(" float $graph_junc_13 ;\n");
        
        
        dataScript.append(" float $graph_junc_14 ;\n");
        
        
        dataScript.append(" float $graph_junc_15 ;\n");
        
        
        dataScript.append(" \n");
        
        
        dataScript.append("\n");
        
        
        dataScript.append(" \n");
        
        
        dataScript.append("\n");
        
        
        dataScript.append(" float [] $cvar_cleft_buf;\n");
        
        
        dataScript.append("int $cvar_cleft_pos;\n");
        
        
        dataScript.append("int $cvar_cleft_bufLen;\n");
        
        
        dataScript.append("double $cvar_cleft_t;\n");
        
        
        dataScript.append("double $cvar_cleft_dt;\n");
        
        
        dataScript.append("\n");
        
        
        dataScript.append(" float $ctrl_cleft_g ;\n");
        
        
        dataScript.append(" float [] $cvar_cright_buf;\n");
        
        
        dataScript.append("int $cvar_cright_pos;\n");
        
        
        dataScript.append("int $cvar_cright_bufLen;\n");
        
        
        dataScript.append("double $cvar_cright_t;\n");
        
        
        dataScript.append("double $cvar_cright_dt;\n");
        
        
        dataScript.append("\n");
        
        
        dataScript.append(" float $ctrl_cright_g ;\n");
        
        
        dataScript.append(" \n");
        
        
        dataScript.append("\n");
        
        
        dataScript.append(" \n");
        
        
        dataScript.append(" float $ctrl_88_value ;\n");
        
        
        dataScript.append(" float $ctrl_88_multi ;\n");
        
        
        dataScript.append(" \n");
        
        
        dataScript.append("\n");
        
        
        dataScript.append(" \n");
        
        
        dataScript.append("\n");
        
        
        dataScript.append(" \n");
        
        
        dataScript.append("\n");
        
        
        
        // Mirrors init from the delay-line setup on; resource handling and the port write-back
        // appear only in the Java method.
        StringBuilder initScript = new StringBuilder();
        
        initScript.append(" \n");
        
        
        initScript.append("\n");
        
        
        initScript.append(" \n");
        
        
        initScript.append("\n");
        
        
        initScript.append(" $cvar_cleft_pos = 0;\n");
        
        
        initScript.append("$cvar_cleft_bufLen = (int) $sampleRate;\n");
        
        
        initScript.append("$cvar_cleft_buf = #makeFloat( $cvar_cleft_bufLen );\n");
        
        
        initScript.append("$cvar_cleft_t = 0;\n");
        
        
        initScript.append("$cvar_cleft_dt = 1. / $sampleRate;\n");
        
        
        initScript.append("\n");
        
        
        initScript.append("\t$ctrl_cleft_g = (float)0.6000003 ;\n");
        
        
        initScript.append(" $cvar_cright_pos = 0;\n");
        
        
        initScript.append("$cvar_cright_bufLen = (int) $sampleRate;\n");
        
        
        initScript.append("$cvar_cright_buf = #makeFloat( $cvar_cright_bufLen );\n");
        
        
        initScript.append("$cvar_cright_t = 0;\n");
        
        
        initScript.append("$cvar_cright_dt = 1. / $sampleRate;\n");
        
        
        initScript.append("\n");
        
        
        initScript.append("\t$ctrl_cright_g = (float)0.6 ;\n");
        
        
        initScript.append(" \n");
        
        
        initScript.append("\n");
        
        
        initScript.append("\n");
        
        
        initScript.append("\t$ctrl_88_value = (float)1.0 ;\n");
        
        
        initScript.append("\t$ctrl_88_multi = (float)1.0 ;\n");
        
        
        initScript.append("\n");
        
        
        initScript.append("\n");
        
        
        
        // Repeats execute in the same stage order, with a comment line labelling each stage.
        StringBuilder execScript = new StringBuilder();
        
        execScript.append("\t// Passthrough, depth\n");
        
        
        execScript.append(" $graph_junc_0 = $depth;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Passthrough, speed\n");
        
        
        execScript.append(" $graph_junc_1 = $speed;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Passthrough, rate\n");
        
        
        execScript.append(" $graph_junc_2 = $rate;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Passthrough, drywet\n");
        
        
        execScript.append(" $graph_junc_7 = $drywet;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Const Signal, 88\n");
        
        
        // The parentheses make the int cast cover only the multiplier, which is also how Java
        // parses the unparenthesised form in execute.
        execScript.append(" $graph_junc_5 = ((int) $ctrl_88_multi ) * $ctrl_88_value;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Passthrough, 58\n");
        
        
        execScript.append(" $graph_junc_9 = $l_in;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Passthrough, 59\n");
        
        
        execScript.append(" $graph_junc_10 = $r_in;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Comb filter, cleft\n");
        
        
        // Left comb text; #math:sin, #math:abs and #math:signum appear where execute calls
        // Math.sin, Math.abs and Math.signum.
        execScript.append(" float $cvar_cleft_modVal = (float) ( 0.01 * $graph_junc_0 * $graph_junc_2 * #math:sin(6.28 * $graph_junc_1 * $cvar_cleft_t) );\n");
        
        
        execScript.append("$cvar_cleft_t += $cvar_cleft_dt;\n");
        
        
        execScript.append("int $cvar_cleft_fbpoint = ((int)( $cvar_cleft_pos + $graph_junc_2 )) % $cvar_cleft_bufLen;\n");
        
        
        execScript.append("int $cvar_cleft_outpoint = $cvar_cleft_pos;\n");
        
        
        execScript.append("float $cvar_cleft_out = $cvar_cleft_buf[ $cvar_cleft_outpoint ] ;\n");
        
        
        execScript.append("for ( int $cvar_cleft_i = 0 ; $cvar_cleft_i <= #math:abs($cvar_cleft_modVal) ; $cvar_cleft_i++) {\n");
        
        
        execScript.append("  int $cvar_cleft_buffPtr = ($cvar_cleft_bufLen + (int)($cvar_cleft_fbpoint + $cvar_cleft_i * #math:signum( $cvar_cleft_modVal )) )  % $cvar_cleft_bufLen;\n");
        
        
        execScript.append("$cvar_cleft_buf[ $cvar_cleft_buffPtr ] = $graph_junc_9 + $ctrl_cleft_g * $cvar_cleft_out;\t\t}\n");
        
        
        execScript.append("$graph_junc_3 = $cvar_cleft_out ;\n");
        
        
        execScript.append("$cvar_cleft_pos = ( $cvar_cleft_pos + 1 ) % $cvar_cleft_bufLen ;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Comb filter, cright\n");
        
        
        execScript.append(" float $cvar_cright_modVal = (float) ( 0.01 * $graph_junc_0 * $graph_junc_2 * #math:sin(6.28 * $graph_junc_1 * $cvar_cright_t) );\n");
        
        
        execScript.append("$cvar_cright_t += $cvar_cright_dt;\n");
        
        
        execScript.append("int $cvar_cright_fbpoint = ((int)( $cvar_cright_pos + $graph_junc_2 )) % $cvar_cright_bufLen;\n");
        
        
        execScript.append("int $cvar_cright_outpoint = $cvar_cright_pos;\n");
        
        
        execScript.append("float $cvar_cright_out = $cvar_cright_buf[ $cvar_cright_outpoint ] ;\n");
        
        
        execScript.append("for ( int $cvar_cright_i = 0 ; $cvar_cright_i <= #math:abs($cvar_cright_modVal) ; $cvar_cright_i++) {\n");
        
        
        execScript.append("  int $cvar_cright_buffPtr = ($cvar_cright_bufLen + (int)($cvar_cright_fbpoint + $cvar_cright_i * #math:signum( $cvar_cright_modVal )) )  % $cvar_cright_bufLen;\n");
        
        
        execScript.append("$cvar_cright_buf[ $cvar_cright_buffPtr ] = $graph_junc_10 + $ctrl_cright_g * $cvar_cright_out;\t\t}\n");
        
        
        execScript.append("$graph_junc_4 = $cvar_cright_out ;\n");
        
        
        execScript.append("$cvar_cright_pos = ( $cvar_cright_pos + 1 ) % $cvar_cright_bufLen ;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Sigmoid, 57\n");
        
        
        execScript.append(" $graph_junc_8 = (float)( 2 * $graph_junc_7 / ( 1 + #math:abs( $graph_junc_7 ) ) );\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Subtractor, 87\n");
        
        
        execScript.append(" \n");
        
        
        execScript.append("$graph_junc_11 = $graph_junc_5 - $graph_junc_8 ;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Passthrough, 50\n");
        
        
        execScript.append(" $graph_junc_6 = $graph_junc_11;\n");
        
        
        execScript.append(" \n");
        
        
        execScript.append("\t// Amp, 43\n");
        
        
        execScript.append(" $graph_junc_12 = $graph_junc_6 * $graph_junc_9;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Amp, 46\n");
        
        
        execScript.append(" $graph_junc_13 = $graph_junc_6 * $graph_junc_10;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Amp, 41\n");
        
        
        execScript.append(" $graph_junc_14 = $graph_junc_8 * $graph_junc_3;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Amp, 42\n");
        
        
        execScript.append(" $graph_junc_15 = $graph_junc_8 * $graph_junc_4;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Adder, aleft\n");
        
        
        // The final adders assign $l_out and $r_out, the output port names, rather than a
        // junction.
        execScript.append(" $l_out = $graph_junc_12 + $graph_junc_14;\n");
        
        
        execScript.append("\n");
        
        
        execScript.append("\t// Adder, aright\n");
        
        
        execScript.append(" $r_out = $graph_junc_13 + $graph_junc_15;\n");
        
        
        execScript.append("\n");
        
        
        
        // The end text holds only whitespace, matching the empty end(DspContext) body.
        StringBuilder endScript = new StringBuilder();
        
        endScript.append(" \n");
        
        
        
        StringBuilder drawScript = new StringBuilder();
        

        
        
        // Each finished text is wrapped in a Script named for its role and passed to the model
        // setter of the same role.
        model.setData(new Script("data", dataScript.toString()));
        
        
        
        model.setInit(new Script("init", initScript.toString()));
        
        
        
        model.setExec(new Script("exec", execScript.toString()));
        
        
        
        model.setDraw(new Script("draw", drawScript.toString()));
        
        
        
        model.setEnd(new Script("end", endScript.toString()));
        
        
    }
}
