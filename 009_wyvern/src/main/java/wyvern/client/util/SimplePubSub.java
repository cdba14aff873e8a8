/*
 * Routes messages published under dot-separated subjects to the subscribers registered for those
 * subjects. subscribe and unsubscribe maintain a table in subjects_ that maps each subject to its
 * subscribers, and they lock that table while changing it. publish checks the subject, wraps it
 * with its body, attachments or slots in a PubSubMessage, and hands it to enqueue. enqueue
 * delivers at once on the caller's thread: dispatch asks the message for its subjects, and
 * dispatchSubject calls message on each subscriber of each subject. Failures in one subject or one
 * subscriber are caught, so delivery carries on. A daemon dispatcher thread also runs, draining
 * queue_ through the same dispatch.
 */
package wyvern.client.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wyvern.client.core.DebugManager;
import wyvern.common.util.Strings;

public class SimplePubSub {
    /**
     * Messages waiting for the dispatcher thread, which takes them one at a time.
     */
    static final LinkedQueue queue_ = new LinkedQueue();
    /**
     * Count shown by printDebugInfo and the debug output. The dispatcher thread lowers it by one
     * after each take, and no lock guards it.
     */
    static int queueDepth_ = 0;
    /**
     * Built during class initialization, so its daemon thread starts the first time SimplePubSub
     * is used.
     */
    static final PubSubDispatcher dispatcher_ = new PubSubDispatcher();
    
    /**
     * Maps each subject string to a map whose keys are that subject's subscribers. Every lookup,
     * insert and removal on this table synchronizes on it. The inner maps may be changed outside
     * that lock, as unsubscribe does.
     */
    static final HashMap subjects_ = new HashMap();


    
    /**
     * Creates the subject's bucket on first use under the lock, then adds the subscriber under the
     * same lock.
     */
    public static void subscribe (Subscriber subscriber, String subject) {
        if (DEBUG) { debug("subscribing " + subscriber + ": " + subject); }

        Map subscribers;
        synchronized(subjects_) {
            subscribers = (Map)subjects_.get(subject);
            if (subscribers == null) {
                subscribers = new ConcurrentHashMap();
                subjects_.put(subject, subscribers);
            }

            if (DEBUG) { debugShort(" -- putting subscriber in list"); }

            // The values are only placeholders, so the inner map acts as a set. Subscribing the
            // same subscriber object to the same subject twice leaves one entry, and that
            // subscriber is messaged once per dispatch.
            subscribers.put(subscriber, Boolean.TRUE);
        }

        if (DEBUG) { debugShort(" -- done subscribe()"); }
    }


    public static void unsubscribe (Subscriber subscriber, String subject) {
        if (DEBUG) { debug("unsubscribe: " + subscriber + ": " + subject); }

        // A null subscriber or subject is ignored. With DEBUG on, a stack trace of the call site
        // is logged instead.
        if (subscriber == null || subject == null) {
            if (DEBUG) {
                debugShort(Strings.captureStackTrace(new NullPointerException()));
            }
            return;
        }

        if (DEBUG) { debugShort(" -- looking up subscriber list"); }

        Map subscribers;
        synchronized(subjects_) {
            // Only the lookup is locked. An unknown subject means there is nothing to remove.
            subscribers = (Map)subjects_.get(subject);
            if (subscribers == null) {
                if (DEBUG) { debugShort(" -- subscriber wasn't subscribed"); }

                return;
            }
        }

        if (DEBUG) { debugShort(" -- removing: " + subscriber); }

        // Removing a subscriber that is not present changes nothing.
        subscribers.remove(subscriber);

        // Clear cruft if zero subscribers remain for this subject
        if (subscribers.isEmpty()) {

            if (DEBUG) { debugShort(" -- removing subscriber bucket"); }

            synchronized(subjects_) {
                // Checked again under the lock because the bucket may have gained a subscriber
                // after the unlocked emptiness test, or may already have been replaced for this
                // subject. For example, thread A removes the last subscriber and sees an empty
                // bucket; thread B then subscribes to the same subject and adds to that bucket.
                // A's recheck finds it non-empty and keeps it, so B's subscription is not lost.
                if (subscribers.isEmpty() && subjects_.get(subject) == subscribers) {
                    subjects_.remove(subject);
                }
            }
        }


        if (DEBUG) { debugShort(" -- done with unsubscribe()"); }

    }



    /**
     * Shorthand for publishing with neither body nor attachments.
     */
    public static void publish (String subject) {
        publish(subject, null, null);
    }


    /**
     * Any object passed here, even a HashMap, travels as the body and not as attachments.
     */
    public static void publishBody (String subject, Object body) {
        publish(subject, body, null);
    }


    public static void publish (String subject, HashMap attachments) {
        publish(subject, null, attachments);
    }


    /**
     * The three-argument form that the shorter overloads call. A null subject, or one with no '.'
     * such as "player", is dropped silently; "wyvern.player" passes. Delivery has finished by the
     * time this returns, because enqueue dispatches on the calling thread.
     */
    public static void publish (String subject, Object body,
                                HashMap attachments) {
        if (DEBUG) {
            debug("publish: " + subject + ", " + body);
        }

        if (subject == null) {

            if (DEBUG) { debugShort(" -- null subject!"); }

            return;
        }
        if (subject.indexOf('.') == -1) {

            if (DEBUG) { debugShort(" -- no '.' characters in subject!"); }

            return;
        }
        if (DEBUG) { debugShort(" -- creating message"); }

        PubSubMessage msg = new PubSubMessage(subject, body, attachments);

        if (DEBUG) { debugShort(" -- enqueueing message: " + msg); }

        enqueue(msg);

        if (DEBUG) {
            debugShort(" -- done enqueuing");
            debugShort(" -- queue depth: " + queueDepth_);
        }
    }


    /**
     * Same checks as the three-argument publish, but the message carries five positional slot
     * objects instead of an attachments map.
     */
    public static void publish (String subject, Object body,
                                Object slot1, Object slot2, Object slot3,
                                Object slot4, Object slot5) {
        if (DEBUG) { debug("publish (slots): " + subject + ", " + body); }

        if (subject == null) {
            if (DEBUG) { debugShort(" -- null subject!"); }

            return;
        }
        if (subject.indexOf('.') == -1) {
            if (DEBUG) { debugShort(" -- no '.' characters in subject!"); }

            return;
        }

        if (DEBUG) { debugShort(" -- creating message"); }

        PubSubMessage msg = new PubSubMessage(subject, body, slot1, slot2,
                                              slot3, slot4, slot5);

        if (DEBUG) { debugShort(" -- enqueueing message: " + msg); }

        enqueue(msg);

        if (DEBUG) {
            debugShort(" -- done enqueuing");
            debugShort(" -- queue depth: " + queueDepth_);
        }
    }


    /**
     * Delivers synchronously: dispatch runs on the caller's thread. A slow subscriber therefore
     * blocks the publisher, and a subscriber that publishes from inside message nests a further
     * dispatch on the same thread.
     */
    private static final void enqueue (PubSubMessage m) {
        if (DEBUG) {
            debugShort(" -- STARTING single-thread dispatch");
            debugShort(" -- current thread: " + Thread.currentThread());
        }

        dispatch(m);

        if (DEBUG) {
            debugShort(" -- DONE WITH single-thread dispatch");
        }
    }


    /**
     * Runs on its own daemon thread, so it does not keep the JVM alive. Each pass of the loop
     * takes one message from queue_ and dispatches it. Any Throwable, including one from take, is
     * caught and the loop continues.
     */
    private static class PubSubDispatcher implements Runnable
    {
        public void run() {
            while (true) {
                try {
                    PubSubMessage m;

                    if (DEBUG) { debug(" -- dispatcher sleeping"); }

                    m = (PubSubMessage)queue_.take();
                    queueDepth_--;

                    if (DEBUG) { debugShort("dispatching: " + m); }

                    dispatch(m);

                    if (DEBUG) {
                        debugShort(" -- done with dispatch()");
                        debugShort(" -- queue depth: " + queueDepth_);
                    }
                }
                catch (Throwable t) {
                    if (DEBUG) {
                        String msg = Strings.captureStackTrace(t);
                        debugShort(msg);
                    }
                }
                if (DEBUG) { debug(" -- DISPATCHER EXITING FOREVER"); }

            }
        }

        /**
         * The constructor starts the thread, so creating an instance is enough to begin draining
         * queue_.
         */
        PubSubDispatcher() {
            Thread t = new Thread(this);

            t.setName("PubSubDispatcher Thread");
            t.setDaemon(true);

            t.start();
        }
    }


    /**
     * Delivers to every subject the message reports, in array order. A message whose subject array
     * is null or empty is dropped. An exception from one subject is caught so the remaining
     * subjects still get the message.
     */
    private static final void dispatch (PubSubMessage m) {
        String[] subjects;

        subjects = m.getSubjects();
        if (subjects == null || subjects.length == 0) {
            if (DEBUG) { debug("dispatch():  no subjects!"); }

            return;
        }

        for (int i = 0; i < subjects.length; i++) {
            try {
                dispatchSubject(subjects[i], m);
            }
            catch (Exception ex) {
                if (DEBUG) {
                    String s = Strings.captureStackTrace(ex);

                    debugShort(s);
                }

            }
        }
    }


    /**
     * Only the table lookup holds the lock, and subscribers are called outside it. A subscriber
     * can therefore subscribe or unsubscribe from inside message without waiting on a lock this
     * thread already holds.
     */
    private static final void dispatchSubject (String subject,
                                               PubSubMessage m) {
        ConcurrentHashMap subscribers;
        Iterator it;
        Subscriber s;

        if (DEBUG) { debug("dispatchSubject: " + subject); }

        synchronized(subjects_) {
            subscribers = (ConcurrentHashMap)subjects_.get(subject);
        }

        // A subject with no bucket, or an empty one, is skipped.
        if (subscribers == null || subscribers.isEmpty()) {
            return;
        }

        for (it = subscribers.keySet().iterator(); it.hasNext(); ) {
            s = (Subscriber)it.next();

            if (DEBUG) { debug(" -- messaging subscriber: " + s); }

            try {
                // A Throwable from one subscriber is caught so the rest are still messaged.
                s.message(m);
            }
            catch (Throwable t) {
                if (DEBUG) {
                    debugShort(Strings.captureStackTrace(t));
                }

            }
        }
    }



    /**
     * Builds a text dump of the queue count and of every subject with its subscribers. The whole
     * walk holds the subjects_ lock, so no subject can be added or removed while the table is
     * being read.
     */
    public static String printDebugInfo() {
        Iterator itr;
        Iterator itr2;
        String subject;
        Map subscribers;
        StringBuffer sb;

        sb = new StringBuffer(1200);

        sb.append("PubSub:\n");
        sb.append("message queue size: ");
        sb.append(queueDepth_);
        sb.append("\nsubjects:\n");

        synchronized(subjects_) {
            for (itr = subjects_.keySet().iterator(); itr.hasNext(); ) {
                subject = (String)itr.next();
                subscribers = (Map)subjects_.get(subject);
                sb.append(" - ");
                sb.append(subject);
                sb.append(":\n");
                for (itr2 = subscribers.keySet().iterator();
                     itr2.hasNext(); ) {
                    sb.append("    => ");
                    sb.append(itr2.next());
                    sb.append("\n");
                }
                sb.append("\n");
            }

            return sb.toString();
        }
    }


    /**
     * Adds the "SimplePubSub: " prefix and writes the text to both standard output and
     * DebugManager. Does nothing while DEBUG is false.
     */
    public static void debug (String msg) {
        if (!DEBUG) { return ; }

        msg = "SimplePubSub: " + msg;

        System.out.println(msg);
        DebugManager.message(msg);
    }

    /**
     * Same as debug but with the shorter "SPS: " prefix, used for the follow-on lines of one
     * operation.
     */
    public static void debugShort (String msg) {
        if (!DEBUG) { return; }

        msg = "SPS: " + msg;

        System.out.println(msg);
        DebugManager.message(msg);
    }


    /**
     * Public and non-final, so logging can be switched on at run time. Every debug call checks it
     * first.
     */
    public static boolean DEBUG = false;

    /**
     * Self-test: registers five printing subscribers, including a repeated subscription of s5 to
     * "wiz.brenna.". It then publishes five subjects and prints the subscription table.
     */
    public static void main (String[] args) {
        Subscriber s1, s2, s3, s4, s5;

        s1 = new stest("subscriber 1");

        s2 = new stest("subscriber 2");

        s3 = new stest("subscriber 3");


        s4 = new stest("subscriber 4");

        s5 = new stest("subscriber 5");

        subscribe(s1, "wyvern.player.init");
        subscribe(s2, "wyvern.player.init");
        subscribe(s3, "wyvern.player.");


        subscribe(s4, "wyvern.player.init.foo");


        subscribe(s1, "wiz.brenna.auto-lq.start");
        subscribe(s3, "wiz.brenna.auto-lq.end");
        subscribe(s4, "wiz.brenna.auto-lq.");
        subscribe(s5, "wiz.brenna.");

        // duplicate subscription:
        subscribe(s5, "wiz.brenna.");

        publish("wyvern.player.init");
        publish("wyvern.player.init.foo");
        // Contains a '.', so it passes publish's check even though no subscriber registered this
        // exact string.
        publish("wyvern.player");
        publish("wiz.brenna.auto-lq.start");
        publish("wiz.brenna.auto-lq.end");

        System.out.println("-------------------------");
        System.out.println(printDebugInfo());
        System.out.println("-------------------------");
    }


    /**
     * Test subscriber that prints its name and the message's subject on each delivery.
     */
    private static class stest implements Subscriber {
        String name_;

        public String toString() {
            return name_;
        }

        public void message (PubSubMessage m) {
            System.out.println(this + " received: " + m.getSubject());
        }


        public stest (String name) {
            name_ = name;
        }
    }
}
