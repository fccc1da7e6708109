package com.ralvalor.mcm.start;

import com.ralvalor.common.logger.LoggerUtil;

public class McmThriftClient {

    private static DataExchangeClient client = null;

    /**
     * Creates and initialises the shared client on the first call only; later ip and port
     * arguments are ignored.
     */
    public static DataExchangeClient getInstance(String ip, int port) {


        if (client == null) {
            try {
                client = new DataExchangeClient(ip, port);
                client.init();
            } catch (Exception e) {
                LoggerUtil.error("初始化MCM RPC服务异常: {}", e);
            }
        }

        return client;
    }
}
