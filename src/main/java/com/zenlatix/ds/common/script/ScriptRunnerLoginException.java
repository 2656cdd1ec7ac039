/*
 * Puts the user name in its message, e.g. "Login failed. USER=root".
 */
package com.zenlatix.ds.common.script;

/**
 * Thrown when a login gives no session.
 */
public class ScriptRunnerLoginException extends ScriptRunnerException {

    public ScriptRunnerLoginException(String user) {
        super("Login failed. USER=" + user);
    }

}
