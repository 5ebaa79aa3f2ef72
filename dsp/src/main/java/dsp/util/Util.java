/*
 * Holds shared string helpers; cify turns display names into the identifiers used by generated
 * script code.
 */
package dsp.util;

import java.util.Locale;

public final class Util {

    private Util() {
    }

    /**
     * Turns a port name into a script identifier: lower case, with every character outside
     * [a-z0-9] replaced by an underscore ("MIDI in" gives "midi_in", "A+B" gives "a_b").
     */
    public static String cify(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "_");
    }
}
