/*
 * Factory for connections whose host, port, description, credentials, SSL flag, options and logger
 * are set through accessors. newConnection opens one using either the stored user and password or
 * ones passed in.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.script.ScriptRunnerException;

import java.io.IOException;
import java.util.Map;

public interface ScriptRunnerConnectionFactory {

    /**
     * Fields in an interface are implicitly public, static and final, so these defaults are
     * constants shared by every implementation.
     */
    static final String DEFAULT_HOST = "127.0.0.1";

    static final int DEFAULT_PORT = 7700;

    static final String DEFAULT_DESCRIPTION = "ScriptRunnerConnection";

    void setHost(String host);

    String getHost();

    void setPort(int port);

    int getPort();

    void setDescription(String description);

    String getDescription();

    void setUser(String user);

    String getUser();

    void setPassword(String password);

    String getPassword();

    void setSSLEnabled(boolean enabled);

    boolean isSSLEnabled();

    void setOption(Map options);

    Map getOption();

    ScriptRunnerLogger getLogger();

    /**
     * Main sets its logger here before calling newConnection.
     */
    void setLogger(ScriptRunnerLogger logger);
    
    ScriptRunnerConnection newConnection() throws ScriptRunnerException, IOException;

    ScriptRunnerConnection newConnection(String user, String password) throws ScriptRunnerException, IOException;

}
