/*
 * Lets threads block until a numbered load finishes. finishLoading records an id and wakes all
 * waiters, and waitToFinish returns once its id is recorded or releaseAllThreads has been called.
 * Finished ids stay in a Vector, so finishLoading may come before or after the matching wait.
 * Every method synchronizes on the monitor itself.
 */
package com.sonyericsson.o2calendar;

import java.util.Vector;

public final class MultiMonitor
{

    public MultiMonitor()
    {
        Log.log("MultiMonitor()", 0);
        finishedIds = new Vector();
        waitingCount = 0;
        released = false;
    }

    public final synchronized void waitToFinish(int id)
    {
        Log.log("MultiMonitor.waitToFinish()", 0);
        Log.log((new StringBuffer()).append("[").append(id).append("] Locking thread").toString(), 1);
        waitingCount++;
        Integer integer = new Integer(id);
        // The loop rechecks after each wakeup, since notifyAll also wakes threads waiting for
        // other ids; interrupts are ignored.
        while(!finishedIds.contains(integer) && !released) 
            try
            {
                wait();
            }
            catch(InterruptedException interruptedexception) { }
        waitingCount--;
        // When the last waiter leaves, ids are kept until more than 1000 pile up, then the oldest
        // 500 go, so 1001 ids shrink to 501. While others still wait, only the first occurrence of
        // this id is removed.
        if(waitingCount <= 0)
        {
            if(finishedIds.size() > 1000)
            {
                int j = 0;
                while(j++ < 500) 
                    finishedIds.removeElementAt(0);
            }
        } else
        {
            finishedIds.removeElement(integer);
        }
        Log.log((new StringBuffer()).append("[").append(id).append("] Thread unlocked").toString(), 1);
    }

    public final synchronized void finishLoading(int id)
    {
        Log.log("MultiMonitor.finishLoading()", 0);
        finishedIds.addElement(new Integer(id));
        Log.log((new StringBuffer()).append("[").append(id).append("] Notifying threads").toString(), 1);
        notifyAll();
    }

    public final synchronized int getWaitingThreadsCount()
    {
        Log.log("MultiMonitor.waitingThreadsCount()", 0);
        return waitingCount;
    }

    public final synchronized void releaseAllThreads()
    {
        Log.log("MultiMonitor.releaseAllThreads()", 0);
        // released is never reset, so every later waitToFinish returns at once.
        released = true;
        notifyAll();
    }

    private Vector finishedIds;
    private int waitingCount;
    private boolean released;
}
