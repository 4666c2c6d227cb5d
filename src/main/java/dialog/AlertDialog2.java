/*
 * Builds and lays out an alert dialog on top of AlertController. Builder collects settings in
 * AlertParams, and create copies them into a new dialog's controller, turning button listeners
 * into handler messages and the item array into a ListView with a choice adapter. When the dialog
 * is first created, onCreate inflates the style's layout and hides or removes each panel the
 * controller has nothing for. It then picks a horizontal or vertical button row from measured
 * widths and binds the chosen buttons to the controller's click listener. Key events go to the
 * message scroll view first.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.accessibility.AccessibilityUtils;

import com.amazon.logan.R;

public final class AlertDialog2 extends Dialog implements DialogInterface {
    
    public final AlertController controller;

    /**
     * The theme passes through resolveDialogTheme, so 0 yields the theme's f_dialogTheme. The
     * controller is built after super so that getWindow() returns this dialog's window.
     */
    public AlertDialog2(Context context, int themeResId) {
        super(context, resolveDialogTheme(context, themeResId));
        
        this.controller = new AlertController(getContext(), this, getWindow());
    }
	/**
	 * Returns resid unchanged when it is at or above 16777216. Any smaller value, including 0, is
	 * replaced by the resource id that the context theme's f_dialogTheme attribute resolves to.
	 */
	public static int resolveDialogTheme(Context context, int resid) {
        if (resid >= 16777216) {
            return resid;
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.f_dialogTheme, outValue, true);
        return outValue.resourceId;
    }
    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean populated = super.dispatchPopulateAccessibilityEvent(event);
        // The event reports the platform AlertDialog class name instead of this class.
        event.setClassName(AlertDialog.class.getName());
        return populated;
    }

	@Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertController c = this.controller;
        Window window = c.window;
        // The no-title feature must be requested before setContentView, or the window throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        
		window.setContentView(c.alertDialogLayout);
		
		
        Context mContext = c.context;
        Window mWindow = c.window;
        TypedArray a = mContext.obtainStyledAttributes(null, AccessibilityUtils.alertDialogAttrs, R.attr.f_alertDialogStyle, 0);
        
        LinearLayout parentPanel = mWindow.findViewById(R.id.f_parentPanel);
        
        boolean hasTitle;
        LinearLayout topPanel = mWindow.findViewById(R.id.f_topPanel);
		// An empty or null title hides the top panel and then removes it. Otherwise the icon comes
		// from iconId when it is above 0, else from the drawable, and is hidden when neither is
		// set.
		if (!TextUtils.isEmpty(c.title)) {
			hasTitle = true;
            c.titleView = mWindow.findViewById(R.id.f_alertTitle);
            c.titleView.setText(c.title);
            
            c.iconView = mWindow.findViewById(R.id.f_icon);
			if (c.iconId > 0) {
                c.iconView.setImageResource(c.iconId);
            } else if (c.icon != null) {
                c.iconView.setImageDrawable(c.icon);
            } else {
                c.iconView.setVisibility(View.GONE);
            }
        } else {
            hasTitle = false;
            topPanel.setVisibility(View.GONE);
        }
        if ((!hasTitle) && (topPanel != null)) {
            parentPanel.removeView(topPanel);
        }
        LinearLayout contentPanel = mWindow.findViewById(R.id.f_contentPanel);
        if (contentPanel != null) {
            c.messageView = mWindow.findViewById(R.id.f_message);
            c.scrollView = mWindow.findViewById(R.id.f_scrollView);
            c.scrollView.setFocusable(false);
            
            if (c.message != null) {
                c.messageView.setText(c.message);
            } else {
                c.messageView.setVisibility(View.GONE);
                c.scrollView.removeView(c.messageView);

                // Without a message, a list takes the scroll view's place. The content panel gets
                // height 0 and weight 1 so it fills the space the other panels leave, and the list
                // fills it. With no list either, the content panel is hidden.
                if (c.listView != null) {
					contentPanel.removeView(mWindow.findViewById(R.id.f_scrollView));
					
					contentPanel.addView(c.listView, new LinearLayout.LayoutParams(-1, -1));
					contentPanel.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
					
					ListView lv= c.listView;
					ListAdapter adapter = c.adapter;
					int checkedItem = c.checkedItem;
						
                    if (adapter != null) {
                        lv.setAdapter(adapter);
                        // A valid index is both checked and scrolled into view.
                        if (checkedItem > -1) {
                            lv.setItemChecked(checkedItem, true);
                            lv.setSelection(checkedItem);
                        }
                    }

                } else {
                    contentPanel.setVisibility(View.GONE);
                }
            }
        }
		
        FrameLayout customPanel = mWindow.findViewById(R.id.f_customPanel);
        if ((customPanel != null) && (parentPanel != null)) {
            View customView;
            // A view object wins over a layout id. The layout is inflated with the custom panel as
            // parent only so its layout params resolve, and it is attached below.
            if (c.customView != null) {
                customView = c.customView;
            } else if (c.customLayoutId != 0) {
                customView = LayoutInflater.from(mContext).inflate(c.customLayoutId, customPanel, false);
            } else {
                customView = null;
            }
			
			boolean hasCustomView = customView != null;
            // The window flag is set whenever there is no custom view or the custom view has no
            // text editor anywhere in its tree.
            if ((!hasCustomView) || (!AlertController.canTextInput(customView))) {
                window.setFlags(131072, 131072);
            }

            if (hasCustomView) {
                View mTimePicker = customView.findViewById(R.id.timePicker);
                View mDatePicker = customView.findViewById(R.id.datePicker);
                // A time or date picker in the custom view removes the parent panel's padding.
                if ((mTimePicker != null) || (mDatePicker != null)) {
                    parentPanel.setPadding(0, 0, 0, 0);
                }

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
				((FrameLayout)mWindow.findViewById(R.id.f_custom_layout)).addView(customView, params);
				
                // A custom view replaces the message area, so the content panel is removed even
                // when it holds a message or list.
                parentPanel.removeView(contentPanel);
                
				if (c.listView != null) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) customPanel.getLayoutParams();
                    lp.weight = 0.0f;
                }
            } else {
                customPanel.setVisibility(View.GONE);
            }
        }

		boolean hasButtons = false;
		LinearLayout buttonPanel = mWindow.findViewById(R.id.f_buttonPanel);
        LinearLayout buttonPanelVertical = mWindow.findViewById(R.id.f_buttonPanelVertical);
        if ((buttonPanel != null) && (buttonPanelVertical != null)) {
            Button horizontalButton1 = mWindow.findViewById(R.id.f_button1);
            Button verticalButton1 = mWindow.findViewById(R.id.f_verticalButton1);
            // Each button with text shows its copy in both the horizontal and the vertical panel
            // and adds one to buttonCount. A null text hides both copies. Only one panel stays
            // after the layout choice below.
            c.buttonCount = 0;
            if (c.positiveButtonText != null) {
                horizontalButton1.setText(c.positiveButtonText);
                verticalButton1.setText(c.positiveButtonText);
                c.buttonCount ++;
            } else {
                horizontalButton1.setVisibility(View.GONE);
                verticalButton1.setVisibility(View.GONE);
            }
            
            Button horizontalButton2 = mWindow.findViewById(R.id.f_button2);
            Button verticalButton2 = mWindow.findViewById(R.id.f_verticalButton2);
            if (c.negativeButtonText != null) {
                horizontalButton2.setText(c.negativeButtonText);
                verticalButton2.setText(c.negativeButtonText);
                c.buttonCount ++;
            } else {
                horizontalButton2.setVisibility(View.GONE);
                verticalButton2.setVisibility(View.GONE);
            }
            Button horizontalButton3 = mWindow.findViewById(R.id.f_button3);
			Button verticalButton3 = mWindow.findViewById(R.id.f_verticalButton3);
			if (c.neutralButtonText != null) {
				horizontalButton3.setText(c.neutralButtonText);
				verticalButton3.setText(c.neutralButtonText);
				c.buttonCount ++;
			} else {
				horizontalButton3.setVisibility(View.GONE);
				verticalButton3.setVisibility(View.GONE);
			}
            if (c.buttonCount != 0) {
                LinearLayout verticalPanel = mWindow.findViewById(R.id.f_buttonPanelVertical);
                LinearLayout horizontalPanel = mWindow.findViewById(R.id.f_buttonPanel);
				boolean useHorizontal;
                // A single button always uses the horizontal panel. With two or three, the choice
                // depends on whether their measured widths fit.
                if (c.buttonCount < 2) {
                    verticalPanel.setVisibility(View.GONE);
                    useHorizontal = true;
                } else {
                    // The measuring width is the larger of this dimen and the theme's minimum
                    // window width, minor in portrait and major in landscape. On a 1080 by 1920
                    // portrait screen, a minor minimum given as a 90% fraction resolves to 972
                    // pixels and wins over any smaller dimen. Other value types leave it at 0.
                    int minWidth = mContext.getResources().getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth);

                    TypedValue val = new TypedValue();
                    TypedValue oppositeVal = new TypedValue();
                    mContext.getTheme().resolveAttribute(android.R.attr.windowMinWidthMajor, oppositeVal, true);
                    mContext.getTheme().resolveAttribute(android.R.attr.windowMinWidthMinor, val, true);
                    DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                    
                    boolean portrait = metrics.widthPixels < metrics.heightPixels;
                    if (!portrait) {
                        val = oppositeVal;
                    }
					float windowValue = 0;
                    switch (val.type) {
                        case TypedValue.TYPE_DIMENSION:
                            windowValue = val.getDimension(metrics);
                            break;
                        case TypedValue.TYPE_FRACTION:
                            windowValue = val.getFraction(metrics.widthPixels, metrics.widthPixels);
                            break;
                    }
                    int finalWindowMinWidth = (int) windowValue;
                    int finalWidth = Math.max(finalWindowMinWidth, minWidth);
                    
					int widthSpec = View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.AT_MOST);
                    // Measuring the whole decor view at that bound fills in the measured widths of
                    // the buttons and the parent panel read below.
                    window.getDecorView().measure(widthSpec, widthSpec);
					
					int sumWidth = (c.positiveButtonText != null ? horizontalButton1.getMeasuredWidth() : 0) +
					(c.neutralButtonText != null ? horizontalButton3.getMeasuredWidth() : 0) +
						(c.negativeButtonText != null ? horizontalButton2.getMeasuredWidth() : 0);
						
                    // Fall back to the vertical panel when the buttons don't fit side by side.
                    LinearLayout parent = mWindow.findViewById(R.id.f_parentPanel);
                    // Example: a parent measured at 900 pixels with 24 pixels of side padding
                    // leaves 852. Three buttons of 300 each sum to 900, so the vertical panel is
                    // kept and the horizontal one removed.
                    int availableWidth = parent.getMeasuredWidth() - (mContext.getResources().getDimensionPixelSize(R.dimen.f_alert_dialog_button_panel_padding_sides) * 2);
                    if (sumWidth > availableWidth) {
                        horizontalPanel.setVisibility(View.GONE);
                        parent.removeView(horizontalPanel);
                        
                        useHorizontal = false;
                    } else {
                        verticalPanel.setVisibility(View.GONE);
                        parent.removeView(verticalPanel);
                        
                        useHorizontal = true;
                    }
                }
            
				// The controller's button fields point at the copies in the panel that stays, and
				// all three get the shared click listener, hidden ones included.
				if (useHorizontal) {
                    c.negativeButton = horizontalButton2;
                    c.neutralButton = horizontalButton3;
                    c.positiveButton = horizontalButton1;
                } else {
                    c.negativeButton = verticalButton2;
                    c.positiveButton = verticalButton1;
                    c.neutralButton = verticalButton3;
                }
			

				c.negativeButton.setOnClickListener(c.buttonClickListener);
				c.positiveButton.setOnClickListener(c.buttonClickListener);
				c.neutralButton.setOnClickListener(c.buttonClickListener);
               	hasButtons = true;
            } else {
    	        // With no buttons both panels are hidden and the controller's button fields stay
    	        // unset.
    	        buttonPanel.setVisibility(View.GONE);
        	    buttonPanelVertical.setVisibility(View.GONE);
      		}
        }

		
        // The spacer is shown whenever no button row is displayed, including when the button
        // panels are absent from the layout.
        if (!hasButtons) {
            View spacer = mWindow.findViewById(R.id.f_textSpacerNoButtons);
            if (spacer != null) {
                spacer.setVisibility(View.VISIBLE); 
            }
        }
		a.recycle();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scroll view gets the key first, so keys can scroll a long message. When scrollView
        // is still null or does not consume the key, the dialog's default handling runs.
        boolean handled = this.controller.scrollView != null && this.controller.scrollView.executeKeyEvent(event);
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = this.controller.scrollView != null && this.controller.scrollView.executeKeyEvent(event);
        return handled || super.onKeyUp(keyCode, event);
    }

    @Override
    public final void setTitle(CharSequence title) {
        // The controller keeps the title so onCreate applies it, and an already built title view
        // is updated at once.
        super.setTitle(title);
        this.controller.title = title;
        if (this.controller.titleView != null) {
            this.controller.titleView.setText(title);
        }
    }

	public static final class Builder {
        public final AlertController.AlertParams params;
		public final int theme;

        /**
         * @param context the parent context
         */
        public Builder(Context context) {
            int resolvedTheme;
            // The first call resolves f_dialogTheme from the caller's theme. The second leaves
            // that id unchanged when it is at or above 16777216, so params get a context wrapped
            // in the dialog theme, and the same id is later handed to the dialog.
            resolvedTheme = AlertDialog2.resolveDialogTheme(context, 0);
            params = new AlertController.AlertParams(new ContextThemeWrapper(context, AlertDialog2.resolveDialogTheme(context, resolvedTheme)));
			theme = resolvedTheme;
        }

        /**
         * Creates an {@link AlertDialog2} with the arguments supplied to this builder.
         * <p>
         * Calling this method does not display the dialog.
         */
        public final AlertDialog2 create() {
            // Context has already been wrapped with the appropriate theme.
            
			AlertDialog2 dialog = new AlertDialog2(params.context, theme);
			
			AlertController.AlertParams p = params;
			AlertController controller = dialog.controller;
			
			// The dialog's views are looked up only in onCreate, so these steps mostly store
			// values for onCreate to apply.
			if (p.title != null) {
				controller.title = p.title;
				if (controller.titleView != null) {
					controller.titleView.setText(p.title);
				}
			}
			if (p.icon != null) {
				controller.icon = p.icon;
				controller.iconId = 0;
				if (controller.iconView != null) {
					controller.iconView.setImageDrawable(p.icon);
				}
			} else {
				// Without an icon, the icon is cleared and its view hidden.
				controller.icon = null;
				controller.iconId = 0;
				if (controller.iconView != null) {
					controller.iconView.setVisibility(View.GONE);
				}
			}
			if (p.message != null) {
				controller.message = p.message;
				if (controller.messageView != null) {
					controller.messageView.setText(p.message);
				}
			}
			// Buttons are registered only for non-null text. setButton wraps each listener in a
			// message, and a null listener gives a button that only dismisses.
			if (p.positiveButtonText != null) {
				controller.setButton(DialogInterface.BUTTON_POSITIVE, p.positiveButtonText,
								 p.positiveButtonListener);
			}
			if (p.negativeButtonText != null) {
				controller.setButton(DialogInterface.BUTTON_NEGATIVE, p.negativeButtonText,
								 p.negativeButtonListener);
			}
			if (p.neutralButtonText != null) {
				controller.setButton(DialogInterface.BUTTON_NEUTRAL, p.neutralButtonText,
								 p.neutralButtonListener);
			}
			if (p.items != null) {
				// Inflated without a parent; onCreate adds it to the content panel only when there
				// is no message. Single-choice rows use the single-choice layout, and other lists
				// use the plain item layout.
				ListView mListView = (ListView) p.inflater.inflate(controller.listLayout, null);
				ListAdapter mAdapter = new AlertController.AlertParams.ChoiceListAdapter(p.context, p.isSingleChoice ? controller.singleChoiceLayout : controller.listItemLayout, p.items);
				controller.adapter = mAdapter;
				controller.checkedItem = p.checkedItem;
				if (p.itemClickListener != null) {
					mListView.setOnItemClickListener(new AlertItemClickListener(p, controller));
				}

				if (p.isSingleChoice) {
					mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				}
				
				controller.listView = mListView;
			}
			if (p.view != null) {
				controller.customView = p.view;
				controller.customLayoutId = 0;
			}
			// A cancelable dialog is also set to cancel on a touch outside it.
			dialog.setCancelable(p.cancelable);
			if (p.cancelable) {
				dialog.setCanceledOnTouchOutside(true);
			}
			
			dialog.setOnCancelListener(p.onCancelListener);
			// Any dismiss listener is cleared; only the cancel listener is forwarded.
			dialog.setOnDismissListener(null);
			return dialog;
        }
		public final void setPositiveButton(String name, DialogInterface.OnClickListener onclickListener) {
            params.positiveButtonText = name;
            params.positiveButtonListener = onclickListener;
        }
		public final void setNegativeButton(String name, DialogInterface.OnClickListener onclickListener) {
            params.negativeButtonText = name;
            params.negativeButtonListener = onclickListener;
        }
    }

}
