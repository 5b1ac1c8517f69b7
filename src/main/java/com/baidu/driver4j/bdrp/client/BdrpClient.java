package com.baidu.driver4j.bdrp.client;

import redis.clients.jedis.AdvancedBinaryJedisCommands;
import redis.clients.jedis.AdvancedJedisCommands;
import redis.clients.jedis.BasicCommands;
import redis.clients.jedis.BinaryJedisCommands;
import redis.clients.jedis.BinaryScriptingCommands;
import redis.clients.jedis.ClusterCommands;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.MultiKeyBinaryCommands;
import redis.clients.jedis.MultiKeyCommands;
import redis.clients.jedis.ScriptingCommands;

/**
 * Interface representing BDRP client
 */
public interface BdrpClient extends BasicCommands, BinaryJedisCommands, MultiKeyBinaryCommands,
        AdvancedBinaryJedisCommands, BinaryScriptingCommands, JedisCommands, MultiKeyCommands,
        AdvancedJedisCommands, ScriptingCommands, ClusterCommands {
    /**
     * Get a Jedis instance from the object pool.
     */
    Jedis getJedisFromPool();

    /**
     * Return an exist Jedis instance to the object pool.
     */
    void returnJedisToPool(Jedis jedis);
}
