/*
 * Divides input A by input B on each execute call and writes the quotient to Out, guarding against
 * small divisors. When |B| is below 0.0001, A is divided by that constant instead, so B = 0 gives
 * about A × 10000 rather than an infinity. init transforms attached resources and caches the
 * sample rate. addScripts stores the same guarded division as exec script text in the component
 * model.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.res.Resource;
import dsp.runtime.gcontext;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

public class DividerScriptedComponent extends ScriptedComponentBase {

	float sampleRate;
	InputPort a;
	InputPort b;
	OutputPort out;

	public DividerScriptedComponent(String aName) {
		super("Divider",aName);
		
		//INPUT PORTS

		this.a = this.defineInputPort("A");
		this.a.setDescription("Input value a");
		this.a.setDataType( null );

		this.b = this.defineInputPort("B");
		this.b.setDescription("Input value b");
		this.b.setDataType( null );


		//OUTPUT PORTS

		this.out = this.defineOutputPort("Out");
		this.out.setDescription("The output A/B");
		this.out.setDataType( null );



		this.setBenchComponent(false);
		this.setCanChangeBenchState(true);
	}

	/**
	 * Transforms each attached resource, logging any failure and continuing, then caches the
	 * sample rate. Out is written back with the value it already had.
	 */
	public void init(DspContext ctx) {
			
	  if ( this.resources != null ) 
      for ( Resource r : this.resources ) {
        try {
          ctx.getResourceContext().transform(r);
        }catch(Exception e){
          Logger.log(e);
        }
      }

		//READ VALUES
	  
		float $a = this.a.getValue();
		float $b = this.b.getValue();
		float $out = this.out.getValue();
		this.sampleRate = (float)ctx.getSampleRate();




		//WRITE VALUES
		this.out.setValue( $out );
	}

	
	/**
	 * Reads A, B and Out, computes the quotient, and writes only Out.
	 */
	public void execute() {
	
		//READ VALUES
		float $a = this.a.getValue();
		float $b = this.b.getValue();
		float $out = this.out.getValue();

    // divisors too close to zero are replaced by a small constant
    double $vsa = 0.0001f;
    // The guard drops B's sign. For example, A = 2 with B = -0.00005 gives about 20000, while B =
    // -0.5 gives -4. A NaN B fails the < test and reaches the plain division, which yields NaN.
    if ( Math.abs( $b ) < $vsa ) $out = (float)( $a / $vsa); 
    else $out = $a / $b ; 
  


		//WRITE VALUES
		this.out.setValue( $out );

	
	}
	
	
	public void draw() {
		
		gcontext context = this.graphicsContext;
		int h = context.h;
		int w = context.w;
	
		//READ VALUES
		float $a = this.a.getValue();
		float $b = this.b.getValue();
		float $out = this.out.getValue();
	
	
	
	}
	
	/**
	 * Delegates with a null context to an empty handler.
	 */
	public void end() {
		this.end( null );
	}

	public void end( DspContext ctx ) {}








    /**
     * The exec script writes the absolute value as #math:abs where execute calls Math.abs. The
     * init, end and draw scripts are empty strings, and data holds only whitespace.
     */
    protected void addScripts( ComponentModel m ) {


			StringBuilder dataScript = new StringBuilder();
				dataScript.append("\n");
				dataScript.append("  \n");
			StringBuilder initScript = new StringBuilder();
			StringBuilder execScript = new StringBuilder();
				execScript.append("\n");
				execScript.append("    double $vsa = 0.0001f;\n");
				execScript.append("    if ( #math:abs($b) < $vsa ) $out = (float)( $a / $vsa); \n");
				execScript.append("\telse $out = $a / $b ; \n");
				execScript.append("  \n");
			StringBuilder endScript = new StringBuilder();
			StringBuilder drawScript = new StringBuilder();
		
		m.setData( new Script( "data", dataScript.toString() ) ); 
		m.setInit( new Script( "init", initScript.toString() ) ); 
		m.setExec( new Script( "exec", execScript.toString() ) ); 
		m.setDraw( new Script( "draw", drawScript.toString() ) ); 
		m.setEnd( new Script( "end", endScript.toString() ) ); 

		
	}

	


		
}
