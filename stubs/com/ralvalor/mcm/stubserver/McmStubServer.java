/*
 * Stand-in for the MCM document server, which cannot be had here. It serves RPCDataService over
 * framed binary Thrift (TThreadedSelectorServer) on loopback and keeps its documents, files and
 * deliveries in memory. Compiled with the tests only; it never ships in the jar.
 */
package com.ralvalor.mcm.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvalor.mcm.thrift.service.datatype.FileData;
import com.ralvalor.mcm.thrift.service.datatype.ResBool;
import com.ralvalor.mcm.thrift.service.datatype.ResStr;
import com.ralvalor.mcm.thrift.service.stub.RPCDataService;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;

public class McmStubServer implements RPCDataService.Iface {

    private final TNonblockingServerSocket serverSocket;

    private final TThreadedSelectorServer server;

    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    private final Map<Long, JSONObject> documents = new LinkedHashMap<Long, JSONObject>();

    /** documentId -> imei -> delivery */
    private final Map<Long, Map<String, JSONObject>> deliveries = new HashMap<Long, Map<String, JSONObject>>();

    private long nextDocumentId = 1;

    /** Binds on loopback at once; port 0 takes a free port. */
    public McmStubServer(int port) throws TTransportException {
        serverSocket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", port));
        server = new TThreadedSelectorServer(new TThreadedSelectorServer.Args(serverSocket)
                .processor(new RPCDataService.Processor<McmStubServer>(this)));
    }

    public int getPort() {
        return serverSocket.getPort();
    }

    public McmStubServer start() {
        Thread thread = new Thread(server::serve, "mcm-stub-server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        server.stop();
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        McmStubServer stub = new McmStubServer(Integer.parseInt(args[0]));
        System.out.println("MCM stand-in server listening on 127.0.0.1:" + stub.getPort());
        stub.server.serve();
    }

    private static ResStr answer(int code, Object json) {
        return new ResStr(code, JSON.toJSONString(json));
    }

    private static ResStr error(int code, String msg) {
        return answer(code, one("msg", msg));
    }

    private static JSONObject one(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    private static JSONObject list(List<Object> items) {
        JSONObject json = new JSONObject();
        json.put("total", items.size());
        json.put("list", items);
        return json;
    }

    /** The JSON object given, or null when it does not parse as one. */
    private static JSONObject parse(String strJson) {
        try {
            return JSON.parseObject(strJson);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public synchronized ResBool uploadFile(FileData fileData) {
        if (fileData == null || fileData.getName() == null || fileData.getContent() == null) {
            return new ResBool(400, false, JSON.toJSONString(one("msg", "file name and content are needed")));
        }
        byte[] content = fileData.getContent();
        String md5;
        try {
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        } catch (Exception e) {
            return new ResBool(500, false, JSON.toJSONString(one("msg", e.toString())));
        }
        files.put(md5, content);
        JSONObject json = one("name", fileData.getName());
        json.put("md5", md5);
        json.put("size", content.length);
        return new ResBool(200, true, json.toJSONString());
    }

    @Override
    public ResStr getUploadUrl(String caller) {
        return answer(200, one("url", "http://127.0.0.1:" + getPort() + "/upload/" + caller));
    }

    @Override
    public synchronized ResStr isExistDocument(String caller, String md5) {
        JSONObject json = one("exist", files.containsKey(md5));
        for (JSONObject document : documents.values()) {
            if (md5 != null && md5.equals(document.getString("md5"))) {
                json.put("exist", true);
                json.put("documentId", document.getLong("documentId"));
            }
        }
        return answer(200, json);
    }

    @Override
    public synchronized ResStr addDocument(String caller, String strJson) {
        JSONObject document = parse(strJson);
        if (document == null) {
            return error(400, "strJson is not a JSON object");
        }
        long documentId = nextDocumentId++;
        document.put("documentId", documentId);
        document.put("caller", caller);
        documents.put(documentId, document);
        return answer(200, one("documentId", documentId));
    }

    @Override
    public synchronized ResStr deleteDocument(String caller, String ids) {
        int deleted = 0;
        try {
            for (String id : ids.split(",")) {
                Long documentId = Long.valueOf(id.trim());
                deliveries.remove(documentId);
                if (documents.remove(documentId) != null) {
                    deleted++;
                }
            }
        } catch (RuntimeException e) {
            return error(400, "ids is not a comma-separated list of documentIds");
        }
        return answer(200, one("deleted", deleted));
    }

    @Override
    public synchronized ResStr getDocumentList(String caller, String strJson) {
        JSONObject filter = parse(strJson);
        if (filter == null) {
            return error(400, "strJson is not a JSON object");
        }
        JSONArray found = new JSONArray();
        for (JSONObject document : documents.values()) {
            boolean match = true;
            for (Map.Entry<String, Object> field : filter.entrySet()) {
                match &= String.valueOf(field.getValue()).equals(String.valueOf(document.get(field.getKey())));
            }
            if (match) {
                found.add(document);
            }
        }
        return answer(200, list(found));
    }

    @Override
    public synchronized ResStr readDocumentInfo(String caller, long documentId) {
        JSONObject document = documents.get(documentId);
        return document == null ? error(404, "unknown document " + documentId) : answer(200, document);
    }

    @Override
    public synchronized ResStr deliverDocument(long logIndex, String caller, int documentId, List<String> imeis,
            String config, long adminId, String ext) {
        Long id = Long.valueOf(documentId);
        if (!documents.containsKey(id)) {
            return error(404, "unknown document " + documentId);
        }
        Map<String, JSONObject> delivered = deliveries.computeIfAbsent(id, k -> new LinkedHashMap<String, JSONObject>());
        for (String imei : imeis) {
            JSONObject delivery = one("documentId", id);
            delivery.put("imei", imei);
            delivery.put("config", config);
            delivery.put("adminId", adminId);
            delivery.put("status", 0);
            delivered.put(imei, delivery);
        }
        return answer(200, one("delivered", imeis.size()));
    }

    @Override
    public synchronized ResStr getDeliverDetail(long logIndex, String caller, int documentId, List<String> imeis,
            String config, String ext) {
        Long id = Long.valueOf(documentId);
        if (!documents.containsKey(id)) {
            return error(404, "unknown document " + documentId);
        }
        JSONArray found = new JSONArray();
        for (JSONObject delivery : deliveries.getOrDefault(id, new HashMap<String, JSONObject>()).values()) {
            if (imeis == null || imeis.isEmpty() || imeis.contains(delivery.getString("imei"))) {
                found.add(delivery);
            }
        }
        return answer(200, list(found));
    }

    @Override
    public synchronized ResStr queryDocumentListByImei(String caller, String strJson) {
        JSONObject query = parse(strJson);
        String imei = query == null ? null : query.getString("imei");
        if (imei == null) {
            return error(400, "strJson needs an imei");
        }
        JSONArray found = new JSONArray();
        for (Map.Entry<Long, Map<String, JSONObject>> delivered : deliveries.entrySet()) {
            JSONObject delivery = delivered.getValue().get(imei);
            if (delivery != null) {
                JSONObject document = (JSONObject) documents.get(delivered.getKey()).clone();
                document.put("status", delivery.get("status"));
                found.add(document);
            }
        }
        return answer(200, list(found));
    }

    @Override
    public synchronized ResStr recallDocument(long logIndex, String caller, int documentId, List<String> imeis,
            String ext) {
        Map<String, JSONObject> delivered = deliveries.get(Long.valueOf(documentId));
        if (delivered == null) {
            return error(404, "document " + documentId + " was not delivered");
        }
        int recalled = 0;
        for (String imei : imeis) {
            if (delivered.remove(imei) != null) {
                recalled++;
            }
        }
        return answer(200, one("recalled", recalled));
    }

    @Override
    public synchronized ResStr updateDeviceReadingStatusByImei(String caller, String strJson) {
        JSONObject update = parse(strJson);
        if (update == null || update.getString("imei") == null || update.getLong("documentId") == null
                || update.get("status") == null) {
            return error(400, "strJson needs imei, documentId and status");
        }
        Map<String, JSONObject> delivered = deliveries.get(update.getLong("documentId"));
        JSONObject delivery = delivered == null ? null : delivered.get(update.getString("imei"));
        if (delivery == null) {
            return error(404, "document " + update.get("documentId") + " was not delivered to " + update.get("imei"));
        }
        delivery.put("status", update.getInteger("status"));
        return answer(200, delivery);
    }

    @Override
    public synchronized ResStr delDeviceDocument(long logIndex, String caller, String imei) {
        int deleted = 0;
        for (Map<String, JSONObject> delivered : deliveries.values()) {
            if (delivered.remove(imei) != null) {
                deleted++;
            }
        }
        return answer(200, one("deleted", deleted));
    }
}
