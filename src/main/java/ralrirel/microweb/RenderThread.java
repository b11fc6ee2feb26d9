package ralrirel.microweb;

import java.util.Vector;

// Background thread that takes care of parsing and rendering
public class RenderThread extends Thread {
	boolean wakeRequested = false;
	boolean stopRequested = false;

	boolean reloadPending = false; // parsing request
	boolean repaintPending = false;

	Vector pendingRelayouts = new Vector();
	Vector pendingRedraws = new Vector();
	BrowserCanvas canvas;

	RenderThread(BrowserCanvas b) {
		canvas = b;
	}

	public synchronized void wake() {
		wakeRequested = true;
		try {
			notify();
		}
		catch (Exception e) {
		}
	}

	public void run() {
		while (true) {
			// Wait for a wakeup:
			synchronized (this) {
				while (true) {
					if (wakeRequested) {
						wakeRequested = false;
						break;
					}
					try {
						// Wakes every 500 ms to check stopRequested even if no notify arrives.
						wait(500);
					}
					catch (Exception e) {
					}
					// The thread ends when stopRequested is true.
					if (stopRequested)
						return; // Kill operation
				}
			}

			// Keep loading loop:
			try {
				// Copies and clears the reload flag before rendering, so a request made during
				// render triggers one more pass.
				canvas.needsRelayout = reloadPending;
				reloadPending = false;
				canvas.refreshPage();

				// While download or parsing has not finished: load whatever is written:
				while (!canvas.layoutComplete) {

					canvas.needsRelayout = true;
					canvas.refreshPage();

					synchronized (this) {
						try {
							wait(2000);
						}
						catch (Exception e) {
						}
					}
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}


	public void requestReload() {
		reloadPending = true;
		wake();
	}

	public void requestRedraw() {
		wake();
	}

	public void queueRelayout(int item) {
		synchronized (canvas.currentPage.statusMonitor) {
			// Indices outside position to layoutEnd, inclusive of layoutEnd, are dropped before queueing.
			if (item < canvas.currentPage.position || item > canvas.currentPage.layoutEnd) {
				return; // Out of range: don't queue
			}
		}
		synchronized (pendingRelayouts) {
			pendingRelayouts.addElement(new Integer(item));
			// The pending flag is set under the same lock as the queue so the canvas never sees
			// the flag without the entry.
			canvas.relayoutPending = true;
		}
		wake();
	}

	public void queueRedraw(int i) {
		synchronized (canvas.currentPage.statusMonitor) {
			if (i < canvas.currentPage.position || i > canvas.currentPage.layoutEnd)
				return;
		}
		synchronized (pendingRedraws) {
			pendingRedraws.addElement(new Integer(i));
			canvas.redrawPending = true;
		}
		wake();
	}
}
