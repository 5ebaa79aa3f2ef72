package dsp.graph.components;

import static dsp.graph.components.Bench.*;
import static org.junit.jupiter.api.Assertions.*;

import dsp.func.FunctionManager;

import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class FunctionExecutorComponentTest {

    @Test
    void functionBoundByAttributesComputesOnItsParameterPorts() {
        FunctionExecutorComponent f = new FunctionExecutorComponent("f");
        f.setAttribute("function.tribe", "test");
        f.setAttribute("function.name", "test2");
        assertEquals("a", f.getInputs().get(0).getName());
        assertEquals(1, f.getInputs().size());
        assertEquals("$out = #test:test2( $a );\n", f.getComponentModel().getExec().getText());

        Samples in = new Samples(0.5f, 2f);
        connect(in, "Out", f, "a");
        init(in, f);
        run(1, in, f);
        assertEquals((float) Math.sin(0.5), out(f, "Out"));
        run(1, in, f);
        assertEquals((float) Math.sin(2), out(f, "Out"));
    }

    @Test
    void unknownAndNonFloatFunctionsAreRefused() {
        assertThrows(NoSuchElementException.class, () -> FunctionManager.getFunction("test", "none"));
        FunctionExecutorComponent f = new FunctionExecutorComponent("f");
        f.setAttribute("function.tribe", "test");
        f.setAttribute("function.name", "none");
        assertNull(f.getFunction());

        Exception voidReturn = assertThrows(Exception.class,
                () -> FunctionExecutorComponent.checkFunction(FunctionManager.getFunction("iir", "bpcoefs")));
        assertTrue(voidReturn.getMessage().contains("does not return float"));
        Exception arrayParam = assertThrows(Exception.class, () -> f.setFunction(FunctionManager.getFunction("iir", "bpexec")));
        assertTrue(arrayParam.getMessage().contains("parameter coefs is not a float"));
        assertNull(f.getFunction());
    }
}
