/*
 * Hosts one embedded view on a virtual display whose surface is taken from renderTarget, so the
 * view is drawn into that target. create checks the size, builds the display and returns a
 * controller whose constructor shows a SingleViewPresentation on it. On API 31 and up, resize
 * changes the display in place. On earlier versions it releases the display, builds a new one and
 * moves the old presentation's detached state into a new presentation. In that case the caller's
 * callback waits until the view is attached again and drawn. dispose releases the presentation,
 * the display and renderTarget together.
 */
package io.flutter.plugin.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

// Creates and controls a virtual display.
@TargetApi(20)
class VirtualDisplayController {
  /**
   * Returns null when either size is zero or no display can be made; any controller it does return
   * already shows its presentation.
   */
  public static VirtualDisplayController create(
      Context context,
      a_2 engine,
      i_2 viewsController,
      m_2 renderTarget,
      int width,
      int height,
      int viewId,
      Object createParams,
      View.OnFocusChangeListener onFocusChangeListener) {
    // For example, a width of 0 and a height of 480 return here, before any system service or
    // renderTarget call is made.
    if (width == 0 || height == 0) {
      return null;
    }
    DisplayManager displayManager =
        (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // renderTarget.a gets the size before getSurface() is read for the display; resizeDisplay and
    // resize keep the same order.
    renderTarget.a(width, height);

    // The name joins a fixed prefix with viewId, so viewId 3 gives "flutter-vd#3"; flags 0
    // requests no extra display flags.
    VirtualDisplay virtualDisplay =
        displayManager.createVirtualDisplay(
            "flutter-vd#" + viewId, width, height, metrics.densityDpi, renderTarget.getSurface(), 0);

    // createVirtualDisplay may return null, and create then passes that null on to its caller.
    if (virtualDisplay == null) {
      return null;
    }
    return new VirtualDisplayController(
        context,
        engine,
        virtualDisplay,
        viewsController,
        renderTarget,
        onFocusChangeListener,
        viewId,
        createParams);
  }

  private final Context context;
  private final a_2 engine;
  /**
   * Package-visible and replaced by each rebuilding resize; the null checks below guard every read
   * of it except in dispose and resize.
   */
  SingleViewPresentation presentation;
  private VirtualDisplay virtualDisplay;
  private final m_2 renderTarget;
  private final View.OnFocusChangeListener focusListener;
  /**
   * Read once in the constructor and reused by every later resize, so a density change after
   * construction is not applied to the display.
   */
  private final int densityDpi;
  private final int viewId;

  private VirtualDisplayController(
      Context context,
      a_2 engine,
      VirtualDisplay virtualDisplay,
      i_2 viewsController,
      m_2 renderTarget,
      View.OnFocusChangeListener focusListener,
      int viewId,
      Object createParams) {
    this.context = context;
    this.engine = engine;
    this.renderTarget = renderTarget;
    this.focusListener = focusListener;
    this.viewId = viewId;

    this.virtualDisplay = virtualDisplay;
    densityDpi = context.getResources().getDisplayMetrics().densityDpi;
    presentation =
        new SingleViewPresentation(
            context,
            this.virtualDisplay.getDisplay(),
            viewsController,
            engine,
            viewId,
            focusListener);
    // The presentation is shown during construction, so the display has content as soon as create
    // returns.
    presentation.show();
  }

  // Only applicable on api level >= 31
  @TargetApi(Build.VERSION_CODES.S)
  private void resizeDisplay(View embeddedView, int width, int height, Runnable onNewSizeFrameAvailable) {
    // The display keeps its identity; only its size changes, and the surface is set again after
    // renderTarget.a may have changed it.
    renderTarget.a(width, height);
    virtualDisplay.resize(width, height, densityDpi);
    virtualDisplay.setSurface(renderTarget.getSurface());
    // A zero delay still goes through the view's message queue, so the callback runs after
    // resizeDisplay has returned, not inside it.
    embeddedView.postDelayed(onNewSizeFrameAvailable, 0);
  }

  public void dispatchTouchEvent(final MotionEvent event) {
    if (presentation == null) {
      return;
    }
    presentation.dispatchTouchEvent(event);
  }

  /**
   * Order is presentation first, then the display, then renderTarget; the state returned by
   * detachState is not kept.
   */
  public void dispose() {
    presentation.cancel();
    presentation.detachState();
    virtualDisplay.release();
    renderTarget.release();
  }

  /**
   * Falls back to 0 when renderTarget is null instead of throwing; getWidth does the same.
   */
  public int getHeight() {
    int height = 0;
    if (renderTarget != null) {
      height = renderTarget.getHeight();
    }
    return height;
  }

  public int getWidth() {
    int width = 0;
    if (renderTarget != null) {
      width = renderTarget.getWidth();
    }
    return width;
  }

  /**
   * Returns the view held by the presentation's view wrapper, or null when there is no
   * presentation.
   */
  public View getView() {
    if (presentation == null) {
      return null;
    }
    return presentation.getView().getView();
  }

  /**
   * Both input-connection methods do nothing when either the presentation or its view is missing.
   */
  void lockInputConnection() {
    if (presentation == null) {
      return;
    }
    if (presentation.getView() == null) {
      return;
    }
    presentation.getView().onInputConnectionLocked();
  }

  void unlockInputConnection() {
    if (presentation == null) {
      return;
    }
    if (presentation.getView() == null) {
      return;
    }
    presentation.getView().onInputConnectionUnlocked();
  }

  public void resize(
      final int width, final int height, final Runnable onNewSizeFrameAvailable) {
    // An unchanged size skips all display work but still posts the callback, so resize(400, 300,
    // r) on a 400x300 controller only posts r.
    if (width == getWidth() && height == getHeight()) {
      getView().postDelayed(onNewSizeFrameAvailable, 0);
      return;
    }

    // On Android 12 we can resize the virtual display without having to destroy it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      resizeDisplay(getView(), width, height, onNewSizeFrameAvailable);
      return;
    }

    // Focus and the detached state are taken before the old display goes away, because the new
    // presentation is built from both.
    boolean isFocused = getView().isFocused();
    final SingleViewPresentation.e_2 currentState = presentation.detachState();

    // Destroy this virtual display and create a new one with the new size.
    virtualDisplay.setSurface(null);
    virtualDisplay.release();

    DisplayManager displayManager =
        (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

    // The new size reaches renderTarget before the new display reads its surface.
    renderTarget.a(width, height);

    virtualDisplay =
        displayManager.createVirtualDisplay(
            "flutter-vd#" + viewId,
            width,
            height,
            densityDpi,
            renderTarget.getSurface(),
            0);

    // The listener is registered before the new presentation is shown, so it is already in place
    // when the view is attached again; it then waits for a draw and 128 ms before running the
    // callback.
    final View embeddedView = getView();
    embeddedView.addOnAttachStateChangeListener(
        new AttachRunnableListener(this, embeddedView, onNewSizeFrameAvailable));

    // Create a new SingleViewPresentation using the old currentState.
    SingleViewPresentation newPresentation =
        new SingleViewPresentation(
            context, virtualDisplay.getDisplay(), engine, currentState, focusListener, isFocused);
    // The new presentation is shown before the old one is cancelled, and the field is swapped only
    // after both steps.
    newPresentation.show();
    presentation.cancel();

    presentation = newPresentation;

  }

  // Runs a Runnable only once on the next onDraw.
  static class RunOnDrawListener implements ViewTreeObserver.OnDrawListener {
    /**
     * Set to null after its first run, so onDraw calls that arrive before the listener is removed
     * do nothing.
     */
    Runnable runnable;
    final View view;

    RunOnDrawListener(View view, Runnable runnable) {
      this.view = view;
      this.runnable = runnable;
    }

    // Runs {@code r} once when {@code view} is next drawn.
    static void runOnNextDraw(View view, Runnable r) {
      RunOnDrawListener listener = new RunOnDrawListener(view, r);

      view.getViewTreeObserver().addOnDrawListener(listener);
    }

    /**
     * The listener cannot be removed from inside onDraw while the observer is dispatching draw
     * callbacks, so removal is posted to the view and runs afterwards.
     */
    @Override
    public void onDraw() {
      if (runnable == null) {
        return;
      }
      runnable.run();
      runnable = null;

      // Remove the listener in a runnable posted to the view.
      view.post(
          new Runnable() {
            @Override
            public void run() {
              view.getViewTreeObserver().removeOnDrawListener(RunOnDrawListener.this);
            }
          });
    }
  }
}
