/*
 * Turns a stereo audio stream into an animated picture. execute is called once per sample pair and
 * fills two capture buffers; each time they are full it copies them into draw buffers and FFT
 * scratch buffers and computes per-bin magnitudes into lfft and rfft. draw reads those shared
 * buffers and does nothing until the first frame is complete (hasData). After that it paints a
 * translucent background and, per the Mode control, a waveform, a spectrum, a pixel image for
 * Boxes or a blurred fire image kept between calls in boxImage. init must run before execute and
 * draw because it sizes every buffer from the sample rate, and end frees them; addScripts hands a
 * component model five script texts, and the private helpers provide windows, a radix-2 FFT and
 * ARGB blending.
 */
package dsp.graph.components.scripted;

import dsp.DspContext;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.res.Resource;
import dsp.runtime.image;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.script.java.ScriptedComponentBase;
import dsp.util.Logger;

/**
 * Holds the ports, frame buffers and image state shared by init, execute, draw and end; every
 * buffer field stays null until init runs.
 */
public class VisualiserScriptedComponent extends ScriptedComponentBase {

	/**
	 * Set from the context in init; it fixes the frame length and is passed to fft_mags as the
	 * basis for the half-rate frequency.
	 */
	float sampleRate;
	/**
	 * Sample inputs read once per execute call; draw also reads them but never uses the values.
	 */
	InputPort inl;
InputPort inr;
/**
 * Switch 0 to 3; draw compares its float value against the MODE_ constants.
 */
ControlPort mode;
/**
 * Range 8 to 128: the bar count in the bar styles and, halved, the bin count fft_mags fills when
 * Style is Bars.
 */
ControlPort elements;
ControlPort palette;
ControlPort round;
ControlPort shadow;
/**
 * Range 0 to 200: in Bars style it becomes the FFT amplitude, and in Fire mode, divided by ten, it
 * is the pixel block size.
 */
ControlPort scale;
/**
 * 0 draws lines and 1 draws bars; execute also picks the FFT bin count from it.
 */
ControlPort style;

	// constants
	int MODE_WAVEFORM;
	/**
	 * Mode numbers assigned in init; draw compares against them, so they have to match the 0 to 3
	 * state order of the Mode switch.
	 */
	int MODE_SPECTRUM;
	int MODE_BOXES;
	int MODE_FIRE;
	 
	// data buffers
float[] ldata;
	/**
	 * Capture buffers of length size, written one sample per execute call and copied out as a
	 * block once ptr reaches size.
	 */
	float[] rdata;
  	/**
  	 * A second copy exists because fft_fft windows and transforms its input in place, which would
  	 * spoil the waveform that draw still needs.
  	 */
  	float[] ldatafft;
	float[] rdatafft;
  	/**
  	 * Raw snapshot of the last finished frame that the waveform views read; it changes only when a
  	 * new frame completes.
  	 */
  	float[] ldatadraw;
	float[] rdatadraw;
	
	// fft buffers
	float[] lfft;
	/**
	 * Output of fft_mags, one value per bin, with -200 as the floor for bins that no FFT line
	 * reached.
	 */
	float[] rfft;
	
	// counters and limits
	int ptr;
	/**
	 * FFT length, a power of two no larger than sampleRate / fps; every frame buffer has this many
	 * entries.
	 */
	int size;
	/**
	 * Frames per second used to size a frame: 44100 Hz gives 4410 samples, which the FFT setup
	 * rounds down to 4096.
	 */
	int fps;
	
	// fft data
  	fftprecomp fftdata;
  	
  	// state flags
  	int hasData;
	/**
	 * Nonzero only when bgdata has been allocated; end frees bgdata only in that case.
	 */
	int hasBgData;
  	
  	/**
  	 * Image reused across draw calls; in Fire mode its data array holds the previous blurred
  	 * frame, so each frame is built on top of the last.
  	 */
  	image boxImage;
  	/**
  	 * Becomes 1 once boxImage exists; draw creates the image lazily, and end frees it only when
  	 * this is set.
  	 */
  	int hasImage;
  	
  	float [] bgdata;
	float bgdatamx;
  	/**
  	 * Frame counter stepped by draw in the Boxes and Fire modes, wrapping from 999 back to 0.
  	 */
  	long t;
  	
  

	/**
	 * Declares the two inputs and seven controls in a fixed order, each with a range, default and
	 * initial value; switch controls get step counts that match their state-name lists (4, 6 and
	 * 2).
	 */
	public VisualiserScriptedComponent(String aName) {
		super("Visualiser", aName);
		
		inl = defineInputPort ( "InL" );
		inl.setDescription ( "Left channel input" );
		inl.setDataType( null );
		
		inr = defineInputPort ( "InR" );
		inr.setDescription ( "Right channel input" );
		inr.setDataType( null );
		mode = defineControlPort( "Mode" );
		mode.setDescription( "Visualisation mode" );
		mode.setMinimumValue( 0  );
		mode.setMaximumValue( 3 );
		mode.setDefaultValue( 0  );
		mode.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
		mode.setDisplayMode( ControlPort.DisplayMode.SWITCH );
		// Both sides are the same constant, so this block always runs and gives Mode four steps
		// named in switch order.
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			mode.setSteps( 4);
			mode.setStateNames( makeArrayList(new String[] {
							"Waveform", "Spectrum", "Boxes", "Fire"
			}));
		}
		mode.setValue( 0  );
		elements = defineControlPort( "Elements" );
		elements.setDescription( "Number of visual elements" );
		elements.setMinimumValue( 8  );
		elements.setMaximumValue( 128 );
		elements.setDefaultValue( 32  );
		elements.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		elements.setDisplayMode( ControlPort.DisplayMode.POT );
		// POT never equals SWITCH, so this block never runs and Elements keeps continuous values;
		// the same holds for the other POT controls below.
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			elements.setSteps( 0);
			elements.setStateNames( makeArrayList(new String[] {
			}));
		}
		elements.setValue( 32  );
		palette = defineControlPort( "Palette" );
		palette.setDescription( "Colour palette" );
		palette.setMinimumValue( 0  );
		palette.setMaximumValue( 5 );
		palette.setDefaultValue( 0  );
		palette.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
		palette.setDisplayMode( ControlPort.DisplayMode.SWITCH );
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			palette.setSteps( 6);
			palette.setStateNames( makeArrayList(new String[] {
							"Violet", "Sky", "Rosy", "Leafy", "Fire", "Gray"
			}));
		}
		palette.setValue( 0  );
		round = defineControlPort( "Round" );
		round.setDescription( "Corner rounding" );
		round.setMinimumValue( 0  );
		round.setMaximumValue( 1 );
		round.setDefaultValue( 0  );
		round.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		round.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			round.setSteps( 0);
			round.setStateNames( makeArrayList(new String[] {
			}));
		}
		round.setValue( 0  );
		shadow = defineControlPort( "Shadow" );
		shadow.setDescription( "Shadowing between frames" );
		shadow.setMinimumValue( 0  );
		shadow.setMaximumValue( 1 );
		shadow.setDefaultValue( 0.1f  );
		shadow.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		shadow.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			shadow.setSteps( 0);
			shadow.setStateNames( makeArrayList(new String[] {
			}));
		}
		shadow.setValue( 0.1f  );
		scale = defineControlPort( "Scale" );
		scale.setDescription( "Spectrum scale adjust" );
		scale.setMinimumValue( 0  );
		scale.setMaximumValue( 200 );
		scale.setDefaultValue( 50  );
		scale.setPreferredDisplayMode( ControlPort.DisplayMode.POT );
		scale.setDisplayMode( ControlPort.DisplayMode.POT );
		if ( ControlPort.DisplayMode.POT == ControlPort.DisplayMode.SWITCH ) {
			scale.setSteps( 0);
			scale.setStateNames( makeArrayList(new String[] {
			}));
		}
		scale.setValue( 50  );
		style = defineControlPort( "Style" );
		style.setDescription( "Bars or lines" );
		style.setMinimumValue( 0  );
		style.setMaximumValue( 1 );
		style.setDefaultValue( 0  );
		style.setPreferredDisplayMode( ControlPort.DisplayMode.SWITCH );
		style.setDisplayMode( ControlPort.DisplayMode.SWITCH );
		if ( ControlPort.DisplayMode.SWITCH == ControlPort.DisplayMode.SWITCH ) {
			style.setSteps( 2);
			style.setStateNames( makeArrayList(new String[] {
							"Lines", "Bars"
			}));
		}
		style.setValue( 0  );

		// Requests a 200 by 50 viewport; draw lays everything out from graphicsContext w and h.
		defineViewport( 200,50 );
		setBenchComponent( false );
		setCanChangeBenchState( true );
	}


	/**
	 * Transforms any attached resources through the context, logging and skipping failures, then
	 * sets the constants and sizes. At 44100 Hz, smps is 4410, fft_fftinit rounds it down to n =
	 * 4096, all eight buffers get 4096 floats, and a frame completes every 4096 execute calls,
	 * about 10.8 times a second.
	 */
	public void init( DspContext ctx) {
		if ( resources != null )  for ( Resource r : resources ) {
			try {
				ctx.getResourceContext().transform(r);
			} catch (Exception e) {
				Logger.log(e);
			}
		}
		// Control values are read into locals first and written back at the end for each control
		// whose display mode is not PORT; inl and inr are only read.
		float inl = this.inl.getValue() ;
		float inr = this.inr.getValue() ;
		float mode = this.mode.getValue() ;
		float elements = this.elements.getValue() ;
		float palette = this.palette.getValue() ;
		float round = this.round.getValue() ;
		float shadow = this.shadow.getValue() ;
		float scale = this.scale.getValue() ;
		float style = this.style.getValue() ;
	  	
  	  	sampleRate = (float) ctx.getSampleRate();
  	  	MODE_WAVEFORM = 0;
  	  	MODE_SPECTRUM = 1;
  	  	MODE_BOXES = 2;
  	  	MODE_FIRE = 3;
  	  	fps = 10;
  	  	ptr = 0;
  	  	// Integer truncation: 48000 Hz gives 4800 and 22050 Hz gives 2205.
  	  	int smps = (int)( sampleRate / fps);
  	
  	  	// amp, n, forward(1=forward), window(3=blackman)
  	  	fftdata = fft_fftinit( 1.0F , smps, 1, 3);
  	
  	  	// Use the rounded FFT length rather than smps, so the buffer length and the transform
  	  	// length agree; 4410 becomes 4096.
  	  	size = fftdata.n;
  	  	
  	  	// buffers
  	  	ldata = makeFloat( size );
		rdata = makeFloat( size );
  	  	ldatadraw = makeFloat( size );
		rdatadraw = makeFloat( size );
  	  	ldatafft = makeFloat( size );
		rdatafft = makeFloat( size );
  	  	lfft = makeFloat( size );
		rfft = makeFloat( size );
  	  	
  	  	
  	  	// flags
  	  	hasData = 0;
  	  	// With hasData at 0, draw returns at once until execute has gathered one full frame.
  	  	hasBgData = 0;
  	  	hasImage = 0;
  	  	t=0;
  	  	
		// Writes each control's value back unless the control is shown as a port.
		if ( this.mode.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.mode.setValue( mode );
		}
		if ( this.elements.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.elements.setValue( elements );
		}
		if ( this.palette.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.palette.setValue( palette );
		}
		if ( this.round.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.round.setValue( round );
		}
		if ( this.shadow.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.shadow.setValue( shadow );
		}
		if ( this.scale.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.scale.setValue( scale );
		}
		if ( this.style.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
			this.style.setValue( style );
		}
	  	  
	}

	/**
	 * Stores one sample pair at ptr and advances. When ptr reaches size, it snapshots the frame,
	 * computes both spectra and restarts at 0. Between frames only the write index moves, so draw
	 * keeps seeing the last finished frame.
	 */
	public void execute(  ) {
		float inl = this.inl.getValue() ;
		float inr = this.inr.getValue() ;
		float mode = this.mode.getValue() ;
		float elements = this.elements.getValue() ;
		float palette = this.palette.getValue() ;
		float round = this.round.getValue() ;
		float shadow = this.shadow.getValue() ;
		float scale = this.scale.getValue() ;
		float style = this.style.getValue() ;
		
		
		ldata[ ptr ] = inl;
		rdata[ ptr ] = inr;
		ptr++;
		// With size 4096 this branch runs on every 4096th call; the copy has to come before
		// fft_mags, since the FFT overwrites the *fft arrays.
		if ( ptr == size ) {
			for ( int i = 0 ; i < size ; i ++ ) {
				ldatadraw [i] = ldata[i];
				ldatafft [i] = ldata[i];
				rdatadraw [i] = rdata[i];
				rdatafft [i] = rdata[i];
			}
			// Bars style: amp takes the Scale value and multiplies the samples before windowing,
			// which adds 20·ln(scale) to every magnitude, about 78 for scale 50. Scale 0 drives
			// every bin to the floor. The cast binds before the division, so 32 elements give 16
			// bins. amp keeps this value when Style returns to lines.
			if ( style == 1 ) {
				fftdata.amp = scale ;
				fft_mags( fftdata, lfft, ldatafft,(int) elements/2 ,(int)sampleRate) ;
				fft_mags( fftdata, rfft, rdatafft,(int) elements/2 ,(int)sampleRate) ;		
			} else {
				// Lines style asks for size bins, 4096 here, more than the roughly 1858 FFT lines
				// fft_mags visits at 44100 Hz, so many bins stay at -200.
				fft_mags( fftdata, lfft, ldatafft,(int) size ,(int)sampleRate) ;
				fft_mags( fftdata, rfft, rdatafft,(int) size ,(int)sampleRate) ;		
			}
			ptr = 0;
			// Set once and never cleared here, so draw keeps working after the first frame.
			hasData = 1;
		}
		
			if ( this.mode.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
				this.mode.setValue( mode );
			}
			if ( this.elements.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
				this.elements.setValue( elements );
			}
			if ( this.palette.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
				this.palette.setValue( palette );
			}
			if ( this.round.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
				this.round.setValue( round );
			}
			if ( this.shadow.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
				this.shadow.setValue( shadow );
			}
			if ( this.scale.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
				this.scale.setValue( scale );
			}
			if ( this.style.getDisplayMode() != ControlPort.DisplayMode.PORT ) {
				this.style.setValue( style );
			}
			  	  
	}

	/**
	 * Paints one frame into graphicsContext from the last finished frame's buffers; it returns
	 * without drawing until hasData is set.
	 */
	public void draw(  ) {
   
    int h = graphicsContext.h;
    int w = graphicsContext.w;
 	    	
   
		float inl = this.inl.getValue() ;
		float inr = this.inr.getValue() ;
		float mode = this.mode.getValue() ;
		float elements = this.elements.getValue() ;
		float palette = this.palette.getValue() ;
		float round = this.round.getValue() ;
		float shadow = this.shadow.getValue() ;
		float scale = this.scale.getValue() ;
		float style = this.style.getValue() ;
	  	
    if ( hasData == 0 ) return;
    
    // Alpha from Shadow: shadow 0.1 gives (int)(255 * 0.9) = 229 in the top byte, and shadow 1
    // gives 0, a fully transparent fill.
    int bgtransp = ( (int) ( 0xff * ( 1 - shadow ) ) ) << 24 ;
    
    // The mask keeps only the alpha byte, then a fixed RGB value is ORed in.
    int bgfill = ( bgtransp & 0xff000000 ) | 0x00202020;
    
   
    // background
    if ( round > 0 ) {
    	// rounded rect
    	int arc = (int) ( round * base_min( w, h) );
    	// The arc scales with the shorter side: round 0.5 on 200 by 50 gives 25.
    	fillRoundRect( graphicsContext, 0, 0, w ,h , arc, bgfill);
    } else {
    	// plain rect
    	fillRect( graphicsContext, 0, 0, w ,h , bgfill);
    }
    
    // Float division, since elements is a float: 200 px over 32 elements gives 6.25, so bars are 4
    // px wide (70%) and start 0 px in (15%).
    float pixelsPerElem = w / elements;
    int barw = (int) ( pixelsPerElem * 0.7 );
    int xoff = (int) ( pixelsPerElem * 0.15 );
    
  	// Mode is compared as a float against the int constants; a value between steps matches no
  	// branch, and only the background is drawn.
  	if ( mode == MODE_WAVEFORM ) {

 		int hmid = (int)( h / 2. );


		// lines
		if ( style == 0 ) {
			// size / w divides ints before widening: 4096 / 200 gives 20, so the 200 columns read
			// frame indexes 0 to 3980.
			double dincr = size / w;
	
			// The path starts at mid-height, so the first segment rises or falls from the centre
			// line.
			int px = xoff;
			int pyl = (int)( h / 2.f );
			int pyr = (int)( h / 2.f );
	
	  		for ( int i = 0 ; i < w ; i++ ) {
	  			int dx = (int)( xoff + i );
				// A sample of 1 on h = 50 maps to 25 - 16.67, giving y = 8; a sample of ±1.5
				// reaches the edges, and y is clamped to 0..h below.
				int dyl = (int)( h / 2.f - h / 3.f * ldatadraw[ (int)( i * dincr) ] );
				int dyr = (int)( h / 2.f - h / 3.f * rdatadraw[ (int)( i * dincr) ] );
				
				if ( dyl < 0 ) dyl = 0;
				if ( dyr < 0 ) dyr = 0;
				if ( dyl > h ) dyl = h;
				if ( dyr > h ) dyr = h;
				
				// 8 * dyl / h is integer arithmetic: dyl 8 with h 50 gives 1, so entry 5. The left
				// trace is offset by 4 entries from the right, so the two channels differ in
				// colour at the same height.
				int cl = makeColorPalInt( graphicsContext, (int) palette, (int)( 4 + 8 * dyl / h ) % 8 );
				drawLine( graphicsContext, px, pyl, dx, dyl, 0.5f, cl) ;
	
				int cr = makeColorPalInt( graphicsContext, (int) palette, (int)( 8 * dyr / h ) % 8 );
				drawLine( graphicsContext, px, pyr, dx, dyr, 0.5f, cr) ;
				
				// Carry the end point forward so consecutive columns join into one polyline per
				// channel.
				px = dx;
				pyl = dyl;
				pyr = dyr;
	  		}
  		}
  		else {
			//waveform bars	
 			int bararc = (int) ( barw / 3 );
	  		
	  		// One bar per element, each reading only the left channel at index i * size /
	  		// elements: element 31 of 32 reads 3968.
	  		for ( int i = 0 ; i < elements ; i++ ) {
	  			int px = xoff + (int)( i * pixelsPerElem);
	  			// Bar height is 40% of h per unit of sample value, and hmid - py/2 centres the bar
	  			// on the middle line.
	  			int py = (int)( 0.4 * h * ldatadraw[ (int)( 1.f * i * size / elements) ] );
	  			
	  			int c1 = makeColorPalInt( graphicsContext, (int) palette, 1 );
	  			int c2 = makeColorPalInt( graphicsContext, (int) palette, 6 );
	  			// The gradient runs vertically, from entry 1 at the bottom to entry 6 at the top
	  			// of the view.
	  			gradientFillRoundRect ( graphicsContext, px, hmid - py/2, barw , py , bararc,
	  				px, h, c1, px, 0, c2);				
	  		}
		}
  		
  	} else if ( mode == MODE_SPECTRUM ) {

  		int hmid = (int)( h / 2. );

 		// lines
		if ( style == 0 ) {
			// Spreads half the bins across the width with double division: 0.5 * 4096 / 200 =
			// 10.24 bins per column, reaching about bin 2038.
			double dincr = 0.5 * size / w;
	
			int px = xoff-1;
			// Both traces start at 90% of the height, near the bottom, one pixel left of xoff.
			int pyl = (int)( 0.9 * h );
			int pyr = (int)( 0.9 * h );
	
	  		for ( int i = 0 ; i < w ; i++ ) {
	  			int dx = (int)( xoff + i );
	  			
	  			double lv = lfft[ (int)( i * dincr) ] ;
	  			double rv = rfft[ (int)( i * dincr) ] ;
	  			
	  			// When a column spans two or more bins, take the largest of the dincr + 1 bins it
	  			// starts at (12 for 10.24). The column then shows the loudest bin it covers rather
	  			// than whichever bin its start index hits, which in lines style is often a -200
	  			// floor entry.
	  			if ( dincr >= 2. ) {
	  				for ( int k = 0 ; k < dincr+1 ; k++ ) {
	  					double tlv = lfft[ (int)( i * dincr + k) ] ;
	  					double trv = rfft[ (int)( i * dincr + k) ] ;
	  					if ( tlv > lv ) lv = tlv;
	  					if ( trv > rv ) rv = trv;
	  				}
	  			}
	  			
				// Magnitude to y: 0 maps to the top, -60 with h 50 maps to 18, and the -200 floor
				// maps to 60, which is clamped to 0.95 * h = 47 below.
				int dyl = (int)( - 0.9 * h * lv  / 150 );
				int dyr = (int)( - 0.9 * h * rv  / 150 );
				
				if ( dyl > 0.95 * h ) dyl = (int)( 0.95* h );
				if ( dyr > 0.95 * h ) dyr = (int)( 0.95* h );
				
				int cl = makeColorPalInt( graphicsContext, (int) palette, (int)( 4 + 8 * dyl / h ) % 8 );
				drawLine( graphicsContext, px, pyl, dx, dyl, 0.5f, cl) ;
	
				int cr = makeColorPalInt( graphicsContext, (int) palette, (int)( 8 * dyr / h ) % 8 );
				drawLine( graphicsContext, px, pyr, dx, dyr, 0.5f, cr) ;
				
				px = dx;
				pyl = dyl;
				pyr = dyr;
	  		}
  		}
  		else {
	  		int bararc = (int) ( barw / 3 );
	  		
	  		for ( int i = 0 ; i < elements ; i++ ) {
	  			int px = xoff + (int)( i * pixelsPerElem);
	  			int py = 0;
	  			
	  			// Mirrored layout: with 32 elements, element 0 reads lfft[15] and element 15 reads
	  			// lfft[0], then elements 16 to 31 read rfft[0] to rfft[15]. Low bins meet in the
	  			// centre and the two channels spread outwards.
	  			if ( i < elements/2) {
	  				// Worked: magnitude -60 with h 50 gives 0.8 * 50 * -60 = -2400, then (0.8 +
	  				// 2400) / 200 ≈ 12.0, and py = (int)(25 - 12.0) = 12.
	  				py = (int)( h / 2.f - (0.8- 0.8 * h * lfft[ (int)( elements/2 - i - 1 ) ])/200 );  			
	  			} else {	
	  				py = (int)( h / 2.f - (0.8- 0.8 * h * rfft[ (int)( i - elements/2 ) ])/200 );  			
	  			}
	  			
	  			int c1 = makeColorPalInt( graphicsContext, (int) palette, 1 );
	  			int c2 = makeColorPalInt( graphicsContext, (int) palette, 6 );
	  			gradientFillRoundRect ( graphicsContext, px, hmid - py/2, barw , py , bararc,
	  				px, h, c1, px, 0, c2);
	  		}
  		}
  	} else if (mode == MODE_BOXES ) {
  		// Created on first use at w by h and kept in boxImage for later frames.
  		if ( hasImage == 0 ) {
  			boxImage = makeImage(graphicsContext, w, h);
  			hasImage = 1;
		}
  	
  		int [] pixels = boxImage.data;  		

		int c1 = makeColorPalInt( graphicsContext, (int) palette, 2 );
		int c2 = makeColorPalInt( graphicsContext, (int) palette, 2 );
		int c3 = makeColorPalInt( graphicsContext, (int) palette, 4 );
		int c4 = makeColorPalInt( graphicsContext, (int) palette, 6 );
  		
  		for ( int x = 0 ; x < w ; x++ ) {
	  		for ( int y = 0 ; y < h ; y++ ) {
	  			int idx = y * w + x;
	  		}
  		}
  		
  		
  		// Commit, then draw at the origin; t advances each frame and wraps at 1000.
  		commitImage( graphicsContext, boxImage );
  		drawImage( graphicsContext, 0 , 0, boxImage);
  		t = (t + 1) % 1000;
  	} else if (mode == MODE_FIRE ) {
  	
  		// The cast binds before the division, so scale 50 gives 5-pixel blocks; scales below 10
  		// give 0, which is raised to 1.
  		int myscale = (int) scale / 10;
  		if ( myscale < 1 ) myscale = 1;
  	
  		// The grid is the view divided by the block size: 200 by 50 at block 5 gives 40 by 10
  		// cells.
  		int scw = w / myscale;
  		int sch = h / myscale;
  	
  		// Only the width is compared: a new block size changes scw, so the old image is freed and
  		// rebuilt below.
  		if ( hasImage != 0 ) {
			// has scale changed?
			if ( scw != boxImage.w ) {
				makeFreeImage( boxImage );
				hasImage = 0;
			}	
  		}
  	
  		// The blur radius is a tenth of the grid width, 4 for 40 cells; grids under 10 cells wide
  		// give radius 0, an empty filter and no neighbour blending.
  		int rad = scw / 10;
  		int rad2 = 2 * rad;	
  		if ( hasImage == 0 ) {
  			boxImage = makeImage(graphicsContext, scw, sch);
  			hasImage = 1;
		}

  		float [] filter = makeFloat( rad2 * rad2);
  		int radLessOne = rad - 1;
  		// filterScale = 5 / rad sets the falloff: for rad 4 it is 1.25, so v = 4 / (4 + 1.25 * d²)
  		// is 1 at the centre and 4/44 ≈ 0.09 at the corner, where d² = 32.
  		float filterScale = (float) ( 5. / rad );
  		// compute coefs
  		for ( int i = 0 ; i < rad2 ; i ++ ) {
	  		for ( int j = 0 ; j < rad2 ; j ++ ) {
	  			int xp = i - rad;
	  			int yp = j - rad;
  				float dsq = xp * xp + yp * yp;
  				float v = 4.f / (4.f + filterScale * dsq);
  				// The x offset i is the column and the y offset j is the row, matching the ci
  				// index that gfx_blend computes.
  				filter[ i + j * rad2 ] = v;
  			}	
  		}	

		
		// fill image
  		int [] pixels = boxImage.data;  		
		// The seed row always uses palette 4, whatever the Palette control says.
		int firepal = 4;

		// random last row
		int lastRowOffset = ( sch - 1 ) * scw;
		// Seeds the bottom row with random entries 0 to 7 each frame; every row above comes from
		// the previous blurred frame kept in boxImage.data.
		for ( int x = 0 ; x < scw ; x ++ ) {
			int rnd = (int) ( 8 * (float) Math.random() );
			pixels[lastRowOffset + x] = makeColorPalInt( graphicsContext, firepal, rnd );
		}
		// darken
		for ( int y = 0 ; y < sch ; y ++ ) {
			int yoff = y * scw ;
			for ( int x = 0 ; x < scw ; x ++ ) {
				// m runs from 1 on the top row, where the pixel is kept, to 0.5 + 0.5/sch on the
				// bottom row. With sch 10, the seeded row keeps 55% of its colour and is mixed
				// toward opaque black.
				pixels[ yoff + x ] = gfx_mix(0xff000000, pixels[ yoff + x ], (float)(0.5 + 0.5 * (sch-y) / sch ) );
			}
		}		
		// blend 
		int [] newPixels = gfx_blend( pixels, scw, sch, rad, filter);
		
		// draw to screen  		
		for ( int x = 0 ; x < scw ; x ++ ) {
			for ( int y = 0 ; y < sch ; y ++ ) {
				// Each grid cell is painted as a myscale-sized square, so the frame reaches the
				// screen cell by cell rather than through the image.
				fillRect(graphicsContext, x * myscale, y * myscale, myscale, myscale, newPixels[ x + y * scw ] );  		
			}
		}		  		
		
		// Order matters: the old array is freed only after newPixels has been drawn, and
		// boxImage.data then points at the blurred frame that the next call seeds and blurs again.
		makeFree( pixels );
		boxImage.data = newPixels;
  		t = (t + 1) % 1000;
  	}
 
  
	}

	/**
	 * Delegates with a null context; end(ctx) never reads its argument.
	 */
	public void end(  ) {
		end(null);
  
	}

	/**
	 * Frees the eight frame buffers and the FFT tables allocated in init; bgdata and boxImage are
	 * freed only when their flags mark them as allocated.
	 */
	public void end( DspContext ctx ) {
	  		
	  	makeFree( ldata );
	  	makeFree( rdata );
	  	makeFree( ldatadraw );
	  	makeFree( rdatadraw );
	  	makeFree( ldatafft );
	  	makeFree( rdatafft );
	  	makeFree( lfft );
	  	makeFree( rfft );
	  	fft_fftend( fftdata );
	  	if ( hasBgData != 0 )
			  	makeFree( bgdata );
	  	if ( hasImage != 0 )
		  	makeFreeImage( boxImage );  	
	  
	}


  
	/**
	 * Builds five script texts line by line and hands them to the model through setData, setInit,
	 * setExec, setEnd and setDraw. Names prefixed with $ are fields and locals, and # entries such
	 * as #fft:mags or #draw:fillRect name library calls; the text is stored, not parsed, here.
	 */
	protected void addScripts( ComponentModel m ) {
		StringBuilder dataScript= new StringBuilder(); 
		dataScript.append("\n");
		dataScript.append("  ").append("\n");
		dataScript.append("  	").append("// constants").append("\n");
		dataScript.append("  	").append("int $MODE_WAVEFORM;").append("\n");
		dataScript.append("  	").append("int $MODE_SPECTRUM;").append("\n");
		dataScript.append("  	").append("int $MODE_BOXES;").append("\n");
		dataScript.append("  	").append("int $MODE_FIRE;").append("\n");
		dataScript.append("  ").append("\n");
		dataScript.append("    ").append("// data buffers").append("\n");
		dataScript.append("  	").append("float[] $ldata;").append("\n");
		dataScript.append("	").append("float[] $rdata;").append("\n");
		dataScript.append("  	").append("float[] $ldatafft;").append("\n");
		dataScript.append("	").append("float[] $rdatafft;").append("\n");
		dataScript.append("  	").append("float[] $ldatadraw;").append("\n");
		dataScript.append("	").append("float[] $rdatadraw;").append("\n");
		dataScript.append("	").append("").append("\n");
		dataScript.append("	").append("// fft buffers").append("\n");
		dataScript.append("	").append("float[] $lfft;").append("\n");
		dataScript.append("	").append("float[] $rfft;").append("\n");
		dataScript.append("	").append("").append("\n");
		dataScript.append("	").append("// counters and limits").append("\n");
		dataScript.append("	").append("int $ptr;").append("\n");
		dataScript.append("	").append("int $size;").append("\n");
		dataScript.append("	").append("int $fps;").append("\n");
		dataScript.append("	").append("").append("\n");
		dataScript.append("	").append("// fft data").append("\n");
		dataScript.append("  	").append("#fft:fftprecomp $fftdata;").append("\n");
		dataScript.append("  	").append("").append("\n");
		dataScript.append("  	").append("").append("\n");
		dataScript.append("  	").append("// previous control values for change detection").append("\n");
		dataScript.append("  	").append("int $hasData;").append("\n");
		dataScript.append("  	").append("int $hasBgData;").append("\n");
		dataScript.append("  	").append("").append("\n");
		dataScript.append("  	").append("image $boxImage;").append("\n");
		dataScript.append("  	").append("int $hasImage;").append("\n");
		dataScript.append("  	").append("").append("\n");
		dataScript.append("  	").append("// data used in \"boxes\" shader").append("\n");
		dataScript.append("  	").append("float [] $bgdata;").append("\n");
		dataScript.append("	").append("float $bgdatamx;").append("\n");
		dataScript.append("  	").append("long $t;").append("\n");
		dataScript.append("  	").append("").append("\n");
		dataScript.append("  ").append("\n");
		// The data script declares one field per line, including the FFT table reference typed as
		// #fft:fftprecomp.
		m.setData(new Script( "data", dataScript.toString()));
		 
		StringBuilder initScript= new StringBuilder(); 
		initScript.append("\n");
		initScript.append("").append("\n");
		initScript.append("  	").append("// constants").append("\n");
		initScript.append("  	").append("$MODE_WAVEFORM = 0;").append("\n");
		initScript.append("  	").append("$MODE_SPECTRUM = 1;").append("\n");
		initScript.append("  	").append("$MODE_BOXES = 2;").append("\n");
		initScript.append("  	").append("$MODE_FIRE = 3;").append("\n");
		initScript.append("").append("\n");
		initScript.append("	").append("// counters and limits").append("\n");
		initScript.append("  	").append("$fps = 10;").append("\n");
		initScript.append("  	").append("$ptr = 0;").append("\n");
		initScript.append("  	").append("int $smps = (int)( $sampleRate / $fps);").append("\n");
		initScript.append("").append("\n");
		initScript.append("  	").append("// amp, n, forward(1=forward), window(3=blackman)").append("\n");
		initScript.append("  	").append("$fftdata = #fft:fftinit( 1.0F , $smps, 1, 3);").append("\n");
		initScript.append("").append("\n");
		initScript.append("  	").append("$size = $fftdata.n;").append("\n");
		initScript.append("  	").append("").append("\n");
		initScript.append("  	").append("// buffers").append("\n");
		initScript.append("  	").append("$ldata = #makeFloat( $size );").append("\n");
		initScript.append("	").append("$rdata = #makeFloat( $size );").append("\n");
		initScript.append("  	").append("$ldatadraw = #makeFloat( $size );").append("\n");
		initScript.append("	").append("$rdatadraw = #makeFloat( $size );").append("\n");
		initScript.append("  	").append("$ldatafft = #makeFloat( $size );").append("\n");
		initScript.append("	").append("$rdatafft = #makeFloat( $size );").append("\n");
		initScript.append("  	").append("$lfft = #makeFloat( $size );").append("\n");
		initScript.append("	").append("$rfft = #makeFloat( $size );").append("\n");
		initScript.append("  	").append("").append("\n");
		initScript.append("  	").append("").append("\n");
		initScript.append("  	").append("// flags").append("\n");
		initScript.append("  	").append("$hasData = 0;").append("\n");
		initScript.append("  	").append("$hasBgData = 0;").append("\n");
		initScript.append("  	").append("$hasImage = 0;").append("\n");
		initScript.append("  	").append("$t=0;").append("\n");
		initScript.append("  	").append("").append("\n");
		initScript.append("  ").append("\n");
		// The init script sets the mode numbers, fps and ptr, derives $smps from $sampleRate,
		// builds the FFT tables and allocates each buffer at $size.
		m.setInit(new Script( "init", initScript.toString()));
		 
		StringBuilder execScript= new StringBuilder(); 
		execScript.append("\n");
		execScript.append("	").append("").append("\n");
		execScript.append("	").append("$ldata[ $ptr ] = $inl;").append("\n");
		execScript.append("	").append("$rdata[ $ptr ] = $inr;").append("\n");
		execScript.append("	").append("$ptr++;").append("\n");
		execScript.append("	").append("if ( $ptr == $size ) {").append("\n");
		execScript.append("		").append("for ( int $i = 0 ; $i < $size ; $i ++ ) {").append("\n");
		execScript.append("			").append("$ldatadraw [$i] = $ldata[$i];").append(" ").append("\n");
		execScript.append("			").append("$ldatafft [$i] = $ldata[$i];").append(" ").append("\n");
		execScript.append("			").append("$rdatadraw [$i] = $rdata[$i];").append(" ").append("\n");
		execScript.append("			").append("$rdatafft [$i] = $rdata[$i];").append(" ").append("\n");
		execScript.append("		").append("}").append("\n");
        execScript.append("		").append("if ( $style == 1 ) {").append("\n");
        execScript.append("			").append("$fftdata.amp = $scale;").append("\n");
        execScript.append("			").append("#fft:mags( $fftdata, $lfft, $ldatafft, (int) $elements/2 , (int) $sampleRate );").append("\n");
        execScript.append("			").append("#fft:mags( $fftdata, $rfft, $rdatafft, (int) $elements/2 , (int) $sampleRate );		").append("\n");
        execScript.append("		").append("} else {").append("\n");
        execScript.append("			").append("#fft:mags( $fftdata, $lfft, $ldatafft, (int) $size , (int) $sampleRate );").append("\n");
        execScript.append("			").append("#fft:mags( $fftdata, $rfft, $rdatafft, (int) $size , (int) $sampleRate );		").append("\n");
        execScript.append("		").append("}").append("\n");
        execScript.append("		").append("$ptr = 0;").append("\n");
        execScript.append("		").append("$hasData = 1;").append("\n");
        execScript.append("	").append("}").append("\n");
        execScript.append("	").append("").append("\n");
        execScript.append("	").append(" ").append("\n");
		execScript.append("  ").append("\n");
		// The exec script stores one sample per run and refreshes both spectra when a frame
		// completes.
		m.setExec(new Script( "exec", execScript.toString()));
		 
		StringBuilder endScript= new StringBuilder(); 
		endScript.append("\n");
		endScript.append("  	").append("#makeFree( $ldata );").append("\n");
		endScript.append("  	").append("#makeFree( $rdata );").append("\n");
		endScript.append("  	").append("#makeFree( $ldatadraw );").append("\n");
		endScript.append("  	").append("#makeFree( $rdatadraw );").append("\n");
		endScript.append("  	").append("#makeFree( $ldatafft );").append("\n");
		endScript.append("  	").append("#makeFree( $rdatafft );").append("\n");
		endScript.append("  	").append("#makeFree( $lfft );").append("\n");
		endScript.append("  	").append("#makeFree( $rfft );").append("\n");
		endScript.append("  	").append("#fft:fftend( $fftdata );").append("\n");
		endScript.append("  	").append("if ( $hasBgData != 0 )").append("\n");
		endScript.append("	  	").append("#makeFree( $bgdata );").append("\n");
		endScript.append("  	").append("if ( $hasImage != 0 )").append("\n");
		endScript.append("	  	").append("#makeFreeImage( $boxImage );  	").append("\n");
		endScript.append("  ").append("\n");
		// The end script frees buffers and FFT tables, with flag checks guarding $bgdata and
		// $boxImage.
		m.setEnd(new Script( "end", endScript.toString()));
		 
		StringBuilder drawScript= new StringBuilder(); 
		drawScript.append("\n");
		drawScript.append("    ").append("").append("\n");
		drawScript.append("    ").append("").append("\n");
		drawScript.append("    ").append("if ( $hasData == 0 ) return;").append("\n");
		drawScript.append("    ").append("").append("\n");
		drawScript.append("    ").append("int $bgtransp = ( (int) ( 0xff * ( 1 - $shadow ) ) ) << 24 ;").append("\n");
		drawScript.append("    ").append("").append("\n");
		drawScript.append("    ").append("int $bgfill = ( $bgtransp & 0xff000000 ) | 0x00202020;").append("\n");
		drawScript.append("    ").append("").append("\n");
		drawScript.append("    ").append("// background").append("\n");
		drawScript.append("    ").append("if ( $round > 0 ) {").append("\n");
		drawScript.append("    	").append("// rounded rect").append("\n");
		drawScript.append("    	").append("int $arc = (int) ( $round * #base:min( $w, $h) );").append("\n");
		drawScript.append("    	").append("#draw:fillRoundRect( $context, 0, 0, $w ,$h , $arc, $bgfill);").append("\n");
		drawScript.append("    ").append("} else {").append("\n");
		drawScript.append("    	").append("// plain rect").append("\n");
		drawScript.append("    	").append("#draw:fillRect( $context, 0, 0, $w ,$h , $bgfill);").append("\n");
		drawScript.append("    ").append("}").append("\n");
		drawScript.append("    ").append("").append("\n");
		drawScript.append("    ").append("float $pixelsPerElem = $w / $elements;").append("\n");
		drawScript.append("    ").append("int $barw = (int) ( $pixelsPerElem * 0.7 );").append("\n");
		drawScript.append("    ").append("int $xoff = (int) ( $pixelsPerElem * 0.15 );").append("\n");
		drawScript.append("    ").append("").append("\n");
		drawScript.append("  	").append("if ( $mode == $MODE_WAVEFORM ) {").append("\n");
		drawScript.append("").append("\n");
		drawScript.append(" 		").append("int $hmid = (int)( $h / 2. );").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("		").append("// lines").append("\n");
		drawScript.append("		").append("if ( $style == 0 ) {").append("\n");
		drawScript.append("			").append("double $dincr = $size / $w;").append("\n");
		drawScript.append("	").append("\n");
		drawScript.append("			").append("int $px = $xoff;").append("\n");
		drawScript.append("			").append("int $pyl = (int)( $h / 2.f );").append("\n");
		drawScript.append("			").append("int $pyr = (int)( $h / 2.f );").append("\n");
		drawScript.append("	").append("\n");
		drawScript.append("	  		").append("for ( int $i = 0 ; $i < $w ; $i++ ) {").append("\n");
		drawScript.append("	  			").append("int $dx = (int)( $xoff + $i );").append("\n");
		drawScript.append("				").append("int $dyl = (int)( $h / 2.f - $h / 3.f * $ldatadraw[ (int)( $i * $dincr) ] );").append("\n");
		drawScript.append("				").append("int $dyr = (int)( $h / 2.f - $h / 3.f * $rdatadraw[ (int)( $i * $dincr) ] );").append("\n");
		drawScript.append("				").append("").append("\n");
		drawScript.append("				").append("if ( $dyl < 0 ) $dyl = 0;").append("\n");
		drawScript.append("				").append("if ( $dyr < 0 ) $dyr = 0;").append("\n");
		drawScript.append("				").append("if ( $dyl > $h ) $dyl = $h;").append("\n");
		drawScript.append("				").append("if ( $dyr > $h ) $dyr = $h;").append("\n");
		drawScript.append("				").append("").append("\n");
		drawScript.append("				").append("int $cl = #draw:makeColorPalInt( $context, (int) $palette, (int)( 4 + 8 * $dyl / $h ) % 8 );").append("\n");
		drawScript.append("				").append("#draw:drawLine( $context, $px, $pyl, $dx, $dyl, 0.5f, $cl) ;").append("\n");
		drawScript.append("	").append("\n");
		drawScript.append("				").append("int $cr = #draw:makeColorPalInt( $context, (int) $palette, (int)( 8 * $dyr / $h ) % 8 );").append("\n");
		drawScript.append("				").append("#draw:drawLine( $context, $px, $pyr, $dx, $dyr, 0.5f, $cr) ;").append("\n");
		drawScript.append("				").append("").append("\n");
		drawScript.append("				").append("$px = $dx;").append("\n");
		drawScript.append("				").append("$pyl = $dyl;").append("\n");
		drawScript.append("				").append("$pyr = $dyr;").append("\n");
		drawScript.append("	  		").append("}").append("\n");
		drawScript.append("  		").append("}").append("\n");
		drawScript.append("  		").append("else {").append("\n");
		drawScript.append("			").append("//waveform bars	").append("\n");
		drawScript.append("	 		").append("int $bararc = (int) ( $barw / 3 );").append("\n");
		drawScript.append("	  		").append("").append("\n");
		drawScript.append("	  		").append("for ( int $i = 0 ; $i < $elements ; $i++ ) {").append("\n");
		drawScript.append("	  			").append("int $px = $xoff + (int)( $i * $pixelsPerElem);").append("\n");
		drawScript.append("	  			").append("int $py = (int)( 0.4 * $h * $ldatadraw[ (int)( 1.f * $i * $size / $elements) ] );").append("\n");
		drawScript.append("	  			").append("").append("\n");
		drawScript.append("	  			").append("int $c1 = #draw:makeColorPalInt( $context, (int) $palette, 1 );").append("\n");
		drawScript.append("	  			").append("int $c2 = #draw:makeColorPalInt( $context, (int) $palette, 6 );").append("\n");
		drawScript.append("	  			").append("#draw:gradientFillRoundRect ( $context, $px, $hmid - $py/2, $barw , $py , $bararc,").append("\n");
		drawScript.append("	  				").append("$px, $h, $c1, $px, 0, $c2);				").append("\n");
		drawScript.append("	  		").append("}").append("\n");
		drawScript.append("		").append("}").append("\n");
		drawScript.append("  		").append("").append("\n");
		drawScript.append("  	").append("} else if ( $mode == $MODE_SPECTRUM ) {").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("  		").append("int $hmid = (int)( $h / 2. );").append("\n");
		drawScript.append("").append("\n");
		drawScript.append(" 		").append("// lines").append("\n");
		drawScript.append("		").append("if ( $style == 0 ) {").append("\n");
		drawScript.append("			").append("double $dincr = 0.5 * $size / $w;").append("\n");
		drawScript.append("	").append("\n");
		drawScript.append("			").append("int $px = $xoff-1;").append("\n");
		drawScript.append("			").append("int $pyl = (int)( 0.9 * $h );").append("\n");
		drawScript.append("			").append("int $pyr = (int)( 0.9 * $h );").append("\n");
		drawScript.append("	").append("\n");
		drawScript.append("	  		").append("for ( int $i = 0 ; $i < $w ; $i++ ) {").append("\n");
		drawScript.append("	  			").append("int $dx = (int)( $xoff + $i );").append("\n");
		drawScript.append("	  			").append("").append("\n");
		drawScript.append("	  			").append("double $lv = $lfft[ (int)( $i * $dincr) ] ;").append("\n");
		drawScript.append("	  			").append("double $rv = $rfft[ (int)( $i * $dincr) ] ;").append("\n");
		drawScript.append("	  			").append("").append("\n");
		drawScript.append("	  			").append("if ( $dincr >= 2. ) {").append("\n");
		drawScript.append("	  				").append("for ( int $k = 0 ; $k < $dincr+1 ; $k++ ) {").append("\n");
		drawScript.append("	  					").append("double $tlv = $lfft[ (int)( $i * $dincr + $k) ] ;").append("\n");
		drawScript.append("	  					").append("double $trv = $rfft[ (int)( $i * $dincr + $k) ] ;").append("\n");
		drawScript.append("	  					").append("if ( $tlv > $lv ) $lv = $tlv;").append("\n");
		drawScript.append("	  					").append("if ( $trv > $rv ) $rv = $trv;").append("\n");
		drawScript.append("	  				").append("}").append("\n");
		drawScript.append("	  			").append("}").append("\n");
		drawScript.append("	  			").append("").append("\n");
		drawScript.append("				").append("int $dyl = (int)( - 0.9 * $h * $lv  / 150 );").append("\n");
		drawScript.append("				").append("int $dyr = (int)( - 0.9 * $h * $rv  / 150 );").append("\n");
		drawScript.append("				").append("").append("\n");
		drawScript.append("				").append("if ( $dyl > 0.95 * $h ) $dyl = (int)( 0.95* $h );").append("\n");
		drawScript.append("				").append("if ( $dyr > 0.95 * $h ) $dyr = (int)( 0.95* $h );").append("\n");
		drawScript.append("				").append("").append("\n");
		drawScript.append("				").append("int $cl = #draw:makeColorPalInt( $context, (int) $palette, (int)( 4 + 8 * $dyl / $h ) % 8 );").append("\n");
		drawScript.append("				").append("#draw:drawLine( $context, $px, $pyl, $dx, $dyl, 0.5f, $cl) ;").append("\n");
		drawScript.append("	").append("\n");
		drawScript.append("				").append("int $cr = #draw:makeColorPalInt( $context, (int) $palette, (int)( 8 * $dyr / $h ) % 8 );").append("\n");
		drawScript.append("				").append("#draw:drawLine( $context, $px, $pyr, $dx, $dyr, 0.5f, $cr) ;").append("\n");
		drawScript.append("				").append("").append("\n");
		drawScript.append("				").append("$px = $dx;").append("\n");
		drawScript.append("				").append("$pyl = $dyl;").append("\n");
		drawScript.append("				").append("$pyr = $dyr;").append("\n");
		drawScript.append("	  		").append("}").append("\n");
		drawScript.append("  		").append("} 		").append("\n");
		drawScript.append("  		").append("else {").append("\n");
		drawScript.append("	  		").append("int $bararc = (int) ( $barw / 3 );").append("\n");
		drawScript.append("	  		").append("").append("\n");
		drawScript.append("	  		").append("for ( int $i = 0 ; $i < $elements ; $i++ ) {").append("\n");
		drawScript.append("	  			").append("int $px = $xoff + (int)( $i * $pixelsPerElem);").append("\n");
		drawScript.append("	  			").append("int $py = 0;").append("\n");
		drawScript.append("	  			").append("").append("\n");
		drawScript.append("	  			").append("if ( $i < $elements/2) {").append("\n");
		drawScript.append("	  				").append("$py = (int)( $h / 2.f - (0.8- 0.8 * $h * $lfft[ (int)( $elements/2 - $i - 1 ) ])/200 );  			").append("\n");
		drawScript.append("	  			").append("} else {	").append("\n");
		drawScript.append("	  				").append("$py = (int)( $h / 2.f - (0.8- 0.8 * $h * $rfft[ (int)( $i - $elements/2 ) ])/200 );  			").append("\n");
		drawScript.append("	  			").append("}").append("\n");
		drawScript.append("	  			").append("").append("\n");
		drawScript.append("	  			").append("int $c1 = #draw:makeColorPalInt( $context, (int) $palette, 1 );").append("\n");
		drawScript.append("	  			").append("int $c2 = #draw:makeColorPalInt( $context, (int) $palette, 6 );").append("\n");
		drawScript.append("	  			").append("#draw:gradientFillRoundRect ( $context, $px, $hmid - $py/2, $barw , $py , $bararc,").append("\n");
		drawScript.append("	  				").append("$px, $h, $c1, $px, 0, $c2);").append("\n");
		drawScript.append("	  				").append("").append("\n");
		drawScript.append("	  			").append("//#draw:fillRoundRect( $context, $px, $hmid - $py/2, $barw , $py , $bararc, 0xa09932cc);").append("\n");
		drawScript.append("	  		").append("}").append("\n");
		drawScript.append("  		").append("}").append("\n");
		drawScript.append("  	").append("} else if ($mode == $MODE_BOXES ) {").append("\n");
		drawScript.append("  		").append("if ( $hasImage == 0 ) {").append("\n");
		drawScript.append("  			").append("$boxImage = #makeImage($context, $w, $h);").append("\n");
		drawScript.append("  			").append("$hasImage = 1;").append("\n");
		drawScript.append("		").append("}").append("\n");
		drawScript.append("  	").append("").append("\n");
		drawScript.append("  		").append("int [] $pixels = $boxImage.data;  		").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("		").append("int $c1 = #draw:makeColorPalInt( $context, (int) $palette, 2 );").append("\n");
		drawScript.append("		").append("int $c2 = #draw:makeColorPalInt( $context, (int) $palette, 2 );").append("\n");
		drawScript.append("		").append("int $c3 = #draw:makeColorPalInt( $context, (int) $palette, 4 );").append("\n");
		drawScript.append("		").append("int $c4 = #draw:makeColorPalInt( $context, (int) $palette, 6 );").append("\n");
		drawScript.append("  		").append("").append("\n");
		drawScript.append("  		").append("for ( int $x = 0 ; $x < $w ; $x++ ) {").append("\n");
		drawScript.append("	  		").append("for ( int $y = 0 ; $y < $h ; $y++ ) {").append("\n");
		drawScript.append("	  			").append("int $idx = $y * $w + $x;").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("	  			").append("// compute pixel").append("\n");
		drawScript.append("				").append("").append("\n");
		drawScript.append("	  		").append("}").append("\n");
		drawScript.append("  		").append("}").append("\n");
		drawScript.append("  		").append("").append("\n");
		drawScript.append("  		").append("").append("\n");
		drawScript.append("  		").append("#draw:commitImage( $context, $boxImage );").append("\n");
		drawScript.append("  		").append("#draw:drawImage( $context, 0, 0, $boxImage);").append("\n");
		drawScript.append("  		").append("$t = ($t + 1) % 1000;").append("\n");
		drawScript.append("  	").append("} else if ($mode == $MODE_FIRE ) {").append("\n");
		drawScript.append("  	").append("").append("\n");
		drawScript.append("  		").append("int $myscale = (int) $scale / 10;").append("\n");
		drawScript.append("  		").append("if ( $myscale < 1 ) $myscale = 1;").append("\n");
		drawScript.append("  	").append("").append("\n");
		drawScript.append("  		").append("int $scw = $w / $myscale;").append("\n");
		drawScript.append("  		").append("int $sch = $h / $myscale;").append("\n");
		drawScript.append("  	").append("").append("\n");
		drawScript.append("  		").append("if ( $hasImage != 0 ) {").append("\n");
		drawScript.append("			").append("// has scale changed?").append("\n");
		drawScript.append("			").append("if ( $scw != $boxImage.w ) {").append("\n");
		drawScript.append("				").append("#makeFreeImage( $boxImage );").append("\n");
		drawScript.append("				").append("$hasImage = 0;").append("\n");
		drawScript.append("			").append("}	").append("\n");
		drawScript.append("  		").append("}").append("\n");
		drawScript.append("  	").append("").append("\n");
		drawScript.append("  		").append("int $rad = $scw / 10;").append("\n");
		drawScript.append("  		").append("int $rad2 = 2 * $rad;").append("\n");
		drawScript.append("  		").append("if ( $hasImage == 0 ) {").append("\n");
		drawScript.append("  			").append("$boxImage = #makeImage($context, $scw, $sch);").append("\n");
		drawScript.append("  			").append("$hasImage = 1;").append("\n");
		drawScript.append("		").append("}").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("  		").append("float [] $filter = #makeFloat( $rad2 * $rad2);").append("\n");
		drawScript.append("  		").append("int $radLessOne = $rad - 1;").append("\n");
		drawScript.append("  		").append("float $filterScale = (float) ( 5. / $rad );").append("\n");
		drawScript.append("  		").append("// compute coefs").append("\n");
		drawScript.append("  		").append("for ( int $i = 0 ; $i < $rad2 ; $i ++ ) {").append("\n");
		drawScript.append("	  		").append("for ( int $j = 0 ; $j < $rad2 ; $j ++ ) {").append("\n");
		drawScript.append("	  			").append("int $xp = $i - $rad;").append("\n");
		drawScript.append("	  			").append("int $yp = $j - $rad;").append("\n");
		drawScript.append("  				").append("float $dsq = $xp * $xp + $yp * $yp;").append("\n");
		drawScript.append("  				").append("float $v = 4.f / (4.f + $filterScale * $dsq);").append("\n");
		drawScript.append("  				").append("$filter[ $i + $j * $rad2 ] = $v;").append("\n");
		drawScript.append("  			").append("}	").append("\n");
		drawScript.append("  		").append("}	").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("		").append("").append("\n");
		drawScript.append("		").append("// fill image").append("\n");
		drawScript.append("  		").append("int [] $pixels = $boxImage.data;  		").append("\n");
		drawScript.append("		").append("int $firepal = 4;").append("\n");
		drawScript.append("").append("\n");
		drawScript.append("		").append("// random last row").append("\n");
		drawScript.append("		").append("int $lastRowOffset = ( $sch - 1 ) * $scw;").append("\n");
		drawScript.append("		").append("for ( int $x = 0 ; $x < $scw ; $x ++ ) {").append("\n");
		drawScript.append("			").append("int $rnd = (int) ( 8 * #math:random() );").append("\n");
		drawScript.append("			").append("$pixels[$lastRowOffset + $x] = #draw:makeColorPalInt( $context, $firepal, $rnd );").append("\n");
		drawScript.append("		").append("}").append("\n");
		drawScript.append("		").append("// darken").append("\n");
		drawScript.append("		").append("for ( int $y = 0 ; $y < $sch ; $y ++ ) {").append("\n");
		drawScript.append("			").append("int $yoff = $y * $scw ;").append("\n");
		drawScript.append("			").append("for ( int $x = 0 ; $x < $scw ; $x ++ ) {").append("\n");
		drawScript.append("				").append("$pixels[ $yoff + $x ] = #gfx:mix(0xff000000, $pixels[ $yoff + $x ], (float)(0.5 + 0.5 * ($sch-$y) / $sch ) );").append("\n");
		drawScript.append("			").append("}").append("\n");
		drawScript.append("		").append("}		").append("\n");
		drawScript.append("		").append("// blend ").append("\n");
		drawScript.append("		").append("int [] $newPixels = #gfx:blend( $pixels, $scw, $sch, $rad, $filter);").append("\n");
		drawScript.append("		").append("").append("\n");
		drawScript.append("		").append("// draw to screen  		").append("\n");
		drawScript.append("		").append("for ( int $x = 0 ; $x < $scw ; $x ++ ) {").append("\n");
		drawScript.append("			").append("for ( int $y = 0 ; $y < $sch ; $y ++ ) {").append("\n");
		drawScript.append("				").append("#draw:fillRect($context, $x * $myscale, $y * $myscale, $myscale, $myscale, $newPixels[ $x + $y * $scw ] );  		").append("\n");
		drawScript.append("			").append("}").append("\n");
		drawScript.append("		").append("}		  		").append("\n");
		drawScript.append("		").append("").append("\n");
		drawScript.append("		").append("#makeFree( $pixels );").append("\n");
		drawScript.append("		").append("$boxImage.data = $newPixels;").append("\n");
		drawScript.append("//		#draw:commitImage( $context, $boxImage );").append("\n");
		drawScript.append("  		").append("$t = ($t + 1) % 1000;").append("\n");
		drawScript.append("  	").append("}").append("\n");
		drawScript.append("  	").append(" ").append("\n");
		drawScript.append("  	").append("// $hasData = 0;").append("\n");
		drawScript.append("   ").append("\n");
		drawScript.append("  ").append("\n");
		// Inside the draw script, the graphics context is named $context and its size is $w and
		// $h.
		m.setDraw(new Script( "draw", drawScript.toString()));
		 
	}

 
	// returns the smaller of two floats
	private final float base_min(float x, float y) {
		// Returns y on ties; int arguments are widened to float.
		if ( x < y ) return x;
		return y;
	}



	// creates Hamming window
	private final float[] window_hammingwindow(int size) {
		float[] win = makeFloat(size);
		for (int i = 0; i < size; i++) {
			// Uses size rather than size - 1 as the period, so entry 0 is 0.08 and the last entry
			// is slightly above it.
			win[i] = (float) window_hamming((double) i, (double) size);
		}
		return win;
	}



	// creates Blackman-Nuttall window
	private final float[] window_blackmanwindow(int size) {
		float[] win = makeFloat(size);
		for (int i = 0; i < size; i++) {
			// Symmetric form: entry 0 and the last entry are both about 0.00036, and the centre
			// entry is 1.0.
			win[i] = (float) window_blackmanNuttall((double) i, (double) size);
		}
		return win;
	}



	// calculates Blackman-Nuttall coefficient
	private final double window_blackmanNuttall(double pos, double size) {
		// With size - 1 in the denominator, the middle position gets cosines of -1, 1 and -1, so
		// the four terms sum to a0 + a1 + a2 + a3 = 1.0.
		size = size - 1;
		double TAU = 6.283185307179586;
		double a0 = 0.3635819;
		double a1 = 0.4891775;
		double a2 = 0.1365995;
		double a3 = 0.0106411;
		// Each cosine is narrowed to float before scaling, so the coefficients carry float
		// precision.
		a1 = a1 * (float) Math.cos(TAU * pos / (size));
		a2 = a2 * (float) Math.cos(2.0 * TAU * pos / (size));
		a3 = a3 * (float) Math.cos(3.0 * TAU * pos / (size));
		double win = a0 - a1 + a2 - a3;
		return win;
	}



	// mixes two ARGB pixels, m in [0,1]
	private final int gfx_mix(int a, int b, double m) {
				
		// m is clamped to [0, 1], then each channel moves from a toward b by m.
		if ( m < 0. ) m = 0.;
		if ( m > 1. ) m = 1.;
		
		int aa = 0xff & (a >> 24);
		int ra = 0xff & (a >> 16);
		int ga = 0xff & (a >> 8);
		int ba = 0xff & (a);
		int ab = 0xff & (b >> 24);
		int rb = 0xff & (b >> 16);
		int gb = 0xff & (b >> 8);
		int bb = 0xff & (b);
		
		// Each channel is a + m * (b - a), truncated toward zero: from opaque black toward red 200
		// with m 0.8 gives red 160. + binds tighter than &, so the mask applies to the sum.
		int ar = 0xff & aa + (int) (m * (ab-aa));
		int rr = 0xff & ra + (int) (m * (rb-ra));
		int gr = 0xff & ga + (int) (m * (gb-ga));
		int br = 0xff & ba + (int) (m * (bb-ba));
		
		// Repacks the four channels as ARGB; the alpha shift can make the int negative, and the
		// mask keeps it as the top byte.
		return (0xff000000 & (ar << 24)) | (0x00ff0000 & (rr << 16)) | (0x0000ff00 & (gr << 8)) | 
				(0x000000ff & br);
	}



	// blurs pixels using the given coefficients
	private final int[] gfx_blend(int[] pixels, int w, int h, int radius, float[] coefs) {
		// Returns a new w * h array and leaves pixels unchanged; the caller frees the input.
		int len = 2 * radius;
		int [] newpixels = makeInt(w * h);
		
		// process each pixel
		for ( int y = 0; y < h; y++ ) {
			for ( int x = 0; x < w; x++ ) {
				int idx = x + y*w;
				// Each pixel starts as its source mixed 80% of the way from opaque black.
				newpixels[idx] = gfx_mix(0xff000000, pixels[idx], 0.8);
				
				// blend using coefs
				for ( int dy = -radius; dy < radius; dy++ ) {
					int sy = y + dy;
					if ( sy < 0 ) continue;
					if ( sy >= h ) continue;
					int syoff = sy * w;
					for ( int dx = -radius; dx < radius; dx++ ) {
						int sx = x + dx;
						if ( sx < 0 ) continue;
						if ( sx >= w ) continue;
							
						// blend in pixel
						int ci = ( dy + radius ) * 2 * radius + dx + radius;
						// Mixing is sequential, not a weighted sum: each step moves the result
						// toward that neighbour by its coefficient. The centre coefficient of 1
						// resets the result to the source pixel, so only neighbours visited after
						// the centre shape the final value.
						newpixels[idx] = gfx_mix(newpixels[idx], pixels[syoff+sx], coefs[ci]);
					}
				}
			}
		}
		return newpixels;
	}


	/**
	 * Tables for one transform, built by fft_fftinit. amp scales the input and forward is +1 or
	 * -1. n = 2^logn, w1 to w3 hold one rotation step per butterfly stage, and window holds one
	 * weight per sample.
	 */
	class fftprecomp {
		float amp;
		int forward;
		int n;
		int logn;
		float[] w1;
		float[] w2;
		float[] w3;
		float[] window;
	}


	// creates Hanning window
	private final float[] window_hanningwindow(int size) {
		float[] win = makeFloat(size);
		for (int i = 0; i < size; i++) {
			// Periodic Hann: entry 0 is 0 and entry size/2 is 1.
			win[i] = (float) window_hanning((double) i, (double) size);
		}
		return win;
	}



	// calculates Hamming coefficient
	private final double window_hamming(double pos, double size) {
		return 0.54 - 0.46 * (float)Math
				.cos(6.28318530718 * pos/ (size));
	}



	// calculates Hanning coefficient
	private final double window_hanning(double pos, double size) {
		return 0.5 - 0.5 * (float)Math
				.cos(6.28318530718 * pos/ (size));
	}



	// reorders the sample buffers into bit-reversed order
	private final void fft_scramble(int n, float[] real, float[] imag) {
		// Bit-reverse ordering
		int j = 0;
		// j tracks the bit-reversed value of i, and each pair swaps once, when i > j. For n = 8, j
		// runs 0, 4, 2, 6, 1, 5, 3, 7, and only the pairs (1,4) and (3,6) swap.
		for (int i = 0; i < n; i++) {
			if (i > j) {
				// swap samples
				float t = real[j];
				real[j] = real[i];
				real[i] = t;
				t = imag[j];
				imag[j] = imag[i];
				imag[i] = t;
			}
			// Bit-reversed increment: clear set bits from the top down, then set the first clear
			// one.
			int m = n >> 1;
			while ((j >= m) && (m >= 2)) {
				j -= m;
				m >>= 1;
			}
			j += m;
		}
	}



	// performs the FFT butterfly passes
	private final void fft_butterflies(fftprecomp f, float[] real, float[] imag) {
		// Iterative radix-2 passes over data already in bit-reversed order. Stage k combines
		// elements half_N apart using twiddle w, which starts at 1 and is rotated once per offset.
		int N = 1;
		for (int k = 0; k < f.logn; k++) {
			int half_N = N;
			N = N << 1;
			float wt = f.forward * f.w1[k];
			float wp_re = f.w2[k];
			float wp_im = f.forward * f.w3[k];
			float w_re = 1.0F;
			float w_im = 0.0F;
			for (int offset = 0; offset < half_N; offset++) {
				for (int i = offset; i < f.n; i += N) {
					int j = i + half_N;
					float re = real[j];
					float im = imag[j];
					float temp_re = w_re * re - (w_im * im);
					float temp_im = w_im * re + w_re * im;
					real[j] = real[i] - temp_re;
					real[i] += temp_re;
					imag[j] = imag[i] - temp_im;
					imag[i] += temp_im;
				}
				wt = w_re;
				// Rotation by recurrence: with wp = (cos θ - 1, sin θ), w + w * wp equals w times
				// e^(iθ), so no sin or cos is called inside the loop.
				w_re = w_re * wp_re - w_im * wp_im + w_re;
				w_im = w_im * wp_re + wt * wp_im + w_im;
			}
		}

		// Divide the final result by n for the backward DFT
		if (f.forward == -1) {
			float nr = 1.0F / f.n;
			for (int i = 0; i < f.n; i++) {
				real[i] *= nr;
				imag[i] *= nr;
			}
		}
	}



	// calculates the log2 of an int, rounded down
	private final int fft_log2rounded(int n) {
		// Floor of log2: 4096 gives 12, 4410 gives 12 (m overshoots to 8192 and one step is taken
		// back), 1 gives 0, and 0 or less gives -1.
		int m = 1;
		int log2n = 0;
		while (m < n) {
			m *= 2;
			log2n++;
		}
		return m == n ? log2n : log2n - 1;
	}



	// performs time domain to frequency domain FFT
	private final void fft_fft(fftprecomp f, float[] real, float[] imag) {
		// Apply amplitude and window function
		for (int i = 0; i < f.n; i++) {
			// Scales and windows the input in place. The caller has to supply imag zeroed, and on
			// return real and imag hold the transform.
			real[i] = f.amp * real[i] * f.window[i];
		}

		// FFT
		fft_scramble(f.n, real, imag);
		fft_butterflies(f, real, imag);
	}



	// computes dB magnitudes of the samples into numBins bins
	private final void fft_mags(fftprecomp f, float[] mags, float[] samples, int numBins,
			int sampleRate) {
		// Recomputes the power-of-two length from f.n; n equals f.n because fft_fftinit has
		// already rounded it.
		int logN = fft_log2rounded(f.n);
		int n = 1 << logN;
		// A fresh zeroed imaginary buffer for each call, released at the end.
		float[] imag = makeFloat(n);
		for (int i = 0; i < n; i++) {
			imag[i] = 0.0F;
		}

		// Perform FFT
		fft_fft(f, samples, imag);

		// reset mags array to the floor value
		for (int i = 0; i < numBins; i++) {
			// Resetting to -200 first means a bin that no FFT line reaches reads as the floor.
			mags[i] = -200.0F;
		}

		double maxFreq = sampleRate / 2.0;
		double maxFreqOfInterest = 20000;
		double frequencyRatio = maxFreqOfInterest / maxFreq;

		// create mags
		double maxn = frequencyRatio * n / 2.0F;
		for (int i = 0; i < maxn; i++) {
			int bin = (int) (i * numBins / maxn);
			if (bin >= numBins) {
				break;
			}
			// Below a 40 kHz sample rate, maxn exceeds n/2 (22050 Hz gives about 3715), and this
			// check stops the loop before it reads past n.
			if ( i>= n ) break;
			// The magnitude is divided by n and taken as 20 times its natural log; a zero
			// magnitude gives negative infinity, which never beats the -200 floor.
			double val = 20.0F * (float) Math
					.log((float) Math.sqrt(samples[i] * samples[i] + imag[i] * imag[i]) / n);

			// Keeps the loudest line in each bin.
			if (val > mags[bin]) {
				mags[bin] = (float) val;
			}
		}
		makeFree(imag);
	}



	// creates the precomputed FFT data
	private final fftprecomp fft_fftinit(float amp, int n, int forward, int windowFunc) {
		// Rounds n down to a power of two, so 4410 becomes 4096, and precomputes the rotation
		// values for each stage.
		fftprecomp ret = new fftprecomp();
		ret.amp = amp;
		ret.forward = forward;
		ret.logn = fft_log2rounded(n);
		ret.n = 1 << ret.logn;
		ret.w1 = makeFloat(ret.logn);
		ret.w2 = makeFloat(ret.logn);
		ret.w3 = makeFloat(ret.logn);

		int N = 1;
		for (int k = 0; k < ret.logn; k++) {
			N = N << 1;
			// Stage k works on blocks of N = 2^(k+1) with angle -2π/N. w1 = sin(angle/2), w2 = -2
			// * w1² = cos(angle) - 1 and w3 = sin(angle) feed the recurrence in fft_butterflies.
			double angle = -6.2831854820251465D / N;
			ret.w1[k] = (float) Math.sin(0.5D * angle);
			ret.w2[k] = -2.0F * ret.w1[k] * ret.w1[k];
			ret.w3[k] = (float) Math.sin(angle);
		}

		// create window
		if (windowFunc == 0) {
			// no window
			ret.window = makeFloat(ret.n);
			// windowFunc 0 gives all ones; values other than 0 to 3 leave window null.
			for (int i = 0; i < ret.n; i++) {
				ret.window[i] = 1.0F;
			}
		} else if (windowFunc == 1) {
			// Hanning
			ret.window = window_hanningwindow(ret.n);
		} else if (windowFunc == 2) {
			// Hamming
			ret.window = window_hammingwindow(ret.n);
		} else if (windowFunc == 3) {
			// Blackman
			ret.window = window_blackmanwindow(ret.n);
		}
		return ret;
	}


	/**
	 * Frees the three rotation tables, the window and then the table object itself.
	 */
	private final void fft_fftend(fftprecomp fftdata) {
		makeFree(fftdata.w1);
		makeFree(fftdata.w2);
		makeFree(fftdata.w3);
		makeFree(fftdata.window);
		makeFree(fftdata);
	}


}
