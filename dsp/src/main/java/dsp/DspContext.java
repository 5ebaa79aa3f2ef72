/*
 * Holds what every component gets in init and end: a fixed sample rate, the number of output
 * channels, and a resource context created with the context. promptForFile asks on the console for
 * a file path: it prints the message and the sorted extensions, then reads a single line from
 * standard input, and an empty line or the end of input means no file.
 */
package dsp;

import dsp.res.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.TreeSet;

/**
 * What a host hands its components in init and end: the sample rate, the number of output
 * channels, the resource context, and the console for asking a user for files.
 */
public class DspContext {

    private final double sampleRate;
    private final int numberOfOutputChannels;
    /**
     * Each context creates its own ResourceContext, so two contexts do not share resources.
     */
    private final ResourceContext resourceContext = new ResourceContext();

    public DspContext(double sampleRate, int numberOfOutputChannels) {
        this.sampleRate = sampleRate;
        this.numberOfOutputChannels = numberOfOutputChannels;
    }

    /** Samples per second of every signal in the graph. */
    public double getSampleRate() {
        return sampleRate;
    }

    public int getNumberOfOutputChannels() {
        return numberOfOutputChannels;
    }

    public ResourceContext getResourceContext() {
        return resourceContext;
    }

    /**
     * Asks on the console for a file: prints the message and the extensions, then reads one line
     * from standard input. Returns that file, or null on an empty line or at the end of input.
     */
    public File promptForFile(boolean save, String message, Set<String> extensions) {
        // The TreeSet sorts the extensions, so they print in the same order whatever kind of set
        // the caller passes.
        System.out.println(message + (save ? " (to write" : " (to read") + "; extensions: "
                + String.join(", ", new TreeSet<>(extensions)) + ")");
        System.out.print("> ");
        // The flush makes the "> " prompt appear before the blocking read, since print writes no
        // line break.
        System.out.flush();
        String line = readLine(System.in);
        if (line == null || line.isBlank()) {
            return null;
        }
        // strip also removes a trailing '\r', which readLine keeps when lines end in "\r\n".
        return new File(line.strip());
    }

    /** Reads up to the end of a line byte by byte, so nothing after it is taken from the stream. */
    private static String readLine(InputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            int b;
            // Reading stops at '\n' or at the end of the stream; the '\n' itself is read but is
            // not kept.
            while ((b = in.read()) != -1 && b != '\n') {
                bytes.write(b);
            }
            // Only end of input with nothing read gives null; a last line without a line break is
            // still returned.
            if (b == -1 && bytes.size() == 0) {
                return null;
            }
        } catch (IOException e) {
            // A read failure is treated like end of input, so promptForFile returns null.
            return null;
        }
        return bytes.toString(Charset.defaultCharset());
    }
}
