/*
 * Keeps one lazily created instance that caches OkHttpClient objects by a model's client name,
 * with a "default" entry built when the instance is created. Clients for new names come from one
 * shared builder: the first build sets up interceptors, DNS, SSL, protocols and timeouts, and
 * later builds only swap in a new dispatcher and cache. checkClient adjusts a client's request
 * limits for each model, and returns a rebuilt copy when the timeouts or cache differ. Up to three
 * backup clients use the backup DNS, HTTP/1.1 only and no cache, and borrow the default client's
 * dispatcher.
 */
package com.dev.downloader;

import com.dev.downloader.interceptor.EtagInterceptor;
import com.dev.downloader.interceptor.ExtraHttpDnsInterceptor;
import com.dev.downloader.interceptor.HC416Interceptor;
import com.dev.downloader.interceptor.HeaderInterceptor;
import com.dev.downloader.interceptor.HostTakePlaceInterceptor;
import com.dev.downloader.interceptor.LoggingInterceptor;
import com.dev.downloader.interceptor.NetworkCheckInterceptor;
import com.dev.downloader.interceptor.OrbitClientBackupDns;
import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.interceptor.QuicInterceptor;
import com.dev.downloader.interceptor.TokenAuthInterceptor;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.OkEventListener;
import com.dev.downloader.thread.CommonThreads;
import com.dev.downloader.utils.OkClientSslSettings;
import com.dev.downloader.utils.Untitles;
import okhttp3.Dispatcher;
import okhttp3.Ob3ArrayDeque;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class DownloadClient {
    /**
     * Length of the backup array; the caller's number is reduced modulo this to pick a slot.
     */
    private static final short MAX_BACKUP = 3;
    private static volatile DownloadClient instance;
    private HashMap<String, OkHttpClient> clientMap = new HashMap<>();
    private OkHttpClient.Builder commonBuilder;
    private OkHttpClient[] backupOkHttpClients = null;

    /**
     * Double-checked locking over a volatile field, so a second thread sees a fully built
     * instance. The model only matters on the first call; getClientMap passes null, which gives
     * the default client 30-second timeouts if it runs first.
     */
    private static DownloadClient getInstance(BaseModel bmodel) {
        if (instance == null) {
            synchronized (DownloadClient.class) {
                if (instance == null) {
                    instance = new DownloadClient(bmodel);
                }
            }
        }
        return instance;
    }

    public static OkHttpClient getClient(BaseModel bmodel) {
        return getInstance(bmodel).checkClient(bmodel);
    }

    public static OkHttpClient getBackupClient(BaseModel bmodel, short rand) {
        return getInstance(bmodel).checkBackup(bmodel, rand);
    }

    public static HashMap<String, OkHttpClient> getClientMap() {
        return getInstance(null).clientMap;
    }

    private DownloadClient(BaseModel bmodel) {
        String key = "default";
        clientMap.put(key, newClient(bmodel));
    }

    /**
     * The builder is kept and reused, so anything set on it carries into every later client. Each
     * build gets its own dispatcher, so request limits set for one name do not change another
     * name's client.
     */
    synchronized OkHttpClient newClient(BaseModel bmodel) {

        // A null model maps to the "default" cache key.
        String key = bmodel == null ? "default" : bmodel.client;

        if (commonBuilder == null) {
            commonBuilder = new OkHttpClient.Builder();
            commonBuilder.addInterceptor(new LoggingInterceptor())
                    .addInterceptor(new NetworkCheckInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new HC416Interceptor())
                    .addInterceptor(new HostTakePlaceInterceptor())
                    .addInterceptor(new TokenAuthInterceptor())
                    .addInterceptor(new EtagInterceptor())
                    .addInterceptor(new QuicInterceptor())
                    .dispatcher(newDispatcher())
                    .dns(OrbitClientDns.instance)
                    .eventListener(OkEventListener.getInstance())
                    .protocols(GlobalOptions.getProtocols())
                    .cache(GlobalOptions.getCache(key));


            // SSL settings are applied once, on the first build only.
            OkClientSslSettings.process(commonBuilder);

            if (bmodel != null) {
                commonBuilder.connectTimeout(bmodel.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(bmodel.readTimeout, TimeUnit.MILLISECONDS);
            } else {
                commonBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS)
                        .readTimeout(30000, TimeUnit.MILLISECONDS);
            }

        } else {
            // Interceptors, DNS and timeouts stay as the first build left them; per-model timeouts
            // are handled later in checkClient.
            commonBuilder
                    .dispatcher(newDispatcher())
                    .cache(GlobalOptions.getCache(key));
        }
        return commonBuilder.build();
    }

    /**
     * The first call for a model sets the limits from threadnum. Later calls for that model can
     * only raise them. Example: threadnum 4 gives maxRequests 4 and per-host limit max(10, 4) =
     * 10. A later call with threadnum 2 keeps max(4, 2) = 4. A threadnum of zero or less still
     * gives maxRequests 1.
     */
    private void setCnt(OkHttpClient client, BaseModel bmodel) {
        int requestLimit = bmodel.threadnum;
        Dispatcher dispatcher = client.dispatcher();
        if (bmodel.didSetCnt) {
            requestLimit = Math.max(dispatcher.getMaxRequests(), requestLimit);
        }
        int maxReq = Math.max(1, requestLimit);
        dispatcher.setMaxRequests(maxReq);
        dispatcher.setMaxRequestsPerHost(Math.max(10, requestLimit));
        bmodel.didSetCnt = true;
    }

    /**
     * A null model returns the default client. The rebuilt copy made when shouldChange holds is
     * not stored in the map. newBuilder shares the dispatcher and connection pool, so the limits
     * set by setCnt still apply to that copy.
     */
    private synchronized OkHttpClient checkClient(BaseModel bmodel) {
        OkHttpClient client = clientMap.get("default");

        if (bmodel != null) {
            if (!clientMap.containsKey(bmodel.client)) {
                OkHttpClient tClient = newClient(bmodel);
                clientMap.put(bmodel.client, tClient);
            }

            client = clientMap.get(bmodel.client);

            if (client != null) {
                setCnt(client, bmodel);
                if (shouldChange(client, bmodel)) {
                    OkHttpClient.Builder builder = client.newBuilder();
                    builder.connectTimeout(bmodel.connectTimeout, TimeUnit.MILLISECONDS)
                            .readTimeout(bmodel.readTimeout, TimeUnit.MILLISECONDS);
                    builder.cache(GlobalOptions.getCache(bmodel.client));
                    client = builder.build();
                }
            }
        }
        return client;
    }

    /**
     * Timeouts are compared in milliseconds against the model's values; a cache change reported
     * for the model's client name also forces a rebuild.
     */
    private boolean shouldChange(OkHttpClient client, BaseModel bmodel) {
        return (client.connectTimeoutMillis() != bmodel.connectTimeout)
                || (client.readTimeoutMillis() != bmodel.readTimeout)
                || GlobalOptions.isCacheChanged(bmodel.client);
    }

    private synchronized OkHttpClient checkBackup(BaseModel bmodel, short randNum) {
        if (backupOkHttpClients == null) {
            backupOkHttpClients = new OkHttpClient[MAX_BACKUP];
        }
        // Example: a number of 7 selects slot 7 % 3 = 1.
        randNum = (short) (randNum % backupOkHttpClients.length);
        if (backupOkHttpClients[randNum] == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Unlike the main builder, this one has no host or QUIC interceptor, and it adds
            // ExtraHttpDnsInterceptor as a network interceptor.
            builder.addInterceptor(new LoggingInterceptor())
                    .addInterceptor(new NetworkCheckInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new HC416Interceptor())
                    .addInterceptor(new TokenAuthInterceptor())
                    .addInterceptor(new EtagInterceptor())
                    .addNetworkInterceptor(new ExtraHttpDnsInterceptor())
                    .dns(OrbitClientBackupDns.getInstance())
                    .eventListener(OkEventListener.getInstance())
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .cache(null);
            // Sharing the default dispatcher makes backup calls count against the default client's
            // limits and run on the same executor.
            OkHttpClient client = clientMap.get("default");
            if (client != null) {
                builder.dispatcher(client.dispatcher());
            }
            // Without a model, OkHttp's own default timeouts stay in place.
            if (bmodel != null) {
                builder.connectTimeout(bmodel.connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(bmodel.readTimeout, TimeUnit.MILLISECONDS);
            }
            OkClientSslSettings.process(builder);
            // Each slot is built once; later calls return it whatever timeouts the model asks for.
            backupOkHttpClients[randNum] = builder.build();
        }
        return backupOkHttpClients[randNum];
    }


    /**
     * After this, the next getInstance builds a fresh instance and a new default client.
     */
    public static void destroy() {
        DownloadClient client = instance;
        if (client != null) {
            synchronized (client) {
                getInstance(null).clientMap.clear();
                getInstance(null).clientMap = null;
                getInstance(null).backupOkHttpClients = null;
                instance = null;
            }
        }
    }

    /**
     * Drops async calls that are queued but not yet running on this model's client. Calls already
     * running are left alone. getClient may create the client first. Any failure, including
     * reflection errors, is printed and swallowed.
     */
    public static void clearQueue(BaseModel bmodel) {
        try {
            OkHttpClient client = getClient(bmodel);
            Dispatcher dispatcher = client.dispatcher();
            Field field = Dispatcher.class.getDeclaredField("readyAsyncCalls");
            field.setAccessible(true);
            Deque readyAsyncCalls = (Deque) field.get(dispatcher);
            if (readyAsyncCalls != null) {
                // The queue is cleared while holding the dispatcher's lock, the same object that
                // Dispatcher's own synchronized methods lock on.
                synchronized (dispatcher) {
                    readyAsyncCalls.clear();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static Dispatcher newDispatcher() {
        // Every dispatcher runs its calls on the single executor from CommonThreads.
        Dispatcher dispatcher = new Dispatcher(CommonThreads.getInstance().getExecutor());
        try {
            Field field = Dispatcher.class.getDeclaredField("readyAsyncCalls");
            // Replaces the private ready queue with the deque from
            // Ob3ArrayDeque.newAsyncCallInstance. If that fails, the dispatcher keeps its own
            // queue.
            Untitles.setFinal(dispatcher, field, Ob3ArrayDeque.newAsyncCallInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dispatcher;
    }
}
