/*
 * Pool defaults: every 30 s all idle objects are tested, and those idle 5 s become evictable.
 */
package com.ralvalor.mcm.rpcstubpool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class RpcStubPoolConfig extends GenericObjectPoolConfig {
    
	public RpcStubPoolConfig(){
		setTestWhileIdle(true);
		setMinEvictableIdleTimeMillis(5000);
		setTimeBetweenEvictionRunsMillis(30000);
		setNumTestsPerEvictionRun(-1);
	}
    
}
