/*
 * Runs library functions through reflection. The first call into a tribe builds one class holding
 * every function of that tribe as a public static method, compiles it and caches it by tribe name;
 * later calls find the method by name in the cached class and invoke it on the boxed arguments.
 */
package dsp.func;

import dsp.script.java.JavaSourceCompiler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls functions of the library: each tribe is compiled once into a class of static methods.
 */
public final class FunctionExecutor {

    /**
     * Cache of compiled tribe classes, keyed by tribe name.
     */
    private static final Map<String, Class<?>> TRIBES = new ConcurrentHashMap<>();

    private FunctionExecutor() {
    }

    /** Calls the function with the arguments, boxed; a float function returns a Float. */
    public static Object execute(Function function, Object[] args) throws Exception {
        Class<?> tribe = TRIBES.get(function.getTribe());
        if (tribe == null) {
            tribe = compileTribe(function.getTribe());
            TRIBES.put(function.getTribe(), tribe);
        }
        // The method is matched by name only, and the first match is used, so two functions of one
        // tribe must not share a name.
        for (Method m : tribe.getMethods()) {
            if (m.getName().equals(function.getName())) {
                // The null receiver works because every method of the tribe class is static.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(function.getTribe() + ":" + function.getName());
    }

    private static Class<?> compileTribe(String tribe) throws Exception {
        // For tribe "math" the generated class is named Tribe_math.
        String className = "Tribe_" + tribe;
        StringBuilder source = new StringBuilder("public class ").append(className).append(" {\n");
        for (Function f : FunctionManager.getTribe(tribe)) {
            source.append(f.toJavaMethod("public static", f.getName()));
        }
        return JavaSourceCompiler.compile(className, source.append("}\n").toString(), null);
    }
}
