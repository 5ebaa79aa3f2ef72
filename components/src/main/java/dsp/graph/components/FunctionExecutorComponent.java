/*
 * Wraps a float-returning function, found by tribe and name, as a graph component with a single
 * Out port. The function is set either directly through setFunction or from the function.tribe and
 * function.name attributes, which readAttributes resolves after every attribute write and on init.
 * setFunction replaces all input ports with one control port per parameter and writes the same
 * attributes back. execute passes the input port values, in getInputs order, as call arguments and
 * stores the float result on Out; addScripts emits the equivalent call as script text.
 */
package dsp.graph.components;

import dsp.DspContext;
import dsp.func.Function;
import dsp.func.FunctionExecutor;
import dsp.func.FunctionManager;
import dsp.graph.Component;
import dsp.graph.ControlPort;
import dsp.graph.InputPort;
import dsp.graph.OutputPort;
import dsp.graph.Port;
import dsp.script.ComponentModel;
import dsp.script.Script;
import dsp.util.Logger;
import dsp.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FunctionExecutorComponent extends Component {

    public static final String TYPE_NAME = "Function Executor";
    Function function;
    OutputPort output;


    public FunctionExecutorComponent(String assignedName) {
        super(TYPE_NAME, assignedName);
        output = defineOutputPort("Out");
    }

    /**
     * Every attribute write re-resolves the function, including the two writes setFunction makes.
     */
    @Override
    public void setAttribute(String attr, String value) {
        super.setAttribute(attr, value);
        readAttributes();
    }

    @Override
    public void readAttributes() {
        String tribeName = getAttribute("function.tribe");
        String functionName = getAttribute("function.name");
        // Both attributes are needed; if either is missing, the current function is kept.
        if( tribeName != null && functionName != null) {
            Function f = null;
            try {
                f = FunctionManager.getFunction(tribeName, functionName);
            } catch (Exception e) {
                Logger.log(e);
                Logger.log("Component " + getAssignedName() + " could not initialise due to missing function " + tribeName + ":" + functionName);
            }
            if( f != null) {
                try {
                    setFunction(f);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }
    }

    public void setFunction(Function f) throws Exception {
        if (f == null) {
            return;
        }
        // The same tribe and name means nothing needs rebuilding; this check also ends the
        // re-entry from setAttribute below once both attributes name the assigned function.
        if( function != null && function.getTribe().equals(f.getTribe()) && function.getName().equals(f.getName())) {
            return;
        }

        // Validates before any port is touched, so a rejected function leaves the component as it
        // was.
        checkFunction(f);

        // remove all inputs
        ArrayList<Port> tmp = new ArrayList<>();
        // Copied first so that undefinePort does not change the list being iterated.
        tmp.addAll(getInputs());
        for (Port p : tmp) {
            undefinePort(p);
        }

        this.function = f;
        Set<Function.Param> params = f.getParams();
        for (Function.Param p : params) {
            ControlPort pp = defineControlPort(p.getName());
            pp.setDescription(p.getDoc());
            pp.setDisplayMode(ControlPort.DisplayMode.PORT);
        }

        // Each of these calls re-enters readAttributes through the overridden setAttribute.
        setAttribute("function.tribe", f.getTribe());
        setAttribute("function.name", f.getName());

        // Runs once so Out reflects the new function straight away; a failure here is thrown to
        // the caller.
        execute();

    }

    /**
     * The return type and every parameter type must match the string float exactly; otherwise an
     * Exception names the offending function or parameter.
     */
    public static void checkFunction(Function f) throws Exception {
        Function.Return ret = f.getReturns();

        if (!"float".equals(ret.getType())) {
            throw new Exception("Function " + f.getName() + " does not return float and cannot be used by FunctionExecutor component.");
        }

        Set<Function.Param> params = f.getParams();
        for (Function.Param p : params) {
            if (!"float".equals(p.getType())) {
                throw new Exception("Function " + f.getName() + ", parameter " + p.getName() + " is not a float so function cannot be used by FunctionExecutor component.");
            }
        }

    }

    public Function getFunction() {
        return function;
    }

    boolean logged = false;

    @Override
    public void init(DspContext ctx) {
        logged = false;
        readAttributes();
    }

    List<Float> l = new ArrayList<>();

    @Override
    public void execute() {

        l.clear();

        // Call arguments follow getInputs order, one per input port.
        for (InputPort i : getInputs()) {
            l.add(i.getValue());
        }

        try {
            output.setValue((Float) FunctionExecutor.execute(function, l.toArray(new Object[]{})));
        } catch (Exception e) {
            Logger.log(e);
            Logger.log("Unable to execute function.");
            logged = true;
            // The failure is rethrown unchecked with the original cause attached.
            throw new RuntimeException("Function compoent failed, cannot continue execution.", e);
        }
    }

    /**
     * Needs a function to be set. For two parameters it emits $out = #tribe:name( $p1 , $p2 );
     * where p1 and p2 are the parameter names after Util.cify, in the Set's iteration order.
     */
    @Override
    protected void addScripts(ComponentModel m) {
        StringBuilder paramsString = new StringBuilder();

        Set<Function.Param> allParams = function.getParams();
        boolean needsComma = false;
        for (Function.Param p : allParams) {
            if (needsComma) {
                paramsString.append(" , ");
            }

            paramsString.append("$");
            paramsString.append(Util.cify(p.getName()));
            needsComma = true;
        }

        m.setExec(new Script("exec", "$out = #" + function.getTribe() + ":" + function.getName() + "( " + paramsString + " );\n"));
    }
}
