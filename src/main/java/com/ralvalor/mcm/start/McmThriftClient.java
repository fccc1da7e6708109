package com.ralvalor.mcm.start;

import com.ralvalor.common.logger.LoggerUtil;

public class McmThriftClient {

    private static DataExchangeClient client = null;

    /**
     * Creates and initialises the shared client once; later ip and port arguments are ignored.
     * If the initialisation throws, this call returns null and the next call tries again.
     */
    public static synchronized DataExchangeClient getInstance(String ip, int port) {


        if (client == null) {
            try {
                client = new DataExchangeClient(ip, port);
                client.init();
            } catch (Exception e) {
                LoggerUtil.error("初始化MCM RPC服务异常: {}", e);
                client = null;
            }
        }

        return client;
    }
}
