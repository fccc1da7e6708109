package com.ralvalor.mcm.rpcstubpool;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * One pooled client with the transport it speaks through and the raw socket under it.
 */
public class RpcClientInfo<T> {

    private T client;

    private TTransport tTransport;

    private TSocket tSocket;

    public RpcClientInfo(T client, TTransport tTransport, TSocket tSocket) {
        this.client = client;
        this.tTransport = tTransport;
        this.tSocket = tSocket;
    }

    public T getClient() {
        return client;
    }

    public TTransport getTTransport() {
        return tTransport;
    }

    public TSocket getTSocket() {
        return tSocket;
    }
}
