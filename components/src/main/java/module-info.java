/**
 * Exports and opens the component package, and passes the core dsp module on to dependents.
 */
module cosmic.dsp.components {

    requires transitive cosmic.dsp;
    requires java.desktop;

    exports dsp.graph.components;
    opens dsp.graph.components;
}
