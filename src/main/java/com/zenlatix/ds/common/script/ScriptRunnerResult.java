/*
 * Serializable outcome holder: a status int, a growing list of Throwables and an untyped result
 * object.
 */
package com.zenlatix.ds.common.script;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a script execution ended with: its exit status, the failures met and the data the script
 * gave back.
 */
public class ScriptRunnerResult implements Serializable {

    /**
     * Stays 0 until setExitStatus is called.
     */
    private int exitStatus;

    /**
     * Created empty together with the object and only ever appended to; the same Throwable can be
     * added twice.
     */
    private final List failures = new ArrayList();

    private Object resultData;

    public int getExitStatus() {
        return exitStatus;
    }

    public void setExitStatus(int exitStatus) {
        this.exitStatus = exitStatus;
    }

    public void addFailure(Throwable t) {
        failures.add(t);
    }

    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }

}
