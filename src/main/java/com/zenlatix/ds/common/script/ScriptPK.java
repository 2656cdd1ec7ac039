/*
 * Mutable, serializable pair of project and script names. The no-argument constructor leaves both
 * names null until the setters fill them.
 */
package com.zenlatix.ds.common.script;

import java.io.Serializable;

/**
 * Names a script by its project and its name in that project.
 */
public class ScriptPK implements Serializable {

    private String projectName;

    private String scriptName;

    public ScriptPK() {
        // NOP
    }

    public ScriptPK(String projectName, String scriptName) {
        this.projectName = projectName;
        this.scriptName = scriptName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    /**
     * Forms "project/script", e.g. "pone/stwo" as the runner logs it after SCRIPT_PK=; a null part
     * prints as "null".
     */
    public String toString() {
        return projectName + "/" + scriptName;
    }

}
