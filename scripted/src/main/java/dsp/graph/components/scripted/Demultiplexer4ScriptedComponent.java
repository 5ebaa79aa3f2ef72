/*
 * Routes a stereo input pair to one of four stereo output pairs, A to D, using two 0-to-1 control
 * ports read as bits. The constructor registers the ports. init transforms attached resources
 * through the context and caches the sample rate. Each execute call reads every port into locals,
 * computes the routing and writes all eight outputs back, so pairs that are not selected are
 * driven to zero rather than keeping their last values. addScripts stores the same routing as exec
 * script text in the component model, repeating the execute body line for line.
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
 * Ports are fields so that execute can read and write them on every call, with no lookup by name.
 */
public class Demultiplexer4ScriptedComponent extends ScriptedComponentBase {

	/**
	 * Cached by init from the DspContext and stored as a float.
	 */
	float sampleRate;
	InputPort inl;
	InputPort inr;
	OutputPort outal;
	OutputPort outar;
	OutputPort outbl;
	OutputPort outbr;
	OutputPort outcl;
	OutputPort outcr;
	OutputPort outdl;
	OutputPort outdr;
	/**
	 * Control0 and Control1 each hold a 0..1 value that execute reduces to a single bit with a
	 * strict 0.5 threshold. Control0 gives the low bit and Control1 the high bit.
	 */
	ControlPort control0;
	ControlPort control1;

	/**
	 * Registers the ports under the names the graph refers to them by (InL, OutAL, Control0 and so
	 * on). Both controls start at 0, which selects pair A until one of them is changed.
	 */
	public Demultiplexer4ScriptedComponent(String aName) {
		super("Demultiplexer4",aName);
		
		//INPUT PORTS

		this.inl = this.defineInputPort("InL");
		this.inl.setDescription("Left channel input");
		this.inl.setDataType( null );

		this.inr = this.defineInputPort("InR");
		this.inr.setDescription("Right channel input");
		this.inr.setDataType( null );


		//OUTPUT PORTS

		this.outal = this.defineOutputPort("OutAL");
		this.outal.setDescription("Left channel output A");
		this.outal.setDataType( null );

		this.outar = this.defineOutputPort("OutAR");
		this.outar.setDescription("Rigth channel output A");
		this.outar.setDataType( null );

		this.outbl = this.defineOutputPort("OutBL");
		this.outbl.setDescription("Left channel output B");
		this.outbl.setDataType( null );

		this.outbr = this.defineOutputPort("OutBR");
		this.outbr.setDescription("Rigth channel output B");
		this.outbr.setDataType( null );

		this.outcl = this.defineOutputPort("OutCL");
		this.outcl.setDescription("Left channel output C");
		this.outcl.setDataType( null );

		this.outcr = this.defineOutputPort("OutCR");
		this.outcr.setDescription("Rigth channel output C");
		this.outcr.setDataType( null );

		this.outdl = this.defineOutputPort("OutDL");
		this.outdl.setDescription("Left channel output D");
		this.outdl.setDataType( null );

		this.outdr = this.defineOutputPort("OutDR");
		this.outdr.setDescription("Rigth channel output D");
		this.outdr.setDataType( null );


		//CONTROL PORTS

		this.control0 = this.defineControlPort("Control0");
		this.control0.setDescription("LSB of the control value");
		this.control0.setMinimumValue( 0f );
		this.control0.setMaximumValue( 1f );
		this.control0.setDefaultValue( 0f );
		this.control0.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		this.control0.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			this.control0.setSteps( 0 );
			this.control0.setStateNames( makeArrayList(  ) );
		}
		this.control0.setValue( 0f );


		this.control1 = this.defineControlPort("Control1");
		this.control1.setDescription("MSB of the control value");
		this.control1.setMinimumValue( 0f );
		this.control1.setMaximumValue( 1f );
		this.control1.setDefaultValue( 0f );
		this.control1.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		this.control1.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			this.control1.setSteps( 0 );
			this.control1.setStateNames( makeArrayList(  ) );
		}
		this.control1.setValue( 0f );


		// Starts off the bench but lets that state be switched later.
		this.setBenchComponent(false);
		this.setCanChangeBenchState(true);
	}

	/**
	 * Must run before execute so that resources are prepared and sampleRate is set. Port values
	 * are read and then written back unchanged, so init alters no output. The only controls it
	 * rewrites are those not in PORT display mode.
	 */
	public void init(DspContext ctx) {
			
	  // A null resource list skips the loop. A resource whose transform throws is logged and the
	  // loop continues, so one failing resource does not stop init or the resources after it.
	  if ( this.resources != null ) 
      for ( Resource r : this.resources ) {
        try {
          ctx.getResourceContext().transform(r);
        }catch(Exception e){
          Logger.log(e);
        }
      }

		//READ VALUES
	  
		float $inl = this.inl.getValue();
		float $inr = this.inr.getValue();
		float $control0 = this.control0.getValue();
		float $control1 = this.control1.getValue();
		float $outal = this.outal.getValue();
		float $outar = this.outar.getValue();
		float $outbl = this.outbl.getValue();
		float $outbr = this.outbr.getValue();
		float $outcl = this.outcl.getValue();
		float $outcr = this.outcr.getValue();
		float $outdl = this.outdl.getValue();
		float $outdr = this.outdr.getValue();
		// The sample rate from the context is cast to float to fit the field.
		this.sampleRate = (float)ctx.getSampleRate();




		//WRITE VALUES
		this.outal.setValue( $outal );
		this.outar.setValue( $outar );
		this.outbl.setValue( $outbl );
		this.outbr.setValue( $outbr );
		this.outcl.setValue( $outcl );
		this.outcr.setValue( $outcr );
		this.outdl.setValue( $outdl );
		this.outdr.setValue( $outdr );
		// A control in PORT display mode is not written back, leaving its value to whatever feeds
		// that port. A control in any other mode has the value just read stored again.
		if ( this.control0.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.control0.setValue( $control0 );
		if ( this.control1.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.control1.setValue( $control1 );
	}

	
	/**
	 * Processes one step. The selected pair copies InL and InR, and the six other outputs are set
	 * to 0. When the selection moves, the old pair goes silent on the next call instead of holding
	 * its last sample.
	 */
	public void execute() {
	
		//READ VALUES
		float $inl = this.inl.getValue();
		float $inr = this.inr.getValue();
		float $control0 = this.control0.getValue();
		float $control1 = this.control1.getValue();
		float $outal = this.outal.getValue();
		float $outar = this.outar.getValue();
		float $outbl = this.outbl.getValue();
		float $outbr = this.outbr.getValue();
		float $outcl = this.outcl.getValue();
		float $outcr = this.outcr.getValue();
		float $outdl = this.outdl.getValue();
		float $outdr = this.outdr.getValue();

    int $control0i = 0;
    int $control1i = 0;
    
    // A control sets its bit only when it is strictly above 0.5, so exactly 0.5 counts as 0.
    // Example: Control0 = 0.7 and Control1 = 0.2 give bits 1 and 0, so $control = 1 | 0*2 = 1 and
    // pair B is selected. Control0 = 0.3 and Control1 = 0.9 give 0 | 2 = 2, which selects pair C.
    if ( $control0 > 0.5 ) $control0i = 1;
    if ( $control1 > 0.5 ) $control1i = 1;
    
  	// two control bits select the output pair: 0 = A, 1 = B, 2 = C, 3 = D
  	int $control = ( 0x1 & $control0i ) | (( 0x1 & $control1i ) * 2 );

	// Each case assigns all eight output locals, so no output keeps the value it was read with at
	// the top of execute.
	switch ( $control ) {
		case 0: {
			$outal = $inl;
			$outar = $inr;
			$outbl = 0.f ;
			$outbr = 0.f ;
			$outcl = 0.f ;
			$outcr = 0.f ;
			$outdl = 0.f ;
			$outdr = 0.f ;
			break;
		}
		case 1: {
			$outal = 0.f ;
			$outar = 0.f ;
			$outbl = $inl;
			$outbr = $inr;
			$outcl = 0.f ;
			$outcr = 0.f ;
			$outdl = 0.f ;
			$outdr = 0.f ;
			break;
		}
		case 2: {
			$outal = 0.f ;
			$outar = 0.f ;
			$outbl = 0.f ;
			$outbr = 0.f ;
			$outcl = $inl;
			$outcr = $inr;
			$outdl = 0.f ;
			$outdr = 0.f ;
			break;
		}
		case 3: {
			$outal = 0.f ;
			$outar = 0.f ;
			$outbl = 0.f ;
			$outbr = 0.f ;
			$outcl = 0.f ;
			$outcr = 0.f ;
			$outdl = $inl;
			$outdr = $inr;
			break;
		}
		default: {
			$outal = $inl;
			$outar = $inr;
			$outbl = 0.f ;
			$outbr = 0.f ;
			$outcl = 0.f ;
			$outcr = 0.f ;
			$outdl = 0.f ;
			$outdr = 0.f ;
			break;
		}
	}

		//WRITE VALUES
		this.outal.setValue( $outal );
		this.outar.setValue( $outar );
		this.outbl.setValue( $outbl );
		this.outbr.setValue( $outbr );
		this.outcl.setValue( $outcl );
		this.outcr.setValue( $outcr );
		this.outdl.setValue( $outdl );
		this.outdr.setValue( $outdr );
		// This uses the same PORT-mode rule as init, applied after every step.
		if ( this.control0.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.control0.setValue( $control0 );
		if ( this.control1.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.control1.setValue( $control1 );

	
	}
	
	
	public void draw() {
		
		gcontext context = this.graphicsContext;
		int h = context.h;
		int w = context.w;
	
		//READ VALUES
		float $inl = this.inl.getValue();
		float $inr = this.inr.getValue();
		float $control0 = this.control0.getValue();
		float $control1 = this.control1.getValue();
		float $outal = this.outal.getValue();
		float $outar = this.outar.getValue();
		float $outbl = this.outbl.getValue();
		float $outbr = this.outbr.getValue();
		float $outcl = this.outcl.getValue();
		float $outcr = this.outcr.getValue();
		float $outdl = this.outdl.getValue();
		float $outdr = this.outdr.getValue();


	}
	
	/**
	 * Delegates with a null context. The context form does nothing, so ending the component
	 * releases nothing and leaves port values as they are.
	 */
	public void end() {
		this.end( null );
	}

	public void end( DspContext ctx ) {}








    /**
     * Builds the source text for the five script slots of the ComponentModel and stores each one
     * as a named Script. The exec text reproduces the routing in execute, using the same
     * $-prefixed names as its locals. The data, init and end texts hold only whitespace, and the
     * draw text is empty.
     */
    protected void addScripts( ComponentModel m ) {


			StringBuilder dataScript = new StringBuilder();
				dataScript.append("\n");
				dataScript.append("  \n");
			StringBuilder initScript = new StringBuilder();
				initScript.append("\n");
				initScript.append("  \n");
			// Each appended line carries its own newline and tab characters, so the stored script
			// keeps the layout of the execute body.
			StringBuilder execScript = new StringBuilder();
				execScript.append("\n");
				execScript.append("    int $control0i = 0;\n");
				execScript.append("    int $control1i = 0;\n");
				execScript.append("    \n");
				execScript.append("    if ( $control0 > 0.5 ) $control0i = 1;\n");
				execScript.append("    if ( $control1 > 0.5 ) $control1i = 1;\n");
				execScript.append("    \n");
				execScript.append("  \tint $control = ( 0x1 & $control0i ) | (( 0x1 & $control1i ) * 2 );\n");
				execScript.append("\n");
				execScript.append("\tswitch ( $control ) {\n");
				execScript.append("\t\tcase 0: {\n");
				execScript.append("\t\t\t$outal = $inl;\n");
				execScript.append("\t\t\t$outar = $inr;\n");
				execScript.append("\t\t\t$outbl = 0.f ;\n");
				execScript.append("\t\t\t$outbr = 0.f ;\n");
				execScript.append("\t\t\t$outcl = 0.f ;\n");
				execScript.append("\t\t\t$outcr = 0.f ;\n");
				execScript.append("\t\t\t$outdl = 0.f ;\n");
				execScript.append("\t\t\t$outdr = 0.f ;\n");
				execScript.append("\t\t\tbreak;\n");
				execScript.append("\t\t}\n");
				execScript.append("\t\tcase 1: {\n");
				execScript.append("\t\t\t$outal = 0.f ;\n");
				execScript.append("\t\t\t$outar = 0.f ;\n");
				execScript.append("\t\t\t$outbl = $inl;\n");
				execScript.append("\t\t\t$outbr = $inr;\n");
				execScript.append("\t\t\t$outcl = 0.f ;\n");
				execScript.append("\t\t\t$outcr = 0.f ;\n");
				execScript.append("\t\t\t$outdl = 0.f ;\n");
				execScript.append("\t\t\t$outdr = 0.f ;\n");
				execScript.append("\t\t\tbreak;\n");
				execScript.append("\t\t}\n");
				execScript.append("\t\tcase 2: {\n");
				execScript.append("\t\t\t$outal = 0.f ;\n");
				execScript.append("\t\t\t$outar = 0.f ;\n");
				execScript.append("\t\t\t$outbl = 0.f ;\n");
				execScript.append("\t\t\t$outbr = 0.f ;\n");
				execScript.append("\t\t\t$outcl = $inl;\n");
				execScript.append("\t\t\t$outcr = $inr;\n");
				execScript.append("\t\t\t$outdl = 0.f ;\n");
				execScript.append("\t\t\t$outdr = 0.f ;\n");
				execScript.append("\t\t\tbreak;\n");
				execScript.append("\t\t}\n");
				execScript.append("\t\tcase 3: {\n");
				execScript.append("\t\t\t$outal = 0.f ;\n");
				execScript.append("\t\t\t$outar = 0.f ;\n");
				execScript.append("\t\t\t$outbl = 0.f ;\n");
				execScript.append("\t\t\t$outbr = 0.f ;\n");
				execScript.append("\t\t\t$outcl = 0.f ;\n");
				execScript.append("\t\t\t$outcr = 0.f ;\n");
				execScript.append("\t\t\t$outdl = $inl;\n");
				execScript.append("\t\t\t$outdr = $inr;\n");
				execScript.append("\t\t\tbreak;\n");
				execScript.append("\t\t}\n");
				execScript.append("\t\tdefault: {\n");
				execScript.append("\t\t\t$outal = $inl;\n");
				execScript.append("\t\t\t$outar = $inr;\n");
				execScript.append("\t\t\t$outbl = 0.f ;\n");
				execScript.append("\t\t\t$outbr = 0.f ;\n");
				execScript.append("\t\t\t$outcl = 0.f ;\n");
				execScript.append("\t\t\t$outcr = 0.f ;\n");
				execScript.append("\t\t\t$outdl = 0.f ;\n");
				execScript.append("\t\t\t$outdr = 0.f ;\n");
				execScript.append("\t\t\tbreak;\n");
				execScript.append("\t\t}\n");
				execScript.append("\t}\n");
				execScript.append("\n");
				execScript.append("  \n");
			StringBuilder endScript = new StringBuilder();
				endScript.append("\n");
				endScript.append("  \n");
			StringBuilder drawScript = new StringBuilder();
		
		// Every slot is set, including the empty draw one, so the model receives a Script for each
		// of data, init, exec, draw and end.
		m.setData( new Script( "data", dataScript.toString() ) ); 
		m.setInit( new Script( "init", initScript.toString() ) ); 
		m.setExec( new Script( "exec", execScript.toString() ) ); 
		m.setDraw( new Script( "draw", drawScript.toString() ) ); 
		m.setEnd( new Script( "end", endScript.toString() ) ); 

		
	}

	


		
}
