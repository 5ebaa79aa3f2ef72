/*
 * Describes one library function by its tribe, its name, its ordered parameters, its return type
 * and the Java text of its body, and turns it into the source of a Java method. FunctionExecutor
 * puts the methods of one tribe together into a class, and FunctionManager builds these objects
 * from the library file.
 */
package dsp.func;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A function of the function library: its tribe and name, its typed parameters in order, its
 * return type and its Java body. Scripts call it as #tribe:name(...).
 */
public class Function {

    /** A parameter: its Java type, name and what it means. */
    public static class Param {
        /**
         * The Java type as text, for example "float"; it goes into the generated method signature
         * unchanged.
         */
        private final String type;
        private final String name;
        private final String doc;

        public Param(String type, String name, String doc) {
            this.type = type;
            this.name = name;
            this.doc = doc;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDoc() {
            return doc;
        }
    }

    /** The return type. */
    public static class Return {
        private final String type;

        public Return(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    private final String tribe;
    private final String name;
    private final Set<Param> params;
    private final Return returns;
    private final String body;

    public Function(String tribe, String name, List<Param> params, Return returns, String body) {
        this.tribe = tribe;
        this.name = name;
        // The LinkedHashSet keeps the list's order, and Param does not override equals, so only
        // the same Param object passed twice is dropped; the result cannot be changed.
        this.params = Collections.unmodifiableSet(new LinkedHashSet<>(params));
        this.returns = returns;
        this.body = body;
    }

    public String getTribe() {
        return tribe;
    }

    public String getName() {
        return name;
    }

    /** The parameters, in the order the function takes them. */
    public Set<Param> getParams() {
        return params;
    }

    public Return getReturns() {
        return returns;
    }

    /** The Java method for this function: "modifiers returnType javaName(params) { body }". */
    public String toJavaMethod(String modifiers, String javaName) {
        // For example, a function taking float a and float b and returning float, given "public
        // static" and "add", gives "    public static float add(float a, float b) {" followed by
        // its body and a closing brace.
        StringBuilder java = new StringBuilder("    ").append(modifiers).append(' ').append(returns.getType())
                .append(' ').append(javaName).append('(');
        // The separator is empty before the first parameter and ", " before each later one, so
        // there is no leading comma.
        String comma = "";
        for (Param p : params) {
            java.append(comma).append(p.getType()).append(' ').append(p.getName());
            comma = ", ";
        }
        return java.append(") {\n").append(body).append("\n    }\n").toString();
    }
}
