/*
 * Points clients at a port that was bound and then released, so connecting fails, and checks what
 * each kind of call gives back when it cannot reach a server.
 */
package com.ralvalor.mcm.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.ralvalor.mcm.thrift.service.datatype.FileData;
import com.ralvalor.mcm.thrift.service.datatype.ResBool;
import com.ralvalor.mcm.thrift.service.datatype.ResStr;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/** Nothing listens on the port these clients are given. */
public class DataExchangeClientUnreachableTest {

    private static int closedPort() throws Exception {
        // Binding port 0 finds a free port; the socket closes on return, so nothing listens there
        // afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void failedCallsAnswerAsEachJobPromises() throws Exception {
        DataExchangeClient client = new DataExchangeClient("localhost", closedPort(), 1000);
        // init still answers true with nothing listening, so it does not need a working
        // connection.
        assertTrue(client.init());

        // A failed addDocument gives an empty ResStr.
        assertEquals(new ResStr(), client.addDocument("test", "{}"));

        ResBool uploaded = client.uploadDocument("test", new FileData("a.txt", ByteBuffer.wrap(new byte[] {1})));
        // A failed uploadDocument answers differently: code 500, result false, and data JSON
        // holding a msg.
        assertEquals(500, uploaded.getCode());
        assertFalse(uploaded.isResult());
        assertNotNull(JSON.parseObject(uploaded.getData()).getString("msg"));

        // deliverDocument lets the failed borrow reach its caller as an unchecked exception.
        try {
            client.deliverDocument(1, "test", 1, Arrays.asList("imei1", "imei2"), "{}", 1);
            fail("a failed borrow must reach the caller of deliverDocument");
        } catch (RuntimeException expected) {
        }

        client.shutDown();
        // A second shutDown must not throw.
        client.shutDown();
    }

    @Test
    public void mcmThriftClientKeepsTheFirstClient() throws Exception {
        int port = closedPort();
        // first may be a client made earlier in the same JVM; the test needs only that later calls
        // return it, whatever host and port they pass.
        DataExchangeClient first = McmThriftClient.getInstance("localhost", port);
        assertNotNull(first);
        assertSame(first, McmThriftClient.getInstance("127.0.0.1", port + 1));
    }
}
