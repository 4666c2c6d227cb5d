/*
 * Holds one alert dialog's content and routes its button clicks through a handler. Builder code
 * fills the text, icon, list and button fields, and the dialog's onCreate binds views to them and
 * stores the button views it keeps. setButton wraps each listener in a message for the shared
 * ButtonHandler. A click sends a copy of that message and then a dismiss message to the same
 * handler, so the listener runs before the dialog closes. The constructor reads layout ids and the
 * window background from the alert dialog style.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.accessibility.AccessibilityUtils;

import com.amazon.logan.R;

import java.lang.ref.WeakReference;

public final class AlertController {
    public final DialogInterface dialogInterface;
    public final Window window;

    public CharSequence title;
    public CharSequence message;
    public int iconId;
    public Drawable icon;

    public ListAdapter adapter;

    public final int listLayout;
    public final int singleChoiceLayout;
    public final int listItemLayout;
    public ListView listView;
    
    public View customView;
    public int customLayoutId;
    
    public ScrollView scrollView;
    public TextView titleView;
    public TextView messageView;
    public ImageView iconView;
    
    public Button negativeButton;
    public Message negativeButtonMessage;
    public CharSequence negativeButtonText;
    public Button neutralButton;
    public Message neutralButtonMessage;
    public CharSequence neutralButtonText;
    public Button positiveButton;
    public Message positiveButtonMessage;
    public CharSequence positiveButtonText;
    
    public int buttonCount;
    public final int alertDialogLayout;
    public final Context context;

    /**
     * -1 means no row is checked; onCreate checks and scrolls to the row only when this is above
     * -1.
     */
    public int checkedItem = -1;
    /**
     * Shared by all three buttons. A copy is sent because sending gives a message back to the
     * pool, and the stored one must survive for later clicks.
     */
    public final View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				Message m = null;
				if((view == positiveButton) && (positiveButtonMessage != null)) {
					m = Message.obtain(positiveButtonMessage);
				} else if((view == negativeButton) && (negativeButtonMessage != null)) {
					m = Message.obtain(negativeButtonMessage);
				} else if((view == neutralButton) && (neutralButtonMessage != null)) {
					m = Message.obtain(neutralButtonMessage);                            
				}
				if(m != null) {
					m.sendToTarget();
				}
                // Queued after the listener message on the same handler, so onClick runs before
                // dismiss. The what value 1 can't clash with the button constants, which are
                // negative.
                handler.obtainMessage(1, dialogInterface).sendToTarget();
            }
	};
	public final ButtonHandler handler;
    public AlertController(Context context, DialogInterface di, Window window) {
        this.context = context;
        this.dialogInterface = di;
        this.window = window;
        this.handler = new ButtonHandler(di);

        // Indexes follow the order of AccessibilityUtils.alertDialogAttrs, and each layout falls
        // back to the bundled resource when the style leaves it unset. All reads must come before
        // recycle.
        TypedArray a = context.obtainStyledAttributes(null, AccessibilityUtils.alertDialogAttrs, R.attr.f_alertDialogStyle, 0);
        alertDialogLayout = a.getResourceId(0, R.layout.f_alert_dialog);
        
        listLayout = a.getResourceId(2, R.layout.f_select_dialog);
		a.getResourceId(3, R.layout.f_select_dialog_multichoice);
        singleChoiceLayout = a.getResourceId(4, R.layout.f_select_dialog_singlechoice);
        listItemLayout = a.getResourceId(1, R.layout.f_select_dialog_item);
        
        Drawable mAlertDialogWindowStyle = a.getDrawable(5);
        
        a.recycle();
        
        window.setBackgroundDrawable(mAlertDialogWindowStyle);
	}
	/**
	 * Depth-first search for a view that reports itself as a text editor. It scans each group's
	 * children from last to first and stops at the first hit, so a layout holding a TextView and
	 * an EditText returns true and a lone ImageView returns false.
	 */
	public static boolean canTextInput(View v) {
        if (v.onCheckIsTextEditor()) {
            return true;
        }
        if (!(v instanceof ViewGroup)) {
            return false;
        }
        ViewGroup vg = (ViewGroup) v;
        int i = vg.getChildCount();
        while (i > 0) {
            i--;
            v = vg.getChildAt(i);
            if (canTextInput(v)) {
                return true;
            }
        }
        return false;
    }
    /**
     * A null listener stores a null message, so that button only dismisses the dialog. The
     * message's what is the button constant, which sends it to the listener branch of
     * handleMessage. Any other which value throws before a field changes.
     */
    public final void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
		Message m = null;
        if (listener != null) {
            m = handler.obtainMessage(which, listener);
        }
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.positiveButtonText = text;
                this.positiveButtonMessage = m;
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                this.negativeButtonText = text;
                this.negativeButtonMessage = m;
                return;
            case DialogInterface.BUTTON_NEUTRAL:
                this.neutralButtonText = text;
                this.neutralButtonMessage = m;
                return;
            default:
                throw new IllegalArgumentException("Button does not exist");
        }
    }
	
    /**
     * The dialog is held weakly, so the handler does not keep it alive. Once the dialog is
     * collected, get() returns null and listeners receive null as their dialog.
     */
    public static final class ButtonHandler extends Handler {
        public final WeakReference<DialogInterface> dialogRef;

        public ButtonHandler(DialogInterface dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }
        @Override
        public final void handleMessage(Message msg) {
			DialogInterface listener;
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(this.dialogRef.get(), msg.what);
                    return;
                case 1:
					listener = (DialogInterface)msg.obj;
                    listener.dismiss();
                default:
                    return;
            }
        }
    }
    /**
     * Settings gathered before the dialog exists, which Builder.create copies into a controller.
     * cancelable starts true.
     */
    public static final class AlertParams {
        public final Context context;
        public final LayoutInflater inflater;
        
        public DialogInterface.OnClickListener positiveButtonListener;
        public CharSequence positiveButtonText;
        public DialogInterface.OnClickListener neutralButtonListener;
        public CharSequence neutralButtonText;
        public DialogInterface.OnClickListener negativeButtonListener;
        public CharSequence negativeButtonText;
        public View view;
        public DialogInterface.OnCancelListener onCancelListener;
        public boolean cancelable;
        public CharSequence message;
        public CharSequence title;
        public Drawable icon;
        public CharSequence[] items;
        public int checkedItem = -1;
        public boolean isSingleChoice;
        public DialogInterface.OnClickListener itemClickListener;


        public AlertParams(ContextThemeWrapper context) {
            this.context = context;
            this.cancelable = true;
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }
		/**
		 * Each row's text goes into the view with id f_select_dialog_text1 in the row layout. Ids
		 * equal positions and are declared stable.
		 */
		public static final class ChoiceListAdapter extends ArrayAdapter<CharSequence> {
			public ChoiceListAdapter(Context context, int resourceId, CharSequence[] items) {
				super(context, resourceId, R.id.f_select_dialog_text1, items);
			}
			@Override
			public final long getItemId(int position) {
				return position;
			}
			@Override
			public final boolean hasStableIds() {
				return true;
			}
		}
    }
}
