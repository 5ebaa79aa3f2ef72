/*
 * Compiles one source string with the system Java compiler and keeps every class file javac writes
 * in a map instead of on disk, then defines those classes through a new loader. The forwarding
 * file manager sends each output to a byte stream keyed by its binary name. So the named class,
 * and any nested or anonymous classes it produces, can all be found by findClass. Compile errors
 * become a ParseException whose offset is the line of the first error. The class path given to
 * javac is this library's own jar or folder plus the JVM's class path.
 */
package dsp.script.java;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles one Java source in memory, against the classes of cosmic.dsp, and loads the class.
 */
public final class JavaSourceCompiler {

    private JavaSourceCompiler() {
    }

    /**
     * @param className the class's binary name, which the source declares in the default package
     * @param parent the loader the class's dependencies come from; null for cosmic.dsp's own
     * @throws ParseException with the compiler's messages when the source does not compile
     */
    public static Class<?> compile(String className, String source, ClassLoader parent) throws ParseException {
        // This returns null on a runtime without the compiler module, hence the explicit check.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler: a JDK is needed to compile scripts");
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Filled by openOutputStream below during call() and read by findClass afterwards, so the
        // loader finds classes only after compilation has succeeded.
        Map<String, ByteArrayOutputStream> classes = new HashMap<>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(diagnostics, null, null);
        ForwardingJavaFileManager<StandardJavaFileManager> inMemory = new ForwardingJavaFileManager<>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
                // The mem URI only names the output; the bytes never reach a file.
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // The stream is registered when javac opens it, and toByteArray later
                        // returns whatever javac wrote into it.
                        classes.put(name, bytes);
                        return bytes;
                    }
                };
            }
        };
        // javac expects a public class to sit in a file of the same name, so the URI ends in
        // className.java; the text is served straight from the string.
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + className + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        // The library's own location comes first so its classes are on the path whether or not
        // java.class.path lists them; -proc:none skips annotation processing and -nowarn keeps
        // warnings out of the diagnostics.
        List<String> options = List.of("-classpath", ownLocation() + File.pathSeparator + System.getProperty("java.class.path"),
                "-proc:none", "-nowarn");
        if (!compiler.getTask(null, inMemory, diagnostics, options, null, List.of(file)).call()) {
            StringBuilder message = new StringBuilder("Cannot compile " + className + ":");
            int line = 0;
            for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
                if (d.getKind() == Diagnostic.Kind.ERROR) {
                    line = line == 0 ? (int) d.getLineNumber() : line;
                    message.append("\n  line ").append(d.getLineNumber()).append(": ").append(d.getMessage(null));
                }
            }
            throw new ParseException(message.toString(), line);
        }
        // Loading delegates to the parent first, so findClass runs only for names the parent
        // cannot load, and a class of the same name in the parent wins over the compiled one.
        ClassLoader loader = new ClassLoader(parent != null ? parent : JavaSourceCompiler.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                byte[] b = bytes.toByteArray();
                return defineClass(name, b, 0, b.length);
            }
        };
        try {
            // Compilation succeeded, so the class is expected in the map; a missing one is
            // reported as a state error, not a parse error.
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where the classes of cosmic.dsp are: a jar or a folder. */
    private static String ownLocation() {
        try {
            // Going through toURI decodes escapes such as %20, so a location with spaces still
            // gives a usable file path.
            return new File(JavaSourceCompiler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
