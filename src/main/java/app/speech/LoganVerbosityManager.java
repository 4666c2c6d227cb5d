/*
 * Keeps the ordered list of enabled speech rules and three verbosity flags, built from a JSON
 * array in the stored preferences. The constructor creates one rule per factory and indexes it by
 * the rule's name. It then wraps the service preferences in a VerbosityPrefsHelper and passes the
 * stored JSON to loadVerbosity. loadVerbosity walks the array: each entry's title sets a flag and
 * places its rule at a 1-based position. setVerbosityList then drops the placeholders left by
 * unchecked rules. Both methods lock on the manager, so a rebuild replaces verbosityList as a
 * whole.
 */
package app.speech;

import android.util.Log;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accessibility3.LoganCore;
import app.accessibility5.VerbosityPrefsHelper;
import app.dialogs.BuildUtils;

import com.amazon.logan.provider.PreferenceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoganVerbosityManager
{
    /**
     * The factory order sets insertion order into rulesByName; if two rules report the same name,
     * the later factory's rule replaces the earlier one.
     */
    public static final List<Function<LoganCore, Rule>> providerFactories;
    static
    {
        boolean DEV_BUILD = BuildUtils.isDevBuild;
        providerFactories = Arrays.asList
        (
                LabelRule::new,
                RoleRule::new,
                ValueSpeechProvider::new,
                StateRule::new,
                AccessibilityTextCollector::new,
                IndexRule::new
        );
    }

    /**
     * Starts as an immutable empty list and is only ever replaced, never edited in place.
     */
    @GuardedBy("this")
    @NonNull
    public List<Rule> verbosityList = Collections.emptyList();
    @NonNull
    public final HashMap<String, Rule> rulesByName = new HashMap<>();

    @NonNull
    public final VerbosityPrefsHelper settings;

    public LoganVerbosityManager(@NonNull LoganCore service)
    {
        // Each factory is applied once per manager, so every manager owns its own rule instances.
        for (Function<LoganCore, Rule> factory : providerFactories)
        {
            Rule provider = factory.apply(service);
            rulesByName.put(provider.getName(), provider);
        }
        PreferenceSettings preferenceSettings = service.preferences;
        settings = new VerbosityPrefsHelper(preferenceSettings);

        // rulesByName must be filled before this call, because loadVerbosity looks rules up
        // there.
        String jsonValues = settings.verbosityJson.toString();
        loadVerbosity(jsonValues);
    }

    /**
     * Rebuilds the rule list from a JSON array of objects with "title", "checked" and "order".
     * Null input changes nothing. Unparseable input falls back to resetToDefaults(), and
     * if that returns false nothing changes.
     */
    public synchronized void loadVerbosity(@Nullable String jsonValues)
    {

        if (jsonValues == null)
        {
            return;
        }
        ArrayList<Rule> speechRules = new ArrayList<>();
        boolean parseSuccess;
        try
        {
            // The parsed array replaces settings.verbosityJson before the entries are read, so it
            // stays stored even if a later entry fails to parse.
            settings.verbosityJson = new JSONArray(jsonValues);
            parseSuccess = true;
        }
        catch (JSONException e)
        {
            // On malformed input, parseSuccess takes resetToDefaults' result; when true, the loop
            // reads settings.verbosityJson as it stands after the reset.
            parseSuccess = settings.resetToDefaults();
        }
        if (parseSuccess)
        {
            try
            {
                JSONArray array = settings.verbosityJson;
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject jsonObject = array.getJSONObject(i);
                    if (jsonObject != null)
                    {
                        // getString, getBoolean and getInt throw JSONException when a key is
                        // missing; the loop then stops, and flags set by earlier entries keep
                        // their new values.
                        String key = jsonObject.getString("title");
                        boolean checked = jsonObject.getBoolean("checked");
                        // Update the relevant flags
                        switch (key)
                        {
                            // Flags are set whether or not the title names a rule; a title absent
                            // from the array leaves its flag at the previous value.
                            case "orientation_text":
                                forceControlReminders = checked;
                                break;
                            case "usage_hints":
                                usageHintsEnabled = checked;
                                break;
                            case "described_by":
                                describedByEnabled = checked;
                                break;
                        }
                        // Titles with no matching rule take no slot in the ordered list.
                        if (rulesByName.get(key) != null)
                        {
                            // Orders in the JSON are 1-based and expected to be at least 1.
                            // Example: entries with orders 2 then 1 give 1 (size 0, so it is
                            // appended), then 0 (less than size 1, so it is inserted at 0). That
                            // yields [order 1, order 2].
                            int order = jsonObject.getInt("order") - 1;
                            if (order < speechRules.size())
                            {
                                // An unchecked rule still takes a null slot, so the positions of
                                // later entries are computed as if it were present; the nulls are
                                // removed in setVerbosityList.
                                speechRules.add(order, checked ? rulesByName.get(key) : null);
                            }
                            else
                            {
                                speechRules.add(checked ? rulesByName.get(key) : null);
                            }
                        }
                    }
                }
                // Reached only when every entry parsed; otherwise the previous verbosityList stays
                // in place.
                setVerbosityList(speechRules);
            }
            catch (JSONException e)
            {
                Log.e("LoganVerbosityManager", "Attempt to parse verbosity JSON failed "+ jsonValues);
            }
        }

    }
    public boolean forceControlReminders;
    public boolean usageHintsEnabled;
    public boolean describedByEnabled;
    /**
     * Builds a new list without the null placeholders, keeping the remaining order; the argument
     * itself is left unchanged.
     */
    public synchronized void setVerbosityList(
            @NonNull ArrayList<Rule> verbosityList)
    {
        this.verbosityList = verbosityList
                                        .stream()
                                        .filter(Objects::nonNull)
                                        .collect(Collectors.toList());
        Objects.toString(this.verbosityList);
    }

}
