/*
 * Runs events one at a time. The list and the current slot are changed on a background handler
 * thread, while the listener runs on the main looper. An item taken by dispatchNext stays in
 * current until completeCurrent clears it and pulls the next, or requeueCurrent moves it to the
 * back. redeliverCurrent instead hands the same item to the listener again.
 */
package com.sylatia.commonlib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

public class ConsumableEventQueue {
    private ArrayList<Object> queue = new ArrayList<>();
    private Handler workerHandler;
    private final Handler mainHandler;
    private EventHandler listener;
    private Object current = null;

    public interface EventHandler {
        void handleObject(Object obj);
    }

    public ConsumableEventQueue(EventHandler listener) {
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread("QueueHandlerThread");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void dispatchNext() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The current == null check keeps a second item from going out while one is still
                // in flight.
                if (queue.size() > 0 && current == null) {
                    current = queue.get(0);
                    queue.remove(0);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads current when this runnable runs on the main looper, not when
                            // it was posted.
                            listener.handleObject(current);
                        }
                    });
                }
            }
        });
    }

    public void enqueue(final Object obj) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                queue.add(obj);
                dispatchNext();
            }
        });
    }

    /**
     * Appends current to the end of the list and clears it, so it goes out again after the next
     * enqueue.
     */
    public void requeueCurrent() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                queue.add(current);
                current = null;
            }
        });
    }

    /**
     * Posts straight to the main looper and leaves current set, so the same item stays held and
     * nothing else is dispatched meanwhile.
     */
    public void redeliverCurrent() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.handleObject(current);
            }
        });
    }

    public void completeCurrent() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing current is what lets dispatchNext take the next item.
                current = null;
                dispatchNext();
            }
        });
    }
}
