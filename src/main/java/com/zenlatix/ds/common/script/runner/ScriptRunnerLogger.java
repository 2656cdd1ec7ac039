/*
 * Receives log messages as plain strings at info or debug level.
 */
package com.zenlatix.ds.common.script.runner;

public interface ScriptRunnerLogger {
	
	public void info(String msg);
	
	public void debug(String msg);
	
}
