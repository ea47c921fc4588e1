/*
 * Static console logging helpers and a check that throws.
 */
package com.calvinia.tools.util;

public class Util {
	public static boolean debug = true;
	public static void LOG(String msg){
		System.out.println(msg);
	}
	public static void ERR(String msg){
		System.err.println("ERR::"+msg);
	}
	/**
	 * Fails when cond is true, so callers pass the error condition.
	 */
	public static void ASSERT(boolean cond,String errmsg) throws Exception{
		if(cond){
			ERR(errmsg);
			throw (new Exception(errmsg));
		}
	}
}
