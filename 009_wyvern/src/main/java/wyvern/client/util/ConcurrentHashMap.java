package wyvern.client.util;

/**
 * A thread-safe map that may be iterated while other threads change it.
 */
public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {
}
