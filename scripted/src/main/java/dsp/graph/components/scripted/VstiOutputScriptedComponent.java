/*
 * Passes three signals through unchanged: on every execute call the left, right and activity
 * inputs are copied to the matching outputs. The constructor defines the six ports, init
 * transforms any attached resources and records the context sample rate, and addScripts gives the
 * component model the script form of the same copy, in its exec section. The Java execute and the
 * exec script hold the same three assignments, so a change to one should be made in the other as
 * well.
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

/**
 * Each port field is assigned once in the constructor and later read by init, execute and draw, so
 * the constructor must have run before any of them.
 */
public class VstiOutputScriptedComponent
extends ScriptedComponentBase
{
    float sampleRate;

    InputPort inl;

    InputPort inr;

    InputPort inact;

    OutputPort left;

    OutputPort right;

    OutputPort activity;

    public VstiOutputScriptedComponent( String aName )
    {
        super( "Vsti Output", aName );

        //-----------------------------------------------------------------------
        // inl
        //-----------------------------------------------------------------------

        this.inl=defineInputPort( "InL" );

        this.inl.setDescription( "Left signal, connect to your operator output" );

        this.inl.setDataType( null );

        //-----------------------------------------------------------------------
        // inr
        //-----------------------------------------------------------------------

        this.inr=defineInputPort( "InR" );

        this.inr.setDescription( "Right signal, connect to your operator output" );

        this.inr.setDataType( null );

        //-----------------------------------------------------------------------
        // inact
        //-----------------------------------------------------------------------

        this.inact=defineInputPort( "InAct" );

        this.inact.setDescription( "Activity signal, connect to your ADSR output" );

        this.inact.setDataType( null );

        //-----------------------------------------------------------------------
        // left
        //-----------------------------------------------------------------------

        this.left=defineOutputPort( "Left" );

        this.left.setDescription( "The signal output" );

        this.left.setDataType( null );

        //-----------------------------------------------------------------------
        // right
        //-----------------------------------------------------------------------

        this.right=defineOutputPort( "Right" );

        this.right.setDescription( "The signal output" );

        this.right.setDataType( null );

        //-----------------------------------------------------------------------
        // activity
        //-----------------------------------------------------------------------

        this.activity=defineOutputPort( "Activity" );

        this.activity.setDescription( "The activity output" );

        this.activity.setDataType( null );

        //-----------------------------------------------------------------------
        // general
        //-----------------------------------------------------------------------

        this.setBenchComponent( false );

        this.setCanChangeBenchState( true );
    }

    @Override
    public void init( DspContext ctx )
    {
      // Each attached resource is transformed through the context's resource context; an exception
      // is logged and the loop moves on to the next resource, so one failing resource does not
      // stop init or the other transforms.
      if ( resources != null )
        for ( Resource r: resources )
        try { ctx.getResourceContext().transform( r ); }
        catch( Exception e ) { Logger.log( e ); }

        //variable initializers;

        inl.getValue();

        inr.getValue();

        inact.getValue();

        // The output values are read and then written back unchanged, so init leaves Left, Right
        // and Activity as they were; the three input reads above keep no result.
        float left=this.left.getValue();

        float right=this.right.getValue();

        float activity=this.activity.getValue();

        this.sampleRate=(float)ctx.getSampleRate();


        this.left.setValue( left );

        this.right.setValue( right );

        this.activity.setValue( activity );
    }

    @Override
    public void execute()
    {
        // All six ports are read into locals, the output locals are overwritten with the inputs,
        // and the outputs are written back; for example InL 0.3, InR -0.2 and InAct 1 give Left
        // 0.3, Right -0.2 and Activity 1.
        float inl=this.inl.getValue();

        float inr=this.inr.getValue();

        float inact=this.inact.getValue();

        float left=this.left.getValue();

        float right=this.right.getValue();

        float activity=this.activity.getValue();



        left=inl;
        right=inr;
        activity=inact;

        this.left.setValue( left );

        this.right.setValue( right );

        this.activity.setValue( activity );
    }

    @Override
    public void draw()
    {
        // Reads the graphics context size and every port value but draws nothing and keeps no
        // result; graphicsContext must be non-null here, or reading h throws a
        // NullPointerException.
        gcontext context=null;

        context=graphicsContext;

        int h=context.h;

        int w=context.w;

        inl.getValue();

        inr.getValue();

        inact.getValue();

        left.getValue();

        right.getValue();

        activity.getValue();
    }

    @Override
    public void end()
    {
        // The no-argument end forwards to end(null), whose body is empty, so ending this component
        // changes no state.
        end( null );
    }

    public void end( DspContext ctx )
    {
    }

    @Override
    protected void addScripts( ComponentModel m )
    {
        // Each StringBuilder holds the text of one script section (data, init, exec, draw, end); a
        // builder that is never appended to is handed over as empty text.
        StringBuilder data=new StringBuilder();

        data.append( "\n" );

        data.append( "  \n" );

        StringBuilder init=new StringBuilder();

        StringBuilder exec=new StringBuilder();

        exec.append( "\n" );

        // Script form of the copy in execute, using the lower-case port field names with a $
        // prefix.
        exec.append( "	$left = $inl;\n" );

        exec.append( "	$right = $inr;\n" );

        exec.append( "	$activity = $inact;\n" );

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
