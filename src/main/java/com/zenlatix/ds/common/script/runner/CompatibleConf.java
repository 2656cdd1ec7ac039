/*
 * Turns a flat properties file into runner settings. init loads the file, copies every key into
 * configProperties, and splits the server URI into host and port. The principal and credentials
 * become the user and password for a factory made by ScriptRunnerConnectionManager. The script
 * path and name become a ScriptPK, and one ScriptRunnerParam carries numbered arguments plus an
 * optional XML-log flag. Until init succeeds, getFactory returns null and getParams an empty
 * array.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.migration.MigrationUtil;
import com.zenlatix.ds.common.script.ScriptPK;
import com.zenlatix.ds.common.script.ScriptRunnerParam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class CompatibleConf implements Conf {
    /**
     * SCRIPT_ARGS holds the argument count and also prefixes the numbered keys, as in
     * dataspider.runner.script.args.0.
     */
    private static final String SECURITY_CREDENTIALS = "dataspider.naming.security.credentials";
    private static final String SCRIPT_PATH          = "dataspider.runner.script.path";
    private static final String SERVER_URI           = "dataspider.naming.server.uri";
    private static final String SECURITY_PRINCIPAL   = "dataspider.naming.security.principal";
    private static final String SCRIPT_ARGS          = "dataspider.runner.script.args";
    private static final String SCRIPT_NAME          = "dataspider.runner.script.name";
    private static final String OPTION_LOG           = "dataspider.runner.script.option.log.xml";
    
    private ScriptRunnerConnectionFactory factory;
    /**
     * Each call to init appends one parameter, so two calls yield two entries.
     */
    private final List params = new ArrayList();
    /**
     * putAll overwrites keys already present, so later loads win.
     */
    private final Properties configProperties = new Properties();
    
    CompatibleConf() throws Exception {
    }

    public Properties getConfigProperties() {
        return configProperties;
    }
    
    public ScriptRunnerConnectionFactory getFactory() {
        return factory;
    }

    public ScriptRunnerParam[] getParams() {
        return (ScriptRunnerParam[]) params.toArray(new ScriptRunnerParam[0]);
    }

    /**
     * Exceptions from any step propagate to the caller, which may then try another configuration
     * type. The properties are copied before the factory is built, so a later failure leaves them
     * filled.
     */
    public void init(File conf, String[] args) throws Exception {
        Properties props = load(conf);
        configProperties.putAll(props);
        String f = props.getProperty(SCRIPT_PATH);
        String n = props.getProperty(SCRIPT_NAME);
        ScriptPK scriptPK = MigrationUtil.toServistaScriptPK(f, n);
        factory = ScriptRunnerConnectionManager.getInstance().createConnectionFactory(createScriptRunnerProperties(props));
        
        ScriptRunnerParam param = new ScriptRunnerParam();
        param.setScriptPK(scriptPK);
        param.setInput(createArgumentMap(props));
        param.setOption(createOptionMap(props));
        
        params.add(param);
    }

    
    /**
     * A missing file throws from FileInputStream; once opened, the stream is closed even if
     * parsing fails.
     */
    private Properties load(File conf) throws IOException {
        InputStream in = null;
        Properties props = new Properties();
        try {
            in = new BufferedInputStream(new FileInputStream(conf));
            props.load(in);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return props;
    }
    
    private Map createArgumentMap(Properties props) {
        // If the count key is absent, it is 0. A non-numeric value throws NumberFormatException.
        int argumentCount = Integer.parseInt(props.getProperty(SCRIPT_ARGS, "0"));
        
        Map map = new HashMap();
        for (int i = 0; i < argumentCount; i++) {
            String key = MigrationUtil.toScriptArgumentVariableName(i);
            // With a count of 2, keys .0 and .1 are read; a key that is missing stores a null
            // value.
            String value = props.getProperty(SCRIPT_ARGS + "." + i);
            map.put(key, value);
        }
        return map;
    }
    
    private Map createOptionMap(Properties props) {
        String optionLog = props.getProperty(OPTION_LOG);
        Map map = new HashMap();
        // Boolean.valueOf is false for null or anything but "true" in any case, so only then is
        // the flag added.
        if (Boolean.valueOf(optionLog).booleanValue()) {
            map.put("ENABLE_XML_LOG", "true");
        }
        return map;
    }
    
    private Properties createScriptRunnerProperties(Properties props) {
        Properties p = new Properties();
        // Properties rejects null values, so a missing host part, principal or credentials makes
        // this throw.
        p.put(ScriptRunnerConnectionManager.KEY_HOST, getHost(props));
        p.put(ScriptRunnerConnectionManager.KEY_PORT, getPort(props));
        p.put(ScriptRunnerConnectionManager.KEY_USER, getUser(props));
        p.put(ScriptRunnerConnectionManager.KEY_PASSWORD, getPassword(props));
        p.put(ScriptRunnerConnectionManager.KEY_DESCRIPTION, "ScriptRunner 1.5 Compatible");
        return p;
    }
    
    private boolean isProjectReserved(Properties props) {
        // A missing path defaults to "", which gives false.
        return props.getProperty(SCRIPT_PATH, "").endsWith(".zip");
    }
    
    // ex: 192.168.0.1:7700 >> 192.168.0.1
    private String getHost(Properties props) {
        String serverURI = props.getProperty(SERVER_URI, "");
        // Without a colon, indexOf returns -1 and substring throws. That includes a missing URI.
        return serverURI.substring(0, serverURI.indexOf(":"));
    }
    // ex: 192.168.0.1:7700 >> 7700
    private String getPort(Properties props) {
        String serverURI = props.getProperty(SERVER_URI, "");
        // Without a colon, the whole string is returned. Only the first colon splits, so "h:1:2"
        // gives "1:2".
        return serverURI.substring(serverURI.indexOf(":") + 1, serverURI.length());
    }
    
    private String getUser(Properties props) {
        return props.getProperty(SECURITY_PRINCIPAL);
    }
    
    private String getPassword(Properties props) {
        return props.getProperty(SECURITY_CREDENTIALS);
    }

    private String getProjectName(Properties props) {
        if (isProjectReserved(props)) {
            String path = props.getProperty(SCRIPT_PATH, "");
            // ex: /path1/path2/project.zip >> project
            String filename = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".zip"));
            // user@project
            String projectName = getUser(props) + "@" + filename;
            return projectName;
        }
        // Any path not ending in ".zip" throws here.
        throw new UnsupportedOperationException("Script file.");
    }
    
    private String getScriptName(Properties props) {
        String scriptName = props.getProperty(SCRIPT_NAME);
        // A missing name throws NullPointerException. Only one leading slash is removed: "/x/y"
        // becomes "x/y".
        if (scriptName.startsWith("/")) {
            return scriptName.substring(1);
        }
        return scriptName;
    }
}
