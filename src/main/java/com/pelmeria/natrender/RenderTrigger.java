package com.pelmeria.natrender;

/**
 * Wakes a render loop waiting on it
 */
public class RenderTrigger {

    private boolean triggered;

    public synchronized void trigger () {
        triggered = true;
        notifyAll();
    }

    // Blocks until the next trigger, then consumes it
    synchronized void await () throws InterruptedException {
        while (!triggered) wait();
        triggered = false;
    }
}
