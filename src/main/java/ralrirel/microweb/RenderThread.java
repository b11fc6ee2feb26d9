package ralrirel.microweb;

import java.util.Vector;

// Background thread that takes care of parsing and rendering
public class RenderThread extends Thread {
	boolean wakeRequested = false;
	boolean running = false;

	boolean reloadPending = false; // parsing request
	boolean repaintPending = false;

	Vector pendingLinks = new Vector();
	Vector pendingImages = new Vector();
	BrowserCanvas renderer;

	RenderThread(BrowserCanvas b) {
		renderer = b;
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
						// Wakes every 500 ms to check running even if no notify arrives.
						wait(500);
					}
					catch (Exception e) {
					}
					// The thread ends when running is true.
					if (running)
						return; // Kill operation
				}
			}

			// Keep loading loop:
			try {
				// Copies and clears the reload flag before rendering, so a request made during
				// render triggers one more pass.
				renderer.needsRelayout = reloadPending;
				reloadPending = false;
				renderer.refreshPage();

				// While download or parsing has not finished: load whatever is written:
				while (!renderer.hasMoreContent) {

					renderer.needsRelayout = true;
					renderer.refreshPage();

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

	public void queueLink(int item) {
		synchronized (renderer.currentPage.statusMonitor) {
			// Indices outside position to tries, inclusive of tries, are dropped before queueing.
			if (item < renderer.currentPage.position || item > renderer.currentPage.tries) {
				return; // Out of range: don't queue
			}
		}
		synchronized (pendingLinks) {
			pendingLinks.addElement(new Integer(item));
			// The pending flag is set under the same lock as the queue so the renderer never sees
			// the flag without the entry.
			renderer.relinkPending = true;
		}
		wake();
	}

	public void queueImage(int i) {
		synchronized (renderer.currentPage.statusMonitor) {
			if (i < renderer.currentPage.position || i > renderer.currentPage.tries)
				return;
		}
		synchronized (pendingImages) {
			pendingImages.addElement(new Integer(i));
			renderer.linksDirty = true;
		}
		wake();
	}
}
