/*
 * Shows an image button that opens a popup holding a VerticalSeekBar, which sets the music stream
 * volume. The seek bar listener scales progress to a volume level, posts it through the
 * AsyncVolumeController's background handler and picks one of four icons by volume tier. While the
 * button is attached, a settings observer resyncs the slider and icon from AudioManager unless the
 * change comes within a second of a slider move, and a screen-off receiver dismisses the popup.
 * setSeekBarProgress detaches this listener around programmatic updates.
 */
package amazon.fluid.widget;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.accessibility.AccessibilityUtils;
import com.amazon.logan.R;

/**
 * A button with a popup dialog containing a volume seekbar.
 */
public class VolumeButton extends ImageButton {

  public static final int DEFAULT_STATE = 0;
  public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

    // Programmatic syncs through setSeekBarProgress never arrive here. Example: maxVolume 15, seek
    // max 100 and progress 50 give 15 * 50 / 100 = 7, rounded down by integer division.
    @Override
    public final void onProgressChanged(final SeekBar seekbar, final int progress,
        final boolean fromuser) {

      // scale mSeekBar progress to match volume level
      final int volume = VolumeButton.this.volumeControl.maxVolume.get() * progress / seekbar.getMax();
      // SettingsObserver reads this time and skips settings changes within 1000 ms, so the change
      // this set causes does not resync the slider mid-drag.
      VolumeButton.this.lastVolumeChangeTime = System.currentTimeMillis();
      AsyncVolumeController volumeControl = VolumeButton.this.volumeControl;
      Handler handler = volumeControl.backgroundHandler;
      AsyncVolumeController.VolumeSetter volumeSetter = volumeControl.volumeSetter;
      // Removing the shared setter before reposting keeps at most one pending, so a fast drag ends
      // with only the latest targetVolume applied.
      handler.removeCallbacks(volumeSetter);
      volumeSetter.targetVolume = volume;
      handler.post(volumeSetter);
      VolumeButton.this.updateIcon(volume);
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekbar) {

    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekbar) {

    }

  };
  /**
   * Handed to each AsyncVolumeController created here, both in the constructor and in showPopup.
   */
  public final VolumeCallback changeListener = new VolumeCallback();
  public final VerticalSeekBar seekBar;
  public final PopupWindow popup;
  public final Drawable highIcon;
  public final Drawable lowIcon;
  public final Drawable maxIcon;
  public final Drawable mutedIcon;
  /**
   * Popup height in pixels from style index 1, default 900. computePopupLocation also uses it as
   * the upward offset above the button.
   */
  public final int popupHeight;
  /**
   * Anchor for showAtLocation. It is this button unless setParentView replaces it.
   */
  public View parentView = this;
  public AsyncVolumeController volumeControl;
  public AudioManager audioManager;
  /**
   * Stays 0 until the first slider change, so early settings changes always resync.
   */
  public long lastVolumeChangeTime;
  /**
   * Holds the caller's listener, because the overridden setOnClickListener stores it instead of
   * replacing the internal toggle listener.
   */
  public View.OnClickListener clickListener;

  public final SettingsObserver settingsObserver;
  public final AccessibilityManager accessibilityManager;

  /**
   * Posted 200 ms after the popup opens, when accessibility is on, so the seek bar announces
   * focus.
   */
  public final Runnable accessibilityEventRunnable = new Runnable() {
    @Override
    public void run() {
      VolumeButton.this.seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
  };

  public final IntentFilter screenOffFilter;
  public final ScreenOffReceiver screenOffReceiver;

  public VolumeButton(Context context, AttributeSet attrs) {
    super(context, attrs, R.attr.f_volumeButtonStyle);
    // Runs the caller's listener first, then toggles the popup.
    final View.OnClickListener onClickListener = new View.OnClickListener() {

      @Override
      public void onClick(final View view) {
        if (VolumeButton.this.clickListener != null) {
          VolumeButton.this.clickListener.onClick(view);
        }
        if (VolumeButton.this.popup.isShowing()) {
          // Dismiss pop up if it is showing
          if (VolumeButton.this.popup.isShowing()) {
            VolumeButton.this.popup.dismiss();
          }
        } else {
          showPopup(VolumeButton.this);
        }
      }
    };
    // The numeric indices below are positions in AccessibilityUtils.mediaDrawableAttrs, so
    // reordering that array changes which drawable each field gets.
    final TypedArray typedArray = context.obtainStyledAttributes(attrs,
        AccessibilityUtils.mediaDrawableAttrs, R.attr.f_volumeButtonStyle, 0);

    this.mutedIcon = typedArray.getDrawable(6);
    this.lowIcon = typedArray.getDrawable(4);
    this.highIcon = typedArray.getDrawable(5);
    this.maxIcon = typedArray.getDrawable(3);
    this.popupHeight = typedArray.getDimensionPixelSize(1, 900);

    // Must exist before updateIcon runs, because updateIcon reads maxVolume from it.
    this.volumeControl = new AsyncVolumeController(context, this.changeListener);

    final View view = View.inflate(context, R.layout.f_volume_slider_popup, null);
    ImageView imageView = view.findViewById(R.id.f_volume_max_indicator);
    imageView.setImageDrawable(this.maxIcon);

    ImageView imageView2 = view.findViewById(R.id.f_volume_mute_indicator);
    imageView2.setEnabled(false);
    imageView2.setImageDrawable(this.mutedIcon);

    this.seekBar = view.findViewById(R.id.volume_vertical_seekbar);
    this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
    // A width of -2 is WRAP_CONTENT.
    this.popup = new PopupWindow(view, -2, this.popupHeight);
    this.popup.setBackgroundDrawable(typedArray.getDrawable(7));

    this.getAudioManager();
    final int streamVolume =
        this.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    updateIcon(streamVolume);
    // Goes to super because this class's override only stores the listener.
    super.setOnClickListener(onClickListener);
    typedArray.recycle();
    // The Handler binds to the constructing thread's looper, so onChange runs there.
    this.settingsObserver = new SettingsObserver(new Handler());

    this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

    this.screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    this.screenOffReceiver = new ScreenOffReceiver();
  }

  public static void applySeekBarProgress(VolumeButton volumeButton, int progress) {
    volumeButton.setSeekBarProgress(progress);
  }

  /**
   * The popup is first shown at (0, 0) so its content can be measured, then moved by update with
   * -1 sizes, which keep the current size. Example slider sync: volume 7, seek max 100 and
   * maxVolume 15 give 700 / 15 = 46.
   */
  public static void showPopup(VolumeButton volumeButton) {
    int[] loc = new int[2];
    PopupWindow popupWindow = volumeButton.popup;
    int x;
    int y;

    if (popupWindow.isShowing()) {
      volumeButton.computePopupLocation(loc);
      x = loc[0];
      y = loc[1];
    } else {
      // Focusable lets the popup's seek bar take key focus for D-pad input.
      popupWindow.setFocusable(true);
      popupWindow.showAtLocation(volumeButton.parentView, Gravity.NO_GRAVITY, 0, 0);
      volumeButton.computePopupLocation(loc);
      x = loc[0];
      y = loc[1];
    }
    popupWindow.update(x, y, -1, -1);

    int currentVolume =
        volumeButton.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

    volumeButton.setSeekBarProgress(
        currentVolume * volumeButton.seekBar.getMax() /
            volumeButton.volumeControl.maxVolume.get());

    // Later slider changes use this new controller, since the listener reads the field on every
    // change.
    volumeButton.volumeControl = new AsyncVolumeController(volumeButton.getContext(),
        volumeButton.changeListener);

    if (volumeButton.accessibilityManager.isEnabled()) {
      // Send a focus event for the seek bar shortly after the popup is shown.
      Runnable runnable = volumeButton.accessibilityEventRunnable;
      volumeButton.removeCallbacks(runnable);
      volumeButton.postDelayed(runnable, 200);
    }
  }

  private AudioManager getAudioManager() {
    if (this.audioManager == null) {
      this.audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }
    return this.audioManager;
  }

  /**
   * Reattaches seekBarListener afterwards, so any other listener set on the seek bar is replaced.
   */
  private void setSeekBarProgress(int progress) {
    VerticalSeekBar seekbar = this.seekBar;

    // `setProgress` should not cause a notification to the change listener, only the user causes the
    // change listener to be notified.
    seekbar.setOnSeekBarChangeListener(null);

    seekbar.setProgress(progress);

    seekbar.setOnSeekBarChangeListener(this.seekBarListener);
  }

  /**
   * Starts from the button's screen position and measures the popup root with unbounded specs. It
   * then centres the popup horizontally and places it popupHeight pixels above the button.
   * Example: button x 100, width 80 and popup width 60 give x 110.
   */
  public final void computePopupLocation(final int[] out) {
    getLocationOnScreen(out);

    final PopupWindow popupWindow = this.popup;
    final int spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.UNSPECIFIED);
    popupWindow.getContentView().getRootView().measure(spec, spec);

    // When the content sits in a FrameLayout, it wraps its width, fills the height and is centred.
    if (popupWindow.getContentView().getParent() instanceof FrameLayout) {
      popupWindow.getContentView().setLayoutParams(
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
    out[0] += (getWidth() - popupWindow.getContentView().getRootView()
        .getMeasuredWidth()) / 2;
    out[1] -= this.popupHeight;
  }

  /**
   * Example: volume 5, seek max 100 and maxVolume 15 give progress 500 / 15 = 33.
   */
  public final void syncVolume() {
    final int volume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    setSeekBarProgress(
        volume * this.seekBar.getMax() / this.volumeControl.maxVolume.get());
    updateIcon(volume);
  }

  /**
   * The tier is a third of maxVolume. With 15 it is 5: 0 is muted, 1 to 4 low, 5 to 9 high, and 10
   * or more max.
   */
  public final void updateIcon(int volume) {
    final int tier = this.volumeControl.maxVolume.get() / 3;
    final Drawable foreground = volume == 0 ?
        this.mutedIcon : volume < tier ? this.lowIcon : volume < tier * 2 ? this.highIcon : this.maxIcon;
    setImageDrawable(foreground);
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Resyncs because the volume may have changed while the view was detached.
    syncVolume();

    Context context = getContext().getApplicationContext();
    if (context != null) {
      context.registerReceiver(this.screenOffReceiver, this.screenOffFilter);
    }

    if (context != null) {
      ContentResolver resolver = context.getContentResolver();
      if (resolver != null) {
        // Unregister first so the observer is never registered twice.
        resolver.unregisterContentObserver(this.settingsObserver);
        // Passing true also reports changes under descendant URIs, so any system setting fires
        // onChange; the time check then filters these.
        resolver.registerContentObserver(Settings.System.CONTENT_URI, true,
            this.settingsObserver);
      }
    }
  }

  @Override
  public final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    final Context context = getContext().getApplicationContext();

    if (context != null) {
      context.unregisterReceiver(this.screenOffReceiver);
    }

    if (context != null) {
      final ContentResolver resolver = context.getContentResolver();
      if (resolver != null) {
        resolver.unregisterContentObserver(this.settingsObserver);
      }
    }
  }

  @Override
  public void setOnClickListener(final View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setOnVolumeChangedListener(final OnVolumeChangedListener listener) {

  }

  public void setParentView(final View view) {
    this.parentView = view;
  }

  /**
   * Lets the volume controller reach this button to update it.
   */
  public final class VolumeCallback implements AsyncVolumeController.VolumeListener {
    public final VolumeButton button = VolumeButton.this;
  }

  /**
   * Volume change listener.
   */
  public interface OnVolumeChangedListener {

  }

  /**
   * Both onChange overloads apply the same rule. A change more than 1000 ms after the last slider
   * move dismisses the popup and resyncs the slider and icon from AudioManager, while earlier ones
   * are ignored.
   */
  public final class SettingsObserver extends ContentObserver {
    public SettingsObserver(Handler handler) {
      super(handler);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void onChange(final boolean selfChange, final Uri uri) {
      super.onChange(selfChange, uri);
      final long time = System.currentTimeMillis();
      if (time - VolumeButton.this.lastVolumeChangeTime > 1000) {
        if (VolumeButton.this.popup.isShowing()) {
          VolumeButton.this.popup.dismiss();
        }
        syncVolume();
      }
    }

    @Override
    public final void onChange(final boolean selfChange) {
      super.onChange(selfChange);
      final long time = System.currentTimeMillis();
      if (time - VolumeButton.this.lastVolumeChangeTime > 1000) {
        if (VolumeButton.this.popup.isShowing()) {
          VolumeButton.this.popup.dismiss();
        }
        syncVolume();
      }
    }
  }

  /**
   * Registered only while attached, it dismisses the open popup when the screen turns off.
   */
  public final class ScreenOffReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) &&
          VolumeButton.this.popup.isShowing()) {
        if (VolumeButton.this.popup.isShowing()) {
          VolumeButton.this.popup.dismiss();
        }
      }
    }
  }
}
