/*
 * Handler bound to a TextOverlayBanner. Message 1 sends the banner back to its first page through
 * showPage(0), and other codes are ignored.
 */
package app.accessibility4;

public final class ResetHandler extends android.os.Handler {
  public final TextOverlayBanner owner;

  public ResetHandler(TextOverlayBanner owner, android.os.Looper looper) {
    super(looper);
    this.owner = owner;
  }

  @java.lang.Override
  public void handleMessage(@androidx.annotation.NonNull()
  android.os.Message msg) {
    switch (msg.what) {
      case 1 :
        owner.showPage(0);
        break;
    }
  }
}
