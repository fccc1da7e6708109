/*
 * Runs each DataExchangeClient call against an in-memory McmStubServer. The server is started on a
 * free port before every test and stopped after it, so ids start at 1 and all stores start empty.
 * Every answer carries a JSON string as data; the data helper asserts the status code and parses
 * that string. The tests chain calls: ids from addDocument feed later calls, and deliveries set up
 * the queries that follow them.
 */
package com.ralvalor.mcm.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.mcm.stubserver.McmStubServer;
import com.ralvalor.mcm.thrift.service.datatype.FileData;
import com.ralvalor.mcm.thrift.service.datatype.ResBool;
import com.ralvalor.mcm.thrift.service.datatype.ResStr;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each job of DataExchangeClient against the stand-in MCM server in stubs/. */
public class DataExchangeClientJobsTest {

    private McmStubServer server;

    private DataExchangeClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, and start serves on a daemon thread, so the constructor below
        // can connect at once.
        server = new McmStubServer(0).start();
        client = new DataExchangeClient("localhost", server.getPort());
        // init reports failure as false rather than throwing, so it is asserted here before any
        // call.
        assertTrue(client.init());
    }

    @After
    public void tearDown() {
        client.shutDown();
        server.stop();
    }

    private static JSONObject data(ResStr res, int code) {
        // The answer's own data is the failure message, so a wrong code shows the server's JSON,
        // for example its msg.
        assertEquals(res.getData(), code, res.getCode());
        return JSON.parseObject(res.getData());
    }

    private int add(String json) {
        // Returns the new document's id; with a fresh server the first add gives 1, the next 2.
        return data(client.addDocument("test", json), 200).getIntValue("documentId");
    }

    @Test
    public void doActionTestBorrowsAClient() {
        // Only a non-null answer is expected here.
        assertNotNull(client.doActionTest(1, "test", "{}"));
    }

    @Test
    public void documentsAreAddedReadListedAndDeleted() {
        int first = add("{\"name\":\"a.pdf\",\"type\":\"pdf\"}");
        int second = add("{\"name\":\"b.doc\",\"type\":\"doc\"}");

        // readDocumentInfo takes a long id, hence the cast.
        assertEquals("a.pdf", data(client.readDocumentInfo("test", (long) first), 200).getString("name"));
        // Filter fields are matched by value against each document, so only a.pdf, typed pdf, is
        // found: total 1.
        JSONObject pdfs = data(client.getDocumentList("test", "{\"type\":\"pdf\"}"), 200);
        assertEquals(1, pdfs.getIntValue("total"));
        assertEquals(first, pdfs.getJSONArray("list").getJSONObject(0).getIntValue("documentId"));
        assertEquals(2, data(client.getDocumentList("test", "{}"), 200).getIntValue("total"));

        // Ids travel as one comma-joined string, for example "1,2"; both exist, so deleted is 2.
        assertEquals(2, data(client.deleteDocument("test", first + "," + second), 200).getIntValue("deleted"));
        // A deleted id must now answer 404.
        data(client.readDocumentInfo("test", (long) first), 404);
        assertEquals(0, data(client.getDocumentList("test", "{}"), 200).getIntValue("total"));
    }

    @Test
    public void uploadedFileIsFoundByMd5() throws Exception {
        byte[] content = "MCM file".getBytes(StandardCharsets.UTF_8);
        // MessageDigest gives 16 bytes. BigInteger(1, ...) reads them as a positive number, and
        // %032x writes 32 hex digits with leading zeros kept, to match the md5 the upload reports.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));

        ResBool uploaded = client.uploadDocument("test", new FileData("f.txt", ByteBuffer.wrap(content)));
        assertTrue(uploaded.isResult());
        assertEquals(md5, JSON.parseObject(uploaded.getData()).getString("md5"));

        assertTrue(data(client.isExistDocument("test", md5), 200).getBooleanValue("exist"));
        // An md5 that was never uploaded must answer exist false with code 200, not an error.
        assertFalse(data(client.isExistDocument("test", "00000000000000000000000000000000"), 200).getBooleanValue("exist"));
    }

    @Test
    public void uploadUrlNamesServerAndCaller() {
        String url = data(client.getUploadUrl("tester"), 200).getString("url");
        // The url must name the server's port and end with the caller passed in.
        assertTrue(url, url.contains(":" + server.getPort() + "/") && url.endsWith("tester"));
    }

    @Test
    public void deliveriesAreMadeReadUpdatedAndRemoved() {
        int doc = add("{\"name\":\"m.pdf\"}");
        int other = add("{\"name\":\"n.pdf\"}");
        // Two devices give delivered 2, and the admin id 9 is stored with each delivery.
        assertEquals(2, data(client.deliverDocument(1, "test", doc, Arrays.asList("imei1", "imei2"), "{\"k\":1}", 9), 200)
                .getIntValue("delivered"));
        // imei2 now holds both documents and imei1 only doc, which sets up the counts below.
        client.deliverDocument(2, "test", other, Arrays.asList("imei2"), "{}", 9);

        // An empty device list gives every delivery of doc: total 2, listed first with adminId 9.
        JSONObject detail = data(client.getDeliverDetail(3, "test", doc, Collections.<String>emptyList(), "{}"), 200);
        assertEquals(2, detail.getIntValue("total"));
        assertEquals(9, detail.getJSONArray("list").getJSONObject(0).getIntValue("adminId"));
        // Naming imei1 narrows the same query to its single delivery.
        assertEquals(1, data(client.getDeliverDetail(4, "test", doc, Arrays.asList("imei1"), "{}"), 200).getIntValue("total"));

        assertEquals(2, data(client.queryDocumentListByImei("test", "{\"imei\":\"imei2\"}"), 200).getIntValue("total"));
        // Sets imei1's reading status for doc to 1, which the next query must report.
        data(client.updateDeviceReadingStatusByImei("test", "{\"imei\":\"imei1\",\"documentId\":" + doc + ",\"status\":1}"), 200);
        JSONObject read = data(client.queryDocumentListByImei("test", "{\"imei\":\"imei1\"}"), 200);
        assertEquals(1, read.getJSONArray("list").getJSONObject(0).getIntValue("status"));
        // imei9 never received doc, so the update answers 404.
        data(client.updateDeviceReadingStatusByImei("test", "{\"imei\":\"imei9\",\"documentId\":" + doc + ",\"status\":1}"), 404);

        // Recalling doc from imei1 leaves imei1 with no documents.
        assertEquals(1, data(client.recallDocument(5, "test", doc, Arrays.asList("imei1")), 200).getIntValue("recalled"));
        assertEquals(0, data(client.queryDocumentListByImei("test", "{\"imei\":\"imei1\"}"), 200).getIntValue("total"));
        // imei2 is dropped from both documents' deliveries, giving deleted 2. doc is then left
        // with no deliveries, so its detail shows total 0.
        assertEquals(2, data(client.delDeviceDocument(6, "test", "imei2"), 200).getIntValue("deleted"));
        assertEquals(0, data(client.getDeliverDetail(7, "test", doc, Collections.<String>emptyList(), "{}"), 200).getIntValue("total"));
    }

    @Test
    public void callOnADroppedConnectionAnswersEmpty() {
        // This first add succeeds while the server is still up.
        add("{}");
        server.stop();
        // Once the server is gone, the call is expected to come back as a default ResStr instead
        // of throwing.
        assertEquals(new ResStr(), client.addDocument("test", "{}"));
    }
}
