/*
 * Holds the shared record store, with a lock guarding it.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHolder {
	private static RecordStore	store;
	public static final Object 		lock = new Object();

	public static void closeStore() {
		synchronized (lock) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Throwable t) {
			} finally {
				// The reference is cleared even when closing fails.
				store = null;
			}
		}
	}
}
