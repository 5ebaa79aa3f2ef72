/*
 * Maps each input sample through a two-segment piecewise-linear curve that is symmetric around
 * zero, with the knee at (X1, Y1) and the second segment ending at (1, Y2). The constructor
 * defines one input, one output and three control ports with their ranges and defaults. execute
 * reads the controls on every sample and writes the mapped value. addScripts emits the same
 * computation as script text, with the control values referred to by name.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.script.ComponentModel;
import dsp.script.Script;

public class LinearCompressor extends Component {
	private static final String Y2 = "Y2";
	private static final String Y1 = "Y1";
	private static final String X1 = "X1";
	private static final String OUT = "Out";
	private static final String IN = "In";
	
	InputPort input = defineInputPort(IN);
	OutputPort output = defineOutputPort(OUT);
	ControlPort ctrlx1 = defineControlPort(X1);
	ControlPort ctrly1, ctrly2;

	public LinearCompressor(String assignedName) {
		super("Linear compressor", assignedName);
		input.setDescription("Input signal");
		output.setDescription("Output signal");
		
		// X1 is a divisor in the first segment and 1 - X1 is a divisor in the second, so these
		// bounds keep both nonzero.
		ctrlx1.setMinimumValue(0.00001f); // must be greater than 0
		ctrlx1.setMaximumValue(0.99999f); // must be less than 1
		ctrlx1.setDefaultValue(0.75f);
		ctrlx1.setDescription("Input axis value of the knee");
		ctrlx1.setValue(0.75f);
		
		ctrly1 = defineControlPort(Y1);
		ctrly1.setMinimumValue(0.0f);
		ctrly1.setMaximumValue(1.0f);
		ctrly1.setDefaultValue(0.85f);
		ctrly1.setDescription("Output axis value of the knee");
		ctrly1.setValue(0.85f);
		
		ctrly2 = defineControlPort(Y2);
		ctrly2.setMinimumValue(0.0f);
		ctrly2.setMaximumValue(1.0f);
		ctrly2.setDefaultValue(1.0f);
		ctrly2.setDescription("Output axis value of the max");
		ctrly2.setValue(1.0f);
	}

	public void init(DspContext ctx) {
		// nothing
	}

	public void execute() {
		float x = input.getValue();
		float x1 = ctrlx1.getValue();
		float x2 = 1f; // always
		float y1 = ctrly1.getValue();
		float y2 = ctrly2.getValue();
		
		float out = 0.0f;
		// Below the knee the line runs from the origin to (X1, Y1): with the defaults, x = 0.5
		// gives 0.5 * 0.85 / 0.75 ≈ 0.567. Zero input lands here and gives 0.
		if ( Math.abs(x) < x1 ) {
			// first segment
			out = x * y1 / x1 ; 
		} else {
			// second segment
			float n = ( y1 * x2 - y2 * x1 ) / ( x2 - x1 );
			// With n from the line above, k and n give the line through (X1, Y1) and (1, Y2): with
			// the defaults, n = (0.85 - 0.75) / 0.25 = 0.4 and k = 0.6. So x = 1 gives 1 and x =
			// 0.75 gives 0.85, which meets the first segment. Inputs beyond 1 keep following this
			// line.
			float k = (y2 - n) / x2;
			// Works on the magnitude and then restores the sign: x = -0.9 gives -(0.6 * 0.9 + 0.4)
			// = -0.94.
			out = sgn(x) * (k * Math.abs(x) + n);
		}
		
		output.setValue(out);
		
	}

	private float sgn(float value) {
		if (value > 0) return 1;
		if (value < 0) return -1;
		return 0;
	}

	@Override
	protected void addScripts(ComponentModel m) {
		final String pout = cify(OUT);
		final String pin = cify(IN);
		m.setExec(new Script("exec", 
		"\t\t" +
		"// prep some variables \n" +
		"\t\tfloat $x = $"+pin+";\n" +
		"\t\tfloat $x2 = 1;\n" +
		"\t\t// compute output\n" +
		
		"\t\tif ( (float)#math:abs($x) < $x1 ) {\r\n" + 
		"\t\t\t// first segment\n" +
		
		"\t\t\t$"+pout+" = (float)( $x * $y1 / $x1 );\r\n" + 
		"\t\t} else {\r\n" + 
		
		"\t\t\t// second segment\n" +
		
		"\t\t\tfloat $n = ( $y1 * $x2 - $y2 * $x1 ) / ( $x2 - $x1 ) ;\n"+
		"\t\t\tfloat $k = ($y2 - $n) / $x2 ; \n"+
		"\t\t\t// compute sign\n" +
		
        "       \tfloat $sgn = 0;\r\n" + 
        "       \tif ( $"+pin+" < 0 ) $sgn = -1;\r\n" + 
        "       \telse if ( $"+pin+" > 0 ) $sgn = 1;\r\n" + 
        "\n"+
		"\t\t\t$"+pout+" = $sgn * (float)( $k * #math:abs($x) + $n ) ;\r\n" + 
		"\t\t}\r\n")
		);
	}

}
