package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;

/** Time display component - currently doesn't do anything. 
 */
public class TimeDisplay extends Component {

	public TimeDisplay( String assignedName ) {
		super("Time display",assignedName);
		
		// Fixed bench component; init, execute and end do nothing.
		this.setBenchComponent(true);
		this.setCanChangeBenchState(false);
	}

	/** do nothing */
	@Override
	public void init(DspContext ctx) { 
	}

	/** do nothing
	 */
	@Override
	public void execute() {
	}
	
	public void end( DspContext ctx ) { 
	}

}
