/*
 * Routes a stereo input pair to one of two stereo output pairs, A or B, based on a single 0-to-1
 * control. The constructor registers the ports. init transforms attached resources through the
 * context and caches the sample rate. execute reads every port into locals, picks the target pair
 * and writes all four outputs back, zeroing the pair that was not chosen. addScripts stores the
 * same if/else as exec script text in the component model, matching the execute body.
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

public class DemultiplexerScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	InputPort inl;
	InputPort inr;
	OutputPort outal;
	OutputPort outar;
	OutputPort outbl;
	OutputPort outbr;
	/**
	 * The single selector, which execute compares strictly against 0.5.
	 */
	ControlPort control;

	/**
	 * The control starts at 0, which fails execute's strict test and routes the input to pair B.
	 */
	public DemultiplexerScriptedComponent(String aName) {
		super("Demultiplexer",aName);
		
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


		//CONTROL PORTS

		this.control = this.defineControlPort("Control");
		this.control.setDescription("When less than 0.5, output to A (zeroing B); output to B otherwise (zeroing A)");
		this.control.setMinimumValue( 0f );
		this.control.setMaximumValue( 1f );
		this.control.setDefaultValue( 0f );
		this.control.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		this.control.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			this.control.setSteps( 0 );
			this.control.setStateNames( makeArrayList(  ) );
		}
		this.control.setValue( 0f );


		this.setBenchComponent(false);
		this.setCanChangeBenchState(true);
	}

	/**
	 * Runs before execute. It prepares resources and caches the sample rate, and it writes the
	 * four outputs back exactly as it read them.
	 */
	public void init(DspContext ctx) {
			
	  // A null list skips the loop. A failing transform is logged and skipped, so the remaining
	  // resources are still processed.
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
		float $control = this.control.getValue();
		float $outal = this.outal.getValue();
		float $outar = this.outar.getValue();
		float $outbl = this.outbl.getValue();
		float $outbr = this.outbr.getValue();
		this.sampleRate = (float)ctx.getSampleRate();




		//WRITE VALUES
		this.outal.setValue( $outal );
		this.outar.setValue( $outar );
		this.outbl.setValue( $outbl );
		this.outbr.setValue( $outbr );
		// A control in PORT display mode keeps the value supplied by its connection. Any other
		// mode gets the read value stored back.
		if ( this.control.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.control.setValue( $control );
	}

	
	/**
	 * Example: a control value of 0.8 sends InL and InR to OutAL and OutAR and sets OutBL and
	 * OutBR to 0. A value of 0.5 or 0.2 fails the strict test, so the input goes to B and A is
	 * zeroed. Both branches assign all four outputs, so no stale sample survives a switch.
	 */
	public void execute() {
	
		//READ VALUES
		float $inl = this.inl.getValue();
		float $inr = this.inr.getValue();
		float $control = this.control.getValue();
		float $outal = this.outal.getValue();
		float $outar = this.outar.getValue();
		float $outbl = this.outbl.getValue();
		float $outbr = this.outbr.getValue();


			if ( $control > 0.5 ) {
				$outal = $inl;
				$outar = $inr;
				$outbl = 0.f ;
				$outbr = 0.f ;
			} else {
				$outal = 0.f ;
				$outar = 0.f ;
				$outbl = $inl;
				$outbr = $inr;
			}
	

		//WRITE VALUES
		this.outal.setValue( $outal );
		this.outar.setValue( $outar );
		this.outbl.setValue( $outbl );
		this.outbr.setValue( $outbr );
		if ( this.control.getDisplayMode() != ControlPort.DisplayMode.PORT ) this.control.setValue( $control );

	
	}
	
	
	public void draw() {
		
		gcontext context = this.graphicsContext;
		int h = context.h;
		int w = context.w;
	
		//READ VALUES
		float $inl = this.inl.getValue();
		float $inr = this.inr.getValue();
		float $control = this.control.getValue();
		float $outal = this.outal.getValue();
		float $outar = this.outar.getValue();
		float $outbl = this.outbl.getValue();
		float $outbr = this.outbr.getValue();
	
	
	
	}
	
	/**
	 * Delegates with a null context to an empty handler, so ending has no effect on ports or
	 * resources.
	 */
	public void end() {
		this.end( null );
	}

	public void end( DspContext ctx ) {}








    /**
     * Stores script text for the data, init, exec, draw and end slots. Only exec has content, and
     * it is the same if/else that execute runs, so the two should be kept in step.
     */
    protected void addScripts( ComponentModel m ) {


			StringBuilder dataScript = new StringBuilder();
				dataScript.append("\n");
				dataScript.append("  \n");
			StringBuilder initScript = new StringBuilder();
				initScript.append("\n");
				initScript.append("  \n");
			StringBuilder execScript = new StringBuilder();
				execScript.append("\n");
				execScript.append("\tif ( $control > 0.5 ) {\n");
				execScript.append("\t\t$outal = $inl;\n");
				execScript.append("\t\t$outar = $inr;\n");
				execScript.append("\t\t$outbl = 0.f ;\n");
				execScript.append("\t\t$outbr = 0.f ;\n");
				execScript.append("\t} else {\n");
				execScript.append("\t\t$outal = 0.f ;\n");
				execScript.append("\t\t$outar = 0.f ;\n");
				execScript.append("\t\t$outbl = $inl;\n");
				execScript.append("\t\t$outbr = $inr;\n");
				execScript.append("\t}\n");
				execScript.append("  \n");
			StringBuilder endScript = new StringBuilder();
				endScript.append("\n");
				endScript.append("  \n");
			StringBuilder drawScript = new StringBuilder();
		
		m.setData( new Script( "data", dataScript.toString() ) ); 
		m.setInit( new Script( "init", initScript.toString() ) ); 
		m.setExec( new Script( "exec", execScript.toString() ) ); 
		m.setDraw( new Script( "draw", drawScript.toString() ) ); 
		m.setEnd( new Script( "end", endScript.toString() ) ); 

		
	}

	


		
}
