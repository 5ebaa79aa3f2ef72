/**
 * The core of the DSP library: the component graph, its ports, the context a host runs it in, and
 * the utilities the components share.
 */
module cosmic.dsp {
    // Transitive, so modules that read this one also read java.desktop, whose AWT types the
    // graphics helpers use.
    requires transitive java.desktop;
    requires java.logging;
    // Provides javax.tools, which is used to compile scripts at run time.
    requires java.compiler;

    exports dsp;
    exports dsp.audio;
    exports dsp.func;
    exports dsp.graph;
    exports dsp.lib;
    exports dsp.math;
    exports dsp.midi;
    exports dsp.res;
    exports dsp.runtime;
    exports dsp.script;
    exports dsp.script.java;
    exports dsp.util;
}
