/*
 * Runs particle animations on a compute looper so that a view can draw them. Each added particle
 * becomes a task posted with its delay. When the task runs on the compute thread, it starts the
 * particle's animator and joins the particles list; each frame updates the particle and queues at
 * most one listener callback, and the animator's end removes the task. draw reads the
 * copy-on-write list from the drawing thread, while size changes and cancellation reach the
 * compute thread as handler messages.
 */
package com.pf.common.view.particle;

import static com.pf.common.base.Preconditions2.checkNotNull;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pf.common.utility.Log;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ParticleSystem {
  public interface ComputeCallback {
    void onComputed(@NonNull ParticleSystem system);

    final class ViewInvalidator {
      @NonNull
      public static ComputeCallback create(@NonNull final View view) {
        return new ComputeCallback() {
          @Override
          public void onComputed(@NonNull final ParticleSystem system) {
            // Posts instead of invalidating directly because onComputed runs on the compute
            // looper's thread.
            view.postInvalidate();
          }
        };
      }
    }
  }
  
  public ParticleSystem(@NonNull final Looper computeLooper) {
    checkNotNull(computeLooper, "computeLooper == null");
    // Only logs: the main looper still works, but animator frames and compute callbacks then share
    // the UI thread.
    if (computeLooper == Looper.getMainLooper()) {
      Log.d(TAG, "Computing inside main thread may result in bad performance.");
    }
    handler = new ComputeHandler(computeLooper);
  }

  public ParticleSystem() {
    this(getComputeLooper());
  }

  public void setSize(final int width, final int height) {
    // Nothing is sent when the size is unchanged. Sending at the front of the queue lets running
    // particles see the new size before any queued task start or compute callback.
    if (this.width != width || this.height != height) {
      this.width = width;
      this.height = height;
      handler.sendMessageAtFrontOfQueue(handler.obtainMessage(SIZE_CHANGED, this.width, this.height));
    }
  }

  public void setListener(@Nullable final ComputeCallback listener) {
    this.listener = listener;
  }

  public void addParticle(@NonNull final ParticleUpdater particle, final long delay) {
    // The task is built on the calling thread, so createAnimator and the first onSizeChanged run
    // here. The animator starts only when the handler runs the task after delay milliseconds.
    final ParticleTask task = new ParticleTask(particle);
    handler.postDelayed(task, delay);
  }

  public void draw(@NonNull final Canvas canvas, @Nullable final Paint paint) {
    // The copy-on-write iterator walks a snapshot, so tasks that the compute thread adds or
    // removes during a draw do not disturb this loop.
    for (final ParticleTask task : particles) {
      task.particle.draw(canvas, paint);
    }
  }

  public void cancelAll() {
    handler.sendEmptyMessage(CANCEL);
  }

  private void clearAll() {
    // Removing every handler callback and message also drops delayed particle starts, pending size
    // changes and the queued compute callback. computePending must therefore be reset so that the
    // next frame can post again.
    particles.clear();
    handler.removeCallbacksAndMessages(null);
    computePending = false;
  }

  @NonNull
  public static Looper getComputeLooper() {
    // The holder class loads, and its thread starts, on the first call; getLooper blocks until
    // that thread's looper is ready.
    return ComputeThreadHolder.thread.getLooper();
  }
  
  private class ParticleTask extends AnimatorListenerAdapter 
    implements ValueAnimator.AnimatorUpdateListener, Runnable {
    ParticleTask(@NonNull final ParticleUpdater particle) {
      // Rejects a null particle, a null animator and an already started animator, because this
      // task must start the animator itself once the delay has passed.
      ValueAnimator valueAnimator = checkNotNull(particle, "particle == null").createAnimator();
      valueAnimator = checkNotNull(valueAnimator);
      if (valueAnimator.isStarted()) {
        throw new IllegalArgumentException("valueAnimator is started already.");
      }
      animator = valueAnimator;
      this.particle = particle;
      this.particle.onSizeChanged(width, height);
      animator.addListener(this);
      animator.addUpdateListener(this);
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
      // ValueAnimator calls onAnimationEnd both after end() and after cancel() of a started
      // animator, so finished, completed and canceled tasks all leave the list and get onEnd.
      particles.remove(this);
      particle.onEnd();
    }

    @Override
    public void onAnimationUpdate(@NonNull final ValueAnimator animation) {
      particle.onAnimationUpdate(animation);
      // Coalesces frames: one compute callback stays queued until it runs and clears the flag, so
      // many particles updating together yield a single listener call.
      if (!computePending) {
        handler.post(computeRunnable);
        computePending = true;
      }
    }

    @Override
    public void run() {
      // Runs on the compute thread, so the animator's frames are driven there; the task joins the
      // draw list only once started.
      animator.start();
      particles.add(this);
    }

    @NonNull
    final ValueAnimator animator;
    @NonNull final ParticleUpdater particle;
  }

  @SuppressLint("HandlerLeak")
  private class ComputeHandler extends Handler {
    public ComputeHandler(@NonNull final Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(@NonNull final Message msg) {
      switch (msg.what) {
      case CANCEL:
        cancelAllImpl();
        break;
      case COMPLETE:
        completeAllImpl();
        break;
      case SIZE_CHANGED:
        sizeChangedImpl(msg.arg1, msg.arg2);
        break;
      }
    }

    private void cancelAllImpl() {
      // Each cancel triggers onAnimationEnd, which removes the task; the copy-on-write iterator
      // keeps its snapshot, so the loop still visits every task.
      for (final ParticleTask task : particles) {
        task.animator.cancel();
      }
      clearAll();
    }

    private void completeAllImpl() {
      for (final ParticleTask task : particles) {
        task.animator.end();
      }
      clearAll();
    }

    private void sizeChangedImpl(final int width, final int height) {
      for (final ParticleTask task : particles) {
        task.particle.onSizeChanged(width, height);
      }
    }
  }

  private int width;
  private int height;
  @NonNull
  private final Collection<ParticleTask> particles = new CopyOnWriteArrayList<>();
  @NonNull 
  private final Handler handler;
  @NonNull
  private final Runnable computeRunnable = new Runnable() {
    @Override
    public void run() {
      // Cleared before notifying, so an update that arrives during the callback can queue the next
      // one.
      computePending = false;
      if (listener != null) {
        listener.onComputed(ParticleSystem.this);
      }
    }
  };
  private boolean computePending;

  @Nullable
  private ComputeCallback listener;

  private static final int CANCEL = 1;
  private static final int COMPLETE = 2;
  private static final int SIZE_CHANGED = 3;

  private static final String TAG = "ParticleSystem";

  private static class ComputeThreadHolder {
    @NonNull
    private static final HandlerThread thread;

    static {
      thread = new HandlerThread("ParticleSystem");
      thread.start();
    }
  }
}
