/*
 * Counts outstanding tasks: enter raises the count, leave lowers it, and the runnable stored by
 * notify runs each time leave or notify finds the count at zero or below.
 */
package com.bravonor.network;

public class DispatchGroup{

    private Runnable runnable;
    private int count = 0;

    public DispatchGroup()
    {
        super();
        count = 0;
    }

    public synchronized void enter()
    {
        count++;
    }
    public synchronized void leave()
    {
        count--;
        notifyGroup();
    }
    public void notify(Runnable runnable)
    {
        this.runnable = runnable;
        notifyGroup();
    }
    private void notifyGroup()
    {
        if(count <= 0 && runnable != null)
            runnable.run();
    }
}
