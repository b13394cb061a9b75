package com.sonyericsson.o2calendar;

/**
 * The Class ThreadLock implements the wait & notify functionality to allow lock() and unlock().
 */
public final class ThreadLock  {

    private int owner;

    private boolean destroyed;

    /**
     * Instantiates a new thread lock.
     */
    public ThreadLock() {

        Log.log("ThreadLock()", 0);
        owner = 0;
        destroyed = false;
    }

    
    /**
     * Waits until the lock is free, owned by the current thread or destroyed, then takes it.
     * 
     */
    public final synchronized void lock() {

        Log.log("ThreadLock.lock()", 0);

        while (owner != 0 && owner != Thread.currentThread().hashCode() && !destroyed) {

            try {

                wait();
            } catch (InterruptedException e) {

            }
        }

        owner = Thread.currentThread().hashCode();
    }
    
    /**
     * Unlocks the lock.
     * 
     */
    public final synchronized void unlock() {

        Log.log("ThreadLock.open()", 0);

        if (owner == Thread.currentThread().hashCode()) {

            owner = 0;
            notifyAll();
        }
    }
    
    /**
     * Destroys the lock and wakes all waiting threads.
     * 
     */
    public final synchronized void destroy() {

        Log.log("ThreadLock.destroyLock()", 0);
        
        destroyed = true;
        notifyAll();
    }
    
}
