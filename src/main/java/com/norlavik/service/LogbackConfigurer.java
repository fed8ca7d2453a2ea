/*
 * Reconfigures Logback at runtime from an XML resource stored beside this class, choosing the
 * development or production file. configure gets the text from loadConfig, which caches each
 * variant in a static field after its first successful read. It then resets the SLF4J logger
 * context and feeds it the XML through a JoranConfigurator.
 */
package com.norlavik.service;

import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ConcurrentModificationException;

import org.slf4j.LoggerFactory;

public class LogbackConfigurer {
    private static String developmentConfig=null;
    private static String productionConfig=null;
	
	public static synchronized void configure(boolean development) {
		String config = loadConfig(development);
		if (config == null) {
			return;
		}
		
		// The cast holds only when Logback classic is the SLF4J binding in use.
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator jc;
		try {
			jc = new JoranConfigurator();
			jc.setContext(context);
			// The previous configuration is dropped before the new one is read, so if doConfigure
			// fails the context is left without it.
			resetContext(context, true);
			jc.doConfigure(new ByteArrayInputStream(config.getBytes()));
		} catch (JoranException e) {
			Log.w("INDOORS", "configuring LOGGER failed", e);
		}
	}

	/**
	 * Retries once after yielding the thread when reset meets a ConcurrentModificationException; a
	 * second one is only logged and configure carries on.
	 */
	private static void resetContext(LoggerContext context, boolean doRetry) {
		try {
			context.reset();
		} catch (ConcurrentModificationException e) {
			if (doRetry) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException e1) {
				}
				resetContext(context, false);
			} else {
				Log.w("INDOORS", "configuring LOGGER failed");
			}
		}		
	}

    private static String loadConfig(boolean development) {
    	if (development) {
    		if (developmentConfig!=null)
    			return developmentConfig;
    	} else {
    		if (productionConfig!=null)
    			return productionConfig;
    	}

		String resource = "logback_production.xml";
		if (development)
			resource = "logback_development.xml";
        try{
        			
	        // The name is relative, so it is looked up in this class's package.
	        InputStream inputStream = LogbackConfigurer.class.getResourceAsStream(resource);
	        if (inputStream==null) {
	        	Log.d("INDOORS", "could not load logback-configuration: "+resource+" not found");
	        	// A missing resource is not cached, so every configure call looks it up again.
	        	return null;
	        }
	        BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream) );
	        String content = "";
	        String line;
	        while ((line = reader.readLine()) != null) {
	          // Lines are joined with no separator, so line breaks inside the XML are lost.
	          content+=line;
	        }
	        reader.close();

	        if (development) {
	        	developmentConfig = content;
	        	return developmentConfig;
	        } else {
	        	productionConfig = content;
	        	return productionConfig;
	        }
        } catch (Exception e) {
	        	Log.e("INDOORS", "could not load logback-configuration", e);
	       return null;
        }
    }
}
