/*
 * Once run, posts the listener's runnable on its view with a fixed 128 ms delay.
 */
package io.flutter.plugin.platform;

class DelayedRunnable implements Runnable {
  final AttachRunnableListener listener;

  DelayedRunnable(AttachRunnableListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.view.postDelayed(listener.runnable, 128L);
  }
}
