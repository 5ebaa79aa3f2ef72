/*
 * Routes one of four stereo input pairs, A to D, to a left and a right output, chosen by two
 * on/off controls read as a 2-bit number. The constructor defines eight inputs, two outputs and
 * two two-step switch controls that both start at 0. init transforms attached resources, stores
 * the sample rate and writes the outputs back unchanged. execute turns each control into a bit at
 * a 0.5 threshold, with control0 as the low bit and control1 as the high bit, and copies the
 * selected pair to the outputs. Control values are written back after init and execute unless a
 * control is shown as PORT. addScripts supplies the same selection as script text.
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

public class Multiplexer4ScriptedComponent extends ScriptedComponentBase {

	//
	// Internal constructs
	//
 
	float sampleRate;
	/**
	 * Left and right inputs for pairs A, B, C and D, in the order that selector values 0, 1, 2 and
	 * 3 pick them.
	 */
	InputPort inal;
	InputPort inar;
	InputPort inbl;
	InputPort inbr;
	InputPort incl;
	InputPort incr;
	InputPort indl;
	InputPort indr;
	/**
	 * The two outputs always carry one complete pair, so the left and right channels are switched
	 * together.
	 */
	OutputPort outl;
	OutputPort outr;
	/**
	 * control0 supplies the low bit of the selector and control1 the high bit.
	 */
	ControlPort control0;
	ControlPort control1;



	/** Initialize the script. */

	public Multiplexer4ScriptedComponent(String aName) {
		super("Multiplexer4", aName );
		
		/* #referenceto this with $this */
		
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
		incl = defineInputPort("InCL");
		incl.setDescription("Left channel input for signal C");		
		incl.setDataType(null);
		incr = defineInputPort("InCR");
		incr.setDescription("Right channel input for signal C");		
		incr.setDataType(null);
		indl = defineInputPort("InDL");
		indl.setDescription("Left channel input for signal D");		
		indl.setDataType(null);
		indr = defineInputPort("InDR");
		indr.setDescription("Right channel input for signal D");		
		indr.setDataType(null);
		outl = defineOutputPort("OutL");
		outl.setDescription("Left channel output");		
		outl.setDataType(null);
		outr = defineOutputPort("OutR");
		outr.setDescription("Rigth channel output");		
		outr.setDataType(null);
		control0 = defineControlPort("Control0");
		control0.setDescription("LSB of the control value");
		control0.setMinimumValue( 0f ); 
		control0.setMaximumValue( 1f );
		control0.setDefaultValue(0f); 
		control0.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
		control0.setDisplayMode( ControlPort.DisplayMode.SWITCH );
		// For switch display each control gets two steps named Off and On, which stand for bit
		// values 0 and 1.
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			control0.setSteps(2);
			control0.setStateNames(makeArrayList(new String[]{"Off","On"}));
		}
		// Both controls start at 0, so pair A is routed until a switch is changed.
		control0.setValue(0f);
		control1 = defineControlPort("Control1");
		control1.setDescription("MSB of the control value");
		control1.setMinimumValue( 0f ); 
		control1.setMaximumValue( 1f );
		control1.setDefaultValue(0f); 
		control1.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
		control1.setDisplayMode( ControlPort.DisplayMode.SWITCH );
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			control1.setSteps(2);
			control1.setStateNames(makeArrayList(new String[]{"Off","On"}));
		}
		control1.setValue(0f);
		setBenchComponent(false);
		setCanChangeBenchState(true);
	}

	//
	// Runtime methods
	//
	
	/** 
	 * Initialization script. This script is executed before execute and draw/end. 
	 */
	
	public void init(DspContext ctx) {

		/* #transform resources */

		if ( resources != null ) {
			// Each resource is transformed through the context; a failure is logged and the loop
			// continues.
			for ( Resource r : resources ) {
				try {  ctx.getResourceContext().transform( r ); }
				catch (Exception e) { Logger.log(e); }
			}
		}

		/* #require $inal $inar $inbl $inbr $incl $incr $indl $indr $control0 $control1 $outl $outr */
		
		/* #preconnect $inal $inar $inbl $inbr $incl $incr $indl $indr */

		//
		// Get the init value
		//

		float inal = this.inal.getValue();
		float inar = this.inar.getValue();
		float inbl = this.inbl.getValue();
		float inbr = this.inbr.getValue();
		float incl = this.incl.getValue();
		float incr = this.incr.getValue();
		float indl = this.indl.getValue();
		float indr = this.indr.getValue();
		float control0 = this.control0.getValue();
		float control1 = this.control1.getValue();
		float outl = this.outl.getValue();
		float outr = this.outr.getValue();
		
		
		// ctx is dereferenced unconditionally, so init needs a non-null context.
		sampleRate = (float) ctx.getSampleRate();
		
		// The outputs are written back with the values just read, so init changes neither output.
		this.outl.setValue( outl );
		this.outr.setValue( outr );
		
		/* #save-ports $control0 $control1 */
		if ( this.control0.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			// A control is written back only when it is not shown as PORT.
			this.control0.setValue( control0 ); 
		}
		if ( this.control1.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.control1.setValue( control1 ); 
		}
	}
	
	/** 
	 * Execution script. This script is executed continuously during processing. 
	 */
	
	public void execute() {

		/* #require $inal $inar $inbl $inbr $incl $incr $indl $indr $control0 $control1 $outl $outr */
		
		//
		// Read the inputs
		//
		
		float inal = this.inal.getValue();
		float inar = this.inar.getValue();
		float inbl = this.inbl.getValue();
		float inbr = this.inbr.getValue();
		float incl = this.incl.getValue();
		float incr = this.incr.getValue();
		float indl = this.indl.getValue();
		float indr = this.indr.getValue();
		float control0 = this.control0.getValue();
		float control1 = this.control1.getValue();
		// The old output values are read here, but every branch of the switch below overwrites
		// both of them.
		float outl = this.outl.getValue();
		float outr = this.outr.getValue();
		
		// 
		// Exec the script
		//
		
		/* #exec:begin */
		
		//
		// Control variables.
		//
		int control0i = 0;
		int control1i = 0;
		
		// Only values strictly above 0.5 count as on. For example, 0.7 gives 1, while exactly 0.5
		// gives 0.
		if ( control0 > 0.5 ) control0i = 1;
		if ( control1 > 0.5 ) control1i = 1;
		
		// Combines the bits as control0 + 2 * control1, and the masks keep only the lowest bit of
		// each. For example, control0 off with control1 on gives 0 | 2 = 2, which selects pair C;
		// both on gives 1 | 2 = 3, which selects D.
		int control = ( 0x1 & control0i ) | (( 0x1 & control1i ) * 2 );

		// 0 selects A, 1 selects B, 2 selects C and 3 selects D. Each case sets both outputs
		// before its break.
		switch ( control ) {
			case 0: {
				outl = inal;
				outr = inar;
				break;
			}
			case 1: {
				outl = inbl;
				outr = inbr;
				break;
			}
			case 2: {
				outl = incl;
				outr = incr;
				break;
			}
			case 3: {
				outl = indl;
				outr = indr;
				break;
			}
			// Any other value falls back to pair A, the same as selector 0.
			default: {
				outl = inal;
				outr = inar;
				break;
			}
		}
		
		/* #exec:end */
		
		//
		// Write the outputs
		//
		
		this.outl.setValue(outl);
		// The right output is written together with the left, so both change on the same call.
		this.outr.setValue(outr);
		
		/* #save-ports $control0 $control1 */
		if ( this.control0.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			// The same write-back rule as in init, applied after every execution.
			this.control0.setValue( control0 ); 
		}
		if ( this.control1.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.control1.setValue( control1 ); 
		}
	}
	
	/**
	 * The draw script. This is where custom drawings are done. 
	 */
	
	public void draw() {

		/* #require $inal $inar $inbl $inbr $incl $incr $indl $indr $control0 $control1 $outl $outr */
		
		// 
		// Read the inputs
		//
		
		gcontext context = graphicsContext;
		// Reads the drawing area size and all port values into locals; nothing is drawn with them.
		int h = context.h;
		int w = context.w;
		float inal = this.inal.getValue();
		float inar = this.inar.getValue();
		float inbl = this.inbl.getValue();
		float inbr = this.inbr.getValue();
		float incl = this.incl.getValue();
		float incr = this.incr.getValue();
		float indl = this.indl.getValue();
		float indr = this.indr.getValue();
		float control0 = this.control0.getValue();
		float control1 = this.control1.getValue();
		float outl = this.outl.getValue();
		float outr = this.outr.getValue();
	}
	
	/** 
	 * End script. This is where you ultimately end the execution and 
	 * discard of result data. 
	 */
	
	public void end() {
		// Passes null, which is harmless because end(DspContext) does nothing here.
		end(null);
	}
	
	public void end(DspContext ctx) {
	}

	/**
	 * Construct the component model from the scripts. 
	 */

	protected void addScripts(ComponentModel m) {
		
		// The data, init and end scripts hold only blank lines, because the multiplexer keeps no
		// state of its own between calls.
		StringBuilder dataScript = new StringBuilder();
		
				dataScript.append("\n");
				dataScript.append("  \n");

		StringBuilder initScript = new StringBuilder();
		
				initScript.append("\n");
				initScript.append("  \n");

		StringBuilder execScript = new StringBuilder();
		
				execScript.append("\n");
				// Script form of the exec step: the same thresholds, bit packing and selection
				// switch, with names prefixed by $.
				execScript.append("    int $control0i = 0;\n");
				execScript.append("    int $control1i = 0;\n");
				execScript.append("    \n");
				execScript.append("    if ( $control0 > 0.5 ) $control0i = 1;\n");
				execScript.append("    if ( $control1 > 0.5 ) $control1i = 1;\n");
				execScript.append("    \n");
				// Packs the two bits exactly as in execute; if the control numbering changes, this
				// line and the Java line must change together.
				execScript.append("  	int $control = ( 0x1 & $control0i ) | (( 0x1 & $control1i ) * 2 );\n");
				execScript.append("\n");
				execScript.append("	switch ( $control ) {\n");
				execScript.append("		case 0: {\n");
				execScript.append("			$outl = $inal;\n");
				execScript.append("			$outr = $inar;\n");
				execScript.append("			break;\n");
				execScript.append("		}\n");
				execScript.append("		case 1: {\n");
				execScript.append("			$outl = $inbl;\n");
				execScript.append("			$outr = $inbr;\n");
				execScript.append("			break;\n");
				execScript.append("		}\n");
				execScript.append("		case 2: {\n");
				execScript.append("			$outl = $incl;\n");
				execScript.append("			$outr = $incr;\n");
				execScript.append("			break;\n");
				execScript.append("		}\n");
				execScript.append("		case 3: {\n");
				execScript.append("			$outl = $indl;\n");
				execScript.append("			$outr = $indr;\n");
				execScript.append("			break;\n");
				execScript.append("		}\n");
				execScript.append("		default: {\n");
				execScript.append("			$outl = $inal;\n");
				execScript.append("			$outr = $inar;\n");
				execScript.append("			break;\n");
				execScript.append("		}\n");
				execScript.append("	}\n");
				execScript.append("\n");
				execScript.append("  \n");

		StringBuilder endScript = new StringBuilder();
		
				endScript.append("\n");
				endScript.append("  \n");

		StringBuilder drawScript = new StringBuilder();
		

		// Registers each phase's script under its name; the draw script is empty.
		m.setData( new Script("data",dataScript.toString()) );
		m.setInit( new Script("init",initScript.toString()) );
		m.setExec( new Script("exec",execScript.toString()) );
		m.setDraw( new Script("draw",drawScript.toString()) );
		m.setEnd( new Script("end",endScript.toString()) );
	}
}
