/*
 * Applies a scaled linear map to an input signal: each execute call computes out = mult * (a * x +
 * n), where a and n are pot controls in the range -1 to 1 and the Type switch picks mult. Type 0
 * keeps mult at 1, Type 1 uses 20000, and Type 2 uses the sample rate that init stores from the
 * context, so init must run before execute or Type 2 yields 0 from the field's default. Control
 * values read at the start of execute are written back at its end unless the control is in PORT
 * display mode. addScripts carries the same formula as an exec script.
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

public class aXplusNScriptedComponent
extends ScriptedComponentBase
{
    float sampleRate;

    InputPort x;

    OutputPort out;

    ControlPort a;

    ControlPort n;

    ControlPort type;

    public aXplusNScriptedComponent( String aName )
    {
        super( "aXplusN", aName );

        //-----------------------------------------------------------------------
        // x
        //-----------------------------------------------------------------------

        this.x=defineInputPort( "X" );

        this.x.setDescription( "Input signal" );

        this.x.setDataType( null );

        //-----------------------------------------------------------------------
        // out
        //-----------------------------------------------------------------------

        this.out=defineOutputPort( "Out" );

        this.out.setDescription( "Output signal" );

        this.out.setDataType( null );

        //-----------------------------------------------------------------------
        // a
        //-----------------------------------------------------------------------

        this.a=defineControlPort( "a" );

        // a defaults to and starts at 1, which together with n at 0 and Type 0 leaves the input
        // unchanged at the output.
        this.a.setDescription( "" );

        this.a.setMinimumValue( -1.0f );

        this.a.setMaximumValue( 1.0f );

        this.a.setDefaultValue( 1.0f );

        this.a.setPreferredDisplayMode( ControlPort.DisplayMode.POT );

        this.a.setDisplayMode( ControlPort.DisplayMode.POT );

        //is this a switch?

        if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )
        {
        	this.a.setSteps( 0 );

        	//add state names;

        	this.a.setStateNames( makeArrayList( new String [] {} ) );
        }

        //setup initial internal state;

        this.a.setValue( 1.0f );

        //-----------------------------------------------------------------------
        // n
        //-----------------------------------------------------------------------

        this.n=defineControlPort( "n" );

        this.n.setDescription( "" );

        this.n.setMinimumValue( -1.0f );

        this.n.setMaximumValue( 1.0f );

        this.n.setDefaultValue( 0.0f );

        this.n.setPreferredDisplayMode( ControlPort.DisplayMode.POT );

        this.n.setDisplayMode( ControlPort.DisplayMode.POT );

        //is this a switch?

        if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH )
        {
        	this.n.setSteps( 0 );

        	//add state names;

        	this.n.setStateNames( makeArrayList( new String [] {} ) );
        }

        //setup initial internal state;

        this.n.setValue( 0.0f );

        //-----------------------------------------------------------------------
        // type
        //-----------------------------------------------------------------------

        this.type=defineControlPort( "Type" );

        this.type.setDescription( "Select signal type to adjust output scale" );

        this.type.setMinimumValue( 0.0f );

        this.type.setMaximumValue( 2.0f );

        this.type.setDefaultValue( 1.0f );

        this.type.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );

        this.type.setDisplayMode( ControlPort.DisplayMode.SWITCH );

        //is this a switch?

        if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH )
        {
        	// This condition compares a constant with itself and holds, so Type gets three steps
        	// named Signal, Frequency and SRate over its range 0 to 2, matching the values 0, 1
        	// and 2 that execute tests.
        	this.type.setSteps( 3 );

        	//add state names;

        	this.type.setStateNames( makeArrayList( new String [] { "Signal" ,"Frequency" ,"SRate" } ) );
        }

        //setup initial internal state;

        this.type.setValue( 0.0f );

        //-----------------------------------------------------------------------
        // general
        //-----------------------------------------------------------------------

        this.setBenchComponent( false );

        this.setCanChangeBenchState( true );
    }

    @Override
    public void init( DspContext ctx )
    {
      // A resource whose transform throws is logged and skipped, so the other resources are still
      // transformed and init continues.
      if ( resources != null )
        for ( Resource r: resources )
        try { ctx.getResourceContext().transform( r ); }
        catch( Exception e ) { Logger.log( e ); }

        //variable initializers;

        x.getValue();

        float a=this.a.getValue();

        float n=this.n.getValue();

        float type=this.type.getValue();

        float out=this.out.getValue();

        // Used as the Type 2 multiplier in execute; until this line runs the field holds 0, so
        // Type 2 output stays 0.
        this.sampleRate=(float)ctx.getSampleRate();


        // Reads followed by writes of the same values leave out and the three controls as they
        // were, with controls in PORT mode left untouched.
        this.out.setValue( out );

        //send a new value to port if not driven from input;

        if ( this.a.getDisplayMode() != ControlPort.DisplayMode.PORT )
        {
        	this.a.setValue( a );
        }

        //send a new value to port if not driven from input;

        if ( this.n.getDisplayMode() != ControlPort.DisplayMode.PORT )
        {
        	this.n.setValue( n );
        }

        //send a new value to port if not driven from input;

        if ( this.type.getDisplayMode() != ControlPort.DisplayMode.PORT )
        {
        	this.type.setValue( type );
        }
    }

    @Override
    public void execute()
    {
        float x=this.x.getValue();

        float a=this.a.getValue();

        float n=this.n.getValue();

        float type=this.type.getValue();

        float out=this.out.getValue();



        float mult=1.0f;



        // These are exact float comparisons: only values of exactly 1 or 2 change mult, so an
        // in-between Type value arriving through a port, such as 1.5, keeps mult at 1.
        if ( type==1.0f ) mult=20000.0f;



        if ( type==2.0f ) mult=sampleRate;



        // Example: a 0.5, x 0.4 and n 0.1 give about 0.3 before scaling, which becomes about 6000
        // with Type 1; with Type 2 at a 44100 sample rate, a 1, x 0.5 and n 0 give 22050.
        out=mult * (a * x + n);

        this.out.setValue( out );

        //send a new value to port if not driven from input;

        if ( this.a.getDisplayMode() != ControlPort.DisplayMode.PORT )
        {
        	this.a.setValue( a );
        }

        //send a new value to port if not driven from input;

        if ( this.n.getDisplayMode() != ControlPort.DisplayMode.PORT )
        {
        	this.n.setValue( n );
        }

        //send a new value to port if not driven from input;

        if ( this.type.getDisplayMode() != ControlPort.DisplayMode.PORT )
        {
        	this.type.setValue( type );
        }
    }

    @Override
    public void draw()
    {
        // Reads the size and every port without drawing or storing anything; a null
        // graphicsContext makes the read of h throw.
        gcontext context=null;

        context=graphicsContext;

        int h=context.h;

        int w=context.w;

        x.getValue();

        a.getValue();

        n.getValue();

        type.getValue();

        out.getValue();
    }

    @Override
    public void end()
    {
        // Forwards to end(null), whose body is empty, so nothing is released or reset at the end.
        end( null );
    }

    public void end( DspContext ctx )
    {
    }

    @Override
    protected void addScripts( ComponentModel m )
    {
        StringBuilder data=new StringBuilder();

        StringBuilder init=new StringBuilder();

        StringBuilder exec=new StringBuilder();

        exec.append( "\n" );

        // Script form of execute: $sampleRate names the same field init sets, and the Type tests
        // are the same exact comparisons with 1 and 2, so both forms give the same multiplier.
        exec.append( "    float $mult = 1;\n" );

        exec.append( "    if ( $type == 1 ) $mult = 20000; \n" );

        exec.append( "    if ( $type == 2 ) $mult = $sampleRate; \n" );

        exec.append( "    \n" );

        exec.append( "    $out = $mult * ( $a * $x + $n );\n" );

        exec.append( "  \n" );

        StringBuilder end=new StringBuilder();

        StringBuilder draw=new StringBuilder();

        //define scripts;

        m.setData( new Script( "data", data.toString() ) );

        m.setInit( new Script( "init", init.toString() ) );

        m.setExec( new Script( "exec", exec.toString() ) );

        m.setDraw( new Script( "draw", draw.toString() ) );

        m.setEnd( new Script( "end", end.toString() ) );
    }
}
