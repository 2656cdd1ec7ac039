/*
 * Constant web paths; each *_PATH constant other than the trigger and script runner paths joins
 * the deployment root DATASPIDER with a servlet path.
 */
package com.zenlatix.ds.common.kernel;

import com.zenlatix.ds.common.fw.LocalSystem;

/** Webアプリケーション上のパスを保持するためのインターフェースです。
 */
public interface WebNames {

	/* dataspiderデプロイ名の生成*/
    public static final String DATASPIDER = "/" + LocalSystem.getProductionContext();

    public static final String CLASSES = "/classes";

    public static final String CLASSES_PATTERN = CLASSES + "/*";

    public static final String REMOTE_KERNEL = "/naming/RemoteKernel";

    /**
     * For example, if the production context is "ctx", this is "/ctx/naming/RemoteKernel".
     */
    public static final String REMOTE_KERNEL_PATH = DATASPIDER + REMOTE_KERNEL;

    public static final String HTTP_KERNEL = "/kernel";

    public static final String HTTP_KERNEL_PATH = DATASPIDER + HTTP_KERNEL;

    public static final String COMMAND = "/command";

    public static final String COMMAND_PATH = DATASPIDER + COMMAND;

    /* DataSpiderWebServicesTrigger用パス */
    public static final String HTTP_TRIGGER_PATH = "/trigger";

    /**
     * Unlike the *_PATH constants above, this path and HTTP_TRIGGER_PATH have no DATASPIDER
     * prefix.
     */
    public static final String WEB_SERVICES_TRIGGER_PATH = "/webServices";

    //ScriptRunnerの為パス
    public static final String SCRIPT_RUNNER_PATH = "/scriptrunner";
}
