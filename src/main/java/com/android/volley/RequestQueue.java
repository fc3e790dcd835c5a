/*
 * Tracks every request between add() and finish() and sorts each one into a cache queue or a
 * network queue. add() registers the request, gives it the next sequence number, reports event 0
 * and routes it, while finish() untracks it, tells the finished listeners and reports event 5.
 * start() builds one CacheDispatcher over both queues and one NetworkDispatcher per pool slot over
 * the network queue, all sharing the cache, network and delivery passed to the constructor. The
 * tracked set and both listener lists are each guarded by synchronizing on the collection itself.
 */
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

public class RequestQueue {
    /**
     * Predicate that cancel() applies to each tracked request to choose which ones to cancel.
     */
    public interface RequestFilter {
        boolean apply(Request request);
    }

    /** Told when a request has finished. */
    public interface RequestFinishedListener<T> {
        void onRequestFinished(Request<T> request);
    }

    /** Told of each step of a request (Volley's own Request reports them through sendRequestEvent). */
    public interface RequestEventListener {
        void onRequestEvent(Request<?> request, int event);
    }

    private CacheDispatcher cacheDispatcher;
    /**
     * Starts at 0, so the first sequence number handed out is 1.
     */
    private final AtomicInteger sequenceGenerator;
    /**
     * Holds each request from add() until finish(); guarded by locking on this set.
     */
    private final Set<Request> currentRequests;
    private final PriorityBlockingQueue cacheQueue;
    private final PriorityBlockingQueue networkQueue;
    private final List finishedListeners;
    private final List requestListeners;
    private final Cache cache;
    private final Network network;
    /**
     * Its length is fixed by threadPoolSize, and its slots stay null until start() fills them.
     */
    private final NetworkDispatcher[] networkDispatchers;
    private final ResponseDelivery responseDelivery;

    public RequestQueue(Cache cache, Network network) {
        // Defaults to a pool of 4 network dispatchers.
        this(cache, network, 4);
    }

    public RequestQueue(Cache cache, Network network, int threadPoolSize) {
        // The default delivery is built on a Handler bound to the main thread's Looper.
        this(cache, network, threadPoolSize, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    public RequestQueue(Cache cache, Network network, int threadPoolSize, ResponseDelivery delivery) {
        this.sequenceGenerator = new AtomicInteger();
        this.currentRequests = new HashSet();
        this.cacheQueue = new PriorityBlockingQueue();
        this.networkQueue = new PriorityBlockingQueue();
        this.finishedListeners = new ArrayList();
        this.requestListeners = new ArrayList();
        this.cache = cache;
        this.network = network;
        // A pool size of 0 gives an empty array, so start() creates no network dispatchers, and a
        // negative size throws NegativeArraySizeException here.
        this.networkDispatchers = new NetworkDispatcher[threadPoolSize];
        this.responseDelivery = delivery;
    }

    public Request add(Request request) {
        request.setRequestQueue(this);
        synchronized (this.currentRequests) {
            this.currentRequests.add(request);
        }
        request.setSequence(getSequenceNumber());
        request.addMarker("add-to-queue");
        sendRequestEvent(request, 0);
        route(request);
        return request;
    }

    void route(Request request) {
        // Requests for which shouldCache() is false skip the cache and go to the network queue.
        if (!request.shouldCache()) {
            enqueueNetwork(request);
        } else {
            this.cacheQueue.add(request);
        }
    }

    /**
     * The lock on currentRequests is held for the whole scan, so add() and finish() on other
     * threads wait until every matching request has been cancelled.
     */
    public void cancel(final RequestFilter filter) {
        synchronized (this.currentRequests) {
            for (Request request : this.currentRequests) {
                if (filter.apply(request)) {
                    request.cancel();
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
            public boolean apply(Request request) {
                // Compares by reference, so a tag that is equals() to the given one but is a
                // different object does not match.
                return request.getTag() == tag;
            }
        });
    }

    /**
     * The request is untracked before listeners run, so a cancel() made from a listener no longer
     * sees it.
     */
    void finish(Request request) {
        synchronized (this.currentRequests) {
            this.currentRequests.remove(request);
        }
        synchronized (this.finishedListeners) {
            Iterator<Object> it = this.finishedListeners.iterator();
            while (it.hasNext()) {
                ((RequestFinishedListener) it.next()).onRequestFinished(request);
            }
        }
        sendRequestEvent(request, 5);
    }

    public int getSequenceNumber() {
        return this.sequenceGenerator.incrementAndGet();
    }

    void sendRequestEvent(Request request, int event) {
        synchronized (this.requestListeners) {
            Iterator<Object> it = this.requestListeners.iterator();
            while (it.hasNext()) {
                ((RequestEventListener) it.next()).onRequestEvent(request, event);
            }
        }
    }

    void enqueueNetwork(Request request) {
        this.networkQueue.add(request);
    }

    /**
     * Calling stop() first makes a restart quit the old dispatchers before new ones replace them
     * in the same slots.
     */
    public void start() {
        stop();
        this.cacheDispatcher = new CacheDispatcher(this.cacheQueue, this.networkQueue, this.cache, this.responseDelivery);
        this.cacheDispatcher.start();
        for (int i = 0; i < this.networkDispatchers.length; i++) {
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(this.networkQueue, this.network, this.cache, this.responseDelivery);
            this.networkDispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    /**
     * On a queue that was never started, the dispatcher field and every slot are null, so nothing
     * is quit.
     */
    public void stop() {
        CacheDispatcher dispatcher = this.cacheDispatcher;
        if (dispatcher != null) {
            dispatcher.quit();
        }
        for (NetworkDispatcher networkDispatcher : this.networkDispatchers) {
            if (networkDispatcher != null) {
                networkDispatcher.quit();
            }
        }
    }
}
