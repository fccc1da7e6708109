package com.ralvalor.idgenclient.common;

/**
 * Server modes that RpcStubDataServiceFactory speaks: a thread-pool server takes a plain socket,
 * the non-blocking and threaded-selector servers take framed transport.
 */
public class DefaultValues {

    public static final int SERVER_MODE_THREAD_POOL = 1;

    public static final int SERVER_MODE_NONBLOCK = 2;

    public static final int SERVER_MODE_THREADEDSELECTOR = 3;
}
