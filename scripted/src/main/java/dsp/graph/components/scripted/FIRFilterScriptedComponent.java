package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.buffer;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

/* #print:float #print:int #print:usual */
public class FIRFilterScriptedComponent extends ScriptedComponentBase {

	//
	// Internal constructs
	//
 
	float sampleRate;
	InputPort in;
	OutputPort out;
	
	//
	// Component level data
	
	/* #data $blen $buff $coef $pos */
	
	int blen;
	float[] buff;
	float[] coef;
	int pos;



	/** Initialize the script. */

	public FIRFilterScriptedComponent(String aName) {
		// The "FIR Filter" string and aName are passed on unchanged, and nothing else in this
		// class reads either of them.
		super("FIR Filter", aName );
		
		/* #referenceto this with $this */
		
		in = defineInputPort("In");
		in.setDescription("Signal input");		
		in.setDataType(null);
		out = defineOutputPort("Out");
		out.setDescription("Signal output");		
		out.setDataType(null);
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
			for ( Resource r : resources ) {
				// A resource that fails to transform is logged and skipped, and the remaining
				// resources are still transformed.
				try {  ctx.getResourceContext().transform( r ); }
				catch (Exception e) { Logger.log(e); }
			}
		}

		/* #require $in $out */
		
		/* #preconnect $in $out */

		//
		// Get the init value
		//

		float in = this.in.getValue();
		// The output's current value is carried through init unchanged and written back after the
		// init block.
		float out = this.out.getValue();
		
		
		sampleRate = (float) ctx.getSampleRate();
		
		/* #init:begin */
		
		pos = 0;
		
		//
		// How many coefficients?
		//
		blen = readAttr_int("num-coefs");
		// buff holds one slot per coefficient, and its length comes from num-coefs, not from the
		// coefs array.
		buff = makeFloat(blen);
		
		//
		// Buffer for the coefficients
		//
		buffer coefBuffer = readAttr_floatArray("coefs");
		// coef is the attribute buffer's backing array. execute indexes it up to blen - 1, so it
		// needs at least num-coefs entries.
		coef = coefBuffer.buffer;
		
		/* #init:end */
		
		this.out.setValue( out );
		
		/* #save-ports $in $out */
	}
	
	/** 
	 * Execution script. This script is executed continuously during processing. 
	 */
	
	public void execute() {

		/* #require $in $out */
		
		//
		// Read the inputs
		//
		
		float in = this.in.getValue();
		float out = this.out.getValue();
		
		// 
		// Exec the script
		//
		
		/* #exec:begin */
		
		if ( blen < 1 ) {
			// With no coefficients the output is forced to zero. This also keeps the modulo below
			// from dividing by zero and keeps the empty buffer from being indexed.
			out = 0;
		} else {
			buff [ pos ] = in;
			float sum = 0;
			for (int i = 0 ; i < blen ; i ++) {
				// Every slot is visited once, starting at pos. For example, blen 4 and pos 2 visit
				// 2, 3, 0, 1. Slot index holds the input of i calls ago, which coef[i] weighs.
				int index = ( pos + i ) % blen;
				sum += coef[ i ] * buff[ index ] ;
			}
			// pos steps back one slot with wrap-around. Adding blen first keeps the operand
			// non-negative, because Java's % keeps the sign of the left side. With blen 4 and pos
			// 0 this gives 3.
			pos = ( blen + pos - 1 ) % blen;
			out = sum;
		}
		
		/* #exec:end */
		
		//
		// Write the outputs
		//
		
		this.out.setValue(out);
	}
	
	/**
	 * The draw script. This is where custom drawings are done. 
	 */
	
	public void draw() {

		/* #require $in $out */
		
		// 
		// Read the inputs
		//
		
		gcontext context = graphicsContext;
		int h = context.h;
		int w = context.w;
		float in = this.in.getValue();
		float out = this.out.getValue();
	}
	
	/** 
	 * End script. This is where you ultimately end the execution and 
	 * discard of result data. 
	 */
	
	public void end() {
		// end(DspContext) does not use its context, so passing null is enough.
		end(null);
	}
	
	public void end(DspContext ctx) {
		
		/* #end:begin */
		
		makeFree( buff );
		makeFree( coef );
		
		/* #end:end */
	}

	/**
	 * Construct the component model from the scripts. 
	 */

	protected void addScripts(ComponentModel m) {
		
		// The script text mirrors the fields and method bodies above with $-prefixed names, so a
		// change to one must be made in the other.
		StringBuilder dataScript = new StringBuilder();
		
				//
				// Component level data
				
				dataScript.append("\n");
				dataScript.append("	int $blen;\n");
				dataScript.append("	float[] $buff;\n");
				dataScript.append("	float[] $coef;\n");
				dataScript.append("	int $pos;\n");
				dataScript.append("  \n");

		StringBuilder initScript = new StringBuilder();
		
				initScript.append("\n");
				initScript.append("	$pos = 0;\n");
				initScript.append("	$blen = #attr:int(\"num-coefs\");\n");
				initScript.append("	$buff = #makeFloat( $blen );\n");
				initScript.append("	buffer $b = #attr:floatArray(\"coefs\");\n");
				initScript.append("	$coef = $b.buffer;\n");
				initScript.append("  \n");

		StringBuilder execScript = new StringBuilder();
		
				execScript.append("\n");
				execScript.append("  	if ( $blen < 1 ) {\n");
				execScript.append("  		$out = 0.f;\n");
				execScript.append("  	} else {\n");
				execScript.append("	  	$buff[ $pos ] = $in;\n");
				execScript.append("	  	float $sum = 0;\n");
				execScript.append("	  	for ( int $i = 0 ; $i < $blen ; $i ++ ) {\n");
				execScript.append("	  		int $index = ( $pos + $i ) % $blen;\n");
				execScript.append("	  		$sum += $coef[ $i ] * $buff[ $index ] ;\n");
				execScript.append("	  	}\n");
				execScript.append("	  	$pos = ( $blen + $pos - 1 ) % $blen;\n");
				execScript.append("	  	$out = $sum;\n");
				execScript.append("  	}\n");
				execScript.append("  \n");

		StringBuilder endScript = new StringBuilder();
		
				endScript.append("\n");
				endScript.append("  #makeFree( $buff );\n");
				endScript.append("  #makeFree( $coef );\n");
				endScript.append("  \n");

		StringBuilder drawScript = new StringBuilder();
		

		m.setData( new Script("data",dataScript.toString()) );
		m.setInit( new Script("init",initScript.toString()) );
		m.setExec( new Script("exec",execScript.toString()) );
		m.setDraw( new Script("draw",drawScript.toString()) );
		m.setEnd( new Script("end",endScript.toString()) );
	}
}
