/*
 * Runs doWork on its own thread and routes anything it throws, errors included, to onWorkError
 * rather than letting it escape run.
 */
package cn.milalia.uploader.biz;

public abstract class SafeWorkerThread extends Thread {

	public SafeWorkerThread(String name) {
		super(name);
	}

	public final void run() {
		try {
			doWork();
		} catch (Throwable t) {
			onWorkError(t);
		}
	}

	protected abstract void doWork() throws Throwable;

	protected abstract void onWorkError(Throwable t);

}
