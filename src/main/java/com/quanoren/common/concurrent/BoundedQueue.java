package com.quanoren.common.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs queued tasks on at most a fixed number of threads. Waiting tasks are taken in their own
 * order (T is a Comparable Callable), the least first.
 *
 * @param <T> the task type, a Callable that is Comparable to other tasks of its type
 * @param <R> what a task returns
 */
public class BoundedQueue<T, R> {

  private final ThreadPoolExecutor executor;

  public BoundedQueue(int maxConcurrent) {
    executor = new ThreadPoolExecutor(maxConcurrent, maxConcurrent, 0L, TimeUnit.MILLISECONDS,
        new PriorityBlockingQueue<Runnable>());
  }

  public Future<R> enqueue(T task) {
    QueuedTask queued = new QueuedTask(task);
    executor.execute(queued);
    return queued;
  }

  private class QueuedTask extends FutureTask<R> implements Comparable<QueuedTask> {

    private final T task;

    @SuppressWarnings("unchecked")
    QueuedTask(T task) {
      super((Callable<R>) task);
      this.task = task;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(QueuedTask other) {
      return ((Comparable<T>) task).compareTo(other.task);
    }
  }
}
