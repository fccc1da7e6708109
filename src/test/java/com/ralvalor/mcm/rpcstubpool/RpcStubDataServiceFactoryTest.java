/*
 * Checks that RpcStubDataServiceFactory picks plain or framed transport by server mode, and that
 * validateObject follows whether the socket underneath is open.
 */
package com.ralvalor.mcm.rpcstubpool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvalor.idgenclient.common.DefaultValues;
import com.ralvalor.mcm.thrift.service.stub.RPCDataService;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.commons.pool2.PooledObject;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.Test;

public class RpcStubDataServiceFactoryTest {

    @Test
    public void modeChoosesTransportAndValidateFollowsTheSocket() throws Exception {
        // The listener's backlog completes the connection without accept being called, so
        // makeObject can connect with no Thrift server behind it.
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            int port = listener.getLocalPort();

            RpcClientInfo<RPCDataService.Client> plain = new RpcStubDataServiceFactory(host, port,
                    DefaultValues.SERVER_MODE_THREAD_POOL, 3000).makeObject().getObject();
            // Thread-pool mode speaks straight through the socket, so the transport and the socket
            // are the same object.
            assertSame(plain.getTSocket(), plain.getTTransport());
            plain.getTTransport().close();

            // Mode 3 is the threaded-selector mode, which wraps the socket in framed transport.
            RpcStubDataServiceFactory factory = new RpcStubDataServiceFactory(host, port, 3, 3000);
            PooledObject<RpcClientInfo<RPCDataService.Client>> framed = factory.makeObject();
            assertTrue(framed.getObject().getTTransport() instanceof TFramedTransport);
            assertTrue(factory.validateObject(framed));
            framed.getObject().getTSocket().close();
            // Closing only the raw socket under the framed transport is enough to fail validation.
            assertFalse(factory.validateObject(framed));
        }
    }
}
