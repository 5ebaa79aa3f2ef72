/*
 * Builds a fixed graph by joining named output ports to input ports, then drives it. Every
 * component is initialised with one shared DspContext, executed once per frame in list order, and
 * then ended. The list places each component after the ones feeding it, so within a frame values
 * move from source through the filters and mute to the sink.
 */
package example;

import dsp.DspContext;
import dsp.graph.Component;
import dsp.graph.InputPort;
import dsp.graph.Junction;
import dsp.graph.components.FileSink;
import dsp.graph.components.FileSource;
import dsp.graph.components.LowPassFilter;
import dsp.graph.components.scripted.PowerOnMuteScriptedComponent;

import java.io.File;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Does the host's part for a small graph: a WAV file is read by FileSource, each channel passes
 * through a low-pass filter, a power-on mute keeps the first 100 ms silent and fades in, and
 * FileSink writes the result to a second WAV file.
 *
 * <pre>FilterWav in.wav out.wav</pre>
 */
public class FilterWav {

    public static void main(String[] args) throws Exception {
        // With the wrong number of arguments, the program prints the usage line and exits with
        // status 2.
        if (args.length != 2) {
            System.err.println("usage: FilterWav in.wav out.wav");
            System.exit(2);
        }
        File in = new File(args[0]);
        File out = new File(args[1]);
        // Only the header is read here, for the sample rate and the frame count.
        AudioFileFormat format = AudioSystem.getAudioFileFormat(in);
        DspContext ctx = new DspContext(format.getFormat().getSampleRate(), 2);

        FileSource source = new FileSource("source");
        LowPassFilter left = new LowPassFilter("left");
        LowPassFilter right = new LowPassFilter("right");
        PowerOnMuteScriptedComponent mute = new PowerOnMuteScriptedComponent("mute");
        FileSink sink = new FileSink("sink");
        source.setFile(in, ctx.getSampleRate());
        sink.setFile(out);
        connect(source, FileSource.LEFT, left, LowPassFilter.INPUT_SIGNAL);
        connect(source, FileSource.RIGHT, right, LowPassFilter.INPUT_SIGNAL);
        // The mute's ports are looked up by these exact strings, so they must match its port
        // names.
        connect(left, LowPassFilter.OUTPUT_SIGNAL, mute, "L-In");
        connect(right, LowPassFilter.OUTPUT_SIGNAL, mute, "R-In");
        connect(mute, "L-Out", sink, FileSink.LEFT);
        connect(mute, "R-Out", sink, FileSink.RIGHT);

        List<Component> graph = List.of(source, left, right, mute, sink);
        for (Component c : graph) {
            c.init(ctx);
        }
        // If the file does not state its length, getFrameLength returns AudioSystem.NOT_SPECIFIED,
        // which is -1, and the loop runs no frames.
        int frames = format.getFrameLength();
        for (int i = 0; i < frames; i++) {
            for (Component c : graph) {
                c.execute();
            }
        }
        for (Component c : graph) {
            c.end(ctx);
        }
        System.out.println("Filtered " + frames + " frames of " + in + " into " + out);
    }

    static void connect(Component from, String output, Component to, String input) {
        // The result of getPort is cast to InputPort, so input must name an input port of to.
        Junction.connect(from.getOutputPort(output), (InputPort) to.getPort(input));
    }
}
