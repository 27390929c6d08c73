/*
 * One-method callback that receives server data as an untyped Object.
 */
package com.zalvibex.classroom;

public interface ServerDataCallback {
	
	public abstract void setServerData(Object data);

}
