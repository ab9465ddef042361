/*
 * Waits for the view to attach to a window, then queues a DelayedRunnable for its next draw and
 * unregisters itself. The stored runnable therefore runs after attach, one draw and a further
 * delay.
 */
package io.flutter.plugin.platform;

import android.view.View;

class AttachRunnableListener implements View.OnAttachStateChangeListener {
    final VirtualDisplayController virtualDisplayController;
    final View view;
    final Runnable runnable;

    AttachRunnableListener(VirtualDisplayController virtualDisplayController, View view, Runnable runnable) {
      this.virtualDisplayController = virtualDisplayController;
      this.view = view;
      this.runnable = runnable;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
      VirtualDisplayController.RunOnDrawListener.runOnNextDraw(view, new DelayedRunnable(this));
      // Removing itself at once means a later reattach does not schedule the runnable again.
      view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {}
  }
