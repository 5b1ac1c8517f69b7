package com.baidu.driver4j.bdrp.node;

import redis.clients.jedis.Jedis;

public class BdrpUtils {

    /**
     * Whether the connection still answers a PING.
     */
    public static boolean validateJedis(Jedis jedis) {
        try {
            return jedis.isConnected() && "PONG".equals(jedis.ping());
        } catch (Exception e) {
            return false;
        }
    }
}
