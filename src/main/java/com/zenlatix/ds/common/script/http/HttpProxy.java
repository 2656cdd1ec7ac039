/*
 * Sends script-runner login, logout and execute requests to a server by serializing a parameter
 * map with Java object serialization, posting it, and deserializing a map from the response. login
 * stores the session ID the server returns, and execute and logout send that ID back, so login
 * must succeed first; logout clears it. post is the single transport path for all three: it
 * connects, writes the body, follows one redirect by re-sending the same bytes, and turns timeouts
 * or unreadable responses into a failure result map instead of throwing. Subclasses change only
 * how the first connection is opened.
 */
package com.zenlatix.ds.common.script.http;

import com.zenlatix.ds.common.fw.util.HttpURLConnectionUtil;
import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;
import com.zenlatix.ds.common.script.runner.ScriptRunnerLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class HttpProxy
{
    /**
     * Assigned by the static block below from an optional properties resource, falling back to the
     * default; it must be set before the servlet path constants are built.
     */
    private static String productContext;
    private static final String DEFAULT_PRODUCT_CTX = "dataspider";

    // The product context can be overridden by an OEM properties resource.
    static
    {
        // Static initializers run in textual order, so this block must stay above the
        // *_SERVLET_PATH constants; moved below them, the paths would be built with a null
        // context.
        try {
            ClassLoader loader = HttpProxy.class.getClassLoader();
            InputStream is = null;

            try {
                is = loader.getResourceAsStream("com/zenlatix/ds/common/script/http/oem.properties");
                if(is != null)
                {
                    Properties p = new Properties();
                    p.load(is);
                    String ctx = p.getProperty("Production-Context");
                    if(ctx != null)
                        productContext = ctx;
                    else
                        productContext = DEFAULT_PRODUCT_CTX;
                } else
                {
                    productContext = DEFAULT_PRODUCT_CTX;
                }
            }
            finally
            {
                if(is != null)
                    is.close();
            }
        }
        catch(Throwable t)
        {
            // Any failure, including an unreadable properties resource, makes class loading fail
            // rather than leaving productContext unset.
            throw new ExceptionInInitializerError(t);
        }
    }

    public static final String SCRIPT_RUNNER_CONTEXT = "/scriptrunner";
    public static final String SCRIPT_RUNNER_CONNECTION_SERVLET = "/scriptrunner/ScriptRunnerConnectionServlet";
    public static final String SCRIPT_RUNNER_LOGIN_SERVLET = "/scriptrunner/ScriptRunnerLoginServlet";
    /**
     * With the default context this becomes
     * "/dataspider/scriptrunner/ScriptRunnerConnectionServlet"; both paths are fixed once at class
     * load.
     */
    public static final String SCRIPT_RUNNER_CONNECTION_SERVLET_PATH = "/" + productContext + SCRIPT_RUNNER_CONNECTION_SERVLET;
    public static final String SCRIPT_RUNNER_LOGIN_SERVLET_PATH = "/" + productContext + SCRIPT_RUNNER_LOGIN_SERVLET;
    public static final String KEY_SESSION_ID = "SESSION_ID";
    public static final String KEY_SCRIPT_RUNNER_PARAM = "SCRIPT_RUNNER_PARAM";
    public static final String KEY_SCRIPT_RUNNER_EXCEPTION = "SCRIPT_RUNNER_EXCEPTION";
    public static final String KEY_SCRIPT_RUNNER_RESULT = "SCRIPT_RUNNER_RESULT";
    public static final String KEY_LOGOUT = "LOGOUT";
    public static final String KEY_LOGIN_USER = "LOGIN_USER";
    public static final String KEY_LOGIN_PASSWORD = "LOGIN_PASSWORD";
    public static final String KEY_LOGIN_DESCRIPTION = "LOGIN_DESCRIPTION";
    public static final String KEY_LOGIN_CLIENT_ID = "LOGIN_CLIENT_ID";
    public static final String KEY_LOGIN_CLIENT_ADDR = "LOGIN_CLIENT_ADDR";
    public static final String KEY_LOGIN_OPTION = "LOGIN_OPTION";
    private static final String LOCAL_ADDR;
    // A response holds maps, strings, results and failures: no other class is read from the server.
    private static final ObjectInputFilter RESPONSE_FILTER = ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.math.*;com.zenlatix.**;!*");
    private final String host;
    private final int port;
    private final ScriptRunnerLogger logger;
    private String sessionID;

    static
    {
        String addr = null;

        try
        {
            // Sent with each login as the client address; if the local host cannot be resolved,
            // the loopback address is used instead.
            addr = InetAddress.getLocalHost().getHostAddress();
        }
        catch(Exception e)
        {
            addr = "127.0.0.1";
        }
        LOCAL_ADDR = addr;
    }

    HttpProxy(String host, int port, ScriptRunnerLogger logger)
            throws IOException
    {
        // Sets a JVM-wide system property, so it affects every HttpURLConnection in the process,
        // not only this proxy's.
        System.setProperty("http.keepAlive", "true");

        this.host = host;
        this.port = port;
        this.logger = logger;
    }

    String login(String user, String password, String description, Map option)
        throws IOException, ScriptRunnerException
    {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(KEY_LOGIN_USER, user);
        param.put(KEY_LOGIN_PASSWORD, password);
        param.put(KEY_LOGIN_DESCRIPTION, description);
        param.put(KEY_LOGIN_CLIENT_ADDR, LOCAL_ADDR);
        param.put(KEY_LOGIN_OPTION, option);
        // On a timeout or unreadable response post returns an error map with no SESSION_ID, so
        // this returns null and the factory reports a login failure.
        Map<?, ?> res = post(SCRIPT_RUNNER_LOGIN_SERVLET_PATH, param);
        sessionID = (String)res.get(KEY_SESSION_ID);
        return sessionID;
    }

    void logout()
        throws IOException, ScriptRunnerException
    {
        // Nothing is sent before login or after a previous logout, so a second call sends no
        // request.
        if(sessionID == null)
            return;
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(KEY_LOGOUT, Boolean.TRUE);
        param.put(KEY_SESSION_ID, sessionID);

        try{
            if(logger != null)
                logger.info("LOGOUT_START");
            post(SCRIPT_RUNNER_LOGIN_SERVLET_PATH, param);
            if(logger != null)
                logger.info("LOGGED_OUT");
        } finally{
            // Cleared even when the request throws, so the proxy never sends logout again with the
            // old session.
            sessionID = null;
        }
    }

    ScriptRunnerResult execute(ScriptRunnerParam request)
        throws IOException, ScriptRunnerException
    {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(KEY_SCRIPT_RUNNER_PARAM, request);
        param.put(KEY_SESSION_ID, sessionID);
        Map<?, ?> res = post(SCRIPT_RUNNER_CONNECTION_SERVLET_PATH, param);
        // A result takes precedence; post's own error maps carry only a result, so transport
        // failures come back here as a returned result, not an exception.
        ScriptRunnerResult result = (ScriptRunnerResult)res.get(KEY_SCRIPT_RUNNER_RESULT);
        if(result != null)
        {
            return result;
        }
        ScriptRunnerException sre = (ScriptRunnerException)res.get(KEY_SCRIPT_RUNNER_EXCEPTION);
        if(sre != null)
        {
            throw sre;
        } else
        {
            // Reached only when the server map holds neither a result nor an exception.
            throw new IllegalStateException("No response.");
        }
    }

    Map post(String path, Map requestData)
        throws IOException, ScriptRunnerException
    {
        // Serialized once up front so the same bytes can be re-sent if the server redirects.
        byte requestBuf[] = toByteArray(requestData);
        HttpURLConnection conn;
        try
        {
            conn = getHttpURLConnection(path);
            initHttpURLConnection(conn);
            writeRequest(requestBuf, conn);
            // Only one redirect is followed, and the response code of the redirected request is
            // not checked again; a relative Location makes new URL throw MalformedURLException,
            // which propagates as an IOException.
            if (HttpURLConnectionUtil.isRedirectResponseCode(conn.getResponseCode()))
            {
              String location = conn.getHeaderField("Location");
              String scheme = getProtocol(location);
              conn.disconnect();
              // The connection type follows the redirect target, so a plain HTTP server may
              // redirect to HTTPS; failures creating the HTTPS connection are wrapped in
              // ScriptRunnerException.
              if ("https".equals(scheme)) {
                try {
                  conn = HttpURLConnectionUtil.createHttpsURLConnection(location);
                } catch (Exception e) {
                  throw new ScriptRunnerException(e);
                }
              } else {
                conn = (HttpURLConnection)new URL(location).openConnection();
              }

              initHttpURLConnection(conn);
              writeRequest(requestBuf, conn);
            }

        }
        catch(SocketTimeoutException e)
        {
            // Timeouts while connecting or writing become a failure result with exit status -20005
            // instead of an exception; other IOExceptions still propagate to the caller.
            return createErrorResponseMap(e, -20005);
        }
        try
        {
            InputStream is = null;
            try
            {
                is = conn.getInputStream();
                // The whole body is buffered before deserializing; a class outside RESPONSE_FILTER
                // is rejected with InvalidClassException, which the Throwable branch turns into
                // status -20003.
                return (Map)readObject(toByteArray(is), getClass().getClassLoader());
            }
            catch(SocketTimeoutException e)
            {
                return createErrorResponseMap(e, -20005);
            }
            catch(Throwable t)
            {
                return createErrorResponseMap(t, -20003);
            }
            finally
            {
                if(is != null)
                    is.close();
            }
        } finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }
    }

    protected HttpURLConnection getHttpURLConnection(String path)
        throws IOException, ScriptRunnerException
    {
        return (HttpURLConnection)(new URL("http", host, port, path)).openConnection();
    }

    protected String getHost()
    {
        return host;
    }

    protected int getPort()
    {
        return port;
    }

    private static void initHttpURLConnection(HttpURLConnection conn)
        throws IOException
    {
        // Output must be enabled before connect so writeRequest can send a body, which also makes
        // the request a POST.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.connect();
    }

    private static void writeRequest(byte buff[], HttpURLConnection conn)
        throws IOException
    {
        OutputStream os = null;
        try
        {
            os = conn.getOutputStream();
            os.write(buff);
            os.flush();
        }
        finally
        {
            // Closing the stream completes the request body; post then reads the reply through
            // getResponseCode or getInputStream.
            if(os != null)
                os.close();
        }
    }

    private static Map createErrorResponseMap(Throwable t, int code)
    {
        ScriptRunnerResult result = new ScriptRunnerResult();
        result.setExitStatus(code);
        // The failure is placed under KEY_SCRIPT_RUNNER_RESULT so execute returns it exactly like
        // a result sent by the server.
        result.addFailure(t);
        Map<String, Object> errorResponse = new HashMap<String, Object>();
        errorResponse.put(KEY_SCRIPT_RUNNER_RESULT, result);
        return errorResponse;
    }

    private static String getProtocol(String location)
        throws MalformedURLException
    {
        URL url = new URL(location);
        return url.getProtocol();
    }

    private static byte[] toByteArray(InputStream input)
        throws IOException
    {
        if(input == null)
            return null;
        int i = 1024;
        ByteArrayOutputStream output = new ByteArrayOutputStream(i);
        byte buff[] = new byte[i];
        int read;
        // Copies in 1024-byte chunks until read returns -1, letting the output buffer grow; a
        // 3000-byte body needs at least three reads.
        while((read = input.read(buff)) != -1) 
        {
            output.write(buff, 0, read);
        }
        return output.toByteArray();
    }

    private static byte[] toByteArray(Object o)
        throws IOException
    {
        // Null yields null rather than an empty serialized stream.
        if(o == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        oos.flush();
        return baos.toByteArray();
    }

    private static Object readObject(byte bytes[], ClassLoader loader)
        throws IOException, ClassNotFoundException
    {
        if(bytes == null)
            return null;
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
        // The filter must be set before readObject; it checks every class in the object graph, not
        // just the top-level map.
        ois.setObjectInputFilter(RESPONSE_FILTER);
        return ois.readObject();
    }

}
