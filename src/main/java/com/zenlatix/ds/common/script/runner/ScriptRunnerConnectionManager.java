/*
 * Builds a new ScriptRunnerConnectionFactory on each call from layered properties: a classpath
 * resource named scriptrunner.properties, then a file of that name in the working directory, then
 * any caller-supplied entries, each later source replacing earlier values for the same key.
 * newFactory picks the implementation class from the factory.class key or falls back to the HTTP
 * factory, instantiates it reflectively, and copies the connection keys and option entries into
 * it. The shared instance holds no state, so calls are independent.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.http.HttpScriptRunnerConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Script Runner Java API Implementation.<br>
 * 
 * {@link ScriptRunnerConnectionFactory}를 생성한다.
 */
public class ScriptRunnerConnectionManager {

	public static final String KEY_PREFIX= "ds.runner.";
	public static final String KEY_HOST= KEY_PREFIX + "host";
	public static final String KEY_PORT= KEY_PREFIX + "port";
	public static final String KEY_DESCRIPTION= KEY_PREFIX + "description";
	public static final String KEY_USER= KEY_PREFIX + "user";
	public static final String KEY_PASSWORD= KEY_PREFIX + "password";
	public static final String KEY_FACTORY_CLASS= KEY_PREFIX + "factory.class";
	/**
	 * Keys starting with this prefix become factory options with the prefix removed, so
	 * ds.runner.option.timeout=30 reaches setOption as timeout -> 30.
	 */
	public static final String KEY_OPTION_PREFIX= KEY_PREFIX + "option.";
	
	/**
	 * Resolved once while this class initializes. If the HTTP factory class is absent, loading
	 * this manager fails with NoClassDefFoundError.
	 */
	private static final Class DEFAULT_FACTORY_CLASS= HttpScriptRunnerConnectionFactory.class;
														// com.zenlatix.ds.common.script.http.HttpScriptRunnerConnectionFactory
	private static final String DEFAULT_PROPERTIES= "scriptrunner.properties";
	/**
	 * Built eagerly during class initialization; the private constructor keeps other instances
	 * from being made.
	 */
	private static final ScriptRunnerConnectionManager instance= new ScriptRunnerConnectionManager();
	
	//==============================================================================
	//                               Singleton
	//==============================================================================
	/**
	 * Returns the singleton instance
	 */
	public static ScriptRunnerConnectionManager getInstance() {
		return instance;
	}

	//==============================================================================
	//                               Class Lifecycle
	//==============================================================================
	private ScriptRunnerConnectionManager() {
		// no code
	}
	
	//==============================================================================
	//                               Business Method
	//==============================================================================
	
	/**
	 * Creates a new ScriptRunnerConnectionFactory
	 * 
     * @return ScriptRunnerConnectionFactory 
     * @throws  ScriptRunnerException			
     * @throws IOException
	 */		
	public ScriptRunnerConnectionFactory createConnectionFactory() throws ScriptRunnerException, IOException {
	    
	    Properties prop= new Properties();

	    // The classpath resource is loaded first so that the working-directory file, loaded next,
	    // overrides it key by key; either may be missing, in which case the false result is
	    // ignored and nothing is added.
	    loadProperties(prop, DEFAULT_PROPERTIES);		    
	    loadProperties(prop, new File(DEFAULT_PROPERTIES));
	    
		return newFactory(prop);
	}

	/**
	 * Creates a new ScriptRunnerConnectionFactory. The specified Properties override
	 * the values loaded from the default Properties file.
	 * 
	 * @param p Runner의 접속정보와 구현할 ScriptRunnerConnectionFactory의 구현 클래스를 설정한 Properties
	 * @return ScriptRunnerConnectionFactory
     * @throws  ScriptRunnerException			
     * @throws IOException
	 */	
	public ScriptRunnerConnectionFactory createConnectionFactory(Properties p) throws ScriptRunnerException, IOException {
	    Properties prop= new Properties();

	    loadProperties(prop, DEFAULT_PROPERTIES);		    
	    loadProperties(prop, new File(DEFAULT_PROPERTIES));
	    // Copied last so caller entries win over both files; an empty caller value still replaces
	    // a file value and then makes newFactory skip that setter, leaving the factory's own
	    // default.
	    prop.putAll(p);
	    
		return newFactory(prop);
	}	

    // ==============================================================================
    //                      Inner Process
    // ==============================================================================    
	private boolean loadProperties(Properties prop, File f) throws IOException {
	    InputStream is= null;
		
		try {
			is= new FileInputStream(f);
			prop.load(is);
			
			return true;
		} catch (FileNotFoundException e) {
			// Only a missing file is treated as absent; other IOExceptions propagate after the
			// finally block closes the stream.
			return false;
		} finally {
		    if (is != null) is.close();
		}
	}

	private boolean loadProperties(Properties prop, String file) throws IOException {
	    InputStream is= null;
	    
	    try {
		    // Resolved through the class loader of this class, so the name is relative to the
		    // classpath root; a null stream means the resource is absent.
		    is= getClass().getClassLoader().getResourceAsStream(file);
		    
		    if (is == null) return false;
		    
			prop.load(is);
			
			return true;
	    } finally {
		    if (is != null) is.close();
	    }
	}	
	
	private ScriptRunnerConnectionFactory newFactory(Properties prop) throws ScriptRunnerException, IOException {

		String clsName= (String) prop.get(KEY_FACTORY_CLASS);

		Class cls= null;
		
		if (clsName != null && !clsName.equals("")) {
			
			try {
				// Initializes the named class with this class's loader; ClassNotFoundException and
				// other exceptions are wrapped in ScriptRunnerException.
				cls= Class.forName(clsName, true, getClass().getClassLoader());
			} catch (Exception e) {
				throw new ScriptRunnerException("ScriptRunnerConnectionFactory Class load failed.", e);	
			}
			
		} else {
			
			cls= DEFAULT_FACTORY_CLASS;

		}

		ScriptRunnerConnectionFactory factory= null;
		
		try {
		    // Needs an accessible no-argument constructor; a class that does not implement
		    // ScriptRunnerConnectionFactory fails the cast here and is also reported as
		    // ScriptRunnerException.
		    factory= (ScriptRunnerConnectionFactory) cls.newInstance();			
		} catch (Exception e) {
			throw new ScriptRunnerException("ScriptRunnerConnectionFactory Instance load failed.", e);
		}
		
		// Each connection value is applied only when non-null and non-empty, so unset keys leave
		// whatever the factory's constructor chose.
		String host= prop.getProperty(KEY_HOST);
		if (host != null && !host.equals("")) factory.setHost(host);
		
		String port= prop.getProperty(KEY_PORT);
		// A non-numeric port such as 80a is dropped silently and setPort is never called.
		if (port!= null && !port.equals("")) try {
			factory.setPort(Integer.parseInt(port));
		} catch (NumberFormatException e) { }
		
		String description= prop.getProperty(KEY_DESCRIPTION);
		if (description != null && !description.equals("")) factory.setDescription(description);
		
		String user= prop.getProperty(KEY_USER);
		if (user != null && !user.equals("")) factory.setUser(user);
		
		String pass= prop.getProperty(KEY_PASSWORD);
		if (pass != null && !pass.equals("")) factory.setPassword(pass);
		
		// setOption always receives a map, empty when no option keys exist.
		Map option= new HashMap();
		
		for (Iterator iter= prop.keySet().iterator(); iter.hasNext();) {
			String k= (String) iter.next();
			if (k.startsWith(KEY_OPTION_PREFIX)) option.put(k.substring(KEY_OPTION_PREFIX.length()), prop.getProperty(k));
		}
		
		factory.setOption(option);
		
		return factory;
	}

}
