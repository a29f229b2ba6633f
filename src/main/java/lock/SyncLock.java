/*
 * Abstract holder of one private static object shared across the class.
 */
package lock;

public abstract class SyncLock {

    private final static Object LOCK = new Object();

}
