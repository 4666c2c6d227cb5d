/*
 * Builds the list of navigation granularities (categories) offered for the focused node and
 * carries out the granularity actions that act on it. updateNode must run first for each new node:
 * it stores the node, rebuilds the node's custom actions in CustomActionState and swaps in a new
 * category array. updateCurrentCategory and performGranularityAction then read that node and
 * state. Two separate locks guard the selected category and the category array, and currentNode is
 * volatile so worker threads see the latest node.
 */
package app.accessibility2;

import static android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK;

import android.content.Context;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.amazon.logan.R;
import com.amazon.logan.controls.AccessibilityNodeInfoControl;
import com.amazon.logan.speech.SpeechManager;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ClassPredicate;
import accessibility.controls.ControlTraversal;
import accessibility.controls.ListControl2;
import accessibility.controls.NavigationCursor;
import accessibility.controls.TableCellControl;

import accessibility3.LocaleUtils;

import app.accessibility3.ContextPresenter;
import app.accessibility3.LoganCore;
import app.accessibility3.SoundAlertPlayer;

import app.dialogs.SystemUtils;

import app.speech.LoganVerbosityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GranularityMenuManager {
    /**
     * Shared zero-length array: it is the initial category list, and passing it to toArray makes
     * toArray allocate a correctly sized array.
     */
    public static final NavigationCursor.NavigationUnit[] EMPTY_ACTIONS =
            new NavigationCursor.NavigationUnit[0];

    public static final long HINT_PAUSE_MS = ContextPresenter.speechDelayMillis;

    @NonNull
    public final SpeechManager speechManager;
    @NonNull
    public final LoganVerbosityManager verbosityController;

    /**
     * Guards currentCategory only; categories has its own lock, so reading one never waits on an
     * update of the other.
     */
    @NonNull
    public final Object categoryLock;
    @GuardedBy("categoryLock")
    @NonNull
    public NavigationCursor.NavigationUnit currentCategory;

    @NonNull
    public final CustomActionState customActionState;

    @NonNull
    public final Object categoriesLock;
    @GuardedBy("categoriesLock")
    @NonNull
    public NavigationCursor.NavigationUnit[] categories;

    /**
     * Written only by updateNode; performGranularityAction reads it more than once, so a
     * concurrent updateNode can change it between reads.
     */
    public volatile AccessibilityControl currentNode;

    public final boolean useLegacyMode;
    public final boolean useHeadings;
    public final boolean useTables;

    @NonNull
    public final Context context;

    @NonNull
    public final SoundAlertPlayer feedback;

    /**
     * Language checked by updateNode to decide whether Sentence is offered; it is read once from
     * the service configuration at construction.
     */
    @NonNull
    public Locale locale;

    @WorkerThread
    public GranularityMenuManager(@NonNull final LoganCore core) {
        super();
        final Locale primaryLocale = LocaleUtils.getPrimaryLocale(core.service
                .getResources()
                .getConfiguration());

        categoriesLock = new Object();
        categories = EMPTY_ACTIONS;

        categoryLock = new Object();
        currentCategory = NavigationCursor.NavigationUnit.Character;

        customActionState = new CustomActionState(core.service);

        // Device and feature flags are fixed here and never re-read, so a change after
        // construction has no effect on the menu.
        useLegacyMode = SystemUtils.isFireTV();
        useHeadings = SystemUtils.isFireTablet();
        useTables = SystemUtils.isTableNavigationEnabled();

        speechManager = core.speechManager;
        context = core.service;
        feedback = core.soundAlertPlayer;
        verbosityController = core.verbosityController;
        locale = primaryLocale;
    }

    /**
     * Uses the custom action state that updateNode filled, so call it after updateNode for the
     * same node. With no custom actions the category is left unchanged rather than reset.
     */
    @WorkerThread
    public final void updateCurrentCategory() {
        // Checked first, so a table cell keeps its category even when it has custom actions.
        if (currentNode instanceof TableCellControl) {
            // Table cells keep the current category.
            return;
        }

        if (customActionState.hasActions()) {
            synchronized (categoryLock) {
                currentCategory = NavigationCursor.NavigationUnit.CustomActions;
            }
        }
    }

    @AnyThread
    @NonNull
    public final NavigationCursor.NavigationUnit getCurrentCategory() {
        synchronized (categoryLock) {
            return currentCategory;
        }
    }

    /**
     * Performs a Granularity Navigation action
     * @return <code>true</code> if the current granularity supports an action type
     * and an action was performed, or <code>false</code> if it could not perform an action.
     */
    @WorkerThread
    public final boolean performGranularityAction() {
        boolean performed = false;
        // Read once under the lock, so the switch works on one consistent category even if another
        // thread changes it meanwhile.
        final NavigationCursor.NavigationUnit currentCategory = getCurrentCategory();

        AccessibilityNodeInfo.AccessibilityAction action = null;
        final ListControl2 list;
        final TableCellControl table;
        switch (currentCategory) {
            case CustomActions:
                if (currentNode != null) {
                    // Only acts when a click action is in the list; a list without a click action
                    // makes this branch perform nothing and return false.
                    if (customActionState.hasActions() && customActionState.hasClickAction) {
                        action = customActionState
                                .actions.get(customActionState.actionIndex);
                    }
                }

                if (action != null) {
                    // The action is chosen by actionIndex, which updateNode always leaves at 0,
                    // the slot where it puts the click action.
                    final boolean success = currentNode.performAction(action.getId());
                    feedback.announce(success ? 7 : 12);
                    if (!success) {
                        Log.e("GranularityMenuManager", "Custom Action Failed: "
                                + action.getLabel());
                    }
                    // Set even when the action fails: the failure was announced and logged, so the
                    // call still counts as handled.
                    performed = true;
                }
                break;
            case EndOfList:
                if (currentNode != null) {
                    final AccessibilityControl node;
                    if (currentNode instanceof ListControl2) {
                        node = currentNode;
                    } else {
                        // When the node is not itself a list, the nearest enclosing ListControl2
                        // is looked up; if there is none the result is null.
                        node = ControlTraversal.getParentMatching(
                                currentNode,
                                new ClassPredicate(ListControl2.class, 1));
                    }
                    // Casting null is allowed, so a node outside any list leaves list null and the
                    // case does nothing.
                    list = (ListControl2) node;
                } else {
                    list = null;
                }

                if (list != null) {
                    performed = true;
                    final LoganCore cache = list.cache;
                    final SpeechManager speech = cache.speechManager;
                    // Speech is stopped before moving, so the old text is not read over the jump
                    // past the list.
                    speech.stop();

                    // Moves the cursor past the whole list; if it cannot move, an alert sound is
                    // played instead.
                    if (cache.cursor.advanceFromControl(list)) {
                        Objects.toString(cache.cursor.currentControl);
                    } else {
                        cache.soundAlertPlayer.announce(13);
                    }
                }
                break;
            case EndOfTable:
                if (currentNode != null) {
                    // The table is reached through its cell, so a node that is not inside a table
                    // cell leaves table null and nothing is done.
                    table = ControlTraversal.findTableCell(currentNode);
                } else {
                    table = null;
                }

                if (table != null) {
                    performed = true;
                    final AccessibilityNodeInfoControl control = table.table;
                    final LoganCore cache = control.cache;
                    final SpeechManager speech = cache.speechManager;
                    speech.stop();

                    if (cache.cursor.advanceFromControl(control)) {
                        Objects.toString(cache.cursor.currentControl);
                    } else {
                        cache.soundAlertPlayer.announce(13);
                    }
                }
                break;
            default:
                break;
        }
        return performed;
    }

    /**
     * @param node update the object with the current node.
     * Will update the available Granularity menu items.
     */
    @WorkerThread
    public final void updateNode(@NonNull final AccessibilityControl node) {
        // Stores the node before anything else so later calls act on the node whose categories are
        // being built.
        currentNode = node;
        final List<NavigationCursor.NavigationUnit> newActions = new ArrayList<>();

        boolean useCustomActions = true;
        // In legacy mode the custom action state is never filled, so it stays empty and
        // CustomActions is never offered.
        if (useLegacyMode) {
            useCustomActions = false;
        }

        if (useCustomActions) {
            boolean hasClick = false;
            // Reset before rebuilding, so actions of the previous node never leak into the new
            // one, including when the new node has no actions.
            customActionState.hasClickAction = false;
            customActionState.actionIndex = 0;
            final CopyOnWriteArrayList<AccessibilityNodeInfo.AccessibilityAction> customActions;
            customActions = customActionState.actions;
            customActions.clear();

            final List<AccessibilityNodeInfo.AccessibilityAction> nodeActions = node.getActionList();
            if (nodeActions != null && !nodeActions.isEmpty()) {
                for (final AccessibilityNodeInfo.AccessibilityAction action : nodeActions) {
                    // Unlabeled actions are skipped because the menu has nothing to speak for
                    // them.
                    if (null == action.getLabel()) {
                        continue;
                    }

                    // A click action is inserted at index 0 so it is the one actionIndex 0
                    // selects; other actions keep their order behind it.
                    if (action.getId() == ACTION_CLICK.getId()) {
                        hasClick = true;
                        customActionState.hasClickAction = true;
                        customActions.add(0, action);
                    } else {
                        customActions.add(action);
                    }
                }

                // A lone click is not worth a menu: with actions [click "Open"] the list is
                // cleared, but [click "Open", "Delete"] is kept with hasClickAction true.
                if (hasClick && customActions.size() == 1) {
                    customActionState.hasClickAction = false;
                    customActionState.actionIndex = 0;
                    customActionState.actions.clear();
                } else if (!hasClick && customActionState.hasActions() && node.isClickable()) {
                    customActions.add(0, new AccessibilityNodeInfo.AccessibilityAction(
                            ACTION_CLICK.getId(),
                            customActionState.context.getString(R.string.default_click)));
                    customActionState.hasClickAction = true;
                }

                customActionState.actions.size();
            }

            if (customActionState.hasActions()) {
                newActions.add(NavigationCursor.NavigationUnit.CustomActions);
            }
        }

        // Categories are appended in a fixed order: CustomActions, Character, Word, Sentence,
        // Control, Window, then heading, HTML and table entries.
        newActions.add(NavigationCursor.NavigationUnit.Character);
        newActions.add(NavigationCursor.NavigationUnit.Word);

        final String actualLanguage = locale.getLanguage();
        final String englishLanguage = Locale.ENGLISH.getLanguage();
        // Only the language part is compared, so any English locale, whatever its country, gets
        // Sentence.
        if (actualLanguage.equals(englishLanguage)) {
            newActions.add(NavigationCursor.NavigationUnit.Sentence);
        }

        newActions.add(NavigationCursor.NavigationUnit.Control);

        if (useHeadings) {
            newActions.add(NavigationCursor.NavigationUnit.Window);
        }

        // HTML nodes always get Heading along with the HTML units; other nodes get Heading only
        // when heading support is on.
        if (node.isHtml()) {
            newActions.add(NavigationCursor.NavigationUnit.Heading);
            newActions.add(NavigationCursor.NavigationUnit.HTMLLink);
            newActions.add(NavigationCursor.NavigationUnit.HTMLControl);
            newActions.add(NavigationCursor.NavigationUnit.HTMLList);
            newActions.add(NavigationCursor.NavigationUnit.HTMLListItem);
        } else if (useHeadings) {
            newActions.add(NavigationCursor.NavigationUnit.Heading);
        }

        // List and table end points are offered only when table navigation is enabled, and only
        // for nodes inside a table or list.
        if (useTables) {
            newActions.add(NavigationCursor.NavigationUnit.Table);
            if (node.isInTable()) {
                newActions.add(NavigationCursor.NavigationUnit.VerticalNavigation);
                newActions.add(NavigationCursor.NavigationUnit.EndOfTable);
            }

            if (node.isInList()) {
                newActions.add(NavigationCursor.NavigationUnit.EndOfList);
            }
        }

        // The whole array is replaced under the lock rather than edited in place, so readers see
        // either the old or the new list.
        synchronized (categoriesLock) {
            categories = newActions.toArray(EMPTY_ACTIONS);
        }

    }

}
