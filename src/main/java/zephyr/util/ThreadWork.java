/*
 * Thread whose waitFinish joins it and, if interrupted, restores the interrupt flag instead of
 * throwing.
 */
package zephyr.util;

/**
 * ThreadWorkInvoker で並列に実行する作業。
 */
public abstract class ThreadWork extends Thread {
	public void waitFinish() {
		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
