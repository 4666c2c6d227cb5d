/*
 * Carries a translation result across a Binder call: the output text plus two position arrays, any
 * of which may be null.
 */
package app.braille.translator;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BrailleTranslationResult implements Parcelable {
  @Nullable public String outputText;
  @Nullable public int[] outputPositions;
  @Nullable public int[] inputPositions;

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Fields are written in a fixed order that createFromParcel reads back, so adding or reordering
   * a field means changing both. A null array is written as length -1 and comes back as null from
   * createIntArray.
   */
  @Override
  public void writeToParcel(@NonNull final Parcel out, final int flags) {
    out.writeString(this.outputText);
    out.writeIntArray(this.outputPositions);
    out.writeIntArray(this.inputPositions);
  }

  public static final Creator<BrailleTranslationResult> CREATOR =
      new Creator() {
        @Override
        @NonNull
        public Object createFromParcel(@NonNull Parcel source) {
          BrailleTranslationResult result = new BrailleTranslationResult();
          result.outputText = source.readString();
          result.outputPositions = source.createIntArray();
          result.inputPositions = source.createIntArray();
          return result;
        }

        @Override
        public Object[] newArray(int size) {
          // Used by Parcel to allocate arrays of results.
          return new BrailleTranslationResult[size];
        }
      };
}
