/*
 * Checks the scripts packaged with ResLoader. Each one becomes a library item and then a
 * component, which runs beside the Java class of the same name on the same input while every
 * output is compared. Broken script texts must be refused with a ParseException that names the
 * problem, and the resource readers must return the packaged bytes.
 */
package dsp.graph.components.scripted;

import static dsp.graph.components.scripted.Rig.*;
import static org.junit.jupiter.api.Assertions.*;

import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.lib.LibraryItem;
import dsp.lib.LibraryManagerBase;
import dsp.script.Script;
import dsp.script.java.ScriptedJavaComponentFactory;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResLoaderTest {

    /** The Java class a script was written from. */
    static Component original(String scriptName) throws Exception {
        // Maps a script name to a class, such as "Test component" to
        // TestComponentScriptedComponent; the class needs a public constructor taking a String.
        String simple = scriptName.replace(" component", "Component").replace(" ", "");
        return (Component) Class.forName("dsp.graph.components.scripted." + simple + "ScriptedComponent")
                .getConstructor(String.class).newInstance("original");
    }

    /** Feeds both components the same made-up signal on each input and compares every output. */
    static void computeAlike(Component script, Component java, int samples) {
        // Inputs come from the Java class and are looked up by the same names on the script, so
        // both must name their ports alike.
        List<InputPort> inputs = java.getInputs();
        Source source = new Source(inputs.size(), new float[samples][]);
        for (int t = 0; t < samples; t++) {
            source.rows[t] = new float[inputs.size()];
            for (int i = 0; i < inputs.size(); i++) {
                // Each input gets a sine of 0.01 × (i + 1) radians per sample plus a 0/1 step that
                // flips every 50 samples, shifted per input. At t = 50, input 0 gets sin(0.5) + 1.
                source.rows[t][i] = (float) Math.sin(0.01 * (i + 1) * t) + ((t / 50 + i) % 2);
            }
        }
        for (int i = 0; i < inputs.size(); i++) {
            // Control ports get no signal and stay at their defaults on both components.
            if (!(inputs.get(i) instanceof ControlPort)) {
                dsp.graph.Junction.connect(source.getOutputPort(i), (InputPort) script.getPort(inputs.get(i).getName()));
                dsp.graph.Junction.connect(source.getOutputPort(i), inputs.get(i));
            }
        }
        init(source, script, java);
        for (int t = 0; t < samples; t++) {
            // The source executes first, so the script and the Java class read the same sample,
            // and their outputs must agree within 1e-6 at every step.
            run(1, source, script, java);
            for (OutputPort out : java.getOutputs()) {
                assertEquals(out.getValue(), out(script, out.getName()), 1e-6,
                        script.getTypeName() + " " + out.getName() + " at " + t);
            }
        }
    }

    @Test
    void everyBundledScriptComputesWhatItsJavaClassComputes() throws Exception {
        List<LibraryItem> items = ResLoader.addAvailableScriptsToLibrary();
        // Every packaged resource must yield exactly one library item.
        assertEquals(ResLoader.getResources().length, items.size());
        for (LibraryItem item : items) {
            Component script = LibraryManagerBase.getInstance().manufactureComponent(item);
            Component java = original(item.getName());
            assertEquals(java.getTypeName(), script.getTypeName());
            // Noise is random, so it is only checked to stay within ±1 after one sample.
            if (item.getName().equals("Noise")) {
                init(script);
                run(1, script);
                assertTrue(Math.abs(out(script, "out")) <= 1f);
                continue;
            }
            for (Component c : new Component[] {script, java}) {
                // Both sides get the same coefficient attributes before init, so the FIR pair
                // compares like with like.
                c.setAttribute("num-coefs", "3");
                c.setAttribute("coefs", "0.5,0.25,0.125");
            }
            computeAlike(script, java, 6000);
        }
    }

    @Test
    void faultyScriptsAreRefusedWithAMessage() {
        ScriptedJavaComponentFactory factory = ResLoader.getFactory();
        // A header with a component name, one input, one output and the exec section marker.
        String head = "component Broken\ninput In\noutput Out\n%%exec\n";
        // An unknown variable must be refused with its name in the message.
        ParseException java = assertThrows(ParseException.class,
                () -> factory.defineComponent(null, "broken.script", new Script("Broken", head + "$out = $nothing;\n")));
        assertTrue(java.getMessage().contains("nothing"), java.getMessage());
        // The message for an unknown function starts with the script's file name.
        ParseException function = assertThrows(ParseException.class,
                () -> factory.defineComponent(null, "broken.script", new Script("Broken", head + "$out = #no:such($in);\n")));
        assertTrue(function.getMessage().startsWith("broken.script: Unknown function #no:such"), function.getMessage());
        // A text without a component line is refused too.
        assertThrows(ParseException.class,
                () -> factory.defineComponent(null, "broken.script", new Script("Broken", "input In\n%%exec\n")));
    }

    @Test
    void resourceReadersReturnThePackagedScripts() throws Exception {
        // The component name is the file name without .script.
        assertEquals("Test component", ResLoader.getComponentName("Test component.script"));
        String text = ResLoader.loadScript("Inverter.script");
        assertTrue(text.startsWith("component Inverter\n"));
        // getResourceBytes returns the UTF-8 bytes of the loaded text.
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), ResLoader.getResourceBytes("Inverter.script"));
        assertArrayEquals(ResLoader.getIconBytes("Mixer.script"), ResLoader.getIconStream("Mixer.script").readAllBytes());
        // An icon that is not packaged makes getIconBytes throw.
        assertThrows(Exception.class, () -> ResLoader.getIconBytes("no such icon.png"));
    }
}
