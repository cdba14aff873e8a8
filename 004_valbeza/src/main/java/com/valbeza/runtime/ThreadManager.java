/*
 * Runs queued threads so that no more than maxThreads of them are alive at once. The constructor
 * starts this manager's own thread, which loops forever: each second it drops finished threads
 * from running and moves queued threads, oldest first, from waiting into running. queue, stopAll,
 * threadCount and the check phase of the loop all lock this object, so a thread is never half
 * moved while another caller looks.
 */
package com.valbeza.runtime;

import java.util.Iterator;
import java.util.Vector;

/**
 * Run threads to completion given a maximum number to run
 * at any one time.
 */
public class ThreadManager extends Thread {
    // Defaults
    static final int DefaultMaxThreads = 4;
    /**
     * In milliseconds, so a newly queued thread may wait up to about a second before it starts.
     */
    static final long SleepPeriod = 1000;
    // Variables
    int maxThreads = DefaultMaxThreads;
    Vector waiting = new Vector();
    Vector running = new Vector();
    // Queue a thread to be run
    public synchronized void queue(Thread thread) {
        waiting.add(thread);
    }
    // Run
    public void run() {
        int active = 0;
        while (true) {
            synchronized (this) {
            // Removing through the iterator drops dead threads while scanning, and leaves active
            // holding only live ones.
            Iterator runners = running.iterator();
            active = 0;
            while (runners.hasNext()) {
                Thread thread = (Thread)runners.next();
                if (thread.isAlive()) {
                    active ++;
                } else {
                    runners.remove();
                }
            }
            Vector started = new Vector();
            // With maxThreads 4, three live runners and five waiting threads, only one is started
            // and four stay queued.
            while (active < maxThreads && !waiting.isEmpty()) {
                Thread thread = (Thread)waiting.get(0);
                try {
                    waiting.remove(thread);
                    // A thread that is already alive is not started again, but it still takes a
                    // running slot.
                    if (!thread.isAlive()) {
                        thread.start();
                    }
                    running.add(thread);
                    active ++;
                } catch (Exception e) {
                    System.err.println("Exception: " + e);
                    System.err.println("Vector: " + waiting.toString());
                    e.printStackTrace();
                }
            }
            }
            // The sleep is outside the synchronized block, so queue and stopAll can take the lock
            // between passes.
            try {
                sleep(SleepPeriod);
            } catch (InterruptedException ie) {
            }
        }
    }
    // Accessors
    public void setMaxThreads(int max) {
        maxThreads = max;
    }
    public int getMaxThreads() {
        return maxThreads;
    }
    public boolean isActive(Thread thread) {
        boolean result = false;
        if (isRunning(thread) || isQueued(thread)) {
            result = true;
        }
        return result;
    }
    public boolean isRunning(Thread thread) {
        boolean result = false;
        if (running.indexOf(thread) >= 0) {
            result = true;
        }
        return result;
    }
    public boolean isQueued(Thread thread) {
        boolean result = false;
        if (waiting.indexOf(thread) >= 0) {
            result = true;
        }
        return result;
    }
    public synchronized void stopAll() {
        waiting.clear();
        Iterator threads = running.iterator();
        while (threads.hasNext()) {
            Thread thread = (Thread)threads.next();
            if (thread.isAlive()) {
                thread.stop();
            }
        }
        running.clear();
    }
    /**
     * Get the total number of threads being managed.
     */
    public synchronized int threadCount() {
        int count = 0;
        count = running.size() + waiting.size();
        return count;
    }
    // Sleep for n seconds
    public static void sleepSeconds(int seconds) {
        // Above 2147483 seconds the int product overflows; a negative value makes Thread.sleep
        // throw IllegalArgumentException, which is not caught here.
        sleep(seconds*1000);
    }
    // Sleep for n milliseconds
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
        }
    }
    // Dump all stack traces
    public static void dumpAllStackTraces() {
        String stackTraces = allStackTracesToString();
        System.out.print(stackTraces);
    }
    // Get all stack traces as a string
    public static String allStackTracesToString() {
        return "Java 1.5 only";
    }
    // Constructor
    public ThreadManager() {
        start();
    }
}
