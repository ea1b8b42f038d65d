// Stand-in for the host's Redis service; not part of this project.
package com.mimeria.mcs.services;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

/**
 * One connection to the Redis server at the system property redis.uri.
 */
public class RedisService {

    private StatefulRedisConnection<String, String> connection;

    public synchronized StatefulRedisConnection<String, String> getRedisConnection() {
        if (connection == null) {
            connection = RedisClient.create(System.getProperty("redis.uri", "redis://localhost:6379")).connect();
        }
        return connection;
    }
}
