/*
 * Reads a scriptrunner XML configuration with SAX into connection settings on a factory pre-filled
 * from the properties files, a list of ScriptRunnerParam entries, and an optional Properties
 * block. Every text value and the project and script attributes pass through
 * VariableParser.resolve, so %{n} placeholders take the n-th element of args. The handler tracks
 * open elements on a stack and buffers the attributes and text of the element being read; init
 * must run before the getters reflect the file.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.fw.util.Crypto;
import com.zenlatix.ds.common.script.ScriptPK;
import com.zenlatix.ds.common.script.ScriptRunnerParam;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLConf implements Conf {
	
    /**
     * Initialized before the constructor body, so properties-file values come first and XML
     * settings read in init overwrite them; its checked exceptions are why the constructor
     * declares throws Exception.
     */
    private ScriptRunnerConnectionFactory factory= ScriptRunnerConnectionManager.getInstance().createConnectionFactory();
    private List params= new ArrayList();
	private Properties configProperties;
    
    XMLConf() throws Exception {
        // no code
    } 
    
    public ScriptRunnerConnectionFactory getFactory() {
        return factory;
    }
    
    public Properties getConfigProperties() {
        if (configProperties == null) {
            // When no properties element was read, each call returns a new empty Properties, so
            // changes made to it are not kept.
            return new Properties();
        } else {
            return configProperties;
        }
    }
    
    public ScriptRunnerParam[] getParams() {
        return (ScriptRunnerParam[]) params.toArray(new ScriptRunnerParam[0]);
    }
    
    public void init(File conf, final String[] args) throws Exception {

	    SAXParserFactory fac= SAXParserFactory.newInstance();
	    fac.setValidating(false);
	    // no external entities from the configuration file
	    fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		fac.newSAXParser().parse(conf, new DefaultHandler() {
		    
		    private Stack stack= new Stack();
	        private String keyBuffer= null;
	        private String encryptBuffer= null;
	        private StringBuffer valueBuffer = new StringBuffer();
			private Properties properties= null;
            private ScriptRunnerParam param= null;
		    
			public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
			    
			    String tag= qName;
			    
			    if (stack.empty()) {
			        
			        if (!tag.equals("scriptrunner")) throw new SAXException("UNEXPECTED_ROOT_ELEMENT["+tag+"]");
			        
                    stack= new Stack();
                    stack.push(tag);
                    return;
                    
                } else {
                    
                    stack.push(tag);
                    
                    // These hold the attributes of the most recently started element, so they are
                    // correct at endElement only for elements without children, such as property,
                    // input and option.
                    keyBuffer= attr.getValue("key");
                    encryptBuffer= attr.getValue("encrypt");
                }
			    
			    // By an element's end the buffer holds only text read since the most recent start
			    // tag.
			    valueBuffer.setLength(0);
			    
			    if (tag.equals("properties")) {
			        
			        properties= new Properties();
			        
		        } else if (tag.equals("param")) {
		           
		            param= new ScriptRunnerParam();
		            // For example with args {"p1"} and project="%{0}", the project becomes p1; an
		            // index with no argument yields an empty part.
		            String project= VariableParser.resolve(attr.getValue("project"), args);
                    String name= VariableParser.resolve(attr.getValue("script"), args);

                    param.setScriptPK(new ScriptPK(project, name));
		            
		        }			        
			}

			public void characters(char[] ch, int start, int length) throws SAXException {
				valueBuffer.append(ch, start, length);					
			}

			public void endElement(String uri, String localName, String qName) throws SAXException {
			    final String tag= (String) stack.pop();
			    
			    String key= keyBuffer;
			    String value= VariableParser.resolve(valueBuffer.toString(), args);
			    
			    // Inside a properties element every end tag is handled here and no connection or
			    // param handling runs.
			    if (this.properties != null) {
			
		            if (tag.equals("properties")) {
		            	
		            	configProperties = this.properties;
                    	this.properties= null;
                    	
		            } else if (tag.equals("property")) {
		                
		                // The key attribute must be present, since Properties rejects a null key
		                // with NullPointerException.
		                this.properties.setProperty(key, value);
		            }

			    } else if (param == null && !value.equals("")) {
			    		
				        // Connection tags count only outside a param and with non-empty text, so
				        // an empty host element leaves the existing host.
				        if (tag.equals("host")) {
				            factory.setHost(value);
				        } else if (tag.equals("port")) {
						    factory.setPort(Integer.parseInt(value));
				        } else if (tag.equals("description")) {
						    factory.setDescription(value);
				        } else if (tag.equals("user")) {
						    factory.setUser(value);
				        } else if (tag.equals("password")) {
				            // With encrypt="true" the text goes through Crypto.decrypt and any
				            // failure becomes IllegalStateException.
				            if ("true".equals(encryptBuffer)) {
				                try {
					            	factory.setPassword(Crypto.decrypt(value));
				                } catch (Exception e) {
				                	throw new IllegalStateException("Could not decrypt password value.", e);
				                }
				            } else {
				            	factory.setPassword(value);
				            }
				        } else if (tag.equals("ssl")) {
						    factory.setSSLEnabled(Boolean.valueOf(value));
				        }

				} else if (tag.equals("param")) {
                
                    // param stays set after this until params closes; each param start creates a
                    // fresh object, so entries are not shared.
                    params.add(param);	                    
                    
                } else if (tag.equals("input")) {
		                
	                // Input and option maps are created on first use; a repeated key keeps the
	                // last value.
	                Map input= param.getInput();
	                
	                if (input == null) {
	                    input= new HashMap();
	                    param.setInput(input);
	                }
	                
	                input.put(key, value);
	                
                } else if (tag.equals("option")) {
	                
	                Map option= param.getOption();
	                
	                if (option == null) {
	                    option= new HashMap();
	                    param.setOption(option);
	                }
	                
	                option.put(key, value);
	                
	            } else if (tag.equals("params")) {
	                
	                // Clearing param here lets connection tags after the params block apply again.
	                param= null;
	            }
			}
		});
	}	
}
