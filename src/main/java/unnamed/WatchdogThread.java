/*
 * Polls the dispatcher every half stallTimeout while it runs. It starts a replacement worker when
 * a callback has been running longer than stallTimeout with commands still queued.
 */
package unnamed;

public final class WatchdogThread extends Thread {
    public CommandDispatcher dispatcher;

    public WatchdogThread(CommandDispatcher dispatcher) {
        super();
        this.dispatcher = dispatcher;
        this.start();
    }

    public final void run() {
        while (this.dispatcher.running) {
            synchronized (this.dispatcher.queue) {
                // For example, with stallTimeout at 1000, a dispatch started at t=0 and a queued
                // command seen at t=1500 trigger a restart.
                if (this.dispatcher.queue.size() > 0 &&
                        this.dispatcher.dispatchStartTime > 0L &&
                        System.currentTimeMillis() - this.dispatcher.dispatchStartTime > this.dispatcher.stallTimeout) {
                    this.dispatcher.startWorker();
                }
            }

            try {
                Thread.sleep(this.dispatcher.stallTimeout / 2L);
            } catch (InterruptedException e) {
            }
        }

    }
}
