/*
 * Checked exception for script running; its constructors pass the message and cause straight to
 * Exception.
 */
package com.zenlatix.ds.common.script;

public class ScriptRunnerException extends Exception {

    public ScriptRunnerException(String message) {
        super(message);
    }

    public ScriptRunnerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScriptRunnerException(Throwable cause) {
        super(cause);
    }

}
