/*
 * Runs CoverOperations one at a time, each on its own background thread. runOperation moves onto
 * the main looper thread and adds the operation to mOperationQueue. checkOperationQueue starts the
 * head of the queue only when nothing is in mRunningOperations. When a worker finishes, it posts a
 * PostExecuteRunnable through mOperationHandler. That runnable calls the operation's finished hook
 * and then onOperationFinished, which starts the next queued operation. The two lists have no
 * locking, so they depend on being changed from the main thread and the handler's thread.
 */
package com.beldabex.android.dataops;

import android.os.Handler;
import android.os.Looper;

import com.beldabex.android.CoverApplication;
import com.beldabex.android.utils.AppLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class manages running CoverOperations as a singleton.
 * If a Runnable is dispatched using the private DispatchOperationRunnable nested
 * class, it queues up the CoverOperation provided to run.
 */
public class OperationDispatch {

	/**
	 * Lazily created single instance; getInstance does no locking, so two threads calling it at
	 * the same time could each build one.
	 */
	private static OperationDispatch					sSelf;

	/**
	 * FIFO of operations waiting to run; poll takes from the head, so operations start in the
	 * order they were queued.
	 */
	private LinkedList<CoverOperation>	mOperationQueue			= new LinkedList<CoverOperation>();
	/**
	 * Holds at most one operation, because checkOperationQueue only adds to it while it is empty.
	 */
	private LinkedList<CoverOperation>	mRunningOperations		= new LinkedList<CoverOperation>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the instance, and
	 * completions are delivered there.
	 */
	private Handler						mOperationHandler		= new Handler();

	private static OperationDispatch getInstance() {
		if (sSelf == null) {
			sSelf = new OperationDispatch();
		}
		return sSelf;
	}

	/**
	 * From the main thread the operation is queued at once, and its worker may already be started
	 * before this returns. From any other thread the queueing is handed to CoverApplication's
	 * runOnUIThread.
	 */
	public static void runOperation(CoverOperation operation) {
		Runnable dispatchRunnable = new DispatchOperationRunnable(operation);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dispatchRunnable.run();
		} else {
			CoverApplication.getContext().runOnUIThread(dispatchRunnable);
		}

	}

	private OperationDispatch() {
	}

	public void queueOperation(CoverOperation operation) {
		mOperationQueue.add(operation);
		checkOperationQueue();
	}

	/**
	 * remove returns false for an operation that is not running, so an unknown or already-removed
	 * operation does not advance the queue a second time.
	 */
	public void onOperationFinished(CoverOperation currentOperation) {
		if (mRunningOperations.remove(currentOperation)) {
			checkOperationQueue();
		}
	}

	/**
	 * Example: running is empty and the queue is [A, B]. A is polled, added to running and started
	 * on a new Thread. B waits until A's PostExecuteRunnable calls onOperationFinished.
	 */
	public void checkOperationQueue() {
		if (mRunningOperations.size() < 1 && !mOperationQueue.isEmpty()) {
			CoverOperation nextOperation = mOperationQueue.poll();
			mRunningOperations.add(nextOperation);
			new Thread(new DoOperationRunnable(nextOperation)).start();
		}
	}

	public static boolean hasOperationInstance(Class clazz) {
		return getInstance().isOperationInstanceRunning(clazz);
	}

	/**
	 * Matches on simple class name only. A subclass does not match its parent: a
	 * RestaurantBookmarkFromNotificationOperation is not found when asking for
	 * RestaurantBookmarkOperation.
	 */
	public boolean isOperationInstanceRunning(Class clazz) {
		for (CoverOperation operation : mRunningOperations) {
			if(operation.getClass().getSimpleName().equals(clazz.getSimpleName())) return true;
		}

		for (CoverOperation operation : mOperationQueue) {
			if(operation.getClass().getSimpleName().equals(clazz.getSimpleName())) return true;
		}
		return false;
	}

	public static List<CoverOperation> getRunningInstances(Class clazz) {
		return getInstance().findRunningOperationInstances(clazz);
	}

	/**
	 * Returns a new list with the running match first, then queued matches in queue order; it is
	 * empty when nothing matches.
	 */
	public List<CoverOperation> findRunningOperationInstances(Class clazz) {
		List<CoverOperation> instances = new ArrayList<CoverOperation>();
		for (CoverOperation operation : mRunningOperations) {
			if(operation.getClass().getSimpleName().equals(clazz.getSimpleName())) instances.add(operation);
		}

		for (CoverOperation operation : mOperationQueue) {
			if(operation.getClass().getSimpleName().equals(clazz.getSimpleName())) instances.add(operation);
		}
		return instances;
	}

	public static void clear() {
		getInstance().cancelOperations();
	}

	/**
	 * Queued operations are dropped without any callbacks. The running one only receives cancel()
	 * and stays in mRunningOperations until its PostExecuteRunnable removes it and starts the
	 * next.
	 */
	public void cancelOperations() {
		mOperationQueue.clear();

		for (CoverOperation op : mRunningOperations) {
			op.cancel();
		}

		UserSupressableOperation.resetSuppressCount();
	}

	private class DoOperationRunnable implements Runnable {
		CoverOperation	mOperation;

		/**
		 * onOperationStarting runs here on the thread calling checkOperationQueue, before the
		 * worker Thread is started.
		 */
		public DoOperationRunnable(CoverOperation operation) {
			mOperation = operation;
			mOperation.onOperationStarting();
		}

		@Override
		public void run() {
			try {
				mOperation.doOperation();
				mOperation.setResult(true, null);
			} catch (Exception e) {
				AppLog.softCrash(mOperation.getClass(), "Operation Failed", e);
				mOperation.setResult(false, e);
			}
			
			mOperationHandler.post(new PostExecuteRunnable(mOperation));
		}
	}

	private class PostExecuteRunnable implements Runnable {
		CoverOperation	mOperation;

		public PostExecuteRunnable(CoverOperation operation) {
			mOperation = operation;
		}

		@Override
		public void run() {
			mOperation.onOperationFinished();
			onOperationFinished(mOperation);
		}
	}

	/**
	 * Static, so it reaches the dispatcher through getInstance when run on the main thread.
	 */
	private static class DispatchOperationRunnable implements Runnable {
		CoverOperation	mOperation;

		public DispatchOperationRunnable(CoverOperation operation) {
			mOperation = operation;
		}

		@Override
		public void run() {
			OperationDispatch.getInstance().queueOperation(mOperation);
		}
	}
}
