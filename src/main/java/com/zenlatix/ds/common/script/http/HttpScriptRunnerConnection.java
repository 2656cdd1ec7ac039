/*
 * Wraps a logged-in HttpProxy as a ScriptRunnerConnection: execute delegates to the proxy while
 * open, and close logs out once and then drops the proxy, which marks the connection closed.
 */
package com.zenlatix.ds.common.script.http;

import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;
import com.zenlatix.ds.common.script.runner.ScriptRunnerConnection;
import com.zenlatix.ds.common.script.runner.ScriptRunnerLogger;

import java.io.IOException;

class HttpScriptRunnerConnection implements ScriptRunnerConnection
{
  private HttpProxy proxy;
  private ScriptRunnerLogger logger;

  HttpScriptRunnerConnection(HttpProxy proxy, ScriptRunnerLogger logger)
  {
    this.proxy = proxy;
    this.logger = logger;
  }

  public ScriptRunnerResult execute(ScriptRunnerParam param) throws IOException, ScriptRunnerException {
    if (this.proxy == null) {
      throw new IllegalStateException("ScriptRunnerConnection is already closed.");
    }
    return this.proxy.execute(param);
  }

  public void close() throws IOException, ScriptRunnerException {
    // The proxy is dropped even if logout fails, so later execute calls throw
    // IllegalStateException and a second close does nothing.
    if (this.proxy != null)
      try {
        this.proxy.logout();
      }
      finally {
        this.proxy = null;
        this.logger = null;
      }
  }
}
