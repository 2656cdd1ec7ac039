package com.zenlatix.ds.common.script.ext;

/**
 * Listener of a script runner; runner Main's getScriptRunnerListener proxies it.
 */
public interface ScriptRunnerListener {

}
