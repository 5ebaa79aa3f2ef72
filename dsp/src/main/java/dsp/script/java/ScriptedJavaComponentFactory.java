/*
 * Parses a component script into declarations and named sections, emits the Java source of a
 * ScriptedComponentBase subclass, and hands that source to JavaSourceCompiler. In toJava, a first
 * pass collects the component type, the viewport, the port declarations with their settings, and
 * the section text. A second pass writes fields and a constructor built from the declarations,
 * then init, execute, draw and end methods. Each of those methods copies the port values into
 * locals, runs the translated section text, and writes results back where needed. translate
 * rewrites # tokens and records each library function used, and those functions are appended as
 * private methods at the end.
 */
package dsp.script.java;

import dsp.func.Function;
import dsp.func.FunctionManager;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.lib.LibraryItem;
import dsp.script.Script;
import dsp.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns component scripts into Java subclasses of {@link ScriptedComponentBase}, compiled in
 * memory.
 *
 * <p>A script starts with its declarations, one per line: "component type name", then one
 * "input name", "control name" or "output name" per port, in port order, each followed by
 * indented lines "description text", and for controls "minimum v", "maximum v", "default v",
 * "value v", "display MODE", "preferred MODE", "steps n" and "states a|b|c"; optionally
 * "viewport w h". Then come the sections, each from a line "%%data", "%%init", "%%exec", "%%draw"
 * or "%%end" to the next. In the sections, every port is a float variable $name (the port name
 * through {@link Util#cify}); $sampleRate is the context's rate; in draw, $context, $w and $h are
 * the graphics context and its size. #math:f is java.lang.Math.f, #makeFloat, #makeInt,
 * #makeFree, #makeImage and #makeFreeImage, #attr:x and #draw:x are the helpers of
 * ScriptedComponentBase, and #tribe:name calls a function of the function library. Outputs and
 * the controls not in PORT mode are written back after init and exec.
 */
public final class ScriptedJavaComponentFactory {

    private static final ScriptedJavaComponentFactory INSTANCE = new ScriptedJavaComponentFactory();
    /**
     * Only these names may follow %%; their order is not enforced, and a name may appear more than
     * once.
     */
    private static final String[] SECTIONS = {"data", "init", "exec", "draw", "end"};
    /**
     * Group 1 is the word after #, and group 2 is the optional word after a colon; every #
     * followed by a word character matches, even inside the script's strings or comments.
     */
    private static final Pattern TOKEN = Pattern.compile("#(\\w+)(?::(\\w+))?");

    private ScriptedJavaComponentFactory() {
    }

    public static ScriptedJavaComponentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Compiles the script into a component class.
     *
     * @param parent the loader the component's classes come from; null for cosmic.dsp's own
     * @param scriptFile where the script came from, for the messages
     * @param script the script, named after the component
     * @throws ParseException when the script is malformed, calls an unknown function, or its Java
     *         does not compile
     */
    public LibraryItem defineComponent(ClassLoader parent, String scriptFile, Script script) throws ParseException {
        // Script names become Java identifiers through cify, so "Low Pass" gives
        // Scripted_low_pass; names that cify alike give the same class name.
        String className = "Scripted_" + Util.cify(script.getName());
        try {
            Class<?> c = JavaSourceCompiler.compile(className, toJava(className, script.getText()), parent);
            return new LibraryItem(script.getName(), c.asSubclass(Component.class));
        } catch (ParseException e) {
            // Adds the file name and keeps the offset. The offset is a script line for declaration
            // errors, 0 for setting errors, a character offset within a section for token errors,
            // and a line of the generated Java for compile errors.
            throw new ParseException(scriptFile + ": " + e.getMessage(), e.getErrorOffset());
        }
    }

    /** A port declaration and its settings. */
    private static final class PortDecl {
        /**
         * One of input, output or control, as written in the script.
         */
        final String kind;
        final String name;
        /**
         * Keeps settings in the order they first appeared, so the setters run in script order; a
         * repeated setting replaces the earlier value but keeps its position.
         */
        final Map<String, String> settings = new LinkedHashMap<>();

        PortDecl(String kind, String name) {
            this.kind = kind;
            this.name = name;
        }

        /**
         * The field that holds the port in the generated class; local() gives the matching float
         * variable that the sections use.
         */
        String field() {
            return "port_" + Util.cify(name);
        }

        String local() {
            return "$" + Util.cify(name);
        }
    }

    static String toJava(String className, String text) throws ParseException {
        // Accepts both LF and CRLF endings, and the -1 keeps trailing empty lines.
        String[] lines = text.split("\r?\n", -1);
        String type = null;
        String viewport = null;
        List<PortDecl> ports = new ArrayList<>();
        Map<String, StringBuilder> sections = new LinkedHashMap<>();
        StringBuilder section = null;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            // Once a section has started, every later line belongs to some section, so all
            // declarations must come before the first %% line.
            if (line.startsWith("%%")) {
                String name = line.substring(2).trim();
                if (!List.of(SECTIONS).contains(name)) {
                    throw new ParseException("Line " + (n + 1) + ": unknown section " + name, n + 1);
                }
                // A repeated header appends to the same builder, so the two parts of that section
                // run one after the other.
                section = sections.computeIfAbsent(name, k -> new StringBuilder());
            } else if (section != null) {
                // Blank lines are kept inside sections.
                section.append(line).append('\n');
            } else if (!line.isBlank()) {
                // Splits at the first run of whitespace: "input MIDI in" gives kind input and name
                // "MIDI in", and a bare keyword gets an empty value.
                String[] kv = line.trim().split("\\s+", 2);
                String value = kv.length > 1 ? kv[1] : "";
                // Indentation alone marks a line as a setting of the most recently declared port.
                if (Character.isWhitespace(line.charAt(0))) {
                    if (ports.isEmpty()) {
                        throw new ParseException("Line " + (n + 1) + ": a port setting before any port", n + 1);
                    }
                    ports.get(ports.size() - 1).settings.put(kv[0], value);
                } else if (kv[0].equals("component")) {
                    // A later component line replaces an earlier one.
                    type = value;
                } else if (kv[0].equals("viewport")) {
                    // Passed verbatim as the arguments of defineViewport, so "200 80" becomes
                    // "200, 80"; a wrong count or a non-number surfaces only when the Java is
                    // compiled.
                    viewport = value.replaceAll("\\s+", ", ");
                } else if (List.of("input", "output", "control").contains(kv[0])) {
                    ports.add(new PortDecl(kv[0], value));
                } else {
                    throw new ParseException("Line " + (n + 1) + ": unknown declaration " + kv[0], n + 1);
                }
            }
        }
        if (type == null) {
            throw new ParseException("The script declares no component type", 0);
        }

        // Shared by all translate calls, so each library function is emitted once, whichever
        // sections use it.
        Map<String, Function> functions = new LinkedHashMap<>();
        StringBuilder java = new StringBuilder();
        // These imports let section text use the runtime and graph types without qualifying them.
        java.append("import dsp.DspContext;\nimport dsp.graph.*;\nimport dsp.res.Resource;\nimport dsp.runtime.*;\nimport dsp.util.Logger;\n\n");
        java.append("public class ").append(className).append(" extends dsp.script.java.ScriptedComponentBase {\n");
        // Set in init from the context and visible to every section as $sampleRate.
        java.append("    private float $sampleRate;\n");
        for (PortDecl p : ports) {
            java.append("    private final ").append(portClass(p)).append(' ').append(p.field()).append(";\n");
        }
        // The data section is pasted at class-body level, so it holds field and method
        // declarations that all the other sections share.
        java.append(translate(section(sections, "data"), functions)).append('\n');

        java.append("    public ").append(className).append("(String name) {\n");
        // The declared component type becomes the first argument of the base constructor; the
        // instance name comes from the caller.
        java.append("        super(").append(literal(type)).append(", name);\n");
        for (PortDecl p : ports) {
            java.append(constructor(p));
        }
        if (viewport != null) {
            // Runs after the ports are defined; without a viewport line the base keeps 100 × 50.
            java.append("        defineViewport(").append(viewport).append(");\n");
        }
        java.append("    }\n\n");

        java.append("    public void init(DspContext ctx) {\n");
        // Each resource is transformed before the script's init runs; a failure is logged and the
        // remaining resources are still transformed.
        java.append("        for (Resource r : resources) {\n");
        java.append("            try { ctx.getResourceContext().transform(r); } catch (Exception e) { Logger.log(e); }\n");
        java.append("        }\n");
        java.append("        $sampleRate = (float) ctx.getSampleRate();\n");
        // Every method declares the port locals again from the ports, so a value assigned to $x in
        // one section reaches another only through a port or a data field.
        java.append(reads(ports)).append(translate(section(sections, "init"), functions)).append(writes(ports)).append("    }\n\n");
        java.append("    public void execute() {\n").append(reads(ports))
                .append(translate(section(sections, "exec"), functions)).append(writes(ports)).append("    }\n\n");
        // draw reads graphicsContext for $w and $h, so the host must set the context first; draw
        // and end write no ports back.
        java.append("    public void draw() {\n        gcontext $context = graphicsContext;\n        int $w = $context.w;\n        int $h = $context.h;\n")
                .append(reads(ports)).append(translate(section(sections, "draw"), functions)).append("    }\n\n");
        java.append("    public void end(DspContext ctx) {\n").append(reads(ports))
                .append(translate(section(sections, "end"), functions)).append("    }\n\n");
        for (Map.Entry<String, Function> f : functions.entrySet()) {
            // Each function is emitted under its key, such as tribe_name, which is the name
            // translate put into the calls.
            java.append(f.getValue().toJavaMethod("private", f.getKey())).append('\n');
        }
        return java.append("}\n").toString();
    }

    private static String section(Map<String, StringBuilder> sections, String name) {
        StringBuilder s = sections.get(name);
        return s == null ? "" : s.toString();
    }

    private static String portClass(PortDecl p) {
        // Any kind other than input or output is a control; toJava admits only these three.
        return p.kind.equals("input") ? "InputPort" : p.kind.equals("output") ? "OutputPort" : "ControlPort";
    }

    private static String constructor(PortDecl p) throws ParseException {
        String define = p.kind.equals("input") ? "defineInputPort" : p.kind.equals("output") ? "defineOutputPort" : "defineControlPort";
        // The port is defined under its script name as a string literal, while the field uses the
        // cified form.
        StringBuilder java = new StringBuilder("        ").append(p.field()).append(" = ").append(define)
                .append('(').append(literal(p.name)).append(");\n");
        for (Map.Entry<String, String> s : p.settings.entrySet()) {
            String v = s.getValue();
            String call;
            // Unknown keys are rejected before the kind check, so a misspelled setting on an input
            // reports the key rather than the kind.
            switch (s.getKey()) {
                case "description": call = "setDescription(" + literal(v) + ")"; break;
                // The value is parsed, then printed back through Float.toString, so "1e3" is
                // emitted as setMinimumValue(1000.0f).
                case "minimum": call = "setMinimumValue(" + number(v) + "f)"; break;
                case "maximum": call = "setMaximumValue(" + number(v) + "f)"; break;
                case "default": call = "setDefaultValue(" + number(v) + "f)"; break;
                case "value": call = "setValue(" + number(v) + "f)"; break;
                case "display": call = "setDisplayMode(ControlPort.DisplayMode." + mode(v) + ")"; break;
                case "preferred": call = "setPreferredDisplayMode(ControlPort.DisplayMode." + mode(v) + ")"; break;
                // Truncates toward zero, so "4.7" gives setSteps(4).
                case "steps": call = "setSteps(" + (int) number(v) + ")"; break;
                // "Off|On" becomes setStateNames(makeArrayList("Off", "On")).
                case "states": call = "setStateNames(makeArrayList(" + states(v) + "))"; break;
                default: throw new ParseException("Port " + p.name + ": unknown setting " + s.getKey(), 0);
            }
            // Inputs and outputs accept only a description.
            if (!p.kind.equals("control") && !s.getKey().equals("description")) {
                throw new ParseException("Port " + p.name + ": only controls have " + s.getKey(), 0);
            }
            java.append("        ").append(p.field()).append('.').append(call).append(";\n");
        }
        return java.toString();
    }

    /**
     * Every generated method starts by reading each port's value into a float local.
     */
    private static String reads(List<PortDecl> ports) {
        StringBuilder java = new StringBuilder();
        for (PortDecl p : ports) {
            java.append("        float ").append(p.local()).append(" = ").append(p.field()).append(".getValue();\n");
        }
        return java.toString();
    }

    private static String writes(List<PortDecl> ports) {
        StringBuilder java = new StringBuilder();
        for (PortDecl p : ports) {
            if (p.kind.equals("output")) {
                java.append("        ").append(p.field()).append(".setValue(").append(p.local()).append(");\n");
            } else if (p.kind.equals("control")) {
                // The value is not written back while the control is in PORT mode; otherwise the
                // script's final $x after init or exec becomes the control's value.
                java.append("        if (").append(p.field()).append(".getDisplayMode() != ControlPort.DisplayMode.PORT) ")
                        .append(p.field()).append(".setValue(").append(p.local()).append(");\n");
            }
        }
        return java.toString();
    }

    /** Replaces the script's # tokens by Java, and collects the library functions it calls. */
    private static String translate(String text, Map<String, Function> functions) throws ParseException {
        Matcher m = TOKEN.matcher(text);
        StringBuilder java = new StringBuilder();
        while (m.find()) {
            String first = m.group(1);
            String second = m.group(2);
            String replacement;
            if (second == null) {
                // A bare token must name one of the allocation helpers and is kept as the plain
                // method name, so #makeFloat(8) becomes makeFloat(8).
                if (!List.of("makeFloat", "makeInt", "makeFree", "makeImage", "makeFreeImage").contains(first)) {
                    throw new ParseException("Unknown script token #" + first, m.start());
                }
                replacement = first;
            } else if (first.equals("math")) {
                // #math:sin(x) becomes Math.sin(x).
                replacement = "Math." + second;
            } else if (first.equals("attr")) {
                // #attr:int("n") becomes readAttr_int("n"); a type with no such helper fails only
                // when the Java is compiled.
                replacement = "readAttr_" + second;
            } else if (first.equals("draw")) {
                // #draw:fillRect(...) becomes a plain call to the inherited helper of that name.
                replacement = second;
            } else {
                try {
                    // Any other prefix names a library function, and a NoSuchElementException from
                    // the lookup is turned into an unknown-function error.
                    functions.put(first + "_" + second, FunctionManager.getFunction(first, second));
                } catch (NoSuchElementException e) {
                    // The offset is the token's character position within the section text, not a
                    // line number.
                    throw new ParseException("Unknown function #" + first + ":" + second, m.start());
                }
                replacement = first + "_" + second;
            }
            // quoteReplacement stops a dollar sign or backslash in the replacement from being read
            // as a group reference; text between tokens is copied unchanged.
            m.appendReplacement(java, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(java);
        return java.toString();
    }

    private static String literal(String s) {
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again: a"b gives "a\"b".
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static float number(String v) throws ParseException {
        try {
            return Float.parseFloat(v);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a number: " + v, 0);
        }
    }

    private static String mode(String v) throws ParseException {
        try {
            // valueOf checks the name, which must match a constant exactly, case included.
            return ControlPort.DisplayMode.valueOf(v).name();
        } catch (IllegalArgumentException e) {
            throw new ParseException("Not a display mode: " + v, 0);
        }
    }

    private static String states(String v) {
        StringBuilder java = new StringBuilder();
        // Splits on a literal bar and emits each state as a quoted argument, separated by commas.
        for (String s : v.split("\\|")) {
            java.append(java.length() == 0 ? "" : ", ").append(literal(s));
        }
        return java.toString();
    }
}
