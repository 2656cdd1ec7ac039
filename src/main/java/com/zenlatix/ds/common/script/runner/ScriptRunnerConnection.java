/*
 * Open connection to a runner: execute sends one parameter set and returns its result, close ends
 * it. Main runs every configured set on one connection, then closes it once.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;

import java.io.IOException;

public interface ScriptRunnerConnection {

    ScriptRunnerResult execute(ScriptRunnerParam param) throws IOException, ScriptRunnerException;

    void close() throws IOException, ScriptRunnerException;
   

}
