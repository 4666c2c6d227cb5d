/*
 * Maps a fixed integer index to a shared control factory instance, so one Supplier class can stand
 * in for many separate factory suppliers. The index is fixed when the supplier is built, and each
 * get() call re-runs the switch. The same index always yields the same INSTANCE object. Indexes 0
 * to 17 each select one control factory; any other value yields a new StringJoiner instead.
 */
package app.accessibility3;

import java.util.StringJoiner;
import java.util.function.Supplier;

import accessibility.controls.BrailleImageControl;
import accessibility.controls.ButtonControl;
import accessibility.controls.CheckBoxControl;
import accessibility.controls.EditTextControl2;
import accessibility.controls.GridControl;
import accessibility.controls.ListControl2;
import accessibility.controls.NumberPickerControl;
import accessibility.controls.RadialPickerControl;
import accessibility.controls.RadioButtonControl;
import accessibility.controls.SliderControl;
import accessibility.controls.SpinnerControl;
import accessibility.controls.SwitchControl;
import accessibility.controls.TabControl;
import accessibility.controls.TabListControl;
import accessibility.controls.TableControl;
import accessibility.controls.TextControl;
import accessibility.controls.ToggleButtonControl;
import accessibility.controls.WebViewControl;

/**
 * Declared with the raw Supplier type, so callers receive an Object and must cast it to the
 * factory type they expect for a given index.
 */
public final class ComponentSupplier implements Supplier {

    public final int index;

    /**
     * Any int is accepted, including negative values and values above 17; out-of-range values only
     * take effect in get().
     */
    public ComponentSupplier(int index) {
        this.index = index;
    }

    @Override
    public Object get() {
        // Example: new ComponentSupplier(9).get() returns the EditTextControl2 factory, and index
        // 11 returns the ListControl2 factory.
        switch (this.index) {
            case 0:
                return ButtonControl.ButtonFactory.INSTANCE;
            case 1:
                return SwitchControl.SwitchControlFactory.INSTANCE;
            case 2:
                return TabControl.Factory.INSTANCE;
            case 3:
                return TabListControl.Factory.INSTANCE;
            case 4:
                return TextControl.TextFactory.INSTANCE;
            case 5:
                return ToggleButtonControl.ToggleButtonFactory.INSTANCE;
            case 6:
                return WebViewControl.WebViewFactory.INSTANCE;
            case 7:
                return GridControl.GridFactory.INSTANCE;
            case 8:
                return CheckBoxControl.CheckBoxFactory.INSTANCE;
            case 9:
                return EditTextControl2.Factory.INSTANCE;
            case 10:
                return BrailleImageControl.ImageFactory.INSTANCE;
            case 11:
                return ListControl2.ListFactory.INSTANCE;
            case 12:
                return NumberPickerControl.NumberPickerFactory.INSTANCE;
            case 13:
                return RadialPickerControl.RadialPickerFactory.INSTANCE;
            case 14:
                return RadioButtonControl.RadioButtonFactory.INSTANCE;
            case 15:
                return SliderControl.SliderControlFactory.INSTANCE;
            case 16:
                return SpinnerControl.SpinnerControlFactory.INSTANCE;
            case 17:
                return TableControl.TableFactory.INSTANCE;
            // Unlike the other cases, this branch builds a fresh object on every call rather than
            // returning a shared instance.
            default:
                return new StringJoiner("|, |", "|", "|").setEmptyValue("");
        }
    }
}
