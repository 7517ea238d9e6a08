package com.tortadex.export.server;

import java.time.Duration;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Pool of PhantomJS {@link Server} instances, at most {@link ServerConfig#poolsize}, each on its own
 * port of {@link ServerConfig#portMap}.
 */
public class ServerPool extends GenericObjectPool<Server> {
    private static ServerPool instance = null;

    private ServerPool() {
        super(new ServerFactory());
        this.setMaxTotal(ServerConfig.poolsize);
        this.setMaxIdle(ServerConfig.poolsize);
        this.setMaxWait(Duration.ofMillis(ServerConfig.poolmaxwait));
    }

    /**
     * @return Returns the pool, a new one when there is none yet or the last one was closed
     */
    public static synchronized ServerPool getInstance() {
        if (instance == null || instance.isClosed()) {
            instance = new ServerPool();
        }
        return instance;
    }

    /**
     * Starts a Server on the first free port and kills it when the pool destroys it.
     */
    private static class ServerFactory extends BasePooledObjectFactory<Server> {
        @Override
        public synchronized Server create() throws Exception {
            for (Integer port : ServerConfig.portMap.keySet()) {
                if (ServerConfig.portMap.get(port) == ServerConfig.PORTSTATE.FREE) {
                    Server server = new Server(port);
                    ServerConfig.portMap.put(port, ServerConfig.PORTSTATE.BUSY);
                    return server;
                }
            }
            throw new IllegalStateException("No free port for a new Server in " + ServerConfig.portMap);
        }

        @Override
        public PooledObject<Server> wrap(Server server) {
            return new DefaultPooledObject<Server>(server);
        }

        @Override
        public synchronized void destroyObject(PooledObject<Server> p) {
            p.getObject().killServer();
            ServerConfig.portMap.put(p.getObject().getPort(), ServerConfig.PORTSTATE.FREE);
        }
    }
}
