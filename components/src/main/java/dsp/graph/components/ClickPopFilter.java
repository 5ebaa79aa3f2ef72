/*
 * Suppresses clicks and pops by sending the input through a 256-sample ring buffer and muting the
 * delayed copy when a jump appears. Each execute call writes the new sample and compares it with
 * the one Win steps earlier against Sens. On a jump it fades the output, delayed by Supress
 * samples, to silence along a bell-shaped table, then raises the gain again at a linear rate set
 * by Release. init must run first, since it allocates the buffer and the table.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;

public class ClickPopFilter extends Component {
	static final String typeName = "ClickPopFilter";

	InputPort in;
	OutputPort out;
	ControlPort senseWindow;
	ControlPort sense;
	ControlPort release;
	ControlPort suppressWindow;

	public ClickPopFilter(String assignedName) {
		super(typeName, assignedName);

		in = defineInputPort("In");
		out = defineOutputPort("Out");

		senseWindow = defineControlPort("Win");
		sense = defineControlPort("Sens");
		release = defineControlPort("Release");
		suppressWindow = defineControlPort("Supress");

		sense.setMinimumValue(0.1f);
		sense.setMaximumValue(0.9f);
		sense.setDefaultValue(0.5f);

		senseWindow.setMinimumValue(1f);
		senseWindow.setMaximumValue(8f);
		senseWindow.setDefaultValue(2f);

		suppressWindow.setMinimumValue(16f);
		suppressWindow.setMaximumValue(256f);
		suppressWindow.setDefaultValue(200f);

		release.setMinimumValue(1.0f / 1000.0f); // 1 ms
		release.setDefaultValue(0.2f);
		release.setMaximumValue(10); // 10 sec

	}

	/**
	 * Current output gain: it drops to 0 at the end of a fade, then rises by damp each sample and
	 * never goes above maxamp.
	 */
	float amp = 0.99f;
	/**
	 * Gain step per sample, the reciprocal of Release in samples; e.g. 0.2 s at 44100 Hz gives
	 * 1/8820, so the climb from 0 to 0.99 takes about 8730 samples.
	 */
	float damp = 1f / 100f;
	float buffer[];
	int writePos; // where to write in buffer
	float sampleRate;

	boolean sensed = false;
	/**
	 * Samples since the jump was detected; it indexes witch during the fade.
	 */
	int Tsensed = 0;

	float prevSupp = 0f;
	float prevRel = 0f;

	/**
	 * Fade table from witchOfAgnesi; only its first, rising half, indices below Supress, is read.
	 */
	float [] witch = null;
	
	static final float maxamp = 0.99f;
	
	public void init(DspContext ctx)
	{
		buffer = new float[256];
		sampleRate = (float) ctx.getSampleRate();
		writePos = 0;
		amp = maxamp;
		Tsensed = 0;
		prevSupp = suppressWindow.getValue();
		prevRel = release.getValue();
		damp = 1f / ( release.getValue() * sampleRate);
		witch = witchOfAgnesi( (int) prevSupp ) ;
	}
	
	@Override
	public void execute() {
		float v = in.getValue();
		int senseLen = (int)senseWindow.getValue();
		
		if ( release.getValue() != prevRel ) {
			damp = 1f / ( release.getValue() * sampleRate);
			prevRel = release.getValue();
		}
		// recalculate witch if suppressWindow changed
		if ( suppressWindow.getValue() != prevSupp ) {
			witch = witchOfAgnesi( (int)suppressWindow.getValue() ); 
			prevSupp = suppressWindow.getValue();
		}
		
		buffer[writePos] = v;
		
		int idx = writePos - senseLen;
		if ( idx < 0 )
			idx += buffer.length;
		
		float pv = buffer[idx];
		
		if ( !sensed ) {
			// While a fade or recovery is in progress, new jumps are ignored until amp is back at
			// maxamp.
			if ( Math.abs( pv - v) > sense.getValue() ) {
				System.out.println("Detect: pv="+pv+",v="+v+",abs="+Math.abs(pv-v)+",sense="+sense.getValue());
				sensed = true;
				Tsensed = 0;
			}
		}
		
	int avlen = (int)suppressWindow.getValue();
	// delayed sample at avlen distance from writePos
		int aidx = writePos - avlen;
		if ( aidx < 0 ) 
			aidx += buffer.length;
		float av = buffer[aidx];
		if ( sensed ) { 	
			// For large windows the gain falls from about 0.86*amp at the first step, where the
			// table value is near 4/29, to 0 where the table reaches 1.
			if ( Tsensed < avlen ) {
				out.setValue( amp * (1f - witch[Tsensed] ) * av );
				++Tsensed ;
			} else if ( Tsensed == avlen ) {
				amp = 0f;
				out.setValue(amp * av);
				++Tsensed ;
			} else {
				amp += damp; 					
				if ( amp >= maxamp ) {
					amp = maxamp;
					sensed = false;
				}
				out.setValue(amp * av);
			}
		} else {
			if ( amp < maxamp ) 
				amp += damp;
			out.setValue (amp * av);
		}
		writePos = (writePos + 1) % buffer.length;
		
	}
	
	
	/**
	 * Returns 2*halfLen values of 4/(4+x^2) for x spaced 5/halfLen apart, mirrored so the two
	 * middle entries are 1 and the values fall toward both ends.
	 */
	public static final float [] witchOfAgnesi(int halfLen)
	{
		int len = 2*halfLen ;
		float [] f = new float[len];
		float coef = 5f / halfLen; 
		for( int i = 0 ; i < halfLen ; ++i) {
			float x = coef * i ;
			  float   f1 = 4f / (4f + (x*x) ) ;			  
			f[halfLen-i-1] = f1; 
			f[halfLen+i] = f1; 
		}
		return f;
	}
}
