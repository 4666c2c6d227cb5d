/*
 * Lists the roles a control can report and maps each to a display name from a string-array
 * resource. The lookup returns null instead of throwing when the array is missing or shorter than
 * the enum, logging a warning in the second case.
 */
package accessibility.controls;

import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;

// The ordinal of each role indexes into R.array.role_names, so the order matters.
public enum ControlRole {
	Unknown,
	Alert,
	Button,
	CheckBox,
	ColumnHeader,
	ComboBox,
	Dialog,
	EditableText,
	Grid,
	GridCell,
	Group,
	Heading,
	Image,
	Link,
	List,
	ListItem,
	Menu,
	MenuBar,
	MenuItem,
	MenuItemCheckbox,
	MenuItemRadio,
	NumberPicker,
	ProgressBar,
	RadioButton,
	RadioGroup,
	ScrollBar,
	Slider,
	Spinner,
	Switch,
	Tab,
	TabList,
	TabPanel,
	Text,
	Timer,
	ToggleButton,
	ToolBar,
	Tree,
	TreeGrid,
	TreeItem,
	WebView,
	Window;

	@Nullable
	public final String getLocalizedName(@NonNull LoganAccessibilityService service) {
		final String[] roleNames;
		try {
			roleNames = service.getResources().getStringArray(R.array.role_names);
		} catch (Resources.NotFoundException e) {
			return null;
		}
		// Example: Button has ordinal 2, so it reads roleNames[2]; inserting a constant anywhere
		// but at the end shifts every later role onto a different name.
		int enumIndex = ordinal();

		if (enumIndex >= roleNames.length) {
			Log.w("LoganRoles",
					"Something went wrong-- role index out of range.  Index is " + enumIndex + " but length of roleNames is " + roleNames.length);
			return null;
		}
		return roleNames[enumIndex];
	}
}
