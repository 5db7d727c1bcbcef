/*
 * Process-wide mutable switches for logging, a simulated unavailable market, a delay interval in
 * milliseconds, and debug and test modes. Other classes read these static fields directly, so one
 * change affects every reader.
 */
package com.evledor.tracker;

/**
 * Application override settings
 */
public class AppConfig {
	
	/** enable/disable logging */
	public static boolean logEnabled = true;

	/** 
	 * if true, the android market is treated as not available
	 */ 
	public static boolean mockMarket = false;
	
	/** 
	 * delay interval in milliseconds
	 */
    public static long delayMillis  =  4000;
	
    public static boolean debugMode = true;

	/** true if the tracker is running in test mode */
	public static boolean testMode = false;
	
	
	public static boolean isCycleProduct() {
	   
	   return "Yacht".equals("Cycle");
	}
}
