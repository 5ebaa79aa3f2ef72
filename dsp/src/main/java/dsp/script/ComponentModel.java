/*
 * Plain holder of five script sections with getters and setters; nothing here checks or runs them,
 * and any section may be set, replaced or cleared with null at any time.
 */
package dsp.script;

/**
 * The script form of a component: its data, init, exec, draw and end sections. A section that
 * is not set is null.
 */
public class ComponentModel {

    /**
     * The sections are independent, and setting one leaves the others as they are.
     */
    private Script data;
    private Script init;
    private Script exec;
    private Script draw;
    private Script end;

    public Script getData() {
        return data;
    }

    public void setData(Script data) {
        this.data = data;
    }

    public Script getInit() {
        return init;
    }

    public void setInit(Script init) {
        this.init = init;
    }

    public Script getExec() {
        return exec;
    }

    public void setExec(Script exec) {
        this.exec = exec;
    }

    public Script getDraw() {
        return draw;
    }

    public void setDraw(Script draw) {
        this.draw = draw;
    }

    public Script getEnd() {
        return end;
    }

    public void setEnd(Script end) {
        this.end = end;
    }
}
