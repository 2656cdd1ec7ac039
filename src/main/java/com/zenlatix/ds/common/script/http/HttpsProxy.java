/*
 * Speaks the same protocol as HttpProxy but opens its first connection over HTTPS through
 * HttpURLConnectionUtil.
 */
package com.zenlatix.ds.common.script.http;

import com.zenlatix.ds.common.fw.util.HttpURLConnectionUtil;
import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.runner.ScriptRunnerLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpsProxy extends HttpProxy
{
  HttpsProxy(String host, int port, ScriptRunnerLogger logger)
    throws IOException
  {
    super(host, port, logger);
  }

  protected HttpURLConnection getHttpURLConnection(String path) throws IOException, ScriptRunnerException {
    try {
      // Any failure building the HTTPS connection is wrapped in ScriptRunnerException, which post
      // lets propagate to the caller.
      return HttpURLConnectionUtil.createHttpsURLConnection(new URL("https", getHost(), getPort(), path).toString());
    }
    catch (Exception e) {
      throw new ScriptRunnerException(e);
    }
  }
}
