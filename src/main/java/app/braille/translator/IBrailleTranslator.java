/*
 * Defines a Binder interface for braille translation and its two ends. Stub is the service side
 * that unpacks calls in onTransact. Proxy is the client side that packs arguments, calls transact
 * and unpacks the reply. Both ends must agree on the descriptor string, a numeric code per method
 * and the order of values in each Parcel. Nullable results cross as an int presence flag, followed
 * when nonzero by the fields of BrailleTranslationResult.
 */
package app.braille.translator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBrailleTranslator extends IInterface {

  String dotsToChar(String dots, String brailleTableFileName) throws RemoteException;

  String charToDots(String text, String brailleTableFileName) throws RemoteException;

  BrailleTranslationResult backtranslate(
      String outputText, String brailleTableFileName, int textCursorPosition) throws RemoteException;

  BrailleTranslationResult translate(
      String text, String brailleTableFileName, int mode) throws RemoteException;

  final class BrailleTranslationParcels {
    public static void writeNullableTranslation(
        Parcel parcel, BrailleTranslationResult brailleTranslationResult) {
      // The flag lets the reader tell a null result apart from a present one. Proxy reads this int
      // and builds a result only when it is nonzero.
      if (brailleTranslationResult != null) {
        parcel.writeInt(1);
        // PARCELABLE_WRITE_RETURN_VALUE marks the object as being written as a return value, which
        // suits a reply parcel.
        brailleTranslationResult.writeToParcel(parcel, BrailleTranslationResult.PARCELABLE_WRITE_RETURN_VALUE);
      } else {
        parcel.writeInt(0);
      }
    }
  }

  abstract class Stub extends Binder implements IBrailleTranslator {
    public static final int NO_TRANSACTION = 0;

    public Stub() {
      // Registers this object under the descriptor, so a caller in the same process can get it
      // back from queryLocalInterface instead of going through a Proxy.
      this.attachInterface(this, "com.amazon.logan.braille.android.IBrailleTranslator");
    }

    @Override
    public final IBinder asBinder() {
      return this;
    }

    @Override
    public final boolean onTransact(final int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
      // Only user-defined transaction codes carry the interface token.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        // enforceInterface reads the token that Proxy wrote with writeInterfaceToken and throws if
        // it does not match this descriptor.
        data.enforceInterface("com.amazon.logan.braille.android.IBrailleTranslator");
      }
      // INTERFACE_TRANSACTION lies outside the user range, so it carries no token and is answered
      // here with the descriptor alone.
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString("com.amazon.logan.braille.android.IBrailleTranslator");
        return true;
      }
      final String text;
      final BrailleTranslationResult brailleTranslationResult;
      // Codes match those Proxy sends: 2 is translate, 4 backtranslate, 5 charToDots and 6
      // dotsToChar. Codes 1 and 3 call the Louis string methods directly and reply with a plain
      // string. Each case reads arguments in the order the caller wrote them, and writes the
      // no-exception header before its result.
      switch (code) {
        case 1:
          String mText = data.readString();
          String mBrailleTableFileName = data.readString();
          int cursorMode = data.readInt();
          // The casts mean only a LouisTranslatorStub can serve codes 1 to 6; any other subclass
          // fails there with ClassCastException.
          LouisTranslatorStub translator = (LouisTranslatorStub) this;
          // Only the text gets the table prefix; the table name is passed through unchanged.
          text = translator.louis.translateString(translator.withTablePrefix(mText), mBrailleTableFileName, cursorMode);
          reply.writeNoException();
          reply.writeString(text);
          return true;
        case 2:
          String mText1 = data.readString();
          String mBrailleTableFileName1 = data.readString();
          int cursorMode1 = data.readInt();
          brailleTranslationResult = ((LouisTranslatorStub)this).translate(mText1, mBrailleTableFileName1, cursorMode1);
          reply.writeNoException();
          // A null result is written as a single 0 int; otherwise a 1 is written, followed by the
          // result fields.
          BrailleTranslationParcels.writeNullableTranslation(reply, brailleTranslationResult);
          return true;
        case 3:
          String mText2 = data.readString();
          String mBrailleTableFileName2 = data.readString();
          int cursorMode2 = data.readInt();
          LouisTranslatorStub translator2 = (LouisTranslatorStub) this;
          text = translator2.louis.backtranslateString(translator2.withTablePrefix(mText2), mBrailleTableFileName2, cursorMode2);
          reply.writeNoException();
          reply.writeString(text);
          return true;
        case 4:
          String mText3 = data.readString();
          String mBrailleTableFileName3 = data.readString();
          int cursorMode3 = data.readInt();
          brailleTranslationResult = ((LouisTranslatorStub)this).backtranslate(mText3, mBrailleTableFileName3, cursorMode3);
          reply.writeNoException();
          BrailleTranslationParcels.writeNullableTranslation(reply, brailleTranslationResult);
          return true;
        case 5:
          String mText4 = data.readString();
          String mBrailleTableFileName4 = data.readString();
          text = ((LouisTranslatorStub)this).charToDots(mText4, mBrailleTableFileName4);
          reply.writeNoException();
          reply.writeString(text);
          return true;
        case 6:
          String mText5 = data.readString();
          String mBrailleTableFileName5 = data.readString();
          text = ((LouisTranslatorStub)this).dotsToChar(mText5, mBrailleTableFileName5);
          reply.writeNoException();
          reply.writeString(text);
          return true;
        default:
          // Unknown codes go to Binder, which handles its own system codes and returns false for
          // the rest.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Client-side wrapper around a remote IBinder. Each method writes the descriptor token and
     * then its arguments in the order onTransact reads them, makes a blocking call and reads the
     * reply.
     */
    public static final class Proxy implements IBrailleTranslator {
      public final IBinder remote;

      public Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public String dotsToChar(String dots, String brailleTableFileName) throws RemoteException {
        Parcel mData = Parcel.obtain();
        Parcel mReply = Parcel.obtain();
        String mResult;
        try {
          mData.writeInterfaceToken("com.amazon.logan.braille.android.IBrailleTranslator");
          mData.writeString(dots);
          mData.writeString(brailleTableFileName);
          // Flags 0 makes a two-way call that waits for the reply, and code 6 selects dotsToChar
          // in onTransact.
          remote.transact(6, mData, mReply, 0);
          // Rethrows any exception the remote side wrote into the reply, before the result is
          // read.
          mReply.readException();
          mResult = mReply.readString();
        } finally {
          // Parcels taken with obtain go back to the shared pool in finally, on success or
          // failure, and must not be used afterward.
          mReply.recycle();
          mData.recycle();
        }
        return mResult;
      }

      @Override
      public String charToDots(String text, String brailleTableFileName) throws RemoteException {
        Parcel mData = Parcel.obtain();
        Parcel mReply = Parcel.obtain();
        String mResult;
        try {
          mData.writeInterfaceToken("com.amazon.logan.braille.android.IBrailleTranslator");
          mData.writeString(text);
          mData.writeString(brailleTableFileName);
          // Code 5 selects charToDots, whose reply has the same layout as dotsToChar.
          remote.transact(5, mData, mReply, 0);
          mReply.readException();
          mResult = mReply.readString();
        } finally {
          mReply.recycle();
          mData.recycle();
        }
        return mResult;
      }

      @Override
      public BrailleTranslationResult backtranslate(
              String outputText, String brailleTableFileName, int textCursorPosition) throws RemoteException {
        Parcel mData = Parcel.obtain();
        Parcel mReply = Parcel.obtain();
        BrailleTranslationResult mResult;
        try {
          mData.writeInterfaceToken("com.amazon.logan.braille.android.IBrailleTranslator");
          mData.writeString(outputText);
          mData.writeString(brailleTableFileName);
          mData.writeInt(textCursorPosition);
          remote.transact(4, mData, mReply, 0);
          mReply.readException();
          // Reads the presence flag written by writeNullableTranslation; 0 yields null.
          if (mReply.readInt() != 0) {
            mResult = BrailleTranslationResult.CREATOR.createFromParcel(mReply);
          } else {
            mResult = null;
          }
        } finally {
          mReply.recycle();
          mData.recycle();
        }
        return mResult;
      }

      @Override
      public BrailleTranslationResult translate(String text, String brailleTableFileName, int mode) throws RemoteException {
        Parcel mData = Parcel.obtain();
        Parcel mReply = Parcel.obtain();
        BrailleTranslationResult mResult;
        try {
          mData.writeInterfaceToken("com.amazon.logan.braille.android.IBrailleTranslator");
          mData.writeString(text);
          mData.writeString(brailleTableFileName);
          mData.writeInt(mode);
          // Code 2 selects translate, which replies with a flag and result just like
          // backtranslate.
          remote.transact(2, mData, mReply, 0);
          mReply.readException();
          if (mReply.readInt() != 0) {
            mResult = BrailleTranslationResult.CREATOR.createFromParcel(mReply);
          } else {
            mResult = null;
          }
        } finally {
          mReply.recycle();
          mData.recycle();
        }
        return mResult;
      }

      @Override
      public IBinder asBinder() {
        // Returns the wrapped remote binder rather than the proxy itself.
        return this.remote;
      }
    }
  }
}
