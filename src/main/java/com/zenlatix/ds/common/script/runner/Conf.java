/*
 * Configuration contract: init reads a file and command-line arguments, after which the factory,
 * raw properties and parameter sets are read back.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.script.ScriptRunnerParam;

import java.io.File;
import java.util.Properties;

interface Conf {

    void init(File conf, String[] args) throws Exception;
    
    ScriptRunnerConnectionFactory getFactory();
    
    Properties getConfigProperties();
    
    ScriptRunnerParam[] getParams();

}
