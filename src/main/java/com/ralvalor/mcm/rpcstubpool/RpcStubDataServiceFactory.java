/*
 * Creates, checks and closes pooled Thrift RPCDataService clients for one fixed host, port, server
 * mode and socket timeout, as a commons-pool2 object factory. makeObject picks plain or framed
 * transport from the mode, wraps it in a binary-protocol client and opens the connection.
 * validateObject inspects only the underlying socket's local state, and destroyObject closes the
 * transport. Activate and passivate do nothing, so a borrowed client is used as it was left. These
 * methods only decrement the shared logId counter, which serves just to tag log lines.
 */
package com.ralvalor.mcm.rpcstubpool;

import com.ralvalor.common.logger.LoggerUtil;
import com.ralvalor.idgenclient.common.DefaultValues;
import com.ralvalor.mcm.thrift.service.stub.RPCDataService;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class RpcStubDataServiceFactory implements PooledObjectFactory<RpcClientInfo<RPCDataService.Client>> {

    private String host;

    private int port;

    private int serverMode;

    private int timeout;

    /**
     * Starts at -1, and each makeObject or validateObject call lowers it before logging, so the
     * first makeObject logs -2.
     */
    public AtomicLong logId = new AtomicLong(-1);

    private String getClassName() {
        return "RpcStubDataServiceFactory";
    }

	
    public RpcStubDataServiceFactory(String host, int port, int mode, int timeout) {
        this.host = host;
        this.port = port;
        this.serverMode = mode;
        this.timeout = timeout;
	}

	@Override
    public PooledObject<RpcClientInfo<RPCDataService.Client>> makeObject() throws Exception {
        final String logFlag = getClassName() + ".makeObject";
        logId.getAndDecrement();

        TTransport transport = null;
        TBinaryProtocol protocol = null;
        TSocket tsocket = null;

        // Thread-pool mode uses the raw socket as the transport; a mode matched by neither branch
        // leaves transport, protocol and socket all null.
        if ( serverMode == DefaultValues.SERVER_MODE_THREAD_POOL ) {
            tsocket = new TSocket(host, port, timeout);
            transport = tsocket;
            protocol = new TBinaryProtocol(transport);
        } else if ( serverMode == DefaultValues.SERVER_MODE_NONBLOCK
                 || serverMode == DefaultValues.SERVER_MODE_THREADEDSELECTOR ) {
            // 非阻塞模式的服务端需要分帧传输
            tsocket = new TSocket(host, port, timeout);
            // The framed transport wraps the socket, and the socket is still kept separately so
            // validateObject can inspect it.
            transport = new TFramedTransport(tsocket);
            protocol = new TBinaryProtocol(transport);
        }


        RpcClientInfo<RPCDataService.Client> rpcClientInfo = new RpcClientInfo<RPCDataService.Client>(
                new RPCDataService.Client(protocol), transport, tsocket);
        try {
            // Opening here means each object the pool receives is already connected; on failure
            // the exception is rethrown, so the pool gets no object.
            rpcClientInfo.getTTransport().open();
            return new DefaultPooledObject<RpcClientInfo<RPCDataService.Client>>(rpcClientInfo);
        } catch (TTransportException e) {
            LoggerUtil.warn("[lid:{}][{}]getTTransport failed! TTransportException detail:{}", logId.get(), logFlag, e);
            throw e;
        }
    }

    @Override
    public void destroyObject(PooledObject<RpcClientInfo<RPCDataService.Client>> pooledObject) throws Exception {
        final String logFlag = getClassName() + ".destroyObject";

        if (pooledObject == null) {
            LoggerUtil.warn("[lid:{}][{}]Object is empty!", logId.getAndDecrement(), logFlag);
            return;
        }

        RpcClientInfo<RPCDataService.Client> rpcClientInfo = pooledObject.getObject();
        // In framed mode, closing the TFramedTransport also closes the wrapped socket.
        rpcClientInfo.getTTransport().close();
    }




    @Override
    public boolean validateObject(PooledObject<RpcClientInfo<RPCDataService.Client>> pooledObject) {
        final String logFlag = getClassName() + ".validateObject";
        logId.getAndDecrement();

        if (pooledObject == null) {
            LoggerUtil.warn("[lid:{}][{}]Object is empty!", logId.get(), logFlag);
            return false;
        }

        try {
            // Any exception, for example from a null TSocket when the mode matched neither branch,
            // marks the object invalid instead of propagating.
            RpcClientInfo<RPCDataService.Client> rpcClientInfo = pooledObject.getObject();
            // 只检查socket状态，不重新connect
            if(checkSocket(rpcClientInfo.getTSocket().getSocket())){
            	return true;
            }
            else{
            	LoggerUtil.warn("[lid:{}][{}] checkSocket fail!", logId.get(), logFlag);
            	return false;
            }
        } catch (Exception e) {
            LoggerUtil.warn("[lid:{}][{}]validateObject fail! Exception detail:{}", logId.get(), logFlag, e);
            return false;
        }
    }
    
    
    
    

    @Override
    public void activateObject(PooledObject<RpcClientInfo<RPCDataService.Client>> pooledObject) throws Exception {

    }

    @Override
    public void passivateObject(PooledObject<RpcClientInfo<RPCDataService.Client>> pooledObject) throws Exception {

    }
    
    public boolean checkSocket(Socket socket) {
        // These flags reflect only local state, so a socket the server has closed can still look
        // connected and pass until a call on it fails.
        if (socket != null && socket.isBound() && !socket.isClosed() && socket.isConnected() &&
                !socket.isInputShutdown() && !socket.isOutputShutdown()) {
            return true;
        }
        return false;
    }


}
