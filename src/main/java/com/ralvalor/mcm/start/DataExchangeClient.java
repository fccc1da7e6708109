/*
 * Gives callers one method per remote MCM document operation, each running over a pooled Thrift
 * RPCDataService connection to one host and port. The constructors only fill in the pool config.
 * init must run next to build the connection factory and the pool, and shutDown destroys them.
 * Each request method borrows a client and makes one remote call. It hands the client back in its
 * finally block, first reporting it broken if the call threw. A static counter shared by all
 * instances numbers requests for the log lines and the pool calls.
 */
package com.ralvalor.mcm.start;

import com.alibaba.fastjson.JSONObject;
import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.idgenclient.common.DefaultValues;
import com.ralvalor.mcm.rpcstubpool.RpcClientInfo;
import com.ralvalor.mcm.rpcstubpool.RpcStubDataServiceFactory;
import com.ralvalor.mcm.rpcstubpool.RpcStubPool;
import com.ralvalor.mcm.rpcstubpool.RpcStubPoolConfig;
import com.ralvalor.mcm.thrift.service.datatype.FileData;
import com.ralvalor.mcm.thrift.service.datatype.ResBool;
import com.ralvalor.mcm.thrift.service.datatype.ResStr;
import com.ralvalor.mcm.thrift.service.stub.RPCDataService;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TException;

public class DataExchangeClient {
	
    /**
     * Built in init from host, port, serverMode and timeout as they stand at that moment.
     */
    private RpcStubDataServiceFactory rpcStubDataServiceFactory;
    
	//RpcPool对象
    private RpcStubPool<RpcClientInfo<RPCDataService.Client> > rpcClientInfoRpcStubPool=null;
    
    //rpcPool的配置
    private RpcStubPoolConfig config= new RpcStubPoolConfig();
    
    //超时时间的默认值，单位毫秒
    private final int  maxWaitMillis=3000;
    
    /**
     * maxIdle equals maxTotal, so the config lets every one of the up to 500 connections stay
     * idle.
     */
    private final int  maxTotal = 500;
    private final int  maxIdle  = 500;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; with idle testing turned off in the constructors, idle time
     * is the only eviction criterion, checked on the 30 s runs that RpcStubPoolConfig sets.
     */
    private final int  minEvictableIdleMillis= 60*60*1000; //60分钟
    
    /**
     * serverMode starts from this value and is never reassigned, so the factory always takes its
     * framed-transport branch.
     */
    private final int  serverModeValue = DefaultValues.SERVER_MODE_THREADEDSELECTOR;
    
    /**
     * 30 * 1000 = 30,000 ms socket timeout, used unless the three-argument constructor supplies
     * one. It is separate from maxWaitMillis, the pool wait.
     */
    private final int  timeOutVal = 30 * 1000;
    
    /**
     * Overwritten only by the three-argument constructor; init reads it when building the factory.
     */
    private int  timeout = timeOutVal;
    
    //服务端的模式
    private int  serverMode = serverModeValue;
    
    private String sHost="";
    private int sPort=-1;
    private int s1Port=-1;


    //日志索引
    private static AtomicLong logIndex = new AtomicLong(0);

    /**
     * 构造用于调用MCM服务的客户端类对象
     * @param serverHost  服务的host
     * @param serverPort  服务的端口
     */
    public DataExchangeClient(String serverHost,int serverPort){
        sHost=serverHost;
        sPort=serverPort;
        //默认的线程池配置信息
        config.setMaxTotal(maxTotal);
        config.setMaxIdle(maxIdle);
        config.setMaxWaitMillis(maxWaitMillis);
        // This overrides RpcStubPoolConfig's defaults: idle testing is off, and a 60-minute idle
        // threshold replaces its 5 s one, while its 30 s eviction interval and test-all-per-run
        // setting stay.
        config.setTestWhileIdle(false);
        config.setMinEvictableIdleTimeMillis(minEvictableIdleMillis);
        // testOnBorrow asks the pool to run the factory's validateObject, a local socket-state
        // check, on each borrow; returns are not tested.
        config.setTestOnBorrow(true);
        config.setTestOnReturn(false);
    }

    /**
     * Same pool settings as the two-argument constructor; only the socket timeout in milliseconds
     * differs, and it takes effect when init builds the factory.
     */
    public DataExchangeClient(String serverHost, int serverPort, int timeout){
        sHost=serverHost;
        sPort=serverPort;
        this.timeout = timeout;
        //默认的线程池配置信息
        config.setMaxTotal(maxTotal);
        config.setMaxIdle(maxIdle);
        config.setMaxWaitMillis(maxWaitMillis);
        config.setTestWhileIdle(false);
        config.setMinEvictableIdleTimeMillis(minEvictableIdleMillis);
        config.setTestOnBorrow(true);
        config.setTestOnReturn(false);
    }

    private String getClassName() {
        return "DataExchangeClient";
    }

    /**
     * 初始化连接池
     * @return 初始化成功，返回true;失败，返回false
     */
    public boolean init() {
        
    	final String logFlag = getClassName() + ".init";
        LoggerUtil.info("[lid:{}][{}] serverHost:{} serverPort:{} serverMode:{}",
                logIndex.getAndDecrement(), logFlag, sHost, sPort, serverMode);
        
        rpcStubDataServiceFactory = new RpcStubDataServiceFactory(sHost, sPort, serverMode, timeout);

        // A fresh pool on each call; request methods dereference this field, so none may run
        // before init.
        rpcClientInfoRpcStubPool = new RpcStubPool<RpcClientInfo<RPCDataService.Client>>();
        // On failure only false is returned; the factory and pool object stay in their fields.
        if (!rpcClientInfoRpcStubPool.init(logIndex.get(), config, rpcStubDataServiceFactory)) {
            LoggerUtil.warn("[lid:{}][{}] sync object rpcpool init failed!", logIndex, logFlag);
            return false;
        }
        
        return true;
    }
    
    /**
     * 得到用于调用MCM服务的客户端类对象
     * @param logIndex 用于日志建立的前序
     * @return rpcconnect 客户端类对象
     */
    public RpcClientInfo<RPCDataService.Client> getDataServiceClient(long logIndex) {
        final String logFlag = getClassName() + ".getSyncObjectServiceClient";
        RpcClientInfo<RPCDataService.Client> rpcconnect = null;

        try {
            // The method declares no checked exceptions, so under Java's rethrow rules only
            // unchecked exceptions from the borrow reach this catch; they are logged, reported and
            // rethrown to the caller's own handler.
            rpcconnect = rpcClientInfoRpcStubPool.getResource(logIndex);
            return rpcconnect;
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex, rpcconnect);
            throw e;
        }
    }

    /**
     * 关闭连接池
     */
    public void shutDown() {
        final String logFlag = getClassName() + ".shutDown";
        if (rpcClientInfoRpcStubPool == null) 
        	return;
        try { 
        	// The field is cleared only after destroy succeeds; if destroy throws, the pool stays
        	// referenced and a later shutDown tries again. After a successful shutDown no request
        	// method may be called, because they use the field without a null check.
        	rpcClientInfoRpcStubPool.destroy(logIndex.getAndDecrement());        	
			rpcClientInfoRpcStubPool = null;
		} catch (Exception ex) {
    		// Only the fact that shutdown failed is logged, with the counter's value, not the
    		// exception itself.
    		LoggerUtil.error("[lid:{}][{}] exception happened while shutting down rpcstubpool...", logIndex.get(), logFlag);
		}
    }
    
    
    //接口测试用，只进行链接池的测试
    @SuppressWarnings("finally")
	public ResStr doActionTest(long logIndex, String caller, String strJson) {
        final String logFlag = getClassName() + ".addDbSyncObj";
        LoggerUtil.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        RpcClientInfo<RPCDataService.Client> ci = null;
		try {
        		ci = getDataServiceClient(logIndex);
        		if (ci == null) {
        			LoggerUtil.warn("[lid:{}][{}] cannot get dataExchange Client", logIndex, logFlag);
                    return null;
                }
			// No server call is made; the empty ResStr only shows that a client could be borrowed
			// with the caller's log id.
			return new ResStr();
		} catch (Exception e) {
			LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex, ci);
            // Clearing ci keeps the finally block from handing a client already reported broken
            // back a second time.
            ci = null;
            return null;
		} finally {
            // Runs on every path; ci is non-null here only when the borrow succeeded and nothing
            // threw.
            rpcClientInfoRpcStubPool.returnResource(logIndex, ci);
        }
	}    
    
    /**
     * 增加mcm服务请求
     * 
     * @param caller 调用方类型
     * @param strJson 请求参数的json串
     * @return 返回一个ResStr对象
     * 
     */
    @SuppressWarnings("finally")
    public ResStr addDocument(String caller, String strJson){
 	   // Each request method without a logIndex parameter raises the shared static counter to
 	   // number the call, then rereads it with longValue() at each use. For example, a counter at
 	   // 7 becomes 8, and 8 is passed to the borrow and the return unless another thread moves it
 	   // first.
 	   logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".addDocument";
        LoggerUtil.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        RpcClientInfo<RPCDataService.Client> ci = null;
    	try {
    		ci = getDataServiceClient(logIndex.longValue());
    		if (ci == null) {
    			LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                    return null;
                }
			// The result is computed before the finally block returns the client, so the
			// connection is freed only after the remote call completes.
			return ci.getClient().addDocument(caller, strJson);
		} catch (Exception e) {
			LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            // A null result means no client was obtained, while an empty ResStr means the borrow
            // or the remote call threw; every ResStr method here without a logIndex parameter
            // keeps this split.
            return new ResStr();
		} finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }
    }
    
    /**
     * 根据mcm服务唯一id删除服务
     * 
     * @param ids docId id数组
     * @return 返回一个ResStr对象
     *
     */    
    @SuppressWarnings("finally")
    public ResStr deleteDocument(String caller, String ids){
  	   logIndex.getAndIncrement();
         final String logFlag = getClassName() + ".deleteDocument";
         LoggerUtil.debug("[lid:{}][{}] ids:{}", logIndex, logFlag, ids);
         RpcClientInfo<RPCDataService.Client> ci = null;
    	try {
    		ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            // ids reaches the server exactly as given; nothing is split or checked on this side.
            return ci.getClient().deleteDocument(caller, ids);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }

    }

    /**
     * 获取文件上传地址
     * @param caller 调用方类型
     * @return 返回一个ResStr对象
     *
     */
    @SuppressWarnings("finally")
    public ResStr getUploadUrl(String caller){
        // The debug line carries only the id and the method tag, since there is no request body.
        logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".getUploadUrl";
        LoggerUtil.debug("[lid:{}][{}] ", logIndex, logFlag);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            // Only the caller type is sent; no request id goes to the server, unlike
            // deliverDocument.
            return ci.getClient().getUploadUrl(caller);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }

    }

    /**
     * 根据mcm服务文件md5判断文件是否已存在
     * @param caller
     * @param md5
     * @return 返回一个ResStr对象 
     *
     */
    @SuppressWarnings("finally")
    public ResStr isExistDocument(String caller, String md5){
        logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".isExistDocument";
        LoggerUtil.debug("[lid:{}][{}] md5:{}", logIndex, logFlag, md5);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            // md5 is forwarded as given; whether the document exists is decided by the server and
            // reported in the returned ResStr.
            return ci.getClient().isExistDocument(caller, md5);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }

    }
    
    /**
     * 文档列表
     * @param caller 调用方类型
     * @return 返回一个ResStr对象
     *
     */
    @SuppressWarnings("finally")
    public ResStr getDocumentList(String caller, String strJson){
        logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".getDocumentList";
        LoggerUtil.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag,strJson);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            // strJson is neither parsed nor checked on this side.
            return ci.getClient().getDocumentList(caller,strJson);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }

    }
    
    /**
     * 文档信息
     * @param caller 调用方类型
     * @return 返回一个ResStr对象
     *
     */
    @SuppressWarnings("finally")
    public ResStr readDocumentInfo(String caller, Long documentId){
        logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".readDocumentInfo";
        LoggerUtil.debug("[lid:{}][{}] documentId:{}", logIndex, logFlag, documentId);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            // documentId is a boxed Long handed straight to the stub, with no null check here.
            return ci.getClient().readDocumentInfo(caller, documentId);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }

    }    

    /**
     * 文档下发
     * 
     * @param logIndex 
     * @param caller 调用方类型
     * @param documentId 下发文档的id号
     * @param imeis 多台终端的imei号
     * @param config 配置参数的json串
     * 
     * @return 返回一个ResStr对象
     */
    public ResStr deliverDocument(long logIndex, String caller, int documentId, List<String> imeis, String config, long adminId) {
        // Uses the caller's log id as is, leaving the shared counter untouched; this log line
        // carries no id prefix.
        LoggerUtil.debug("caller:{}, documentId:{}, imeis:{}, config:{}, adminId:{}",
                caller, documentId, imeis, config, adminId);
        
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {        	
            ci = getDataServiceClient(logIndex);
            if (ci == null) {
            	LoggerUtil.warn("cannot get dataExchange Client");
                return null;
            }
            // The caller's log id also travels to the server as the first argument, and the last
            // argument is always null.
            return ci.getClient().deliverDocument(logIndex, caller, documentId, imeis, config, adminId, null);
        } catch (TException e) {
        	LoggerUtil.warn("exception happened! detail:\n{}", e);
            // Only TException is caught, so a missing client and a failed call both yield null.
            // Other runtime exceptions propagate after the finally block hands the client back.
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex, ci);
            ci = null;
            return null;
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex, ci);
        }
    }

    /**
     * 任务明细
     *
     *
     * @param logIndex 
     * @param caller 调用方类型
     * @param documentId 下发的文档id
     * @param imeis 多个终端的imei号
     * @param config 查询条件
     *
     * @return 返回一个ResStr对象
     */
    public ResStr getDeliverDetail(long logIndex, String caller, int documentId, List<String> imeis, String config) {
        LoggerUtil.debug("caller:{}, documentId:{}, imeis:{}, config:{}",
                caller, documentId, imeis, config);

        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex);
            if (ci == null) {
            	LoggerUtil.warn("cannot get dataExchange Client");
                return null;
            }
            // Same pattern as deliverDocument: the log id is sent to the server and the trailing
            // argument is null.
            return ci.getClient().getDeliverDetail(logIndex, caller, documentId, imeis, config, null);
        } catch (TException e) {
        	LoggerUtil.warn("exception happened! detail:\n{}", e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex, ci);
            ci = null;
            return null;
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex, ci);
        }
    }

    /**
     * 上传文件
     *
     * @param caller
     * @param fileData
     *
     * @return
     */
    @SuppressWarnings("finally")
    public ResBool uploadDocument(String caller, FileData fileData) {
        logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".uploadDocument";
        // fileData.name is read before the try, so a null fileData throws NullPointerException
        // before any client is borrowed.
        LoggerUtil.debug("[lid:{}][{}] fileName:{}", logIndex, logFlag, fileData.name);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            return ci.getClient().uploadFile(fileData);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            // On failure this returns a ResBool with code 500, result false and a JSON body
            // holding a msg field, instead of null or an empty object.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msg", "Thrift 客户端异常");
            return new ResBool(500, false, JSONObject.toJSONString(jsonObject));
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }

    }

    /**
     * 根据imei查看文档种类及列表
     *
     * @param caller
     * @param strJson
     *
     * @return
     */
    @SuppressWarnings("finally")
    public ResStr queryDocumentListByImei(String caller, String strJson) {
        logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".queryDocumentListByImei";
        LoggerUtil.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            return ci.getClient().queryDocumentListByImei(caller, strJson);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }

    }

    /**
     *
     * 文档撤回
     *
     * @param logIndex
     * @param caller
     * @param documentId
     * @param imeis
     *
     * @return
     */
    public ResStr recallDocument(long logIndex, String caller, int documentId, List<String> imeis) {
        LoggerUtil.debug("caller:{}, documentId:{}, imeis:{}",
                caller, documentId, imeis);

        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex);
            if (ci == null) {
                LoggerUtil.warn("cannot get dataExchange Client");
                return null;
            }
            // Like deliverDocument, this sends the log id first and null last; a missing client
            // and a TException both give null.
            return ci.getClient().recallDocument(logIndex, caller, documentId, imeis, null);
        } catch (TException e) {
            LoggerUtil.warn("exception happened! detail:\n{}", e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex, ci);
            ci = null;
            return null;
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex, ci);
        }
    }

    /**
     * 根据Imei更新设备读取文档状态
     *
     * @param caller
     * @param strJson
     *
     * @return
     */
    @SuppressWarnings("finally")
    public ResStr updateDeviceReadingStatusByImei(String caller, String strJson) {
        logIndex.getAndIncrement();
        final String logFlag = getClassName() + ".updateDeviceReadingStatusByImei";
        LoggerUtil.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, strJson);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex.longValue());
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            // Same borrow, call and return sequence as addDocument, including an empty ResStr on
            // any exception.
            return ci.getClient().updateDeviceReadingStatusByImei(caller, strJson);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex.longValue(), ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex.longValue(), ci);
        }
    }

    /**
     * 删除终端的所有MCM文件
     * @param logIndex
     * @param caller
     * @param imei
     * @return
     */
    public ResStr delDeviceDocument(long logIndex, String caller, String imei) {

        final String logFlag = getClassName() + ".updateDeviceReadingStatusByImei";
        LoggerUtil.debug("[lid:{}][{}] strJson:{}", logIndex, logFlag, imei);
        RpcClientInfo<RPCDataService.Client> ci = null;
        try {
            ci = getDataServiceClient(logIndex);
            if (ci == null) {
                LoggerUtil.warn("[lid:{}][{}] cannot get mcm Client", logIndex, logFlag);
                return null;
            }

            // Unlike deliverDocument, this catches every Exception and returns an empty ResStr,
            // while still sending the caller's log id to the server.
            return ci.getClient().delDeviceDocument(logIndex, caller, imei);
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}] exception happened! detail:\n{}", logIndex, logFlag, e);
            rpcClientInfoRpcStubPool.returnBrokenResource(logIndex, ci);
            ci = null;
            return new ResStr();
        } finally {
            rpcClientInfoRpcStubPool.returnResource(logIndex, ci);
        }

    }
    
}
