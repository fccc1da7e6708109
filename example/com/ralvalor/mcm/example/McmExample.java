/*
 * Runs one document through the client against a live server: it uploads the bytes, looks the file
 * up by the md5 the server returned, registers a document under that md5, lists the documents,
 * delivers it to two devices and reads the delivery back, printing each answer.
 */
package com.ralvalor.mcm.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.mcm.start.DataExchangeClient;
import com.ralvalor.mcm.start.McmThriftClient;
import com.ralvalor.mcm.thrift.service.datatype.FileData;
import com.ralvalor.mcm.thrift.service.datatype.ResBool;
import com.ralvalor.mcm.thrift.service.datatype.ResStr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * What a caller of the library does: upload a file, check it by md5, add a document for it, list
 * the documents, deliver it to two devices and read the deliver detail. Arguments: host port.
 */
public class McmExample {

    public static void main(String[] args) {
        // getInstance keeps the first client it makes, so host and port count only on the first
        // call in a JVM, as the unreachable test checks.
        DataExchangeClient client = McmThriftClient.getInstance(args[0], Integer.parseInt(args[1]));

        FileData file = new FileData("manual.txt", ByteBuffer.wrap("MCM manual, first page".getBytes(StandardCharsets.UTF_8)));
        ResBool uploaded = client.uploadDocument("example", file);
        System.out.println("uploadDocument: " + uploaded);
        // Later calls key on the md5 read from the upload answer's JSON data, not on one computed
        // here.
        String md5 = JSON.parseObject(uploaded.getData()).getString("md5");

        System.out.println("isExistDocument: " + client.isExistDocument("example", md5));

        JSONObject document = new JSONObject();
        document.put("name", "manual.txt");
        document.put("md5", md5);
        ResStr added = client.addDocument("example", document.toJSONString());
        System.out.println("addDocument: " + added);
        // The new document's id comes back in the data JSON, and both delivery calls below use it.
        int documentId = JSON.parseObject(added.getData()).getIntValue("documentId");

        System.out.println("getDocumentList: " + client.getDocumentList("example", "{}"));
        // The arguments are a log index, the caller, the document id, the devices, a config JSON
        // and an admin id; the tests read the admin id back from getDeliverDetail as adminId.
        System.out.println("deliverDocument: " + client.deliverDocument(1, "example", documentId,
                Arrays.asList("860000000000001", "860000000000002"), "{\"autoOpen\":true}", 7));
        // An empty device list asks for the deliveries to every device.
        System.out.println("getDeliverDetail: " + client.getDeliverDetail(2, "example", documentId,
                Arrays.<String>asList(), "{}"));

        client.shutDown();
    }
}
