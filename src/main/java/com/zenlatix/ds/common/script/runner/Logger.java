/*
 * Writes log lines as LEVEL|SCRIPT_RUNNER|message. Info and debug go to standard output, errors to
 * standard error. Debug lines print only if enabled at construction.
 */
package com.zenlatix.ds.common.script.runner;

class Logger implements ScriptRunnerLogger {

    private boolean debug;

    Logger(boolean debug) {
        this.debug = debug;
    }

    public void info(String message) {
        System.out.println("INFO|SCRIPT_RUNNER|" + message);
    }

    public void debug(String message) {
        if (this.debug) {
            System.out.println("DEBUG|SCRIPT_RUNNER|" + message);
        }
    }

    public void error(String message) {
        System.err.println("ERROR|SCRIPT_RUNNER|" + message);
    }

    public void error(String message, Throwable ex) {
        System.err.println("ERROR|SCRIPT_RUNNER|" + message);
        // The message comes first, then the stack trace; a null throwable throws here.
        ex.printStackTrace(System.err);
    }

}
