/*
 * Loads the function library from the resource functions.lib the first time it is needed and keeps
 * it, keyed "tribe:name" in file order. getFunction looks up a single function and getTribe
 * collects a tribe's functions in order. parse is a simple line scanner: a header line starts each
 * function, the lines before "body" give its return type and parameters, and every line up to the
 * next header belongs to its body.
 */
package dsp.func;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The function library, read once from functions.lib beside this class. Each function there
 * starts with a line "%%function tribe name", then "returns type" and one
 * "param type name | doc" line per parameter, then "body" and the Java lines of its body.
 */
public final class FunctionManager {

    /**
     * Null until the first lookup; it is only set inside the synchronized library method.
     */
    private static Map<String, Function> library;

    private FunctionManager() {
    }

    /** @throws NoSuchElementException when the library has no such function */
    public static Function getFunction(String tribe, String name) {
        // Functions are stored under "tribe:name", the same key that parse builds.
        Function f = library().get(tribe + ":" + name);
        if (f == null) {
            throw new NoSuchElementException("No function " + tribe + ":" + name + " in the function library");
        }
        return f;
    }

    /** The functions of a tribe, in library order. */
    public static List<Function> getTribe(String tribe) {
        // Scans the whole library, so the tribe keeps library order; an unknown tribe gives an
        // empty list.
        List<Function> functions = new ArrayList<>();
        for (Function f : library().values()) {
            if (f.getTribe().equals(tribe)) {
                functions.add(f);
            }
        }
        return functions;
    }

    private static synchronized Map<String, Function> library() {
        if (library == null) {
            try (InputStream in = FunctionManager.class.getResourceAsStream("functions.lib")) {
                library = parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return library;
    }

    static Map<String, Function> parse(List<String> lines) {
        Map<String, Function> functions = new LinkedHashMap<>();
        int i = 0;
        while (i < lines.size()) {
            String[] head = lines.get(i++).trim().split("\\s+");
            // A line that is not exactly "%%function", a tribe and a name is skipped, as are blank
            // lines and stray text between functions.
            if (head.length != 3 || !head[0].equals("%%function")) {
                continue;
            }
            // A function with no "returns" line returns void.
            String returns = "void";
            List<Function.Param> params = new ArrayList<>();
            // Lines other than returns and param before "body" are ignored; without a "body" line,
            // the scan runs to the end of the file.
            while (i < lines.size() && !lines.get(i).trim().equals("body")) {
                String line = lines.get(i++).trim();
                if (line.startsWith("returns ")) {
                    returns = line.substring(8).trim();
                } else if (line.startsWith("param ")) {
                    // For "param float x | the input" the type is float, the name x and the doc
                    // "the input"; without a bar the doc is empty.
                    String[] typeAndName = line.substring(6).split("\\|", 2)[0].trim().split("\\s+");
                    String paramDoc = line.contains("|") ? line.substring(line.indexOf('|') + 1).trim() : "";
                    params.add(new Function.Param(typeAndName[0], typeAndName[1], paramDoc));
                }
            }
            StringBuilder body = new StringBuilder();
            // The first i++ skips the "body" line itself; the body then runs to the next line
            // starting with "%%function", which is not trimmed, so an indented header stays part
            // of the body.
            for (i++; i < lines.size() && !lines.get(i).startsWith("%%function"); i++) {
                body.append(lines.get(i)).append('\n');
            }
            // A later function with the same tribe and name replaces the earlier one, and it keeps
            // the earlier one's place in the map's order.
            functions.put(head[1] + ":" + head[2],
                    new Function(head[1], head[2], params, new Function.Return(returns), body.toString().stripTrailing()));
        }
        return functions;
    }
}
