/*
 * Immutable pair of a name and its text, both fixed at construction and returned unchanged.
 */
package dsp.script;

/**
 * A named piece of script text, one section of a component's script form.
 */
public class Script {

    private final String name;
    private final String text;

    public Script(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
