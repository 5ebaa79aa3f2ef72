/**
 * Exports and opens the scripted components package, and passes on cosmic.dsp to its readers.
 */
module cosmic.dsp.scripted {
	requires transitive cosmic.dsp;
	exports dsp.graph.components.scripted;
	opens dsp.graph.components.scripted;
}
