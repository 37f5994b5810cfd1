/*
 * Counts down on a background thread in 100 ms steps and reports through a Handler, which calls
 * the timeout listener or logs a cancel. The timer and its thread share the current TimerRunnable:
 * start either rewinds the one still running or starts a new thread, cancel flags it, and the
 * handler clears it once its final message arrives.
 */
package com.hikvision.vt.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 倒计时
 * 设置一个时间, 到了后马上执行一步任务, 并且中间可以取消
 */
public class CountdownTimer {

    private String tag;
    private int duration = 20; // 2秒
    private OnTimeoutListener listener;
    private TimerHandler handler;
    private TimerRunnable task;

    public CountdownTimer(int secs) {
        // Each step is 100 ms, so secs of 3 gives 30 steps, about three seconds.
        this.duration = secs * 10;
        // The Handler binds to the constructing thread's Looper, so the listener runs on that
        // thread, which must have a Looper.
        this.handler = new TimerHandler(this);
    }

    public void start() {
        // While the old task has not finished, reset rewinds its count to zero so the same thread
        // counts the full time again; otherwise a new task and thread take over.
        if (task == null || !task.reset()) {
            task = new TimerRunnable(this);
            new Thread(task).start();
        }
    }

    public void setListener(OnTimeoutListener listener) {
        this.listener = listener;
    }

    public void setTask(TimerRunnable task) {
        this.task = task;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void cancel() {
        if (task != null) {
            task.markCancelled();
        }
    }

    private static class TimerRunnable implements Runnable {

        private WeakReference<CountdownTimer> timerRef;
        private volatile boolean cancelled = false;
        private volatile boolean finished = false;
        public volatile int elapsed;

        TimerRunnable(CountdownTimer timer) {
            this.timerRef = new WeakReference<>(timer);
        }

        /**
         * 重新计时, 线程已结束时返回false
         */
        public synchronized boolean reset() {
            this.elapsed = 0;
            this.cancelled = false;
            // finished is set just before run posts its final message, so once it is true this
            // task can no longer be restarted.
            return !finished;
        }

        public synchronized void markCancelled() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            CountdownTimer timer = timerRef.get();
            TimerHandler handler = timer.getHandler();

            // A cancel that lands before the first step ends the thread with message 2 without
            // sleeping.
            if (cancelled && handler != null) {
                finished = true;
                handler.sendMessage(handler.obtainMessage(2, this));
                return;
            }

            while (elapsed < timer.getDuration()) {
                if (cancelled && handler != null) {
                    finished = true;
                    handler.sendMessage(handler.obtainMessage(2, this));
                    return;
                }

                try {
                    // 每一份时间是0.1秒
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info("定时器线程错误");
                } finally {
                    // elapsed advances in finally, so an interrupted sleep still uses up a step.
                    elapsed++;
                }
            }

            if (handler != null) {
                finished = true;
                handler.sendMessage(handler.obtainMessage(1, this));
            }
        }
    }

    private static class TimerHandler extends Handler {
        private WeakReference<CountdownTimer> timerRef;

        TimerHandler(CountdownTimer timer) {
            timerRef = new WeakReference<>(timer);
        }

        @Override
        public void handleMessage(Message msg) {
            if (timerRef == null) {
                return;
            }

            CountdownTimer timer = timerRef.get();
            if (timer == null) {
                return;
            }

            switch (msg.what) {
                case 1: // 超时
                    if (timer.getListener() != null) {
                        timer.getListener().onTimeout();
                        Logger.info("[" + timer.tag + "] 定时器时间到");
                    }
                    break;
                case 2: // 取消
                    Logger.info("[" + timer.tag + "] 定时器被取消");
                    break;
                default:
                    break;
            }

            // 已重新开始的计时不清除
            if (msg.obj == timer.task) {
                timer.setTask(null);
            }

            if (timer.getHandler() != null) {
                // Removing all pending callbacks and messages drops anything else still queued on
                // this handler.
                timer.getHandler().removeCallbacksAndMessages(null);
            }

        }
    }

    /**
     * 超时回调函数
     */
    public interface OnTimeoutListener {
        void onTimeout();
    }

    public TimerHandler getHandler() {
        return handler;
    }

    public int getDuration() {
        return duration;
    }

    public OnTimeoutListener getListener() {
        return listener;
    }
}
