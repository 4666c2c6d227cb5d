/*
 * Shows a long, centred toast with the hearing aid banner text, driven by a handler on its own
 * background thread. Message 1 shows the toast, or restarts it if it is already up, and queues
 * message 2 four seconds later. Message 2 cancels the toast. The wrapped toast field is the one
 * shown, not this subclass.
 */
package app.accessibility4;

public final class HearingAidToast extends android.widget.Toast {
  public android.widget.Toast toast;

  @androidx.annotation.NonNull()
  public final HearingAidToast.ToastHandler handler;

  private static final int MSG_IT_EXPIRED = 2;

  private static final int MSG_IT_ACTIVATED = 1;

  @androidx.annotation.RequiresApi()
  @androidx.annotation.WorkerThread()
  public HearingAidToast(@androidx.annotation.NonNull()
  final android.content.Context context) {
    super(context);
    // The thread is started here and not quit here, so each instance keeps a looper thread of its
    // own.
    final android.os.HandlerThread thread = new android.os.HandlerThread("ShowHearingAidBanner");
    thread.start();
    handler = new HearingAidToast.ToastHandler(thread.getLooper());
    toast = android.widget.Toast.makeText(context, context.getResources().getString(com.amazon.logan.R.string.asha_banner_text), android.widget.Toast.LENGTH_LONG);
    // getView can return null. In that case only an error is logged and the text keeps its default
    // alignment.
    final android.view.ViewGroup viewGroup = ((android.view.ViewGroup) (toast.getView()));
    if (viewGroup == null) {
      android.util.Log.wtf("ASHAHearingAidBanner", "Unable to customize hearing aid banner because ViewGroup wasn't found");
    } else {
      final android.widget.TextView textView = ((android.widget.TextView) (viewGroup.getChildAt(0)));
      if (textView != null) {
        textView.setGravity(android.view.Gravity.CENTER);
      } else {
        android.util.Log.wtf("ASHAHearingAidBanner", "Unable to customize hearing aid banner because TextView wasn't found");
      }
    }
  }

  @androidx.annotation.VisibleForTesting()
  public final class ToastHandler extends android.os.Handler {
    public ToastHandler(@androidx.annotation.NonNull()
    android.os.Looper looper) {
      super(looper);
    }

    @java.lang.Override
    public void handleMessage(@androidx.annotation.NonNull()
    android.os.Message msg) {
      switch (msg.what) {
        case MSG_IT_ACTIVATED :
          // A pending expiry means the toast is still showing. It is cancelled and shown again so
          // the full duration restarts. For example, activations at 0 s and 3 s move the expiry to
          // 7 s.
          if (hasMessages(MSG_IT_EXPIRED)) {
            removeMessages(MSG_IT_EXPIRED);
            toast.cancel();
            toast.show();
          } else {
            toast.show();
          }
          sendEmptyMessageDelayed(MSG_IT_EXPIRED, 4000);
          break;
        case MSG_IT_EXPIRED :
          if (hasMessages(MSG_IT_EXPIRED)) {
            removeMessages(MSG_IT_EXPIRED);
          }
          // Cancel also runs when no expiry was queued, for example when message 2 is sent
          // directly.
          toast.cancel();
      }
    }
  }
}
