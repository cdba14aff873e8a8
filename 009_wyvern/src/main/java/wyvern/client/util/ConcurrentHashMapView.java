/*
 * Holds the owning map passed in at construction; the reference never changes.
 */
package wyvern.client.util;

final class ConcurrentHashMapView {
    
    final ConcurrentHashMap owner;
    
    ConcurrentHashMapView(ConcurrentHashMap map) {
        
        owner = map;
        
    }
}
