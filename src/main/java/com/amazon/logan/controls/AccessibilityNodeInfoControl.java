/*
 * Wraps one copied accessibility node as a control that the accessibility service queries, acts
 * on, and reads usage hints and braille output from. Most node reads run under the object lock and
 * first call checkValid. checkValid compares a checksum taken at construction with the current
 * node, so a recycled or different node makes accessors return defaults such as null, 0, -1 or
 * false. Calls that yield other nodes do the cross-process call under the lock and count it in the
 * static ipcCount, then wrap the result through the LoganCore cache and recycle the temporary
 * node. refresh and setNodeInfo swap in new node data, rebuild hints and post change callbacks
 * through notifyControlRefreshed. Children and braille objects are rebuilt lazily through the
 * childrenDirty and brailleDirty flags.
 */
package com.amazon.logan.controls;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.accessibility2.GranularityMenuManager;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.braille.BrailleObject;

import app.dialogs.NodeBoundsComparator;
import app.dialogs.SystemUtils;

import accessibility3.DebugUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import accessibility.tasks.InputSource;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlRole;
import accessibility.controls.ClassPredicate;
import accessibility.controls.ControlTraversal;
import accessibility.controls.NavigationCursor;
import accessibility.controls.ListControl2;
import accessibility.controls.NodeControlFactory;

import app.accessibility3.LoganCore;

/** AccessibilityControl implementation that is based on AccessibilityNodeInfo. */
public class AccessibilityNodeInfoControl implements AccessibilityControl {
    /** The cached node information. It can be replaced from any thread. */
    @GuardedBy("this") @Nullable public AccessibilityNodeInfo nodeInfo;
    /** Reference to the LoganAccessibilityService. */
    @NonNull public final LoganAccessibilityService service;
    /**
     * Shared LoganCore that turns raw nodes into controls, receives change callbacks and holds the
     * granularity menu, the bounds comparator and the class-name caches; the service field is read
     * from it.
     */
    @NonNull public final LoganCore cache;
    /** Input source specific usage hints for this control. */
    @NonNull public final HashMap<InputSource, String> usageHints = new HashMap<>();
    /** Input source specific automatic usage hints for this control. */
    @NonNull public final HashMap<InputSource, String> autoUsageHints = new HashMap<>();
    /**
     * Braille output for this control; updateBrailleObjects keeps it at exactly one object when
     * the label is non-empty and at none otherwise, and createBrailleObject registers this control
     * as each object's callback.
     */
    @NonNull public final ArrayList<BrailleObject> brailleObjects = new ArrayList<>();

    /**
     * Taken from cache.granularityMenu in the constructor before addUsageHints runs, because
     * addCustomActionsHint reads the menu's current node and category.
     */
    @NonNull public final GranularityMenuManager menuManager;
    /**
     * Fixed at construction from the first node. checkValid compares the current node's checksum
     * against it, so a node installed later with another hash or class name makes this control
     * report itself invalid.
     */
    public final long checkSum;

    /**
     * Set by setNodeInfo and refresh; cleared once updateBrailleObjects has run on a valid node.
     */
    public boolean brailleDirty = true;

    /**
     * Shared by all controls and incremented once per call that reaches the app's process (child,
     * parent, search, refresh, actions); getIpcCount exposes it and nothing here resets it.
     */
    public static int ipcCount;

    /**
     * Chosen by the caller, or by the two-argument constructor as Heading when isHeadingNode
     * matches and Unknown otherwise.
     */
    @NonNull public ControlRole primaryRole;

    // Whether the role of this control should be spoken.
    public boolean speakRole  = true;

    /**
     * Order matters here: checkSum must be set before getPackageName and isHtml run, since both go
     * through checkValid, and menuManager must be set before addUsageHints. The node is copied
     * with obtain, so the caller keeps ownership of the node it passed in and may recycle it.
     */
    public AccessibilityNodeInfoControl(@NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore cache,
                                        @NonNull ControlRole primaryRole) {
        this.cache = cache;
        this.service = cache.service;
        this.nodeInfo = AccessibilityNodeInfo.obtain(nodeInfo);
        this.checkSum = getCheckSum(this.nodeInfo);
        this.primaryRole = primaryRole;

        // Web content never caches children. Otherwise, when the SystemUtils device check is true,
        // only one named launcher package caches. On other devices every package caches except two
        // named ones, and a null package name also caches.
        boolean allowChildrenCaching = false;
        CharSequence packageName = getPackageName();
        boolean html = isHtml();
        if (!html) {

            // On Fire TV only the launcher caches its children.
            if (SystemUtils.isFireTV()) {
                allowChildrenCaching = (packageName != null && packageName.equals("com.amazon.tv.launcher"));
            } else {
                allowChildrenCaching = (packageName == null || (!getPackageName().equals("com.amazon.kindle") && !getPackageName().equals("com.amazon.krf.pluginpreviewer")));
            }
        }

        // Giving childNodes a list is what turns caching on; getChild and updateChildren test it
        // for null, and childrenDirty makes the first getChild fill it.
        if (allowChildrenCaching) {
            childNodes = new ArrayList<>();
            childrenDirty = true;
        }
        menuManager = cache.granularityMenu;

        // Hint order matters: action hints claim the Touch entry first, and addExtraUsageHints
        // only fills entries that are still absent.
        addActionUsageHints();
        addExtraUsageHints();
        addUsageHints();
    }

    public AccessibilityNodeInfoControl(@NonNull AccessibilityNodeInfo nodeInfo, @NonNull LoganCore cache) {
        this(nodeInfo, cache, isHeadingNode(nodeInfo) ? ControlRole.Heading : ControlRole.Unknown);
    }

    /**
     * Packs the node's hash into the high 32 bits and the class name's hash into the low 32 bits.
     * The low part is widened as unsigned so a negative class hash cannot set high bits, and the
     * shift drops the sign-extended upper bits of the node hash. Example: node hash 1 with class
     * hash -1 gives 0x00000001FFFFFFFF. A null node gives 0. The method is static synchronized, so
     * calls from all instances share one class lock.
     */
    public static synchronized long getCheckSum(@Nullable AccessibilityNodeInfo nodeInfo) {
            long hashCode = Objects.hashCode(nodeInfo);
            CharSequence className = nodeInfo != null ? nodeInfo.getClassName() : null;
            long a = hashCode << 32;
            long b = Integer.toUnsignedLong(Objects.hashCode(className));
            return a | b;
    }

    /** Gets the role of this node. */
    @Override
    @NonNull
    public ControlRole getPrimaryRole() {
        return primaryRole;
    }

    public static int getIpcCount() {
        return ipcCount;
    }

    /**
     * Uses the node's own heading flag first. Only when that is false does it look for the role
     * string "heading" in the node's extras; a null extras bundle yields false.
     */
    public static boolean isHeadingNode(@NonNull AccessibilityNodeInfo nodeInfo) {
        boolean isHeading = nodeInfo.isHeading();
        if (!isHeading) {
            Bundle bundle = nodeInfo.getExtras();
            isHeading = (bundle != null && TextUtils.equals("heading", bundle.getString("AccessibilityNodeInfo.chromeRole")));
        }
        return isHeading;
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#canOpenPopup() */
    public synchronized boolean canOpenPopup() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.canOpenPopup();

    }

    @Override
    public long checkSum() {
        return checkSum;
    }

    @Override
    public synchronized boolean checkValid() {
            // A null node means recycle ran. A checksum mismatch means setNodeInfo or refresh
            // installed a node whose hash or class name differs from the one this control was
            // built for.
            if (nodeInfo == null || getCheckSum(nodeInfo) != checkSum()) {
                return false;
            }
            return true;
    }

    @NonNull
    public final BrailleObject createBrailleObject() {
        // The new object is appended rather than replacing existing ones; updateBrailleObjects
        // clears the list first when it needs a single fresh object.
        BrailleObject brailleObj = new BrailleObject();
        brailleObj.setCallback(this);
        this.brailleObjects.add(brailleObj);
        return brailleObj;
    }

    public final void addCustomActionsHint() {
        // Only the control the granularity menu currently points at gets this hint, and only when
        // that menu has custom actions. The text differs when the current category is already
        // custom-action navigation.
        if (equals(menuManager.currentNode) && menuManager.customActionState.hasActions()) {
            boolean isCustomNavGran =
                    menuManager.getCurrentCategory() == NavigationCursor.NavigationUnit.CustomActions;
            autoUsageHints.put(InputSource.CustomActionsAvailable, isCustomNavGran ? service.getString(
                    R.string.navigate_custom_actions_hint)
                    : service.getString(R.string.custom_actions_available_hint));
        }
    }

    /**
     * For clickable nodes, stores a Touch auto hint made by formatting the click hint template
     * with the click description string, then adds the custom actions hint. Runs in the
     * constructor and again after each node update.
     */
    public void addUsageHints() {
        if (isClickable()) {
            String clickActionName = cache.service.getString(R.string.auto_usage_hint_click_action_description);
            String clickActionHint = cache.service.getString(R.string.touch_auto_usage_hint_click_action);
            autoUsageHints
                    .put(InputSource.Touch, String.format(clickActionHint, clickActionName));
        }

        addCustomActionsHint();
    }


    /** @see android.view.accessibility.AccessibilityNodeInfo#findAccessibilityNodeInfosByText(String) */
    @Nullable
    public AccessibilityControl[] findControlsByText(String text) {
        List<AccessibilityNodeInfo> nodeInfos;
        // The lock covers only the validity check and the search; results are converted through
        // the cache after it is released.
        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
                nodeInfos = nodeInfo.findAccessibilityNodeInfosByText(text);
                ipcCount++;
        }
        // toControls recycles each returned node after wrapping it.
        return toControls(nodeInfos);
    }
    @Override
    @Nullable
    public AccessibilityControl[] findControlsByViewId(String id) {
        List<AccessibilityNodeInfo> nodeInfos;
        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
                nodeInfos = nodeInfo.findAccessibilityNodeInfosByViewId(id);
                ipcCount++;
        }
        return toControls(nodeInfos);
    }


    /** @see android.view.accessibility.AccessibilityNodeInfo#findFocus(int) */
    @Override
    @Nullable
    public AccessibilityNodeInfoControl findFocus(int searchDirection) {
        AccessibilityNodeInfo returnNodeInfo;
        synchronized(this) {
            if (!checkValid()) {
                return null;
            }
            // The returned node is a separate instance held only here, so it is recycled once the
            // cache has produced a control for it.
            returnNodeInfo = nodeInfo.findFocus(searchDirection);
            ipcCount++;
        }
        AccessibilityNodeInfoControl returnNode = null;
        if (returnNodeInfo != null) {
            // The cast assumes the cache hands back an AccessibilityNodeInfoControl for this node.
            returnNode = (AccessibilityNodeInfoControl) this.cache.getControl(returnNodeInfo, true);
            returnNodeInfo.recycle();
        }
        return returnNode;
    }


    public ControlRole[] getSecondaryRoles() {
        return null;
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#focusSearch(int) */
    @Nullable
    public AccessibilityControl focusSearch(int direction) {
        AccessibilityNodeInfo returnNodeInfo;
        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
                returnNodeInfo = nodeInfo.focusSearch(direction);
                ipcCount++;
        }
        AccessibilityNodeInfoControl resultNode = null;
        if (returnNodeInfo != null) {
            resultNode = (AccessibilityNodeInfoControl) this.cache.getControl(returnNodeInfo, true);
            returnNodeInfo.recycle();
        }
        return resultNode;
    }

    @NonNull
    public final AccessibilityControl[] toControls(@NonNull List<AccessibilityNodeInfo> nodeInfos) {
        final int size = nodeInfos.size();
        AccessibilityControl[] result = new AccessibilityControl[size];
        for (int i = 0; i < size; i++) {
            AccessibilityNodeInfo node = nodeInfos.get(i);
            if (node != null) {
                result[i] = (cache.getControl(node, true));
                node.recycle();
            }
        }
        return result;
    }

    @Override
    @Nullable
    public synchronized List<AccessibilityNodeInfo.AccessibilityAction> getActionList() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getActionList();
    }

    @Override
    public synchronized int getActions() {
            if (!checkValid()) {
                return 0;
            }
            return nodeInfo.getActions();
    }

    @NonNull
    @Override
    public HashMap<InputSource, String> getAutoUsageHints() {
        return autoUsageHints;
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#getBoundsInParent(Rect) */
    @Override
    public synchronized void getBoundsInParent(Rect outBounds) {
            if (!checkValid()) {
                return;
            }
            nodeInfo.getBoundsInParent(outBounds);
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#getBoundsInScreen(Rect) */
    @Override
    public synchronized void getBoundsInScreen(Rect bounds) {
            if (!checkValid()) {
                return;
            }
            nodeInfo.getBoundsInScreen(bounds);
    }

    @Override
    @NonNull
    /** Gets the Braille Objects of this control.*/
    public BrailleObject[] getBrailleObjects() {
        // The braille objects are rebuilt lazily once setNodeInfo or refresh has marked them dirty.
        if (brailleDirty) {
            updateBrailleObjects();
        }
        // Returns a new array, so callers cannot change the list; the objects in it are shared.
        return (BrailleObject[]) this.brailleObjects.toArray(new BrailleObject[this.brailleObjects.size()]);
    }

    /**
     * Null when caching is off. Otherwise holds child nodes owned by this control, in the order
     * updateChildren leaves them, with null children left out.
     */
    @Nullable
    public ArrayList<AccessibilityNodeInfo> childNodes;
    /**
     * Set by the constructor, refresh and setNodeInfo, and cleared by updateChildren.
     */
    public boolean childrenDirty;

    /** @see android.view.accessibility.AccessibilityNodeInfo#getChild(int) */
    @Override
    @Nullable
    public AccessibilityControl getChild(int index) {
        AccessibilityNodeInfo node;
        AccessibilityControl result = null;
        synchronized (this) {

            if (!checkValid()) {
                return null;
            }

            // With caching on, index refers to the cached list, which is sorted by
            // cache.boundsComparator when the node has no collection info, not to the provider's
            // order.
            if (childNodes != null && childrenDirty) {
                updateChildren();
            }

            // The index is checked against the live child count first. The cache skips null
            // children and can be shorter, so a second check follows. Example: 3 children with one
            // null give a cached size of 2, so index 2 passes the first check and fails the
            // second.
            if (index < 0 || index >= nodeInfo.getChildCount()) {
                return null;
            }

            if (childNodes != null && index >= childNodes.size()) {
                return null;
            }

            if (childNodes != null) {
                // A copy is taken because the cached entry stays owned by childNodes while the
                // copy is recycled below.
                node = AccessibilityNodeInfo.obtain(childNodes.get(index));
            } else {
                node = nodeInfo.getChild(index);
            }
        }

        if (node != null) {
            result = cache.getControl(node, true);
            node.recycle();
        }

        if (result != null) {
            // Records the index on the child so its getIndexInParent need not scan this parent.
            result.setIndexInParent(index);
        }

        return result;
    }


    @Override
    public synchronized int getChildCount() {
            if (!checkValid()) {
                return 0;
            }
            // Counts children from the live node, which can exceed the cached list's size.
            return nodeInfo.getChildCount();
    }

    @Override
    @Nullable
    public NodeControlFactory getChildFactory(@NonNull AccessibilityNodeInfo nodeInfo) {
        return null;
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#getClassName() */
    @Override
    @Nullable
    public synchronized CharSequence getClassName() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getClassName();
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#getCollectionInfo() */
    @Override
    @Nullable
    public synchronized AccessibilityNodeInfo.CollectionInfo getCollectionInfo() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getCollectionInfo();
    }

    /** Called with the new CollectionInfo when it changed on refresh. Returns it unchanged by default. */
    @Nullable
    public AccessibilityNodeInfo.CollectionInfo filterCollectionInfo(@Nullable AccessibilityNodeInfo.CollectionInfo info) {
        return info;
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#getCollectionItemInfo() */
    @Override
    @Nullable
    public synchronized AccessibilityNodeInfo.CollectionItemInfo getCollectionItemInfo() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getCollectionItemInfo();
    }

    /** Called with the new CollectionItemInfo when it changed on refresh. Returns it unchanged by default. */
    @Nullable
    public AccessibilityNodeInfo.CollectionItemInfo filterCollectionItemInfo(@Nullable AccessibilityNodeInfo.CollectionItemInfo info) {
        return info;
    }

    @Override
    @Nullable
    public synchronized  CharSequence getContentDescription() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getContentDescription();
    }

    /**
     * Empty until addActionUsageHints sees an expand or collapse action. It then holds the
     * collapsed state string when expand is offered and the expanded one when collapse is offered.
     * notifyControlRefreshed resets it to empty when neither is offered any more.
     */
    public String expandedState = "";
    @Override
    public synchronized String getExpanded() {
            if (!checkValid()) {
                return "";
            }
            return expandedState;
    }

    @Override
    @Nullable
    public synchronized Bundle getExtras() {
            if (!checkValid()) {
                return null;
            }
            // A new Bundle holding the same mappings is returned, so callers adding or removing
            // keys do not touch the node's own extras.
            Bundle result = nodeInfo.getExtras();
            if (result != null) {
                result = new Bundle(result);
            }
            return result;
    }

    /**
     * Filled by getIndexInParent or setIndexInParent; notifyControlRefreshed clears
     * indexInParentCached so the next call recomputes.
     */
    @GuardedBy("this")
    public int indexInParent;
    @GuardedBy("this")
    public boolean indexInParentCached;

    @Override
    public synchronized int getIndexInParent() {
        if (this.indexInParentCached) {
            return this.indexInParent;
        }

        // The flag is set before searching, so a failed search caches -1 as well, and later calls
        // skip the scan until a node update clears the flag.
        this.indexInParentCached = true;
        this.indexInParent = -1;
        AccessibilityControl parent = getParent();
        if (parent == null) {
            return this.indexInParent;
        }

        // Compares by identity, so a match needs parent.getChild to return this exact instance;
        // otherwise the result stays -1. Each getChild call in the loop also records its index on
        // the child it returns.
        synchronized (parent) {
            int childCount = parent.getChildCount();

            AccessibilityControl control;
            for (int i = 0; i < childCount; ++i) {
                control = parent.getChild(i);
                if (this == control) {
                    this.indexInParent = i;
                    break;
                }

            }
        }

        return this.indexInParent;
    }

    public synchronized int getInputType() {
            if (!checkValid()) {
                return 0;
            }
            return nodeInfo.getInputType();
    }

    @Override
    @Nullable
    public AccessibilityControl getLabelFor() {
        AccessibilityNodeInfo nodeInfo;
        AccessibilityControl result;
        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
            nodeInfo = this.nodeInfo.getLabelFor();
            ipcCount++;
            // A node that labels itself counts as having no label target. Equal checksums detect
            // this, and the fetched node is recycled before returning null.
            if (nodeInfo != null && getCheckSum(nodeInfo) == getCheckSum(this.nodeInfo)) {
                nodeInfo.recycle();
                return null;
            }
        }
        result = null;
        if (nodeInfo != null) {
            result = cache.getControl(nodeInfo, true);
            nodeInfo.recycle();
        }
        return result;
    }


    @Override
    @Nullable
    public AccessibilityControl getLabeledBy() {

        AccessibilityNodeInfo nodeInfo;
        AccessibilityControl result;
        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
            nodeInfo = this.nodeInfo.getLabeledBy();
            ipcCount++;
            // As in getLabelFor, a node labelled by itself yields null, and the fetched node is
            // recycled first.
            if (nodeInfo != null && getCheckSum(nodeInfo) == getCheckSum(this.nodeInfo)) {
                nodeInfo.recycle();
                return null;
            }
        }
        result = null;
        if (nodeInfo != null) {
            result = cache.getControl(nodeInfo, true);
            nodeInfo.recycle();
        }
        return result;
    }

    @Override
    public synchronized int getLiveRegion() {
            if (!checkValid()) {
                return 0;
            }
            return nodeInfo.getLiveRegion();
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#getMovementGranularities() */
    public synchronized int getMovementGranularities() {
            if (!checkValid()) {
                return 0;
            }
            return nodeInfo.getMovementGranularities();
    }

    @Nullable
    public synchronized AccessibilityNodeInfo getNodeInfo() {
        return nodeInfo;
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#getPackageName() */
    @Override
    @Nullable
    public synchronized CharSequence getPackageName() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getPackageName();
    }

    @Override
    @Nullable
    public AccessibilityControl getParent() {
        AccessibilityNodeInfo nodeInfo;
        AccessibilityControl result;
        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
            // The parent node is fetched under the lock but wrapped by the cache after release,
            // then recycled.
            nodeInfo = this.nodeInfo.getParent();
            ipcCount++;
        }
        result = null;
        if (nodeInfo != null) {
            result = cache.getControl(nodeInfo, true);
            nodeInfo.recycle();
        }
        return result;
    }

    @Override
    @Nullable
    public synchronized AccessibilityNodeInfo.RangeInfo getRangeInfo() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getRangeInfo();
    }


    @Override
    @Nullable
    @RequiresApi
    public synchronized CharSequence getStateDescription() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getStateDescription();
    }
    @Override
    @Nullable
    public synchronized  CharSequence getText() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getText();
    }


    @Override
    public synchronized  int getTextSelectionEnd() {
            if (!checkValid()) {
                return -1;
            }
            return nodeInfo.getTextSelectionEnd();

    }

    @Override
    public synchronized int getTextSelectionStart() {
            if (!checkValid()) {
                return  -1;
            }
            return nodeInfo.getTextSelectionStart();
    }


    @Override
    @Nullable
    public AccessibilityControl getTraversalAfter() {

        AccessibilityNodeInfo traversalTarget;
        AccessibilityControl returnNode;

        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
            // Traversal targets are fetched under the lock, wrapped through the cache afterwards
            // and recycled; no target gives null.
            traversalTarget = nodeInfo.getTraversalAfter();
            ipcCount++;
        }

        if (traversalTarget != null) {
            returnNode = cache.getControl(traversalTarget, true);
            traversalTarget.recycle();
            return returnNode;
        }
        return null;
    }

    @Override
    @Nullable
    public AccessibilityControl getTraversalBefore() {
        AccessibilityNodeInfo traversalTarget;
        AccessibilityControl returnNode;

        synchronized (this) {
            if (!checkValid()) {
                return null;
            }
            traversalTarget = nodeInfo.getTraversalBefore();
            ipcCount++;
        }

        if (traversalTarget != null) {
            returnNode = cache.getControl(traversalTarget, true);
            traversalTarget.recycle();
            return returnNode;
        }
        return null;
    }

    @NonNull
    @Override
    public HashMap<InputSource, String> getUsageHints() {
        return usageHints;
    }

    @Override
    @Nullable
    public synchronized String getViewIdResourceName() {
            if (!checkValid()) {
                return null;
            }
            return nodeInfo.getViewIdResourceName();
    }

    @Override
    @Nullable
    public synchronized AccessibilityWindowInfo getWindow() {
            if (!checkValid()) {
                return null;
            }
            // Counted as a cross-process call; the window info is handed to the caller as is.
            ipcCount++;
            return nodeInfo.getWindow();
    }

    @Override
    public synchronized int getWindowId() {
            // -1 marks an invalid control.
            if (!checkValid()) {
                return -1;
            }
            return nodeInfo.getWindowId();
    }

    @Override
    public synchronized boolean isAccessibilityFocused() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isAccessibilityFocused();
    }

    @Override
    public synchronized boolean isCheckable() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isCheckable();
    }

    @Override
    public synchronized boolean isChecked() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isChecked();
    }

    @Override
    public synchronized boolean isClickable() {
            if (!checkValid()) {
                return false;
            }

            // Either the flag or an ACTION_CLICK bit in the action mask is enough. Example: a node
            // whose clickable flag is false but whose actions include ACTION_CLICK counts as
            // clickable.
            boolean result = nodeInfo.isClickable() || ((getActions() & (AccessibilityNodeInfo.ACTION_CLICK)) != 0);

            return result;
    }

    public synchronized boolean isContentInvalid() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isContentInvalid();
    }

    public synchronized boolean isDismissable() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isDismissable();
    }

    @Override
    public synchronized boolean isEditable() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isEditable();
    }

    @Override
    public synchronized boolean isEnabled() {
            if (!checkValid()) {
                return false;
            }

            // Nodes that are not clickable, long-clickable or focusable are reported enabled
            // whatever their flag; only interactive nodes report the node's real enabled state.
            // Example: a disabled plain text label still returns true.
            boolean result = (isClickable() || isLongClickable() || isFocusable()) ? nodeInfo.isEnabled() : true;

            return result;
    }

    @Override
    public synchronized boolean isFocusable() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isFocusable();
    }

    @Override
    public synchronized boolean isFocused() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isFocused();
    }

    /** @see android.view.accessibility.AccessibilityNodeInfo#isHeading() */
    @Override
    public synchronized boolean isHeading() {
        // The validity check runs first, so isHeadingNode never receives a null node.
        return checkValid() && isHeadingNode(nodeInfo);
    }

    /**
     * An invalid control is never HTML because getActions then returns 0. In the constructor that
     * lets the caching choice fall through to the package-name checks.
     */
    @Override
    public boolean isHtml() {
        // HTML element navigation actions indicate web content.
        boolean hasBrowserActions = (getActions() &
                (AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT
                        | AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT)) != 0;

        return hasBrowserActions;
    }

    /** Whether this control is a list or lies inside one, other than the root control. */
    @Override
    public boolean isInList() {
        // The control counts itself when it is a ListControl2, and otherwise uses the nearest
        // matching ancestor found by ControlTraversal. The result is false when that list is the
        // active root control or when none is found.
        AccessibilityControl root = this.cache.getActiveRootControl();
        ListControl2 parent = (ListControl2) (this instanceof ListControl2
                ? this
                : ControlTraversal.getParentMatching(this, new ClassPredicate(ListControl2.class, 1)));
        return parent != root && parent != null;
    }

    @Override
    public boolean isInTable() {
        return ControlTraversal.findTableCell(this) != null;
    }

    @Override
    public boolean isInstanceOfClass(@NonNull Class<?> clazz) {
        // Resolves the node's class name to a Class and tests it against clazz.
        // cache.processedNodes remembers names that failed to load, so they return false without
        // another lookup, and cache.windowControlMap maps names to loaded classes. Example:
        // "android.widget.Button" loads, is stored, and then matches a clazz of TextView, since
        // Button extends it. A null class name returns false.
        String fqClassName = null;
        CharSequence subject = getClassName();
        if (subject != null) {
            fqClassName = getClassName().toString();
        }
        Class<?> classValue = null;
        if (fqClassName != null) {

            synchronized (cache.processedNodes) {
                if (cache.processedNodes.contains(fqClassName)) {
                    return false;
                }
            }

            synchronized (cache.windowControlMap) {
                classValue = (Class<?>) cache.windowControlMap.get(fqClassName);
            }

            try {
                if (classValue == null) {
                    // Class.forName resolves only classes visible to this process's class loader.
                    // App view classes that are absent here throw and are recorded in
                    // processedNodes.
                    classValue = Class.forName(fqClassName);
                    synchronized (cache.windowControlMap) {
                        cache.windowControlMap.put(fqClassName, classValue);
                    }
                }
            } catch (ClassNotFoundException e) {
                synchronized (cache.processedNodes) {
                    cache.processedNodes.add(fqClassName);
                }
                return false;
            }
        }

        return classValue != null && clazz.isAssignableFrom(classValue);
    }

    @Override
    public synchronized boolean isLongClickable() {
            if (!checkValid()) {
                return false;
            }
            // As in isClickable, the flag or an ACTION_LONG_CLICK bit in the action mask is
            // enough.
            boolean result = nodeInfo.isLongClickable() || ((getActions() & (AccessibilityNodeInfo.ACTION_LONG_CLICK)) != 0);
            return result;

    }

    public synchronized boolean isMultiLine() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isMultiLine();
    }

    @Override
    public synchronized boolean isOnlyNodeInWindow() {
        if (!checkValid()) {
            return false;
        }
        // Only the parent's presence matters, so it is recycled at once.
        AccessibilityNodeInfo parent = nodeInfo.getParent();
        if (parent != null) {
            parent.recycle();
            return false;
        }
        // True only for a root node that also has no children.
        return nodeInfo.getChildCount() == 0;
    }

    public synchronized boolean isPassword() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isPassword();
    }

    @Override
    public boolean isSpeakable() {
        return true;
    }

    @Override
    public synchronized boolean isScrollable() {
            if (!checkValid()) {
                return false;
            }
            int actions = getActions();
            // A node whose class name is exactly the ViewPager name is never scrollable, whatever
            // its flag or actions say. Otherwise either the flag or a scroll-forward or
            // scroll-backward action bit makes it scrollable.
            boolean isBuggyViewPager = getClassName() != null && getClassName().equals(ViewPager.class.getName());
            return !isBuggyViewPager && (nodeInfo.isScrollable()
                    || (actions & (AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    | AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) != 0);
    }

    @Override
    public synchronized boolean isSelected() {
            if (!checkValid()) {
                return false;
            }
            // Selection counts from either the node's own flag or its collection item info.
            AccessibilityNodeInfo.CollectionItemInfo collectionNode = nodeInfo.getCollectionItemInfo();
            return nodeInfo.isSelected()
                    || (collectionNode != null && collectionNode.isSelected());
    }

    @Override
    public synchronized boolean isVisibleToUser() {
            if (!checkValid()) {
                return false;
            }
            return nodeInfo.isVisibleToUser();
    }

    public void processViewSelectedEvent(AccessibilityEvent event) {
    }


    @Override
    public void onFocusChange(@Nullable AccessibilityControl oldNode,
                           @Nullable AccessibilityControl newNode) {
    }

    @Override
    public synchronized boolean onBrailleCursorButtonLongPressed(BrailleObject object, int buttonNumber) {
        if (!checkValid()) {
            return false;
        }
        BrailleObject.Callback parent;
        // A long press on a long-clickable node performs action 32 on it. Otherwise the press goes
        // to the parent control, so it climbs until a long-clickable ancestor handles it or there
        // is no parent.
        if (this.isLongClickable()) {
            return this.performAction(32);
        } else {
            parent = (BrailleObject.Callback)this.getParent();
            if (parent != null) {
                return parent.onBrailleCursorButtonLongPressed(object, buttonNumber);
            } else {
                return false;
            }
        }
    }

    @Override
    public synchronized boolean onBrailleCursorButtonPressed(BrailleObject object, int buttonNumber) {
        if (!checkValid()) {
            return false;
        }
        BrailleObject.Callback parent;
        // A press on a clickable node clicks it. Otherwise the press climbs the parent chain in
        // the same way; the cast assumes each parent control implements BrailleObject.Callback.
        if (this.isClickable()) {
            return this.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        } else {
            parent = (BrailleObject.Callback)this.getParent();
            if (parent != null) {
                return parent.onBrailleCursorButtonPressed(object, buttonNumber);
            } else {
                return false;
            }
        }
    }


    /**
     * Builds the Touch usage hint from the node's expand, collapse and labelled click actions, and
     * sets expandedState along the way. A null action list, as on an invalid node, leaves
     * everything unchanged.
     */
    public final void addActionUsageHints() {
        List<AccessibilityNodeInfo.AccessibilityAction> actionList = getActionList();
        if (actionList == null) {
            return;
        }

        StringBuilder hints = new StringBuilder();
        String hint;

        for (AccessibilityNodeInfo.AccessibilityAction action : actionList) {
            if (action == null) {
                continue;
            }
            hint = null;
            CharSequence actionLabel = action.getLabel();

            // The same template is used for every action, with the action's text as its argument.
            String actionHintMessage = service.getString(R.string.touch_auto_usage_hint_click_action);
            int actionId  = action.getId();


            switch (actionId) {
                // Offering expand means the node is collapsed, so the stored state is the opposite
                // of the action. If both actions are offered, whichever comes later in the list
                // sets expandedState.
                case AccessibilityNodeInfo.ACTION_EXPAND:
                    this.expandedState = service.getString(R.string.collapsed_state);
                    hint = String.format(actionHintMessage, service.getString(R.string.expand_action));
                    break;
                case AccessibilityNodeInfo.ACTION_COLLAPSE:
                    this.expandedState = service.getString(R.string.expanded_state);
                    hint = String.format(actionHintMessage, service.getString(R.string.collapse_action));
                    break;
                case  AccessibilityNodeInfo.ACTION_CLICK:
                    // An unlabelled click adds nothing here; addUsageHints covers clickable nodes
                    // in autoUsageHints.
                    if (actionLabel == null) {
                        break;
                    }

                    hint = String.format(actionHintMessage, actionLabel);
                    break;
                default:
                    break;
            }

            if (hint != null) {
                // Hints are joined with no separator between them.
                hints.append(hint);
            }
        }

        // Only a non-empty result is stored, so a node with no matching actions leaves the Touch
        // entry free for addExtraUsageHints.
        if (!TextUtils.isEmpty(hints)) {
            this.usageHints.put(InputSource.Touch, hints.toString());
        }
    }

    public final void addExtraUsageHints() {
        InputSource source;
        HashMap<InputSource, String> map;
        String hint;

        // Each of the four extras fills its own input source only when that source has no hint
        // yet, and a null extra is skipped.
        hint = this.getExtraString("com.amazon.accessibility.usageHint.touch");
        source = InputSource.Touch;
        map = this.usageHints;
        if (!map.containsKey(source) && hint != null) {
            map.put(source, hint);
        }

        hint = this.getExtraString("com.amazon.accessibility.usageHint.keyboard");
        source = InputSource.Keyboard;
        map = this.usageHints;
        if (!map.containsKey(source) && hint != null) {
            map.put(source, hint);
        }

        hint = this.getExtraString("com.amazon.accessibility.usageHint.remote");
        source = InputSource.Remote;
        map = this.usageHints;
        if (!map.containsKey(source) && hint != null) {
            map.put(source, hint);
        }

        hint = this.getExtraString("AccessibilityNodeInfo.hint");
        source = InputSource.General;
        map = this.usageHints;
        if (!map.containsKey(source) && hint != null) {
            map.put(source, hint);
        }

        // The tooltip is the fallback for General and is used only when the general hint extra
        // supplied nothing. nodeInfo is read here without a validity check.
        CharSequence tooltip = this.nodeInfo.getTooltipText();
        if (!map.containsKey(source) && tooltip != null) {
            map.put(source, tooltip.toString());
        }

    }

    public synchronized void updateBrailleObjects() {
        if (!checkValid()) {
            return;
        }
        // An empty or null label leaves the list empty.
        CharSequence label = getLabel();
        if (!TextUtils.isEmpty(label)) {
            BrailleObject brailleObj;

            // A single existing object is reused and only its text changes. Any other count is
            // rebuilt: 3 objects are cleared and replaced by one new object, and 0 objects become
            // 1.
            if (this.brailleObjects.size() != 1) {
                this.brailleObjects.clear();
                brailleObj = this.createBrailleObject();
            } else {
                brailleObj = (BrailleObject)this.brailleObjects.get(0);
            }

            brailleObj.setText(label.toString());
        } else {
            // An empty label leaves no objects, as on a new control.
            this.brailleObjects.clear();
        }
        // When the node is invalid the method returns before this line, so brailleDirty stays true
        // and the next getBrailleObjects tries again.
        this.brailleDirty = false;
    }

    /**
     * Requires childNodes to be non-null; getChild calls it only when caching is on.
     */
    public final synchronized void updateChildren() {
        if (nodeInfo == null) {
            return;
        }
        NodeBoundsComparator stopwatch = cache.boundsComparator;
        // The old entries are owned by this control, so they are recycled before the list is
        // refilled.
        for (AccessibilityNodeInfo childNode : childNodes) {
            childNode.recycle();
        }
        childNodes.clear();
        int children = nodeInfo.getChildCount();

        for (int i = 0; i < children; i++) {
            // Each child costs one cross-process call, and null children are skipped, so the list
            // can end up shorter than the child count.
            AccessibilityNodeInfo child = nodeInfo.getChild(i);
            ipcCount++;
            if (child != null) {
                childNodes.add(child);
            }
        }
        // Nodes with collection info keep the provider's order. Others are sorted with the
        // comparator all controls share, under that comparator's lock.
        if (getCollectionInfo() == null && stopwatch != null) {
            synchronized (stopwatch) {
                Collections.sort(childNodes, stopwatch);
            }
        }
        childrenDirty = false;
    }

    @Override
    public synchronized boolean performAction(int action) {
        if (!checkValid()) {
            return false;
        }
        ipcCount++;
        // Counted as a cross-process call; returns the node's own result.
        return nodeInfo.performAction(action);
    }

    @Override
    public synchronized boolean performAction(int action, Bundle arguments) {
        if (!checkValid()) {
            return false;
        }
        ipcCount++;
        return nodeInfo.performAction(action, arguments);
    }

    public synchronized boolean processBrailleKeys(int gesture) {
        if (!checkValid()) {
            return false;
        }
        boolean result = false;
        // Gesture 262 requests a backward scroll and 304 a forward scroll, only on scrollable
        // nodes. The method returns true whenever a scroll was requested, regardless of what
        // performAction returned; any other gesture returns false.
        switch (gesture) {
            case 262:
                if (nodeInfo.isScrollable()) {
                    nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
                    ipcCount += 1;
                    result = true;
                }
                break;
            case 304:
                if (nodeInfo.isScrollable()) {
                    nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
                    ipcCount += 1;
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }


    @Override
    public void recycle() {
        List<AccessibilityNodeInfo> localChildNodes;
        // The node and the child list are detached under the lock, so other threads then see null
        // and checkValid fails. The child nodes are recycled after the lock is released. From then
        // on the validity-checked accessors return their defaults and refresh returns false.
        synchronized (this) {
                toString();
                AccessibilityNodeInfo localNodeInfo = this.nodeInfo;
                if (localNodeInfo != null) {
                    localNodeInfo.recycle();
                    this.nodeInfo = null;
                }
                localChildNodes = this.childNodes;
                this.childNodes = null;
        }
            if (localChildNodes != null) {
                for (final AccessibilityNodeInfo childNode : localChildNodes) {
                    childNode.recycle();
                }
                localChildNodes.clear();
            }
    }

    @Override
    /** Updates the contents of this node from the client.  Returns false if the underlying
     * accessibility node has gone stale and we couldn't get new data.*/
    public boolean refresh() {
            AccessibilityNodeInfo oldInfo;
            AccessibilityNodeInfo newInfo;
        synchronized (this) {
            if (nodeInfo == null) {
                return false;
            }
            // Two copies are taken: oldInfo keeps the state before refresh for the change diff,
            // and newInfo is refreshed outside the lock because refreshing is a cross-process
            // call.
            oldInfo = AccessibilityNodeInfo.obtain(nodeInfo);
            newInfo = AccessibilityNodeInfo.obtain(nodeInfo);
        }
            boolean success = newInfo.refresh();
            ipcCount++;
            if (success) {
                synchronized (this) {
                    // If recycle ran during the refresh, the control stays cleared and reports
                    // failure instead of taking up the new data.
                    if (nodeInfo != null) {
                        nodeInfo.recycle();
                        nodeInfo = AccessibilityNodeInfo.obtain(newInfo);
                        // The field is swapped before notifying, so the diff reads old values from
                        // the copy and new ones from the field. The notify call runs while this
                        // lock is held, and its own synchronized block re-enters the same lock.
                        notifyControlRefreshed(oldInfo);
                        childrenDirty = true;
                        brailleDirty = true;
                    } else {
                        success = false;
                    }
                }
            }
            // Both copies are recycled on success and on failure.
            oldInfo.recycle();
            newInfo.recycle();
            return success;
    }


    @Override
    public void setIndexInParent(int index) {
        // Called by a parent's getChild with the index it used, which marks the cached value as
        // current.
        this.indexInParentCached = true;
        this.indexInParent = index;
    }


    /**
     * Compares old and new node values, rebuilds usage hints from the new node and posts change
     * callbacks to the cache with numeric codes. oldInfo may be null, for example on setNodeInfo
     * after recycle; then every old value stays at its default, such as null text, false flags and
     * an empty action list.
     */
    public void notifyControlRefreshed(@Nullable AccessibilityNodeInfo oldInfo) {
        toString();
        Rect oldBounds = new Rect();
        Rect newBounds = new Rect();
        boolean oldVisible = false;
        boolean newVisible = false;
        boolean oldIsChecked = false;
        boolean newIsChecked = false;
        boolean oldIsSelected = false;
        boolean newIsSelected = false;

        CharSequence oldText = null;
        CharSequence oldContentDescription = null;
        AccessibilityNodeInfo.RangeInfo oldRangeInfo = null;
        AccessibilityNodeInfo.RangeInfo newRangeInfo = null;
        CharSequence newText = null;
        CharSequence newContentDescription = null;
        List<AccessibilityNodeInfo.AccessibilityAction> oldActions = Collections.emptyList();
        List<AccessibilityNodeInfo.AccessibilityAction> newActions = Collections.emptyList();

        // The node may have moved, so the index is recomputed on the next getIndexInParent.
        indexInParentCached = false;

        AccessibilityNodeInfo.CollectionInfo oldCollectionInfo = null;
        AccessibilityNodeInfo.CollectionItemInfo oldCollectionItemInfo = null;
        if (oldInfo != null) {
            oldText = oldInfo.getText();
            oldContentDescription = oldInfo.getContentDescription();
            oldInfo.getBoundsInScreen(oldBounds);
            oldInfo.isFocused();
            oldVisible = oldInfo.isVisibleToUser();
            oldIsChecked = oldInfo.isChecked();
            oldCollectionInfo = oldInfo.getCollectionInfo();
            oldCollectionItemInfo = oldInfo.getCollectionItemInfo();
            oldIsSelected = oldInfo.isSelected() ||
                    (oldCollectionItemInfo != null && oldCollectionItemInfo.isSelected());
            oldInfo.getTextSelectionStart();
            oldInfo.getTextSelectionEnd();
            oldRangeInfo = oldInfo.getRangeInfo();
            oldActions = oldInfo.getActionList();
        }

        AccessibilityNodeInfo.CollectionInfo newCollectionInfo = null;
        AccessibilityNodeInfo.CollectionItemInfo newCollectionItemInfo = null;
        synchronized (this) {

            if (nodeInfo != null) {

                newText = nodeInfo.getText();
                newContentDescription = nodeInfo.getContentDescription();
                nodeInfo.getBoundsInScreen(newBounds);
                nodeInfo.isFocused();
                newVisible = nodeInfo.isVisibleToUser();
                newIsChecked = nodeInfo.isChecked();
                newCollectionInfo = nodeInfo.getCollectionInfo();
                newCollectionItemInfo = nodeInfo.getCollectionItemInfo();
                newIsSelected = nodeInfo.isSelected() ||
                        (newCollectionItemInfo != null && newCollectionItemInfo.isSelected());
                nodeInfo.getTextSelectionStart();
                nodeInfo.getTextSelectionEnd();
                newRangeInfo = nodeInfo.getRangeInfo();
                newActions = nodeInfo.getActionList();

                // usageHints is cleared so hints from the previous node do not survive.
                // autoUsageHints is not cleared, so its entries are only overwritten key by key.
                usageHints.clear();
                addActionUsageHints();
                addExtraUsageHints();
                addUsageHints();
            }
        }

        // At most one of these two callbacks is posted: a content description change wins, and a
        // text change is reported only when the description is unchanged. Each passes the old
        // value. Example: if both changed, only callback 5 is posted.
        if (!Objects.equals(oldContentDescription, newContentDescription)) {
            this.cache.postCallback(5, this, oldContentDescription);
        } else if (!Objects.equals(oldText, newText)) {
            this.cache.postCallback(4, this, oldText);
        }

        oldBounds.equals(newBounds);

        // A visibility change posts the new visibility, not the old one.
        if (oldVisible != newVisible) {
            this.cache.postCallback(3, this, newVisible);
        }

        boolean noPrimaryAttributesChanged = true;

        // Compares whether ACTION_EXPAND and ACTION_COLLAPSE are offered before and after. A
        // change in either counts as a primary change; addActionUsageHints has already set
        // expandedState from the new actions, and it is cleared only when neither is offered now.
        boolean oldOffersExpand = oldActions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
        boolean newOffersExpand = newActions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
        boolean oldOffersCollapse = oldActions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);
        boolean newOffersCollapse = newActions.contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE);

        // Example: actions go from [EXPAND] to [COLLAPSE]. oldOffersExpand is true and
        // newOffersExpand is false, so this counts as a primary change. expandedState is already
        // the expanded string from addActionUsageHints and is kept, because collapse is still
        // offered.
        if (oldOffersExpand != newOffersExpand || oldOffersCollapse != newOffersCollapse)  {
            noPrimaryAttributesChanged = false;
            if (!newOffersExpand && !newOffersCollapse) {
                expandedState = "";
            }
        }

        // Presence, row count, column count or hierarchical flag changing counts as a collection
        // change; this alone does not mark a primary change.
        boolean collectionRangeChanged = (oldCollectionInfo == null && newCollectionInfo != null) ||
                (oldCollectionInfo != null && newCollectionInfo == null) ||
                (oldCollectionInfo != null && newCollectionInfo != null) &&
                        (oldCollectionInfo.getRowCount() != newCollectionInfo.getRowCount() ||
                                oldCollectionInfo.getColumnCount() != newCollectionInfo.getColumnCount() ||
                                oldCollectionInfo.isHierarchical() != newCollectionInfo.isHierarchical());

        if (collectionRangeChanged) {
            // Hands the new info to the hook; the default returns it unchanged.
            this.filterCollectionInfo(newCollectionInfo);
        }

        // For items, presence, row or column index, span or heading flag changing counts as a
        // change.
        boolean collectionItemRangeChanged = (oldCollectionItemInfo == null && newCollectionItemInfo != null) ||
                (oldCollectionItemInfo != null && newCollectionItemInfo == null) ||
                (oldCollectionItemInfo != null && newCollectionItemInfo != null) &&
                        (oldCollectionItemInfo.getRowIndex() != newCollectionItemInfo.getRowIndex() ||
                                oldCollectionItemInfo.getRowSpan() != newCollectionItemInfo.getRowSpan() ||
                                oldCollectionItemInfo.getColumnIndex() != newCollectionItemInfo.getColumnIndex() ||
                                oldCollectionItemInfo.getColumnSpan() != newCollectionItemInfo.getColumnSpan() ||
                                oldCollectionItemInfo.isHeading() != newCollectionItemInfo.isHeading());

        if (collectionItemRangeChanged) {
            this.filterCollectionItemInfo(newCollectionItemInfo);
        }

        // A change in presence, min, current or max of the range info counts as a primary change.
        boolean rangeInfoChanged = (oldRangeInfo == null && newRangeInfo != null) || (
                (oldRangeInfo != null && newRangeInfo == null)
                        || ((oldRangeInfo != null && newRangeInfo != null)
                        && (oldRangeInfo.getMin() != newRangeInfo.getMin()
                        || oldRangeInfo.getCurrent() != newRangeInfo.getCurrent()
                        || oldRangeInfo.getMax() != newRangeInfo.getMax())));

        if (rangeInfoChanged) {
            noPrimaryAttributesChanged = false;
        }

        // Checked and selected callbacks carry the old value and are suppressed when a primary
        // change occurred; in that case callback 9 is posted once instead.
        if ((noPrimaryAttributesChanged) && (oldIsChecked != newIsChecked)) {
            this.cache.postCallback(6, this, oldIsChecked);
        }

        if ((noPrimaryAttributesChanged) && (oldIsSelected != newIsSelected)) {
            this.cache.postCallback(7, this, oldIsSelected);
        }

        if (!noPrimaryAttributesChanged) {
            this.cache.postCallback(9, this, null);
        }
    }

    /**
     * Replaces the node with a copy, so the caller keeps its own node. Unlike the constructor,
     * this does not recompute checkSum, so a node of another identity leaves the control invalid.
     * The old node goes to notifyControlRefreshed before it is recycled, since the diff reads from
     * it.
     */
    @AnyThread
    public void setNodeInfo(@NonNull AccessibilityNodeInfo nodeInfo) {
            AccessibilityNodeInfo oldInfo;
        synchronized (this) {
            oldInfo = this.nodeInfo;
            this.nodeInfo = AccessibilityNodeInfo.obtain(nodeInfo);
        }
        this.childrenDirty = true;
        this.notifyControlRefreshed(oldInfo);
        this.brailleDirty = true;
        if (oldInfo != null) {
            oldInfo.recycle();
        }

    }

    @Override
    public boolean shouldSpeakContentUpdates() {
        return true;
    }

    @Override
    public boolean shouldSpeakRole() {
        return speakRole;
    }

    public boolean processPanBrailleDisplay(boolean panRight) {
        return false;
    }

    @Override
    public boolean processGesture(int touchEvent) {
        return false;
    }


    /**
     *  Processes an external keyEvent passed in, like from a physical keyboard.
     *  Returns true if it consumed the event and false if it did not.
     * @return - true if keyEvent consumed, false otherwise.
     */
    public synchronized boolean processKeyEvent(@NonNull KeyEvent keyEvent) {
        if (!checkValid()) {
            return false;
        }
        // On a clickable node both key-down and key-up are consumed, but only key-down clicks, so
        // one press clicks once. Non-clickable nodes and other keys return false.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (isClickable()) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    @NonNull
    public String toString() {
        String infoData;
        // An invalid control still prints its label part; only the node description becomes
        // "INVALID".
        if (!checkValid()) {
            infoData = "INVALID";
        } else {
            infoData = DebugUtils.describe(nodeInfo);
        }
        StringBuilder debugStringBuilder = new StringBuilder();
        String label = "";
        CharSequence subject = getLabel();

        if (!TextUtils.isEmpty(subject)) {

            // Labels of 20 or more characters keep the first 19 characters, with newlines escaped,
            // plus an ellipsis; shorter labels are printed as they are, newlines included.
            // Example: a 25-character label prints 19 characters followed by "…".
            if (subject.length() >= 20) {
                subject = TextUtils.substring(subject, 0, 19).replace("\n", "\\n") + "\u2026";
            }
            label = "[" + subject + "]";
        }
        debugStringBuilder.append(DebugUtils.describe(this) + label);

        debugStringBuilder.append("/").append(infoData);
        return debugStringBuilder.toString();
    }

}
