/*
 * Computes a thresholded logical XOR of two signals: each execute call reads InA and InB, passes
 * them to logic_xor and writes 0 or 1 to the out port. An input counts as high above 0.5 and low
 * below 0.5. init transforms attached resources and stores the sample rate, and addScripts
 * supplies an exec script that calls #logic:xor on the same two inputs, the script form of the
 * Java execute.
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

public class XorScriptedComponent
extends ScriptedComponentBase
{
    float sampleRate;

    InputPort ina;

    InputPort inb;

    OutputPort out;

    public XorScriptedComponent( String aName )
    {
        super( "Xor", aName );

        //-----------------------------------------------------------------------
        // ina
        //-----------------------------------------------------------------------

        this.ina=defineInputPort( "InA" );

        this.ina.setDescription( "Input A" );

        this.ina.setDataType( null );

        //-----------------------------------------------------------------------
        // inb
        //-----------------------------------------------------------------------

        this.inb=defineInputPort( "InB" );

        this.inb.setDescription( "Input B" );

        this.inb.setDataType( null );

        //-----------------------------------------------------------------------
        // out
        //-----------------------------------------------------------------------

        this.out=defineOutputPort( "out" );

        this.out.setDescription( "Logic A xor B" );

        this.out.setDataType( null );

        //-----------------------------------------------------------------------
        // general
        //-----------------------------------------------------------------------

        this.setBenchComponent( false );

        this.setCanChangeBenchState( true );
    }

    @Override
    public void init( DspContext ctx )
    {
      // A resource whose transform throws is logged and skipped, so the remaining resources are
      // still transformed.
      if ( resources != null )
        for ( Resource r: resources )
        try { ctx.getResourceContext().transform( r ); }
        catch( Exception e ) { Logger.log( e ); }

        //variable initializers;

        ina.getValue();

        inb.getValue();

        // out is read and written back unchanged, so init leaves the output value as it was.
        float out=this.out.getValue();

        this.sampleRate=(float)ctx.getSampleRate();


        this.out.setValue( out );
    }

    @Override
    public void execute()
    {
        // Example: InA 0.9 and InB 0.2 give out 1, while InA 0.9 and InB 0.7 give 0.
        float ina=this.ina.getValue();

        float inb=this.inb.getValue();

        float out=this.out.getValue();



        out=logic_xor( ina, inb );

        this.out.setValue( out );
    }

    @Override
    public void draw()
    {
        // Reads the size and all three ports without drawing or storing anything; a null
        // graphicsContext makes the read of h throw.
        gcontext context=null;

        context=graphicsContext;

        int h=context.h;

        int w=context.w;

        ina.getValue();

        inb.getValue();

        out.getValue();
    }

    @Override
    public void end()
    {
        // Forwards to end(null), whose body is empty.
        end( null );
    }

    public void end( DspContext ctx )
    {
    }

    @Override
    protected void addScripts( ComponentModel m )
    {
        StringBuilder data=new StringBuilder();

        data.append( "\n" );

        data.append( "  \n" );

        StringBuilder init=new StringBuilder();

        init.append( "\n" );

        init.append( "  \n" );

        StringBuilder exec=new StringBuilder();

        exec.append( "\n" );

        // Script form of the call in execute, with $ina and $inb naming the two input fields and
        // $out the output.
        exec.append( "  	$out = #logic:xor( $ina, $inb ) ;\n" );

        exec.append( "  \n" );

        StringBuilder end=new StringBuilder();

        end.append( "\n" );

        end.append( "  \n" );

        StringBuilder draw=new StringBuilder();

        //define scripts;

        m.setData( new Script( "data", data.toString() ) );

        m.setInit( new Script( "init", init.toString() ) );

        m.setExec( new Script( "exec", exec.toString() ) );

        m.setDraw( new Script( "draw", draw.toString() ) );

        m.setEnd( new Script( "end", end.toString() ) );
    }

    /**
     * Returns 0 when both inputs are above 0.5 or both are below it, and 1 otherwise. A value of
     * exactly 0.5 meets neither test, so (0.5, 0.9) and (0.5, 0.1) both give 1; a NaN input fails
     * every comparison and also gives 1.
     */
    private final float logic_xor( float first, float second )
    {
      if ( (first > 0.5) && (second > 0.5) ) return 0.0f;

      if ( (first < 0.5) && (second < 0.5) ) return 0.0f;

      return 1.0f;
    }
}
