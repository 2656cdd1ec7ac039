/*
 * Command-line entry point. With "-e" it encrypts the password element of a scriptrunner XML file
 * into a new file, then exits with 0 or 1. Otherwise it builds a Conf: the properties form after
 * "-c", else the XML form with a properties fallback. It then opens one connection, runs each
 * parameter set in order, and exits with the last exit status. Debug comes from the "debug" system
 * property, or else from the loaded configuration. A proxy listener echoes each callback to a
 * writer.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.fw.util.Crypto;
import com.zenlatix.ds.common.fw.xml.XMLUtil;
import com.zenlatix.ds.common.fw.xml.XPathUtil;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;
import com.zenlatix.ds.common.script.ext.ScriptRunnerListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Main {

    /**
     * Used when no argument names a configuration file.
     */
    public static final String DEFAULT_XML_FILE = "scriptrunner.xml";

    public static final String KEY_DEBUG = "debug";

    private static final String USAGE = "ScriptRunner [ <conf_file> [ <param> ... ] | -c <conf_file> [ <param> ... ] | -e <source_file> <dest_file> ]";

    public static void main(String[] args) throws Exception {
        
        // True only when the JVM property is set to "true", e.g. -Ddebug=true, ignoring case.
        boolean debug = Boolean.getBoolean(KEY_DEBUG);
        if (debug) {
            Logger l = new Logger(true);
            StringBuilder sb = new StringBuilder();
            sb.append("ARGS=");
            for (int i = 0, len = args.length; i < len; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append("[").append(args[i]).append("]");
            }
            l.debug(sb.toString());
        }
        
        // Only an exact "-e" in the first position selects encryption; System.exit ends the JVM
        // with its result.
        if (args.length > 0 && "-e".equals(args[0])) {
            // Do Encrypt.
            System.exit(encrypt(args));
            return;
        }
        
        executeScriptRunner(args, debug);
    }
    
    /**
     * Returns 1 for wrong argument count, missing source, existing destination, wrong root,
     * missing password or any exception. It returns 0 on success, or when the source is already
     * marked encrypted. It never overwrites a file.
     */
    private static int encrypt(String[] args) {
        int status = 1;
        Logger l = new Logger(false);
        if (args.length != 3) {
            l.error(USAGE);
            return status;
        }
        String sourceFileName = args[1];
        String destFileName = args[2];
        
        File source = new File(sourceFileName);
        File dest = new File(destFileName);
        
        if (!source.exists()) {
            l.error(sourceFileName + " does not exist.");
            return status;
        }
        if (dest.exists()) {
            l.error(destFileName + " already exists.");
            return status;
        }
        
        try {
            
            Document doc = XMLUtil.parseFile(source);
            
            // root엘리먼트 이름 체크.
            String rootName = doc.getDocumentElement().getTagName();
            // Any other root leaves the status at 1 and nothing is written.
            if (!"scriptrunner".equals(rootName)) {
                l.error("UNEXPECTED_ROOT_ELEMENT[" + rootName + "]");
                return status;
            }
            
            String pwPath = "/scriptrunner/connection/password";
            String attrPath = "encrypt";
            String attrXPath = pwPath + "/@" + attrPath;
            // The password element and its encrypt attribute; either may be null.
            Node pwNode = XPathUtil.selectFirstNode(doc, pwPath);
            Node attrNode = XPathUtil.selectFirstNode(doc, attrXPath);
           
            String pw = XPathUtil.selectString(doc, pwPath);
            String isEncrypted = XPathUtil.selectString(doc, attrXPath);
            
            if (pwNode == null) {
                l.error("No <password> in source file.");
                return status;
            }
            // Only the exact string "true" counts, so "TRUE" would be encrypted again.
            if ("true".equals(isEncrypted)) {
                l.info(sourceFileName + " is already encrypted.");
                status = 0;
                return status;
            } 
            // The element's first child, normally its text, is replaced by the encrypted form of
            // its string value.
            pwNode.replaceChild(doc.createTextNode(Crypto.encrypt(pw)), pwNode.getFirstChild());
            // An attribute's first child is its text node, so setting it to "true" rewrites the
            // value in place.
            if (attrNode != null) {
                attrNode.replaceChild(doc.createTextNode("true"), attrNode.getFirstChild());
            } else {
                ((Element)pwNode).setAttribute(attrPath, "true");
            }
            
            OutputStream out = null;
            try {
                // The stream is closed even if printing fails. Such a failure is caught below and
                // leaves status 1, though the destination may already exist.
                out = new BufferedOutputStream(new FileOutputStream(dest));
                XMLUtil.print(out, doc);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            
            l.info("ENCRYPT_SUCCESSFUL");
            
            status = 0;
            
        } catch (Throwable t) {
            l.error("Failed to encrypt.", t);
        }
        
        return status;
    }
    
    /**
     * Creates the Conf and factory. The config's "debug" key applies only if the system property
     * did not already enable debug. The logger is attached before connecting. Every parameter set
     * runs on one connection. Exit happens in the finally block, so this method never returns and
     * exceptions are logged rather than thrown.
     */
    private static void executeScriptRunner(String[] args, boolean debug) throws Exception {
        
        Conf conf = createConf(args);
        ScriptRunnerConnectionFactory factory = conf.getFactory();
        Properties configProperties = conf.getConfigProperties(); 
        
        if (!debug) {
            String debugString = configProperties.getProperty(KEY_DEBUG, Boolean.FALSE.toString());
            debug = Boolean.valueOf(debugString).booleanValue();
        }
        Logger logger = new Logger(debug);
        factory.setLogger(logger);
        
        ScriptRunnerConnection connection = null;
        // Stays -20001 if connecting or the first execution throws; after that it holds the latest
        // exit status.
        int status = -20001;
        
        try {
            connection = factory.newConnection();
            ScriptRunnerParam[] params = conf.getParams();
            for (int i = 0; i < params.length; i++) {
                ScriptRunnerParam p = params[i];
                logger.info("EXECUTION_START|ID=" + p.getID() + "|SCRIPT_PK=" + p.getScriptPK());
                long start = System.currentTimeMillis();
                // An exception here skips the remaining parameters and goes to the catch, keeping
                // the last status already set.
                ScriptRunnerResult result = connection.execute(p);
                long end = System.currentTimeMillis();
                logger.info("EXECUTION_END|ID=" + p.getID() + "|EXIT_STATUS=" + result.getExitStatus() + "|TIME=" + (end - start));
                status = result.getExitStatus();
                if (debug) {
                    logger.debug("OUTPUT=" + result.getResultData());
                }
            }
        } catch (Throwable t) {
            logger.error("Failed to execute ScriptRunner.", t);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
                logger.error("Failed to execute ScriptRunner.", t);
            } finally {
                // Runs after close, even if close threw, so the JVM always exits with the recorded
                // status.
                System.exit(status);
            }
        }
        
    }
    
    /**
     * Creates a script runner listener.
     * @param out
     *            A writer.
     * @return A ScriptRunnerListener.
     */
    static ScriptRunnerListener getScriptRunnerListener(final PrintWriter out)
            throws Exception {
        // The proxy implements only ScriptRunnerListener and uses Main's class loader.
        return (ScriptRunnerListener) Proxy.newProxyInstance(Main.class.getClassLoader(),
                new Class[] { ScriptRunnerListener.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method,
                            Object[] args) throws Throwable {
                        String name = method.getName();
                        if (name.equals("hashCode")) {
                            // Returns the handler object's identity hash, and equals compares the
                            // argument with the handler itself.
                            return new Integer(super.hashCode());
                        }
                        if (name.equals("equals") && args != null
                                && args.length == 1) {
                            return this == args[0];
                        }
                        // Every other call, toString included, prints a line such as "name(a, b)"
                        // or "name()", flushes, and returns null.
                        StringBuffer buf = new StringBuffer();
                        buf.append(name);
                        buf.append("(");
                        if (args != null && args.length > 0) {
                            buf.append(args[0]);
                            for (int i = 1; i < args.length; i++) {
                                buf.append(", ").append(args[i]);
                            }
                        }
                        buf.append(")");
                        out.println(buf.toString());
                        out.flush();
                        return null;
                    }
                });
    }

    /**
     * "-c" selects the properties form with the file in args[1]. Otherwise args[0], or the default
     * file when there are no arguments, goes to the XML-first path.
     */
    private static Conf createConf(String[] args) throws Exception {
        if (args.length > 0) {
            if ("-c".equals(args[0])) {
                return createCompatConf(args);
            } else {
                return createServistaOrCompatConf(args);
            }
        }
        return createServistaOrCompatConf(args);
    }
    
    private static Conf createCompatConf(String[] args) throws Exception {
        if (args.length >= 2) {
            String conf = args[1];
            Conf c = new CompatibleConf();
            c.init(new File(conf), args);
            return c;
        }
        // "-c" with no file name ends up here.
        throw new IllegalArgumentException("required conf file name.");
    }

    private static Conf createServistaOrCompatConf(String[] args) throws Exception {
        String conf = DEFAULT_XML_FILE;
        if (args.length >= 1) {
            conf = args[0];
        }
        try {
            // Tries the XML form first. If init throws, the same file is tried as properties. If
            // that also fails, its exception is dropped and the XML one is rethrown.
            Conf c = new XMLConf();
            c.init(new File(conf), args);
            return c;
        } catch (Exception e) {
            try {
                Conf c = new CompatibleConf();
                c.init(new File(conf), args);
                return c;
            } catch (Exception x) {
            }
            throw e;
        }
    }

}
