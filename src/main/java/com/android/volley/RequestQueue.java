package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds requests between add and finish; the cache dispatcher serves cacheQueue and a fixed set of
 * network dispatchers serve networkQueue.
 */
public class RequestQueue {
    public interface RequestFilter {
        boolean apply(e_2 request);
    }

    private b_2 cacheDispatcher;
    private final AtomicInteger sequenceGenerator;
    private final Set<e_2> currentRequests;
    private final PriorityBlockingQueue cacheQueue;
    private final PriorityBlockingQueue networkQueue;
    private final List finishedListeners;
    private final List requestListeners;
    private final a_2 cache;
    private final x1.c_2 network;
    private final d_2[] networkDispatchers;
    private final x1.e_2 responseDelivery;

    public RequestQueue(a_2 cache, x1.c_2 network) {
        // Defaults to four network dispatcher threads.
        this(cache, network, 4);
    }

    public RequestQueue(a_2 cache, x1.c_2 network, int threadPoolSize) {
        // Responses are delivered through a Handler on the main looper, so callbacks run on the UI
        // thread.
        this(cache, network, threadPoolSize, new c_2(new Handler(Looper.getMainLooper())));
    }

    public RequestQueue(a_2 cache, x1.c_2 network, int threadPoolSize, x1.e_2 delivery) {
        this.sequenceGenerator = new AtomicInteger();
        this.currentRequests = new HashSet();
        this.cacheQueue = new PriorityBlockingQueue();
        this.networkQueue = new PriorityBlockingQueue();
        this.finishedListeners = new ArrayList();
        this.requestListeners = new ArrayList();
        this.cache = cache;
        this.network = network;
        // Only the array is sized here; no dispatcher threads exist until start() fills it.
        this.networkDispatchers = new d_2[threadPoolSize];
        this.responseDelivery = delivery;
    }

    /**
     * The request is registered in currentRequests before it is routed, so a cancel that runs
     * right after add can already find it.
     */
    public e_2 add(e_2 request) {
        request.S(this);
        synchronized (this.currentRequests) {
            this.currentRequests.add(request);
        }
        // Sequence numbers come from an AtomicInteger and grow by one per request, starting at 1.
        request.U(getSequenceNumber());
        request.i("add-to-queue");
        notifyListeners(request, 0);
        route(request);
        return request;
    }

    void route(e_2 request) {
        // Requests for which W() is false skip the cache and go straight to the network queue.
        if (!request.W()) {
            enqueueNetwork(request);
        } else {
            this.cacheQueue.add(request);
        }
    }

    public void cancel(final RequestFilter filter) {
        // Iterates while holding the set's lock, so add and finish block until every matching
        // request is cancelled.
        synchronized (this.currentRequests) {
            for (e_2 request : this.currentRequests) {
                if (filter.apply(request)) {
                    request.k();
                }
            }
        }
    }

    public void cancelAll(final Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancel(new RequestFilter() {
            @Override
            public boolean apply(e_2 request) {
                // Matches by identity, not equals(), so only requests carrying this exact tag
                // object are cancelled.
                return request.E() == tag;
            }
        });
    }

    void finish(e_2 request) {
        synchronized (this.currentRequests) {
            // Removed first, so a cancel that runs after this point no longer sees the request.
            this.currentRequests.remove(request);
        }
        synchronized (this.finishedListeners) {
            Iterator<Object> it = this.finishedListeners.iterator();
            if (it.hasNext()) {
                android.support.v4.media.session.b_2.a(it.next());
                throw null;
            }
        }
        notifyListeners(request, 5);
    }

    public int getSequenceNumber() {
        // Thread-safe; several threads can call add concurrently without sharing a number.
        return this.sequenceGenerator.incrementAndGet();
    }

    void notifyListeners(e_2 request, int event) {
        synchronized (this.requestListeners) {
            Iterator<Object> it = this.requestListeners.iterator();
            if (it.hasNext()) {
                android.support.v4.media.session.b_2.a(it.next());
                throw null;
            }
        }
    }

    void enqueueNetwork(e_2 request) {
        this.networkQueue.add(request);
    }

    public void start() {
        // Stops any running dispatchers first, so calling start twice does not leave the old
        // threads running.
        stop();
        this.cacheDispatcher = new b_2(this.cacheQueue, this.networkQueue, this.cache, this.responseDelivery);
        this.cacheDispatcher.start();
        for (int i = 0; i < this.networkDispatchers.length; i++) {
            d_2 networkDispatcher = new d_2(this.networkQueue, this.network, this.cache, this.responseDelivery);
            this.networkDispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    public void stop() {
        b_2 dispatcher = this.cacheDispatcher;
        if (dispatcher != null) {
            dispatcher.d();
        }
        // Entries stay null until start() has run, hence the null check.
        for (d_2 networkDispatcher : this.networkDispatchers) {
            if (networkDispatcher != null) {
                networkDispatcher.e();
            }
        }
    }
}
