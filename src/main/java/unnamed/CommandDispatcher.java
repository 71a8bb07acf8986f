/*
 * Runs command callbacks off the UI thread. commandAction queues each command and screen pair, and
 * a worker thread takes them in arrival order and hands each to the wrapped listener. A watchdog
 * started alongside reads the shared dispatchStartTime. When one callback runs past stallTimeout
 * while more commands wait, the watchdog starts a fresh worker and lowers the old worker's
 * priority, so the stuck worker exits once its callback returns.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandDispatcher implements Runnable, CommandListener {
    private CommandListener listener;
    public boolean running = true;
    private Thread worker;
    /**
     * Start time of the callback now running, or -1 while idle; the watchdog acts only when this
     * is positive.
     */
    public long dispatchStartTime = -1L;
    public long stallTimeout = 1000L;
    public Vector queue;

    public CommandDispatcher(CommandListener listener) {
        this.listener =  listener;
        this.queue = new Vector();
        new WatchdogThread(this);
        this.startWorker();
    }

    public final void startWorker() {
        if (this.worker != null) {
            // A running callback cannot be stopped, so the old worker gets a priority drop, which
            // it checks in order to exit.
            this.worker.setPriority(Thread.MIN_PRIORITY);
        }

        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void run() {
        CommandBinding curCommand = null;

        while(this.running) {
            synchronized (this.queue) {
                if (this.queue.size() == 0) {
                    this.dispatchStartTime = -1L;

                    try {
                        // The wait is bounded so that a cleared running flag is noticed within ten
                        // seconds even when no commands arrive.
                        this.queue.wait(10000L);
                    } catch (InterruptedException e) {
                    }
                }

                if (this.queue.size() > 0) {
                    curCommand = (CommandBinding)this.queue.firstElement();
                    this.queue.removeElementAt(0);
                }
            }

            if (curCommand != null && this.running) {
                this.dispatchStartTime = System.currentTimeMillis();

                // Any throwable from the listener is swallowed, so one failing callback cannot end
                // the worker.
                try {
                    this.listener.commandAction(curCommand.command, curCommand.screen);
                } catch (Throwable e) {
                } finally {
                    curCommand = null;
                }
            }

            // A replaced worker has been lowered in priority; it ends here
            if (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY) {
                return;
            }

            this.dispatchStartTime = -1L;
        }
    }

    public final void commandAction(Command command, Displayable screen) {
        final CommandBinding bind = new CommandBinding(command, screen);
        synchronized (this.queue) {
            this.queue.addElement(bind);
            this.queue.notifyAll();
        }
    }
}
