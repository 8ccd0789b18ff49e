/*
 * Runs callbacks later, either on the main thread or on one shared background HandlerThread. Each
 * job method adds its callback to a per-thread list and then sends a message to that thread's
 * handler. The handler takes the oldest callback from the list and calls it with the message's
 * what, arg1, arg2 and obj. Callbacks are matched to messages by order alone, not by the what
 * value. For this reason, adding to the list and sending the message happen together under the
 * class lock, and both handlers and lists are static, shared process-wide state.
 */
package com.zenrivo.sayanswer.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

public class AsynchronousHandler {

	public final static Handler handlerMainThread() {
		// Created lazily; the synchronized job methods that call it build it only once.
		if (yGHandlerMainThread == null) {
			yGHandlerMainThread = new Handler(Looper.getMainLooper()) {

				@Override
				@SuppressLint("NewApi")
				public void handleMessage(Message msg) {
					// If a message arrives with no queued callback, it is dropped.
					if (yMainLooperCallerList != null
							&& yMainLooperCallerList.size() > 0) {
						// The head of the list belongs to this message, because each job method
						// adds a callback and sends one message while holding the lock, and the
						// looper delivers messages in the order they were sent.
						AsynchroCallback xAsynchroCallback = yMainLooperCallerList
								.remove(0);
						// Queuing a null callback still uses up one message, so the pairing of
						// callbacks and messages stays in order.
						if (xAsynchroCallback != null) {
							xAsynchroCallback.run(msg.what, msg.arg1, msg.arg2,
									msg.obj);
						}
					}
				}
			};
		}
		return yGHandlerMainThread;
	}

	public final static Handler handlerUserThread() {
		if (yGHandlerUserThread == null) {
			// The thread has to be started before getLooper(), which waits until the thread's
			// looper exists. The thread keeps running for the life of the process unless finalize
			// quits its looper.
			yHandlerThread = new HandlerThread("yiGlobalThreadHandler");
			yHandlerThread.start();
			yUserLooper = yHandlerThread.getLooper();
			yGHandlerUserThread = new Handler(yUserLooper) {

				@Override
				@SuppressLint("NewApi")
				public void handleMessage(Message msg) {
					if (yUserLooperCallerList != null
							&& yUserLooperCallerList.size() > 0) {
						AsynchroCallback xAsynchroCallback = yUserLooperCallerList
								.remove(0);
						if (xAsynchroCallback != null) {
							xAsynchroCallback.run(msg.what, msg.arg1, msg.arg2,
									msg.obj);
						}
					}
				}
			};
		}
		return yGHandlerUserThread;
	}

	/**
	 * Both handlers and the background thread and looper are created on first use and are never
	 * reset.
	 */
	private static Handler yGHandlerMainThread = null;
	private static Handler yGHandlerUserThread = null;
	private static HandlerThread yHandlerThread = null;
	private static Looper yUserLooper = null;
	/**
	 * These FIFO lists hold callbacks waiting for their message. There is one list per target
	 * thread.
	 */
	private static Vector<AsynchroCallback> yMainLooperCallerList = null;
	private static Vector<AsynchroCallback> yUserLooperCallerList = null;

	@Override
	protected void finalize() {
		try {
			super.finalize();
			// Stops the background looper. Any Throwable, including one raised when no looper was
			// ever created, is ignored.
			yUserLooper.quit();
		} catch (Throwable throwable) {
		}
	}

	// 执行主线程的异步操作
	public static synchronized void doMainThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat) {
		// The queue is created lazily; these methods are synchronized, so it is created once and
		// callbacks are queued in the order their messages are sent.
		if (yMainLooperCallerList == null)
			yMainLooperCallerList = new Vector<AsynchroCallback>();
		yMainLooperCallerList.add(pCallback);
		// An empty message has arg1 0, arg2 0 and obj null, so the callback receives run(pWhat, 0,
		// 0, null).
		handlerMainThread().sendEmptyMessage(pWhat);
	}

	public static synchronized void doMainThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat, int pArgv1) {
		if (yMainLooperCallerList == null)
			yMainLooperCallerList = new Vector<AsynchroCallback>();
		yMainLooperCallerList.add(pCallback);
		// For example, (cb, 5, 7) results in cb.run(5, 7, 0, null) on the main thread.
		Message.obtain(handlerMainThread(), pWhat, pArgv1, 0).sendToTarget();
	}

	public static synchronized void doMainThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat, int pArgv1, int pArgv2) {
		if (yMainLooperCallerList == null)
			yMainLooperCallerList = new Vector<AsynchroCallback>();
		yMainLooperCallerList.add(pCallback);
		Message.obtain(handlerMainThread(), pWhat, pArgv1, pArgv2).sendToTarget();
	}

	public static synchronized void doMainThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat, Object pObj) {
		if (yMainLooperCallerList == null)
			yMainLooperCallerList = new Vector<AsynchroCallback>();
		yMainLooperCallerList.add(pCallback);
		// The callback receives arg1 and arg2 as 0, and pObj as the object.
		Message.obtain(handlerMainThread(), pWhat, pObj).sendToTarget();
	}


	public static synchronized void doMainThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat, int pArgv1, int pArgv2, Object pObj) {
		if (yMainLooperCallerList == null)
			yMainLooperCallerList = new Vector<AsynchroCallback>();
		yMainLooperCallerList.add(pCallback);
		Message.obtain(handlerMainThread(), pWhat, pArgv1, pArgv2, pObj)
				.sendToTarget();
	}

	// 执行用户线程的异步操作
	public static synchronized void doUserThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat) {
		if (yUserLooperCallerList == null)
			yUserLooperCallerList = new Vector<AsynchroCallback>();
		yUserLooperCallerList.add(pCallback);
		// Unlike the main-thread jobs, this callback runs on the background thread, so it must not
		// touch views.
		handlerUserThread().sendEmptyMessage(pWhat);
	}

	public static synchronized void doUserThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat, Object pObj) {
		if (yUserLooperCallerList == null)
			yUserLooperCallerList = new Vector<AsynchroCallback>();
		yUserLooperCallerList.add(pCallback);
		Message.obtain(handlerUserThread(), pWhat, pObj).sendToTarget();
	}

	public static synchronized void doUserThreadAsynchronousJob(AsynchroCallback pCallback,
			int pWhat, int pArgv1, int pArgv2, Object pObj) {
		if (yUserLooperCallerList == null)
			yUserLooperCallerList = new Vector<AsynchroCallback>();
		yUserLooperCallerList.add(pCallback);
		Message.obtain(handlerUserThread(), pWhat, pArgv1, pArgv2, pObj)
				.sendToTarget();
	}

	/**
	 * Slots that a job overload does not fill arrive as 0 or null.
	 */
	public static interface AsynchroCallback {

		public void run(int pWhat, int pArgv1, int pArgv2, Object pObj);
	}

}
