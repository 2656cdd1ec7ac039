/*
 * Serializable request that names a script by ScriptPK and carries raw input and option maps set
 * by the caller.
 */
package com.zenlatix.ds.common.script;

import com.zenlatix.ds.common.script.id.Generator;

import java.io.Serializable;
import java.util.Map;

/**
 * One script execution request, posted to the script server. Each param gets its own execution ID
 * when it is made.
 */
public class ScriptRunnerParam implements Serializable {

    /**
     * Set by the field initializer on each construction. Deserialization runs no initializer, so a
     * copy read from a stream keeps the sender's ID. The tests expect 28 chars with a checksum
     * first char.
     */
    private final String id = Generator.nextID();

    private ScriptPK scriptPK;

    private Map input;

    private Map option;

    public String getID() {
        return id;
    }

    public ScriptPK getScriptPK() {
        return scriptPK;
    }

    public void setScriptPK(ScriptPK scriptPK) {
        this.scriptPK = scriptPK;
    }

    public Map getInput() {
        return input;
    }

    public void setInput(Map input) {
        this.input = input;
    }

    public Map getOption() {
        return option;
    }

    public void setOption(Map option) {
        this.option = option;
    }

}
