package wyvern.client.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * An unbounded FIFO queue whose take() waits until an item is there.
 */
public class LinkedQueue extends LinkedBlockingQueue {
}
