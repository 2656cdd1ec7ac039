/*
 * Derives the deploy context name from HttpProxy's login servlet path instead of keeping a second
 * constant.
 */
package com.zenlatix.ds.common.fw;

import com.zenlatix.ds.common.script.http.HttpProxy;

/**
 * Facts about the local deployment.
 */
public final class LocalSystem {

    private LocalSystem() {
        // NOP
    }

    /**
     * Returns the deploy name. HttpProxy's servlet paths are "/" + context + servlet, so the
     * context is taken from them and both always agree.
     */
    public static String getProductionContext() {
        final String path = HttpProxy.SCRIPT_RUNNER_LOGIN_SERVLET_PATH;
        // Drops the leading '/' and the trailing servlet name; with the "/dataspider" prefix that
        // WebNamesTest asserts, the result is "dataspider". The path must end with the servlet
        // name, or the result is wrong or substring throws.
        return path.substring(1, path.length() - HttpProxy.SCRIPT_RUNNER_LOGIN_SERVLET.length());
    }

}
