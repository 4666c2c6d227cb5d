/*
 * Gives a floating action button an oval outline and clips the button to it. The constructor also
 * loads two ripple drawables, one for darkening and one for lightening. Each comes from a theme
 * attribute when the theme defines it, and from a dark default resource otherwise.
 */
package amazon.fluid.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.amazon.logan.R;

@TargetApi(21)
public final class FabOutlineHelper {
  public final FloatingActionButton button;
  public final Drawable darkRippleDrawable;
  public final Drawable lightRippleDrawable;
  public int shadowStyle;
  public int rippleStyle;
  public float elevation;

  public FabOutlineHelper(FloatingActionButton button) {
    this.button = button;

    button.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        // Reads the button's current size on every outline request, so the oval follows later
        // resizes.
        outline.setOval(0, 0, FabOutlineHelper.this.button.getWidth(),
          FabOutlineHelper.this.button.getHeight());
      }
    });

    final Context context = button.getContext();

    int darken = R.drawable.f_fab_background_darken_dark;
    int lighten = R.drawable.f_fab_background_lighten_dark;
    TypedValue value = new TypedValue();
    // With resolveRefs true, resourceId holds the final resource. The same TypedValue is reused
    // for both lookups because each lookup overwrites it.
    if (context.getTheme().resolveAttribute(R.attr.f_floatingActionButtonRippleDarken, value, true)) {
      darken = value.resourceId;
    }
    if (context.getTheme().resolveAttribute(R.attr.f_floatingActionButtonRippleLighten, value, true)) {
      lighten = value.resourceId;
    }
    darkRippleDrawable = context.getDrawable(darken);
    lightRippleDrawable = context.getDrawable(lighten);

    // Clipping to the oval outline keeps drawn content, such as ripples, inside the circle.
    button.setClipToOutline(true);
  }

}
