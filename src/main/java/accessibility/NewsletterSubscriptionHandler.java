/*
 * Counts gestures 1 to 4 and, once more than 250 have passed, opens a subscription dialog activity
 * a single time, recording in core.preferences that it was shown. Opening the dialog sets
 * subscribing. After that, onNodeFocused scans the active window for a Button whose hint is
 * "Subscribe now", moves the cursor to it and sets subscribeClicked. While no such button exists
 * yet, RetryHandler re-runs onNodeFocused with a null node once a second. Subscribing ends when
 * the cursor must read from the top, either after the move or with focus outside the listed
 * packages.
 */
package accessibility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;

import app.accessibility3.LoganCore;
import app.accessibility2.BaseScriptingListener;
import app.accessibility2.NavigationEventHandler;
import app.dialogs.PlatformSettings;
import app.dialogs.SystemUtils;

import java.util.List;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlTraversal;
import accessibility.controls.NavigationCursor;

public final class NewsletterSubscriptionHandler extends BaseScriptingListener {
  private static final String PREFS_NEWSLETTER_SUBSCRIPTION_INVITE_SHOWN = "newsletter_subscription_invite_shown";

  @NonNull
  public final LoganAccessibilityService service;
  @Nullable
  public final LoganAccessibilityService rootService;
  public final LoganCore core;
  @NonNull
  public final RetryHandler retryHandler;

  /**
   * Counts the delayed retries queued; once it reaches 30, no further retry is queued.
   */
  public int retryCount;
  public int gestureCount = 0;
  public boolean inviteShown = false;
  public boolean subscribing = false;
  public boolean subscribeClicked = false;

  public NewsletterSubscriptionHandler(@NonNull final NavigationEventHandler navigationEventHandler) {
    super(navigationEventHandler);

    core = navigationEventHandler.environment;
    service = core.service;
    rootService = service;

    retryHandler = new RetryHandler();
  }

  @Override
  public boolean isActiveInPackage(@Nullable final CharSequence packageName) {
    return false;
  }

  @Override
  public boolean onNodeFocused(@Nullable final AccessibilityControl focusedNode) {
    if (!subscribing) {
      return false;
    }

    final NavigationEventHandler handler = environment;
    final NavigationCursor tree = handler.getCursor();
    final boolean readFromTop = tree == null ? false : tree.mustReadFromTop;

    // A read-from-top on a node outside the two listed packages ends the flow, but this call still
    // continues through the checks below.
    if (readFromTop && focusedNode != null) {
      final CharSequence packageName = focusedNode.getPackageName();
      if (!TextUtils.equals(packageName, "com.amazon.cloud9") && !TextUtils.equals(packageName, "com.amazon.logan")) {
        subscribing = false;
      }
    }

    // A non-null node from another package is passed on; the null node sent by RetryHandler skips
    // this check.
    if (focusedNode != null && !TextUtils.equals(focusedNode.getPackageName(), "com.amazon.cloud9")) {
      return false;
    }

    final NavigationCursor cursor = handler.getCursor();
    if (cursor == null) {
      return false;
    }

    if (subscribeClicked && cursor.mustReadFromTop) {
      subscribing = false;
      return false;
    }

    final AccessibilityNodeInfo root = rootService.getRootInActiveWindow();
    if (root == null) {
      return true;
    }

    final List<AccessibilityNodeInfo> manageSubscriptionButton = root.findAccessibilityNodeInfosByText("gp/gss/detail/61437523");
    if (manageSubscriptionButton == null || manageSubscriptionButton.isEmpty()) {
      return true;
    }

    // Look for the "Subscribe now" button; retry later while the page is still loading.
    AccessibilityControl firstFocusableNode = core.getActiveRootControl();

    // Walks focusable controls in order from the active root and stops at the first Button whose
    // hint extra equals "Subscribe now", or at null when the walk runs out.
    do {
      firstFocusableNode = ControlTraversal.getNextFocusable(firstFocusableNode, null, false);
    } while (firstFocusableNode != null && (!TextUtils.equals(firstFocusableNode.getClassName(), Button.class.getName()) || !TextUtils.equals(firstFocusableNode.getExtraString("AccessibilityNodeInfo.hint"), "Subscribe now")));

    if (firstFocusableNode == null) {
      // Each call that misses the button queues a retry one second later, up to 30 queued in
      // total.
      if (retryCount < 30) {
        retryHandler.sendEmptyMessageDelayed(0, 1000);
        retryCount++;
      }
      return true;
    }

    // Once the move has happened, focus landing on a Button is consumed unless it is the subscribe
    // button itself, compared by reference. Focus on any other node type falls through and moves
    // the cursor again.
    if (subscribeClicked && focusedNode != null && focusedNode.getClassName() != null && focusedNode.getClassName().equals(Button.class.getName())) {
      return focusedNode != firstFocusableNode;
    }

    subscribeClicked = true;
    cursor.moveToControl(firstFocusableNode, false);

    return true;
  }

  @Override
  public boolean onGesture(final int gestureId) {
    if (gestureId == 1 || gestureId == 2 || gestureId == 3 || gestureId == 4) {
      final int gestures = gestureCount;
      boolean isSetupComplete = false;
      final Context context = service;

      // The invite is offered once, after enough gestures, when setup is done and the device is online.
      if (gestures > 250) {
        // gestureCount grows only while no dialog is opened, so this branch first runs at count
        // 251, the 252nd counted gesture.
        if (inviteShown) {
          isSetupComplete = true;
        } else {
          inviteShown = core.preferences.getInt(PREFS_NEWSLETTER_SUBSCRIPTION_INVITE_SHOWN, 0) != 0;
          isSetupComplete = inviteShown;
        }

        // An invite already recorded, in memory or in preferences, forces false here, so the
        // dialog is not reopened; otherwise setup must be complete and the device online.
        if (!isSetupComplete && PlatformSettings.isSetupComplete(context.getContentResolver()) && SystemUtils.hasInternetConnection(context)) {
          isSetupComplete = true;
        } else {
          isSetupComplete = false;
        }
      }

      if (isSetupComplete) {
        core.preferences.putInt(PREFS_NEWSLETTER_SUBSCRIPTION_INVITE_SHOWN, 1);
        inviteShown = true;
        subscribing = true;
        final Intent showSubscriptionDialog = new Intent("com.amazon.logan.action.SUBSCRIBE_TO_NEWSLETTER_DIALOG");
        showSubscriptionDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showSubscriptionDialog.setPackage("com.amazon.logan");
        context.startActivity(showSubscriptionDialog);

        return true;
      } else {
        gestureCount++;
      }
    }
    return false;
  }

  /**
   * The no-argument Handler constructor binds to the Looper of the thread that builds the outer
   * handler, so retries call onNodeFocused on that thread.
   */
  public final class RetryHandler extends Handler {
    @Override
    public void handleMessage(@NonNull final Message msg) {
      if (msg.what == 0) {
        onNodeFocused(null);
      }
    }
  }
}
