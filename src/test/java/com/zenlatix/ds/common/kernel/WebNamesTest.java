/*
 * Pins WebNames' constants and ties HttpProxy's servlet paths to them, so changing the context in
 * one place but not the other fails here; LocalSystem relies on this agreement.
 */
package com.zenlatix.ds.common.kernel;

import static org.junit.Assert.assertEquals;

import com.zenlatix.ds.common.script.http.HttpProxy;

import org.junit.Test;

public class WebNamesTest {

    @Test
    public void pathsShareHttpProxysContext() {
        assertEquals("/dataspider", WebNames.DATASPIDER);
        assertEquals("/dataspider/kernel", WebNames.HTTP_KERNEL_PATH);
        assertEquals(WebNames.DATASPIDER + HttpProxy.SCRIPT_RUNNER_LOGIN_SERVLET, HttpProxy.SCRIPT_RUNNER_LOGIN_SERVLET_PATH);
        assertEquals(WebNames.DATASPIDER + WebNames.SCRIPT_RUNNER_PATH + "/ScriptRunnerConnectionServlet",
            HttpProxy.SCRIPT_RUNNER_CONNECTION_SERVLET_PATH);
    }

}
