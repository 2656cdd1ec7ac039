/*
 * Holds connection settings set through setters and creates connections from them: each
 * newConnection builds a fresh HTTP or HTTPS proxy, logs in, and wraps the proxy in a connection
 * only if the server returned a session ID. Settings are read when newConnection runs, so changes
 * affect only later connections, never ones already open. Host, port and description can never be
 * null or non-positive because their setters substitute the interface defaults.
 */
package com.zenlatix.ds.common.script.http;

import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerLoginException;
import com.zenlatix.ds.common.script.runner.ScriptRunnerConnection;
import com.zenlatix.ds.common.script.runner.ScriptRunnerConnectionFactory;
import com.zenlatix.ds.common.script.runner.ScriptRunnerLogger;

import java.io.IOException;
import java.util.Map;

public class HttpScriptRunnerConnectionFactory
    implements ScriptRunnerConnectionFactory
{
    private String host;
    private int port;
    private String description;
    private String user;
    private String password;
    private boolean ssl;
    private Map option;
    private ScriptRunnerLogger logger;

    public HttpScriptRunnerConnectionFactory()
    {
        // The defaults come from the implemented factory interface; user and password stay null
        // until set, and option and ssl keep their field defaults.
        host = DEFAULT_HOST;
        port = DEFAULT_PORT;
        description = DEFAULT_DESCRIPTION;
        user = null;
        password = null;
    }

    public void setHost(String host)
    {
        if(host == null)
            this.host = DEFAULT_HOST;
        else
            this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    public void setPort(int port)
    {
        // Zero or negative values reset to the default, so setPort(0) and setPort(-1) both restore
        // DEFAULT_PORT.
        if(port <= 0)
            this.port = DEFAULT_PORT;
        else
            this.port = port;
    }

    public int getPort()
    {
        return port;
    }

    public void setDescription(String description)
    {
        if(description == null)
            this.description = DEFAULT_DESCRIPTION;
        else
            this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return password;
    }

    public void setOption(Map option)
    {
        this.option = option;
    }

    public Map getOption()
    {
        return option;
    }

    public ScriptRunnerLogger getLogger()
    {
        return logger;
    }

    public void setLogger(ScriptRunnerLogger logger)
    {
        this.logger = logger;
    }

    public ScriptRunnerConnection newConnection()
        throws ScriptRunnerException, IOException
    {
        return newConnection(null, null);
    }

    public ScriptRunnerConnection newConnection(String user, String password)
        throws ScriptRunnerException, IOException
    {
        // Null arguments fall back to the factory's stored user and password, which is how
        // newConnection() works; an empty string is used as given.
        if(user == null)
            user = this.user;
        if(password == null)
            password = this.password;
        HttpProxy proxy = null;
        // The SSL flag only chooses the proxy class; HttpsProxy differs only in how it opens the
        // first connection.
        if(!isSSLEnabled())
            proxy = new HttpProxy(host, port, logger);
        else
            proxy = new HttpsProxy(host, port, logger);
        if(logger != null)
            logger.info("LOGIN_START|SERVER=" + host + "|PORT=" + port + "|USER=" + user + "|SSL=" + isSSLEnabled());
        String sessionID = proxy.login(user, password, description, option);
        // A null session ID, including the one login returns after a timeout or unreadable
        // response, becomes ScriptRunnerLoginException and no connection is returned.
        if(sessionID == null)
            throw new ScriptRunnerLoginException(user);
        if(logger != null)
            logger.info("LOGGED_IN");
        return new HttpScriptRunnerConnection(proxy, logger);
    }

    public void setSSLEnabled(boolean ssl)
    {
        this.ssl = ssl;
    }

    public boolean isSSLEnabled()
    {
        return ssl;
    }
}
