/*
 * Soft-clips a single input signal each tick by taking its hyperbolic tangent and writing it to
 * the one output; addScripts emits the same tanh-and-clamp steps as script text for generated
 * code, with port names passed through cify so they match the ports defined here.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

/** Soft clipping component: outputs tanh of the input, limited to [-1, 1].
 */
public class Sigmoid extends Component  {

	private final static String OUTPUT_OUT = "Out";

	private final static String INPUT_IN = "In";

	/**
	 * Defined in a field initializer, which runs right after the super constructor call, so the
	 * port already exists when the constructor body sets its description.
	 */
	InputPort input = this.defineInputPort(INPUT_IN);
	
	OutputPort output;
	
	public Sigmoid(String assignedName) {
		super("Sigmoid", assignedName);

		input.setDescription("Input signal");
		
		output = this.defineOutputPort(OUTPUT_OUT);
		output.setDescription("Output signal");
	}

	@Override
	public void init(DspContext ctx) { }

	@Override
	public void execute() {
		float v = (float) Math.tanh(input.getValue());
		if( v>1 ) v=1;
		if( v<-1 ) v=-1;
		output.setValue(v);
	}

	@Override
	protected void addScripts( ComponentModel m ) {
		// execute
		m.setExec( new Script("exec", 
			    String.format("float $v = (float)( #math:tanh( $%s ) );\n" +
			    		"if( $v > 1 ) $v = 1;\n" +
			    		"if( $v < -1 ) $v = -1;\n" +
			    		"$%s = $v;", cify(INPUT_IN), cify(OUTPUT_OUT) )
				));		
	}
}
