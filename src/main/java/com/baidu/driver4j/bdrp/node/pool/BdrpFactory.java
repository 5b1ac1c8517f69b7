/*
 * Builds Jedis connections for a commons-pool2 pool. makeObject opens, authenticates, selects and
 * names each connection, validateObject checks it with a PING, activateObject reselects the
 * configured database on borrow, and destroyObject quits and disconnects. The six settings are
 * fixed at construction and shared by every connection.
 */
package com.baidu.driver4j.bdrp.node.pool;

import com.baidu.driver4j.bdrp.node.BdrpUtils;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import redis.clients.jedis.Jedis;

/**
 * Creates, validates and destroys the Jedis connections of a BdrpPool.
 */
public class BdrpFactory implements PooledObjectFactory<Jedis> {
    private final String host;
    private final int port;
    private final int timeout;
    private final String password;
    private final int database;
    private final String clientName;

    public BdrpFactory(String host, int port, int timeout, String password, int database, String clientName) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.password = password;
        this.database = database;
        this.clientName = clientName;
    }

    @Override
    public PooledObject<Jedis> makeObject() throws Exception {
        Jedis jedis = new Jedis(host, port, timeout);
        try {
            jedis.connect();
            // A null password or clientName skips that command, and database 0 skips SELECT
            // because a new connection already starts there.
            if (password != null) {
                jedis.auth(password);
            }
            if (database != 0) {
                jedis.select(database);
            }
            if (clientName != null) {
                jedis.clientSetname(clientName);
            }
        } catch (RuntimeException e) {
            // Closing before rethrowing stops a half-set-up connection from leaking its socket
            // when AUTH, SELECT or CLIENT SETNAME fails.
            jedis.close();
            throw e;
        }
        return new DefaultPooledObject<>(jedis);
    }

    @Override
    public void destroyObject(PooledObject<Jedis> pooledJedis) throws Exception {
        Jedis jedis = pooledJedis.getObject();
        if (jedis.isConnected()) {
            try {
                jedis.quit();
            } catch (Exception e) {
                // the server may be gone; the socket is closed below
            }
            try {
                jedis.disconnect();
            } catch (Exception e) {
                // a broken connection has nothing left to close
            }
        }
    }

    @Override
    public boolean validateObject(PooledObject<Jedis> pooledJedis) {
        return BdrpUtils.validateJedis(pooledJedis.getObject());
    }

    @Override
    public void activateObject(PooledObject<Jedis> pooledJedis) throws Exception {
        // A borrower may have left the connection on another database, so activation switches it
        // back; e.g. a client that ran SELECT 2 on a pool for database 0 is reset to 0 before
        // reuse.
        if (pooledJedis.getObject().getDB() != database) {
            pooledJedis.getObject().select(database);
        }
    }

    @Override
    public void passivateObject(PooledObject<Jedis> pooledJedis) throws Exception {
    }
}
