/*
 * Turns the accessibility control tree into a queue of utterances and plays them one at a time
 * through the speech manager. Outside callers post messages, and handleMessage carries out every
 * list and queue change on a dedicated handler thread. A collection pass gathers usage hints,
 * orientation text, described-by text and static labels into separate lists, then appends them to
 * utterances in that order. Optional location and heading items are placed ahead of them. Playback
 * walks focusIndex through utterances, and each utterance's listener posts a message back when it
 * ends. A state field guarded by this object's monitor keeps requestCollection from starting a
 * second pass while one is collecting or speaking.
 */
package app.accessibility3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import accessibility.controls.AccessibilityControl;
import accessibility.controls.ControlRole;
import accessibility.controls.ControlTraversal;
import accessibility.controls.ControlTracker;
import accessibility.tasks.InputSource;
import app.dialogs.SystemUtils;
import app.speech.IndexRule;
import app.speech.LabelRule;
import app.speech.LoganVerbosityManager;
import app.speech.Rule;
import app.speech.RoleRule;
import app.speech.SpeechBuilder;

import com.amazon.logan.InputService;
import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Contains the business logic for Accessibility Control tree interpretation and communicates
 * the results via speech.
 */
public final class ContextPresenter implements Handler.Callback {
    /**
     * Values of state. requestCollection posts work only when state is neither SPEAK_CALLED nor
     * COLLECTING, and MSG_RESET returns it to STOPPED.
     */
    private static final int STATE_STOPPED = 1;
    private static final int STATE_STOP_CALLED = 2;
    private static final int STATE_COLLECTING = 3;
    private static final int STATE_SPEAK_CALLED = 4;

    /**
     * Message codes handled in handleMessage. COLLECT_ITEM and CANCEL_COLLECT add controls to
     * pendingNodes and remove them before a collection pass.
     */
    private static final int MSG_COLLECT_ITEM = 0;
    private static final int MSG_SET_NODE = 1;
    private static final int MSG_RESET = 2;
    private static final int MSG_COLLECT_ITEMS = 3;
    private static final int MSG_REQUEST_RESET = 5;
    private static final int MSG_NEXT_ITEM = 6;
    private static final int MSG_PREVIOUS_ITEM = 7;
    private static final int MSG_CANCEL_COLLECT = 8;
    private static final int MSG_SPEAK_NEXT = 9;
    private static final int MSG_UTTERANCE_DONE = 10;
    private static final int MSG_LOCATION_ITEMS_DISPATCHED = 11;
    private static final int MSG_DETERMINE_HEADER = 12;

    /**
     * Provider table of digests for orientation text that has already been presented;
     * addSpeechItem queries it and inserts into it.
     */
    public static final Uri orientationUri = Uri.parse(
            String.format("content://%1$s/%2$s",
                    "com.amazon.logan.provider.LoganProvider", "orientation_text"));
    /**
     * Half a second; the MILLISECONDS-to-millis conversion leaves the value unchanged.
     */
    public static final long speechDelayMillis = TimeUnit.MILLISECONDS.toMillis(500);
    /**
     * Stays true until collectItems has run. At the end of the queue, MSG_SPEAK_NEXT stops and
     * waits while this is true, and resets once it is false.
     */
    public boolean isFresh = true;
    /**
     * Set when next or previous navigation stops the current utterance, so that MSG_UTTERANCE_DONE
     * speaks the new focus instead of resetting.
     */
    public boolean stopPending;
    /**
     * Controls queued by MSG_COLLECT_ITEM; collectItems reads them all and then clears the list.
     */
    public final ArrayList<AccessibilityControl> pendingNodes = new ArrayList<>();
    /**
     * Controls already spoken as described-by or static text; the static walk skips them so the
     * same label is not read twice in one pass.
     */
    @NonNull
    public final HashSet<AccessibilityControl> visitedNodes = new HashSet<>();
    @NonNull
    public final ArrayList<Utterance> usageHintItems = new ArrayList<>();
    @NonNull
    public final ArrayList<Utterance> describedByItems = new ArrayList<>();
    @NonNull
    public final ArrayList<Utterance> orientationItems = new ArrayList<>();
    @NonNull
    public final ArrayList<Utterance> staticItems = new ArrayList<>();
    @NonNull
    public final ArrayList<Utterance> locationItems = new ArrayList<>();
    /**
     * Written inside synchronized blocks because requestCollection reads and writes it from any
     * thread under the same monitor.
     */
    public int state = STATE_STOPPED;
    /**
     * -1 means nothing is focused; speakNext moves any out-of-range value to 0.
     */
    public int focusIndex = -1;
    /**
     * Static, so every presenter shares it; each constructor overwrites it with the current device
     * variant.
     */
    public static boolean isTouchMode = false;

    @Nullable
    public AccessibilityControl currentNode;

    @NonNull
    public final Handler handler;
    @NonNull
    public final LoganAccessibilityService accessibilityService;
    @NonNull
    public final LoganVerbosityManager verbosityController;
    @NonNull
    public final SpeechManager speechManager;
    @NonNull
    public final LoganCore presenter;
    /**
     * The playback queue that focusIndex points into. Pause entries are mixed in between the
     * content blocks.
     */
    @NonNull
    public final ArrayList<Utterance> utterances = new ArrayList<>();
    @NonNull
    public final SoundAlertPlayer navigation;
    @NonNull
    public final InputService inputService;

    /**
     * Reused across calls and reset at each use; addSpeechItem reaches it only through
     * collectItems on the handler thread.
     */
    public final MessageDigest digest;

    /**
     * Takes its collaborators from LoganCore and starts its own HandlerThread. The Handler uses
     * this object as its callback, so every posted message runs handleMessage in order on that
     * thread.
     */
    public ContextPresenter(@NonNull LoganCore presenter) {
        this.presenter = presenter;
        speechManager = presenter.speechManager;
        verbosityController = presenter.verbosityController;
        inputService = presenter.inputService;
        navigation = presenter.soundAlertPlayer;
        accessibilityService = presenter.service;

        MessageDigest d;
        final HandlerThread presenterThread = new HandlerThread("ContextPresenterBackground");
        presenterThread.start();
        handler = new Handler(presenterThread.getLooper(), this);

        isTouchMode = SystemUtils.isFireTVVariant();

        // If SHA-1 is not available, digest is left null.
        try {
            d = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException wontHappen) {
            d = null;
        }

        digest = d;
    }

    /**
     * Hashes the view id and then the text, skipping either one when it is empty, into a lowercase
     * hex string. That string keys the provider table that tracks which orientation text was
     * already presented. The text is queued into orientationItems unless it was seen before and
     * this call is not forced.
     */
    public final void addSpeechItem(@NonNull String viewId, @NonNull String text, boolean shouldSkipIfExisting) {
        MessageDigest d = digest;
        d.reset();
        if (!TextUtils.isEmpty(viewId)) {
            d.update(viewId.getBytes());
        }
        if (!TextUtils.isEmpty(text)) {
            d.update(text.getBytes());
        }

        final byte[] digestBytes = d.digest();
        StringBuilder stringBuilder = new StringBuilder(digestBytes.length * 2);
        for (byte b : digestBytes) {
            int unsignedByte = Byte.toUnsignedInt(b);
            // Pads each byte to two hex digits. For example, 0x0A is unsigned 10, its hex "a" has
            // a zero high nibble and becomes "0a", while 0xF3 stays "f3". A 20-byte SHA-1
            // therefore gives 40 characters.
            stringBuilder.append(String.format((unsignedByte & 0xF0) == 0 ? "0%1$s" : "%1$s", Integer.toHexString(unsignedByte)));
        }
        final String digestString = stringBuilder.toString();

        // With no resolver, nothing is queued at all.
        ContentResolver resolver = accessibilityService.getContentResolver();
        if (resolver != null) {
            // The digest value is pure hex, so it is formatted directly into the selection string.
            String query = String.format("%1$s = '%2$s'", "digest", digestString);
            Cursor result = resolver.query(orientationUri, null, query, null, null);

            // Text that was already presented is only added again when forced
            boolean hasDigest = (result != null && result.getCount() > 0);
            // With shouldSkipIfExisting false, text is queued only the first time its digest is
            // seen; with true, it is queued every time. A null cursor counts as not seen, so the
            // text is queued and its digest inserted.
            if (hasDigest && !shouldSkipIfExisting) {
                result.close();
                return;
            }

            orientationItems.add(new Utterance(text));

            // The digest row is inserted only for new text, so forced repeats add no duplicate
            // rows.
            if (!hasDigest) {
                final ContentValues values = new ContentValues();
                values.put("digest", digestString);

                resolver.insert(orientationUri, values);
            }

            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Adds a pause only when something is already queued, so a block that comes first in the queue
     * starts without a gap.
     */
    public final void addPause() {
        if (!utterances.isEmpty()) {
            utterances.add(Utterance.pause(speechDelayMillis));
        }
    }

    /**
     * Runs on the handler thread. It first reads each pending control into the per-kind lists,
     * then appends the lists to utterances in a fixed order: usage hints, orientation,
     * described-by, static labels. Each block is preceded by a pause when the queue is not empty.
     * At most a leading pause of pauseLengthMillis is added at the end.
     */
    public final void collectItems(int pauseLengthMillis, @NonNull Set<SpeakFlag> flags) {
        InputSource lastInteractionKind = inputService.getMostRecentUserInteractionType();
        for (@NonNull
                AccessibilityControl control : pendingNodes) {
            // Picks at most one explicit hint for each control: the hint for the most recent input
            // source; otherwise, for touch input in touch mode, the Remote hint; otherwise the
            // General hint. Example: with touch input in touch mode and a control holding Remote
            // and General hints, the Remote hint wins.
            if (flags.contains(SpeakFlag.UsageHints)) {
                if (control.getUsageHints().containsKey(lastInteractionKind)) {
                    usageHintItems.add(new Utterance(control.getUsageHints().get(lastInteractionKind)));
                } else if (isTouchMode && lastInteractionKind == InputSource.Touch
                        && flags.contains(SpeakFlag.UsageHints) && control.getUsageHints().containsKey(InputSource.Remote)) {
                    usageHintItems.add(new Utterance(control.getUsageHints().get(InputSource.Remote)));
                } else if (flags.contains(SpeakFlag.UsageHints)) {
                    if (control.getUsageHints().containsKey(InputSource.General)) {
                        usageHintItems.add(new Utterance(control.getUsageHints().get(InputSource.General)));
                    }
                }
            }

            // The extra holds space-separated view ids. Each id is looked up from the root, and
            // the matching controls are read out in place of this control's description.
            String descriptionsIds = control.getExtraString("com.amazon.accessibility.describedBy");
            if (flags.contains(SpeakFlag.DescribedBy) && descriptionsIds != null && !TextUtils.isEmpty(descriptionsIds)) {
                AccessibilityControl root = ControlTraversal.getRootControl(control);
                if (root != null) {
                    for (String id : descriptionsIds.split(" ")) {
                        final AccessibilityControl[] controls = root.findControlsByViewId(id);
                        if (controls != null) {
                            for (AccessibilityControl descriptionControl : controls) {
                                if (descriptionControl == null) {
                                    continue;
                                }

                                ControlTracker traversal = new ControlTracker();

                                List<Rule> verbosity;
                                synchronized (verbosityController) {
                                    verbosity = verbosityController.verbosityList;
                                }
                                // Walk the labelled controls below the describing control
                                AccessibilityControl describingNode = descriptionControl;
                                // Walks from each describing control through the controls that
                                // getNextFocusable returns, for as long as the tracker accepts
                                // them. Only labelled controls are spoken, and they are marked
                                // visited so the static pass skips them.
                                while (describingNode != null && traversal.addControl(describingNode)) {
                                    if (describingNode.getLabel() != null) {
                                        describedByItems.addAll(SpeechBuilder.collectUtterances(describingNode, verbosity));
                                        visitedNodes.add(describingNode);
                                    }

                                    describingNode = ControlTraversal.getNextFocusable(describingNode, descriptionControl, false);
                                }
                            }
                        }
                    }
                }
            }

            String orientationText = control.getExtraString("com.amazon.accessibility.orientationText");
            if (orientationText != null) {
                // OrientationText speaks the text only once per digest, while ForceOrientationText
                // speaks it on every pass.
                if (flags.contains(SpeakFlag.OrientationText)) {
                    addSpeechItem(control.getViewIdResourceName(), orientationText, false);
                }

                if (flags.contains(SpeakFlag.ForceOrientationText)) {
                    addSpeechItem(control.getViewIdResourceName(), orientationText, true);
                }
            }
        }

        // Cleared so that the next pass works only on controls queued after this one.
        pendingNodes.clear();

        // Assemble speech queue according to flags
        if (flags.contains(SpeakFlag.UsageHints)) {
            // An automatic hint is used only when no explicit hint was collected, the current node
            // is enabled, and the input is not touch in touch mode. The custom-actions hint is
            // appended whenever it exists.
            if (currentNode != null) {
                HashMap<InputSource, String> autoUsageHints = currentNode.getAutoUsageHints();

                if (usageHintItems.isEmpty() && currentNode.isEnabled() && autoUsageHints.containsKey(lastInteractionKind) &&
                        !(isTouchMode && lastInteractionKind == InputSource.Touch)) {
                    String hint = autoUsageHints.get(lastInteractionKind);
                    usageHintItems.add(new Utterance(hint));
                    addPause();
                }
                if (autoUsageHints.containsKey(InputSource.CustomActionsAvailable)) {
                    String hint = autoUsageHints.get(InputSource.CustomActionsAvailable);
                    usageHintItems.add(new Utterance(hint));
                    addPause();
                }
            }
            utterances.addAll(usageHintItems);
        }

        if (flags.contains(SpeakFlag.OrientationText) || flags.contains(SpeakFlag.ForceOrientationText)) {
            addPause();
            utterances.addAll(orientationItems);
        }

        if (flags.contains(SpeakFlag.DescribedBy)) {
            addPause();
            utterances.addAll(describedByItems);
        }

        // Walks from the root in focus order and skips nodes that are visited, tagged to be
        // skipped, invisible, focusable leaves, or labels for another control. It speaks the
        // labels of the remaining leaves and marks each remaining node as visited.
        if (flags.contains(SpeakFlag.AllStaticItems)) {
            addPause();

            AccessibilityControl node = currentNode;
            ControlTracker traversal = new ControlTracker();
            node = ControlTraversal.getRootControl(node);
            while (node != null && traversal.addControl(node)) {
                boolean hasSkipTag = TextUtils.equals(
                        node.getExtraString("com.amazon.accessibility.skipStaticContextPresentation"),
                        "true"
                );

                if (visitedNodes.contains(node) || hasSkipTag || !node.isVisibleToUser() || (node.getChildCount() == 0 && node.isFocusable()) || node.getLabelFor() != null) {
                    node = ControlTraversal.getNextFocusable(node, null, true);
                    continue;
                }

                CharSequence label = node.getLabel();
                if (node.getChildCount() == 0 && !TextUtils.isEmpty(label)) {
                    staticItems.add(new Utterance(label));
                }

                visitedNodes.add(node);
                node = ControlTraversal.getNextFocusable(node, null, false);
            }
            utterances.addAll(staticItems);
        }

        // The pause goes in at index 0, so a valid focusIndex is moved up by one to keep pointing
        // at the same utterance. Example: focusIndex 2 becomes 3.
        if (!(utterances.isEmpty() || pauseLengthMillis <= 0)) {
            utterances.add(0, Utterance.pause(pauseLengthMillis));
            if (focusIndex >= 0) {
                ++focusIndex;
            }
        }

        isFresh = false;
    }

    /**
     * Removes queued MSG_COLLECT_ITEMS before posting the reset, so a collection posted earlier
     * cannot run and start speaking only to have its lists wiped.
     */
    @AnyThread
    public final void requestReset() {
        handler.removeMessages(MSG_COLLECT_ITEMS);
        handler.sendEmptyMessage(MSG_RESET);
    }

    /**
     * Speaks utterances[focusIndex], or resets when the index is out of range. onFinished posts
     * MSG_SPEAK_NEXT, which queues the following item while this one plays, so items chain one
     * ahead.
     */
    public final void speakCurrent() {
        if (focusIndex >= 0 && focusIndex < utterances.size()) {
            // A new utterance is starting, so any earlier navigation stop has been handled.
            stopPending = false;
            Utterance todo = utterances.get(focusIndex);
            todo.setListener(new Utterance.Listener() {
                @Override
                @AnyThread
                public void onFinished() {
                    handler.sendEmptyMessage(MSG_SPEAK_NEXT);
                }

                @Override
                @AnyThread
                public void onStopped() {
                    // A stop from navigation or an interruption goes to MSG_UTTERANCE_DONE, which
                    // uses stopPending to tell the two apart.
                    handler.sendEmptyMessage(MSG_UTTERANCE_DONE);
                }
            });
            speechManager.addUtterance(todo);
            speechManager.speak();
        } else {
            requestReset();
        }
    }

    /**
     * Starts or resumes playback at focusIndex. An empty queue triggers a reset instead, and an
     * out-of-range index restarts from item 0.
     */
    public final void speakNext() {
        if (utterances.isEmpty()) {
            requestReset();
            return;
        }

        if (focusIndex < 0 || focusIndex >= utterances.size()) {
            focusIndex = 0;
        }

        // Marking SPEAK_CALLED under the monitor makes requestCollection ignore new requests until
        // playback ends.
        synchronized (this) {
            state = STATE_SPEAK_CALLED;
        }

        speakCurrent();
    }

    /**
     * All messages run one after another on the presenter thread, so the lists and focusIndex are
     * changed only from here and from the methods this calls.
     */
    @Override
    public final boolean handleMessage(@NonNull Message msg) {
        Set<SpeakFlag> flags;
        switch (msg.what) {
            case MSG_SET_NODE:
                currentNode = (AccessibilityControl) msg.obj;

                return true;
            // Clears every list and restores the start values, so the next collection starts fresh
            // and can start playback again.
            case MSG_RESET:
                synchronized (this) {
                    state = STATE_STOPPED;
                }
                usageHintItems.clear();
                describedByItems.clear();
                orientationItems.clear();
                locationItems.clear();
                staticItems.clear();
                utterances.clear();
                visitedNodes.clear();
                pendingNodes.clear();
                focusIndex = -1;
                isFresh = true;

                return true;
            // Without the Location flag or a current node, items are collected only into an empty
            // queue. With Location, the label, role and index items for the current node are
            // queued and spoken at once. The rest is collected later by
            // MSG_LOCATION_ITEMS_DISPATCHED. The header message is posted first, so heading info
            // lands after the location items and before the rest.
            case MSG_COLLECT_ITEMS:
                int pauseLengthMillis = msg.arg1;
                //noinspection unchecked
                flags = (Set<SpeakFlag>) msg.obj;

                if (currentNode == null || !flags.contains(SpeakFlag.Location)) {
                    if (utterances.isEmpty()) {
                        collectItems(pauseLengthMillis, flags);
                    }
                } else {
                    if (currentNode != null) {

                        List<Rule> locationRules = List.of(
                                (LabelRule) verbosityController.rulesByName.get("label"),
                                (RoleRule) verbosityController.rulesByName.get("role"),
                                (IndexRule) verbosityController.rulesByName.get("index")
                        );
                        locationItems.addAll(SpeechBuilder.collectUtterances(currentNode, locationRules));

                        if (currentNode.isHtml()) {
                            handler.sendMessage(handler.obtainMessage(MSG_DETERMINE_HEADER, currentNode));
                        }
                    }
                    utterances.addAll(locationItems);

                    Message locationMessage = handler.obtainMessage(MSG_LOCATION_ITEMS_DISPATCHED, flags);
                    locationMessage.arg1 = pauseLengthMillis;
                    handler.sendMessage(locationMessage);
                }

                speakNext();

                return true;
            case MSG_LOCATION_ITEMS_DISPATCHED:
                //noinspection unchecked
                flags = (Set<SpeakFlag>) msg.obj;
                pauseLengthMillis = msg.arg1;

                // The items collected here are added after everything already queued.
                collectItems(pauseLengthMillis, flags);

                // Restart only if playback has ended. Otherwise the onFinished chain picks up the
                // appended items.
                if (state == STATE_STOPPED || state == STATE_STOP_CALLED) {
                    speakNext();
                }

                return true;
            // After a navigation stop, the new focus is spoken. Otherwise the first stop moves
            // state to STOP_CALLED and posts a single reset; later stops see that state and post
            // nothing.
            case MSG_UTTERANCE_DONE:
                if (stopPending) {
                    speakCurrent();
                } else {
                    synchronized (this) {
                        if (state != STATE_STOPPED && state != STATE_STOP_CALLED) {
                            state = STATE_STOP_CALLED;
                            handler.sendEmptyMessage(MSG_REQUEST_RESET);
                        }
                    }
                }

                return true;
            case MSG_REQUEST_RESET:
                requestReset();

                return true;
            // At the end of the queue, a pass that has already collected resets. A queue that is
            // still fresh only moves to STOPPED and keeps its items, so a later handler that
            // appends items sees STOPPED and restarts playback.
            case MSG_SPEAK_NEXT:
                int nextIndex = focusIndex + 1;
                if (nextIndex >= utterances.size()) {
                    if (!isFresh) {
                        requestReset();
                        return true;
                    }

                    synchronized (this) {
                        state = STATE_STOPPED;
                    }
                    return true;
                }

                focusIndex = nextIndex;
                speakCurrent();
                return true;
            // Skips items whose getType() is 4. Example: with focus at 0, item 1 of type 4 and
            // item 2 of another type, focus moves to 2. Past the end, announce(5) plays and user
            // interaction is recorded. Otherwise speech is stopped, and the onStopped path speaks
            // the new focus.
            case MSG_NEXT_ITEM:
                int proposedFocusIndex = focusIndex + 1;
                while (proposedFocusIndex < utterances.size() &&
                        utterances.get(proposedFocusIndex).getType() == 4) {
                    ++proposedFocusIndex;
                }

                if (proposedFocusIndex >= utterances.size()) {
                    navigation.announce(5);
                    presenter.inputService.userInteraction();
                } else {
                    focusIndex = proposedFocusIndex;
                    stopPending = true;
                    speechManager.stop();
                }
                return true;
            // Mirror of MSG_NEXT_ITEM going backwards; running off the front plays announce(4).
            case MSG_PREVIOUS_ITEM:
                proposedFocusIndex = focusIndex - 1;
                while (proposedFocusIndex >= 0 && utterances.get(proposedFocusIndex)
                        .getType() == 4) {
                    --proposedFocusIndex;
                }

                if (proposedFocusIndex < 0) {
                    navigation.announce(4);
                    presenter.inputService.userInteraction();
                } else {
                    focusIndex = proposedFocusIndex;
                    stopPending = true;
                    speechManager.stop();
                }
                return true;
            // Walks the tree from the root in focus order and counts nodes whose role description
            // contains the localized Heading name. currentHeaderIndex becomes the count at the
            // current node, and the label of the last heading before that point is kept. Example:
            // with headings H1, H2 and H3 and the current node between H2 and H3, the result is
            // H2's label with index 2 of total 3. If the current node is H2 itself, the header
            // form gives 2 of 3.
            case MSG_DETERMINE_HEADER:
                AccessibilityControl node = (AccessibilityControl) msg.obj;
                List<Utterance> items = new ArrayList<>();

                ControlTracker traversal = new ControlTracker();
                node = ControlTraversal.getRootControl(node);
                int totalHeaderCount = 0;
                CharSequence currentHeaderLabel = null;
                boolean isCurrentNodeHeader = false;
                int currentHeaderIndex = 0;

                while (node != null && traversal.addControl(node)) {
                    String description = node.getExtraString("AccessibilityNodeInfo.roleDescription");
                    if (description != null && description.contains(ControlRole.Heading.getLocalizedName(accessibilityService))) {
                        if (currentHeaderIndex == 0) {
                            currentHeaderLabel = node.getLabel();
                        }

                        ++totalHeaderCount;

                        if (node == currentNode) {
                            isCurrentNodeHeader = true;
                        }
                    }

                    if (node == currentNode) {
                        // Reaching the current node before any heading ends the walk with a count
                        // of 0, so no heading utterance is added.
                        if (totalHeaderCount == 0) {
                            break;
                        } else {
                            currentHeaderIndex = totalHeaderCount;
                        }
                    }

                    node = ControlTraversal.getNextFocusable(node, null, false);
                }

                if (totalHeaderCount != 0) {
                    String headerLocationString;

                    if (isCurrentNodeHeader) {
                        headerLocationString = String.format(
                                accessibilityService.getString(R.string.header_location_info),
                                currentHeaderIndex,
                                totalHeaderCount
                        );
                    } else {
                        headerLocationString = String.format(
                                accessibilityService.getString(R.string.non_header_location_info),
                                currentHeaderLabel,
                                currentHeaderIndex,
                                totalHeaderCount
                        );
                    }
                    items.add(new Utterance(headerLocationString));
                }

                utterances.addAll(items);

                // Restarts playback only if it already ended; otherwise the onFinished chain
                // reaches the appended item.
                if (state == STATE_STOPPED || state == STATE_STOP_CALLED) {
                    speakNext();
                }

                return true;
            case MSG_CANCEL_COLLECT:
                pendingNodes.remove((AccessibilityControl) msg.obj);

                return true;
            case MSG_COLLECT_ITEM:
                pendingNodes.add((AccessibilityControl) msg.obj);

                return true;
        }
        return true;
    }

    /**
     * Synchronized with the state writes in handleMessage. A request made while collecting or
     * speaking is dropped, not queued. The pause length travels in arg1 and the flag set travels
     * as the message object.
     */
    @AnyThread
    public final synchronized void requestCollection(int pauseLengthMillis, @NonNull EnumSet<SpeakFlag> flags) {
        if (state != STATE_SPEAK_CALLED && state != STATE_COLLECTING) {
            state = STATE_COLLECTING;

            Message msg = handler.obtainMessage(MSG_COLLECT_ITEMS, flags);
            msg.arg1 = pauseLengthMillis;
            handler.sendMessage(msg);
        }
    }

    /**
     * Passed as a set to choose which kinds of content a collection pass gathers.
     */
    public enum SpeakFlag {
        None,
        UsageHints,
        OrientationText,
        ForceOrientationText,
        DescribedBy,
        AllStaticItems,
        Location
    }
}
