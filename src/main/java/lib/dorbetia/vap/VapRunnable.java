/*
 * A task with no result that, unlike Runnable, may throw any exception.
 */
package lib.dorbetia.vap;

@FunctionalInterface
public interface VapRunnable {
    void run() throws Exception;
}
