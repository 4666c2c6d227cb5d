/*
 * Turns the overlay's touch stream into either a recognized multi-finger gesture or a set of
 * Braille dots, and carries out gestures by moving, editing, speaking or reconfiguring Braille
 * text. While fingers are down, onTouch keeps one track of copied events per pointer in the
 * director's queue, linked through pointerSlots and slotMap, and records anchor or target points
 * and the highest finger count. When the last finger lifts, each track is classified as a swipe, a
 * scrub or None, and tracks that all agree become a gesture chosen by finger count and direction.
 * Tracks without a direction instead go to two-finger triple-tap detection and then to dot
 * resolution, which feeds receiveDots and advanceState. Gestures are dispatched by ordinal to the
 * editor held by the input manager, and the lift then clears the per-touch state so the next touch
 * starts from slot 0.
 */
package braille2;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.logan.R;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import app.dialogs.AnalyticsCounter;
import app.accessibility3.SoundAlertPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/* Feeds the overlay's touch events into the Braille motion director and turns finished touches into gestures or dots. */
public final class BrailleTouchListener implements View.OnTouchListener {
    /**
     * The overlay whose listener field is read on every event; when that listener is null, touches
     * are consumed without any processing.
     */
    public final TouchOverlay controller;

    public BrailleTouchListener(TouchOverlay controller) {
        this.controller = controller;
    }


    /**
     * Always returns true, so each touch is consumed whether or not it was recorded. Only events
     * that arrive while the listener is set, the manager is open and the event is non-null reach
     * the director.
     */
    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent event) {
        if (this.controller.listener != null) {
            // The listener is cast without a check, so this class only works when the overlay's
            // listener is a BrailleScreenInputManager.
            BrailleScreenInputManager llistener = (BrailleScreenInputManager) this.controller.listener;
            if (BrailleScreenInputManager.DEBUG) {
                Objects.toString(event);
            }
            // Events arriving while the manager is closed are logged and not recorded in any
            // track.
            if (llistener.closed) {
                Log.e("BrailleScreenInputManager","Ignoring touchEvent because overlay is closed");
            } else if (event != null) {
                // The director holds all per-touch state used below: tracks, slot maps, raw
                // points, mask, pending count and state.
                BrailleMotionDirector director = llistener.director;
                if (BrailleMotionDirector.DEBUG) {
                    Objects.toString(event);
                    event.getPointerCount();
                    Objects.toString(director.state);
                }
                // For down and pointer-up actions the action index is the finger that changed; for
                // ACTION_MOVE it is 0, so this id is only used outside the move branch.
                int pointerId = event.getPointerId(event.getActionIndex());
                // Each new pointer gets the next free slot and an empty track. pointerSlots maps
                // slot to pointer id and slotMap maps pointer id to slot, so the two must always be
                // updated together.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    // The slot is the queue's size before the add, so slots are dense and numbered
                    // in landing order. For example, the third finger to land gets slot 2.
                    director.pointerSlots.put(director.queue.size(), pointerId);
                    director.slotMap.put(pointerId, director.queue.size());
                    director.queue.add(new ArrayList());
                    if (BrailleMotionDirector.DEBUG) {
                        Objects.toString(director.pointerSlots);
                        Objects.toString(director.slotMap);
                    }
                }
                // The copy is needed because the framework may reuse the passed event after
                // onTouch returns, while tracks must stay readable until the whole touch is
                // classified at the lift.
                MotionEvent copy = MotionEvent.obtain(event);
                // ACTION_MOVE carries every pointer that is down, so the same copy is appended
                // to every pointer's track. Other actions belong only to the pointer at the action
                // index.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    for (int j = 0; j < event.getPointerCount(); j++) {
                        // One copy object is shared by several tracks, so each reader must look up
                        // its own pointer with findPointerIndex, as the classification below does.
                        director.queue.get(director.slotMap.get(event.getPointerId(j))).add(copy);
                    }
                } else {
                    // Down, pointer-up, up and cancel events are added only to the acting
                    // pointer's track.
                    director.queue.get(director.slotMap.get(pointerId)).add(copy);
                }
                // Whenever exactly half of pointCount fingers are down, their positions are
                // recorded: as anchorPoints while the director is Ready, and as targetPoints while
                // it is Maybe. With a pointCount of 6, for example, every event carrying 3
                // pointers overwrites them, so the last such event before the lift wins.
                if (event.getPointerCount() == director.pointCount / 2 && director.state == BrailleMotionDirector.DirectorState.Ready) {
                    if (BrailleMotionDirector.DEBUG) {
                        event.toString();
                    }
                    director.anchorPoints = BrailleMotionDirector.pointsFromEvent(event);
                } else if (event.getPointerCount() == director.pointCount / 2 && director.state == BrailleMotionDirector.DirectorState.Maybe) {
                    if (BrailleMotionDirector.DEBUG) {
                        event.toString();
                    }
                    director.targetPoints = BrailleMotionDirector.pointsFromEvent(event);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    // pendingIndex keeps the most fingers seen down at once during this touch. It
                    // only grows here and is reset to 0 on cancel and at the end of the lift. For
                    // example, fingers landing as 1, 2, 3 leave it at 3 even after one lifts.
                    int pendingPointers = event.getPointerCount();
                    if (pendingPointers > director.pendingIndex)
                        director.pendingIndex = pendingPointers;
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    event.getPointerCount();
                    // Each finger that lifts before the last one is handed to addPoint as it
                    // leaves; the final finger is handed over in the ACTION_UP branch.
                    director.addPoint(event);
                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancel drops every track, both slot maps, the raw points, their index map,
                    // the mask and the pending count, so the next down starts again at slot 0.
                    // State, pendingSpace and pendingDots are left as they were.
                    director.queue.clear();
                    director.pointerSlots.clear();
                    director.slotMap.clear();
                    director.rawPoints.clear();
                    director.pointerIndexMap.clear();
                    director.pointMask = 0;
                    director.pendingIndex = 0;
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    event.getPointerCount();
                    // The last finger is handed to addPoint before classification, so rawPoints
                    // holds every lifted finger when dots are resolved below.
                    director.addPoint(event);
                    // globalDir is SwipeDirection.None and serves as the no-direction marker
                    // throughout: an unclassifiable track, a failed scrub match and the unset
                    // firstDir all compare equal to it.
                    SwipeRecognizer.SwipeDirection globalDir = SwipeRecognizer.SwipeDirection.None;
                    SwipeRecognizer.SwipeDirection firstDir = globalDir;
                    // absentPoints becomes true if any track yields None, and absentDir becomes
                    // true if any track yields any other value, errant ones included, so both can
                    // be true for the same touch.
                    boolean absentPoints = false;
                    boolean errantScrub = false;
                    boolean errantSwipe = false;
                    boolean absentDir = false;
                    // trackedCount counts the tracks that matched firstDir. When no errant flag is
                    // set it equals the number of tracks and selects the finger count of the
                    // gesture.
                    int trackedCount = 0;
                    int pointCount = 0;
                    // Classify the track of every pointer and check that they all moved the same way
                    while (pointCount < director.queue.size()) {
                        int index;
                        // Each recognizer gets this track, the track's pointer id and the
                        // configured touch point size, and is given the configured rotation and
                        // mirroring before any classifySwipe call.
                        SwipeRecognizer recognizer = new SwipeRecognizer(director.queue.get(pointCount), index = director.pointerSlots.get(pointCount), director.config.touchPointSize);
                        recognizer.rotation = director.config.orientation;
                        recognizer.mirrored = director.config.mirrored;
                        SwipeRecognizer.SwipeDirection errantScrubDir = SwipeRecognizer.SwipeDirection.ErrantScrub;
                        SwipeRecognizer.SwipeDirection pointSequenceDir;
                        // A missing or empty track gives None.
                        if (director.queue.get(pointCount) != null && !director.queue.get(pointCount).isEmpty()) {
                            float[][] endpoints = new float[2][2];
                            MotionEvent lastEvent = director.queue.get(pointCount).get(director.queue.get(pointCount).size() - 1);
                            MotionEvent firstEvent = director.queue.get(pointCount).get(0);
                            // Positions are read through the pointer index found from the id,
                            // because a finger's index can differ from one event to the next
                            // within the same track.
                            int firstIndex = firstEvent.findPointerIndex(index);
                            int lastIndex = lastEvent.findPointerIndex(index);
                            endpoints[0][0] = firstEvent.getX(firstIndex);
                            endpoints[0][1] = firstEvent.getY(firstIndex);
                            endpoints[1][0] = lastEvent.getX(lastIndex);
                            endpoints[1][1] = lastEvent.getY(lastIndex);
                            // A track is classified only when its first and last events were acted
                            // on by the same pointer id; otherwise it counts as None. A track that
                            // starts with this finger's down and ends with its lift passes this
                            // check.
                            if (firstEvent.getPointerId(firstEvent.getActionIndex()) == lastEvent.getPointerId(lastEvent.getActionIndex())) {
                                if (!director.queue.get(pointCount).isEmpty()) {
                                    float[] far0 = new float[2];
                                    far0[0] = director.queue.get(pointCount).get(0).getX(director.queue.get(pointCount).get(0).findPointerIndex(index));
                                    far0[1] = director.queue.get(pointCount).get(0).getY(director.queue.get(pointCount).get(0).findPointerIndex(index));
                                    float[] farthest = {far0[0], far0[1], 0};
                                    float[] last = new float[2];
                                    last[0] = director.queue.get(pointCount).get(director.queue.get(pointCount).size() - 1).getX(director.queue.get(pointCount).get(director.queue.get(pointCount).size() - 1).findPointerIndex(index));
                                    last[1] = director.queue.get(pointCount).get(director.queue.get(pointCount).size() - 1).getY(director.queue.get(pointCount).get(director.queue.get(pointCount).size() - 1).findPointerIndex(index));
                                    float maxDistance = 0.0f;
                                    // Find the point farthest from the start; stop after 20 samples without a new maximum
                                    for (int m = 0, farStreak = 0; m < director.queue.get(pointCount).size(); m++) {
                                        int pointIndex = director.queue.get(pointCount).get(m).findPointerIndex(index);
                                        MotionEvent sample = director.queue.get(pointCount).get(m);
                                        // Squared distances rank points the same way real
                                        // distances do, without needing a square root. The streak
                                        // resets on every new maximum, so the search stops once 21
                                        // samples in a row fail to beat it.
                                        float distanceSquared = SwipeRecognizer.squaredDistance(far0[0], far0[1], sample.getX(pointIndex), sample.getY(pointIndex));
                                        if (distanceSquared > maxDistance) {
                                            farthest[0] = sample.getX(pointIndex);
                                            farthest[1] = sample.getY(pointIndex);
                                            farthest[2] = m;
                                            farStreak = 0;
                                            maxDistance = distanceSquared;
                                        } else {
                                            farStreak++;
                                        }
                                        if (farStreak > 20) {
                                            break;
                                        }
                                    }
                                    // The track is split at the farthest point into an outward
                                    // leg, from start to farthest, and a return leg, from farthest
                                    // to last. classifySwipe takes both x values first and then
                                    // both y values.
                                    SwipeRecognizer.SwipeDirection[] directionSequence = {recognizer.classifySwipe(far0[0], farthest[0], far0[1], farthest[1]), recognizer.classifySwipe(farthest[0], last[0], farthest[1], last[1])};
                                    // A swipe out followed by a swipe back is a scrub
                                    switch (directionSequence[0].ordinal()) {
                                        // Ordinals 1 to 4 are the ones the finger-count table
                                        // below turns into right, down, left and up swipes. An
                                        // outward leg of one of these becomes a scrub only when
                                        // the return leg goes the opposite way. For example, an
                                        // outward ordinal 1 with a SwipeLeft return gives
                                        // ScrubRight.
                                        case 1:
                                            if (directionSequence[1] == SwipeRecognizer.SwipeDirection.SwipeLeft) {
                                                pointSequenceDir = SwipeRecognizer.SwipeDirection.ScrubRight;
                                            } else if (directionSequence[1] == globalDir) {
                                                pointSequenceDir = globalDir;
                                            } else {
                                                pointSequenceDir = errantScrubDir;
                                            }
                                            break;
                                        case 2:
                                            if (directionSequence[1] == SwipeRecognizer.SwipeDirection.SwipeUp) {
                                                pointSequenceDir = SwipeRecognizer.SwipeDirection.ScrubDown;
                                            } else if (directionSequence[1] == globalDir) {
                                                pointSequenceDir = globalDir;
                                            } else {
                                                pointSequenceDir = errantScrubDir;
                                            }
                                            break;
                                        case 3:
                                            if (directionSequence[1] == SwipeRecognizer.SwipeDirection.SwipeRight) {
                                                pointSequenceDir = SwipeRecognizer.SwipeDirection.ScrubLeft;
                                            } else if (directionSequence[1] == globalDir) {
                                                pointSequenceDir = globalDir;
                                            } else {
                                                pointSequenceDir = errantScrubDir;
                                            }
                                            break;
                                        case 4:
                                            if (directionSequence[1] == SwipeRecognizer.SwipeDirection.SwipeDown) {
                                                pointSequenceDir = SwipeRecognizer.SwipeDirection.ScrubUp;
                                            } else if (directionSequence[1] == globalDir) {
                                                pointSequenceDir = globalDir;
                                            } else {
                                                pointSequenceDir = errantScrubDir;
                                            }
                                            break;
                                        // An outward ordinal 9 cannot form a scrub. It stays None
                                        // only when the return leg is also None, and otherwise
                                        // becomes ErrantScrub.
                                        case 9:
                                            if (directionSequence[1] == globalDir) {
                                                pointSequenceDir = globalDir;
                                            } else {
                                                pointSequenceDir = errantScrubDir;
                                            }
                                            break;
                                        // Any other outward result, None included, leaves the
                                        // track None here and leaves the decision to the endpoint
                                        // check.
                                        default:
                                            pointSequenceDir = globalDir;
                                            break;
                                    }
                                } else {
                                    pointSequenceDir = globalDir;
                                }
                                // When no scrub was found, the whole track is classified from its
                                // first to its last position, so a plain swipe is judged by its
                                // net movement and not by its farthest point.
                                if (pointSequenceDir == globalDir) {
                                    pointSequenceDir = recognizer.classifySwipe(endpoints[0][0], endpoints[1][0], endpoints[0][1], endpoints[1][1]);
                                    if (SwipeRecognizer.DEBUG) {
                                        Objects.toString(pointSequenceDir);
                                    }
                                }
                            } else {
                                pointSequenceDir = globalDir;
                            }
                        } else {
                            pointSequenceDir = globalDir;
                        }
                        // Each track sets exactly one of absentPoints and absentDir.
                        if (pointSequenceDir == globalDir) {
                            absentPoints = true;
                        } else {
                            absentDir = true;
                        }
                        // ErrantSwipe can come straight from classifySwipe, or it can come from a
                        // disagreement between tracks in the check below.
                        if (pointSequenceDir == SwipeRecognizer.SwipeDirection.ErrantSwipe) {
                            errantSwipe = true;
                        } else if (pointSequenceDir == errantScrubDir) {
                            errantScrub = true;
                        }
                        // The first track sets firstDir, and every later track must match it; a
                        // mismatch sets errantSwipe and is not counted. For example, tracks
                        // SwipeUp, SwipeUp, SwipeLeft give trackedCount 2 and errantSwipe true. A
                        // None track after a directional one also counts as a mismatch.
                        if (firstDir != globalDir && firstDir != pointSequenceDir) {
                            errantSwipe = true;
                        } else {
                            trackedCount++;
                            firstDir = pointSequenceDir;
                        }
                        pointCount++;
                    }
                    GestureType noGesture = GestureType.None;
                    GestureType gesture;
                    // A single track without a direction sends the whole touch down the tap path,
                    // even if other tracks moved. The gesture table is used only when every track
                    // has a direction.
                    if (absentPoints) {
                        // Two fingers tapping three times close to the same spots in time makes a triple tap
                        boolean tripleTap;
                        // A triple tap needs exactly two tracks; any other count restarts the run
                        // of taps.
                        if (director.queue.size() != 2) {
                            director.config.tapCount = 1;
                            tripleTap = false;
                        } else if (!director.queue.get(0).isEmpty() && !director.queue.get(1).isEmpty()) {
                            float[][] finalPoints = new float[2][2];
                            // The final event of each track is that finger's lift, so its action
                            // index locates the finger's position in that event.
                            int actionIdx0 = director.queue.get(0).get(director.queue.get(0).size() - 1).getActionIndex();
                            int actionIdx1 = director.queue.get(1).get(director.queue.get(1).size() - 1).getActionIndex();
                            finalPoints[0][0] = director.queue.get(0).get(director.queue.get(0).size() - 1).getX(actionIdx0);
                            finalPoints[0][1] = director.queue.get(0).get(director.queue.get(0).size() - 1).getY(actionIdx0);
                            finalPoints[1][0] = director.queue.get(1).get(director.queue.get(1).size() - 1).getX(actionIdx1);
                            finalPoints[1][1] = director.queue.get(1).get(director.queue.get(1).size() - 1).getY(actionIdx1);
                            // The tap's time is the earlier of the two first event times, which is
                            // when the first finger landed. It is compared with, and stored in,
                            // lastTapTime as a float.
                            float currentTime = Math.min(director.queue.get(0).get(0).getEventTime(), director.queue.get(1).get(0).getEventTime());
                            boolean movedAway = true;
                            if (director.config.lastTapPoints != null) {
                                // Each finger is measured against whichever stored spot is nearer,
                                // so the two fingers may swap sides between taps and still count
                                // as close.
                                float dist1 = (float) Math.sqrt(Math.min(SwipeRecognizer.squaredDistance(finalPoints[0][0], finalPoints[0][1], director.config.lastTapPoints[0][0], director.config.lastTapPoints[0][1]), SwipeRecognizer.squaredDistance(finalPoints[0][0], finalPoints[0][1], director.config.lastTapPoints[1][0], director.config.lastTapPoints[1][1])));
                                float dist2 = (float) Math.sqrt(Math.min(SwipeRecognizer.squaredDistance(finalPoints[1][0], finalPoints[1][1], director.config.lastTapPoints[0][0], director.config.lastTapPoints[0][1]), SwipeRecognizer.squaredDistance(finalPoints[1][0], finalPoints[1][1], director.config.lastTapPoints[1][0], director.config.lastTapPoints[1][1])));
                                // The distance allowed between taps scales with
                                // touchPointSize. For example, a touchPointSize of 3 gives 60
                                // pixels. Only one finger has to land farther than that, at its
                                // nearer stored spot, for the run of taps to restart.
                                float distanceThreshold = director.config.touchPointSize * 20.0f;
                                movedAway = dist1 > distanceThreshold || dist2 > distanceThreshold;
                            }
                            // The tap counter only advances when both fingers landed near the
                            // previous tap's spots and this tap began within DOUBLE_TAP_TIMEOUT of
                            // the previous one's start. Otherwise it restarts at 1. The first tap
                            // always restarts, because lastTapPoints is still null and movedAway
                            // stays true. It then becomes 2, the second close tap makes it 3, and
                            // the third close tap reports a triple tap.
                            if (movedAway || currentTime - director.config.lastTapTime > GestureConfig.DOUBLE_TAP_TIMEOUT)
                                director.config.tapCount = 1;
                            // On the third close tap the run restarts at 1, and lastTapTime and
                            // lastTapPoints keep the second tap's values.
                            if (director.config.tapCount == 3) {
                                director.config.tapCount = 1;
                                tripleTap = true;
                            } else {
                                if (director.config.tapCount == 1) {
                                    director.config.tapCount = 2;
                                } else if (director.config.tapCount == 2) {
                                    director.config.tapCount = 3;
                                }
                                director.config.lastTapTime = currentTime;
                                director.config.lastTapPoints = finalPoints;
                                if (GestureConfig.DEBUG) {
                                    float[] firstTap = finalPoints[0];
                                    float[] secondTap = finalPoints[1];
                                }
                                tripleTap = false;
                            }
                        } else {
                            // A two-track touch where either track is empty also restarts the run.
                            director.config.tapCount = 1;
                            tripleTap = false;
                        }
                        // The triple tap is reported only when no track had a direction; otherwise
                        // the touch yields no gesture and goes on to dot handling.
                        if (!absentDir && tripleTap) {
                            gesture = GestureType.TwoFingerTripleTap;
                        } else {
                            gesture = noGesture;
                        }
                    } else {
                        // Every touch in which all tracks have a direction breaks any run of
                        // two-finger taps.
                        director.config.tapCount = 1;
                        // Errant results are checked in order: a bad scrub outranks a bad swipe.
                        // Only the three-track scrub and the four-track swipe have their own
                        // errant gesture types.
                        if (errantScrub && director.queue.size() == 3) {
                            gesture = GestureType.ThreeFingerErrantScrub;
                        } else if (errantScrub) {
                            gesture = GestureType.ErrantScrub;
                        } else if (errantSwipe && director.queue.size() != 4) {
                            gesture = GestureType.ErrantSwipe;
                        } else if (errantSwipe) {
                            gesture = GestureType.FourFingerErrantSwipe;
                        } else {
                            if (GestureConfig.DEBUG) {
                                Objects.toString(firstDir);
                            }
                            gesture = noGesture;
                            // trackedCount picks the finger count and the ordinal of firstDir
                            // picks the direction. Combinations not listed stay None and fall
                            // through to dot handling: more than four tracks, two-finger ordinals
                            // 6 and 8, and four-finger ordinals above 4.
                            switch (trackedCount) {
                                case 1:
                                    switch (firstDir.ordinal()) {
                                        case 1:
                                            gesture = GestureType.OneFingerSwipeRight;
                                            break;
                                        case 2:
                                            gesture = GestureType.OneFingerSwipeDown;
                                            break;
                                        case 3:
                                            gesture = GestureType.OneFingerSwipeLeft;
                                            break;
                                        case 4:
                                            gesture = GestureType.OneFingerSwipeUp;
                                            break;
                                        case 5:
                                            gesture = GestureType.OneFingerScrubUp;
                                            break;
                                        case 6:
                                            gesture = GestureType.OneFingerScrubRight;
                                            break;
                                        case 7:
                                            gesture = GestureType.OneFingerScrubDown;
                                            break;
                                        case 8:
                                            gesture = GestureType.OneFingerScrubLeft;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (firstDir.ordinal()) {
                                        case 1:
                                            gesture = GestureType.TwoFingerSwipeRight;
                                            break;
                                        case 2:
                                            gesture = GestureType.TwoFingerSwipeDown;
                                            break;
                                        case 3:
                                            gesture = GestureType.TwoFingerSwipeLeft;
                                            break;
                                        case 4:
                                            gesture = GestureType.TwoFingerSwipeUp;
                                            break;
                                        case 5:
                                            gesture = GestureType.TwoFingerScrubUp;
                                            break;
                                        case 7:
                                            gesture = GestureType.TwoFingerScrubDown;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (firstDir.ordinal()) {
                                        case 1:
                                            gesture = GestureType.ThreeFingerSwipeRight;
                                            break;
                                        case 2:
                                            gesture = GestureType.ThreeFingerSwipeDown;
                                            break;
                                        case 3:
                                            gesture = GestureType.ThreeFingerSwipeLeft;
                                            break;
                                        case 4:
                                            gesture = GestureType.ThreeFingerSwipeUp;
                                            break;
                                        case 5:
                                            gesture = GestureType.ThreeFingerScrubUp;
                                            break;
                                        case 6:
                                            gesture = GestureType.ThreeFingerScrubRight;
                                            break;
                                        case 7:
                                            gesture = GestureType.ThreeFingerScrubDown;
                                            break;
                                        case 8:
                                            gesture = GestureType.ThreeFingerScrubLeft;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (firstDir.ordinal()) {
                                        case 1:
                                            gesture = GestureType.FourFingerSwipeRight;
                                            break;
                                        case 2:
                                            gesture = GestureType.FourFingerSwipeDown;
                                            break;
                                        case 3:
                                            gesture = GestureType.FourFingerSwipeLeft;
                                            break;
                                        case 4:
                                            gesture = GestureType.FourFingerSwipeUp;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // The tracks and slot maps are cleared before dispatch. rawPoints and
                    // pointerIndexMap are only held in locals here, which refer to the same
                    // objects, and are cleared after the dot path has used them.
                    director.queue.clear();
                    director.pointerSlots.clear();
                    director.slotMap.clear();
                    List<?> localPoints = director.rawPoints;
                    SparseIntArray localIndexes = director.pointerIndexMap;
                    // A recognized gesture is carried out and ends the touch; the dot path below
                    // runs only when the result is None.
                    if (gesture != noGesture) {
                        if (BrailleMotionDirector.DEBUG) {
                            gesture.toString();
                        }
                        // director.callback is cast to the same manager type. A closed manager
                        // logs and skips the gesture, but the director state is still reset after
                        // the dispatch.
                        BrailleScreenInputManager callback = (BrailleScreenInputManager) director.callback;
                        if (BrailleScreenInputManager.DEBUG) {
                            Objects.toString(gesture);
                        }
                        if (callback.closed) {
                            Log.e("BrailleScreenInputManager", "Ignoring gesture because overlay is closed");
                        } else {
                            // Gestures are carried out on the manager's editor, which holds the
                            // dot cells, cursor, navigation mode, echo mode and help position used
                            // in the cases below.
                            BrailleScreenInputManager2 postProcessor = callback.editor;
                            if (postProcessor.brailleBuffer == null) {
                                Log.e("PostProcessDirector", "Tried to receive gesture when mBrailleEditor was null");
                                postProcessor.inputManager.closeInput();
                            }
                            if (BrailleScreenInputManager2.DEBUG) {
                                Objects.toString(gesture);
                            }
                            // cells is the editor's list of dot values, and the cursor indexes
                            // into it; the navigation loops treat -1 as the position before the
                            // first cell.
                            List<Integer> cells = postProcessor.dots;
                            Context context = postProcessor.context;
                            // The cases are gesture ordinals, and several ordinals share one
                            // branch, so reordering GestureType changes what each gesture does.
                            switch (gesture.ordinal()) {
                                case 1:
                                    AnalyticsCounter.countEvent("BrailleScreenNavBackward");
                                    // Backward navigation needs at least one cell and a cursor on
                                    // a cell; otherwise stopSpeechAndSignal runs. A mode other
                                    // than 1 or 2 does nothing.
                                    if (postProcessor.cursor != -1 && !cells.isEmpty()) {
                                        int granularity = postProcessor.mode;
                                        // Mode 1 steps back one cell with the flag set to true.
                                        // The word walk instead passes false for each cell and
                                        // speaks once at the end.
                                        if (granularity == 1) {
                                            postProcessor.moveCursorBack(true);
                                            break;
                                        }
                                        if (granularity == 2) {
                                            // 256 marks a space cell: step over the rest of this word, the spaces, then the previous word
                                            while (postProcessor.cursor > -1 && cells.get(postProcessor.cursor) != 256) {
                                                postProcessor.moveCursorBack(false);
                                            }
                                            while (postProcessor.cursor > -1 && cells.get(postProcessor.cursor) == 256) {
                                                postProcessor.moveCursorBack(false);
                                            }
                                            while (postProcessor.cursor > -1 && cells.get(postProcessor.cursor) != 256) {
                                                postProcessor.moveCursorBack(false);
                                            }
                                            postProcessor.speak(postProcessor.translateDots(true));
                                        }
                                        break;
                                    }
                                    postProcessor.stopSpeechAndSignal();
                                    break;
                                case 2:
                                    AnalyticsCounter.countEvent("BrailleScreenSpace");
                                    // Space inserts the 256 cell that the word loops treat as a
                                    // separator.
                                    postProcessor.handleDots(256, true);
                                    break;
                                case 3:
                                    AnalyticsCounter.countEvent("BrailleScreenBackspace");
                                    // Backspace passes 64 to handleDots, and delete-word below
                                    // repeats this same call.
                                    postProcessor.handleDots(64, true);
                                    break;
                                case 4:
                                    AnalyticsCounter.countEvent("BrailleScreenNavForward");
                                    // Forward navigation needs the cursor before the last cell; at
                                    // the end, stopSpeechAndSignal runs instead.
                                    if (postProcessor.cursor < cells.size() - 1 && !cells.isEmpty()) {
                                        int granularity = postProcessor.mode;
                                        if (granularity == 1) {
                                            postProcessor.moveCursorForward(true);
                                            break;
                                        }
                                        if (granularity == 2) {
                                            // From -1 the walk first steps onto cell 0, and steps
                                            // once more if it lands on a space, so the loops begin
                                            // inside a word.
                                            if (postProcessor.cursor == -1) {
                                                postProcessor.moveCursorForward(false);
                                            }
                                            if (cells.get(postProcessor.cursor) == 256) {
                                                postProcessor.moveCursorForward(false);
                                            }
                                            // If those steps reach the last cell there is no next
                                            // word, so the walk signals and stops without
                                            // speaking.
                                            if (postProcessor.cursor == cells.size() - 1) {
                                                postProcessor.stopSpeechAndSignal();
                                                break;
                                            }
                                            // For example, with cells a, b, space, c, d and the
                                            // cursor at -1, one step reaches 0, the first loop
                                            // moves to the space at 2, and the second moves to c
                                            // at 3. The step back then leaves the cursor on the
                                            // space at 2 before speaking. Both loops stop at the
                                            // last cell, and the step back is skipped there.
                                            while (cells.get(postProcessor.cursor) != 256 && postProcessor.cursor < cells.size() - 1) {
                                                postProcessor.moveCursorForward(false);
                                            }
                                            while (cells.get(postProcessor.cursor) == 256 && postProcessor.cursor < cells.size() - 1) {
                                                postProcessor.moveCursorForward(false);
                                            }
                                            if (postProcessor.cursor != cells.size() - 1) {
                                                postProcessor.moveCursorBack(false);
                                            }
                                            postProcessor.speak(postProcessor.translateDots(true));
                                        }
                                        break;
                                    }
                                    postProcessor.stopSpeechAndSignal();
                                    break;
                                case 5:
                                case 7: {
                                    AnalyticsCounter.countEvent("BrailleScreenToggleNavGranularity");
                                    // The toggle works on the ordinal of mode. Ordinal 0 sets mode
                                    // to 2 and speaks the word string, ordinal 1 sets it to 1 and
                                    // speaks the character string, and any other value leaves mode
                                    // as it is and says nothing.
                                    int granularityOrdinal = amazon.fluid.widget.IntEnums.ordinal(postProcessor.mode);
                                    String string;
                                    if (granularityOrdinal != 0) {
                                        if (granularityOrdinal != 1) {
                                            break;
                                        }
                                        postProcessor.mode = 1;
                                        string = context.getString(R.string.character);
                                    } else {
                                        postProcessor.mode = 2;
                                        string = context.getString(R.string.word);
                                    }
                                    postProcessor.speak(string);
                                    break;
                                }
                                case 6:
                                case 8:
                                    AnalyticsCounter.countEvent("BrailleScreenReadAll");
                                    // A null text does nothing. An empty text calls announce(13)
                                    // and still speaks the empty string.
                                    if (postProcessor.getBrailleText() == null) {
                                        break;
                                    }
                                    if (postProcessor.getBrailleText().length() == 0) {
                                        postProcessor.soundAlertPlayer.announce(13);
                                    }
                                    postProcessor.speak(postProcessor.getBrailleText().toString());
                                    break;
                                case 10:
                                    AnalyticsCounter.countEvent("BrailleScreenReturn");
                                    postProcessor.brailleManager.activateReturnKey();
                                    break;
                                case 11:
                                    AnalyticsCounter.countEvent("BrailleScreenDeleteWord");
                                    // Delete-word needs text and a cursor on a cell. An empty text
                                    // ends silently, while a null text or a cursor of -1 signals
                                    // instead.
                                    if (postProcessor.getBrailleText() != null && postProcessor.cursor != -1) {
                                        if (postProcessor.getBrailleText().toString().isEmpty()) {
                                            break;
                                        }
                                        // On a word cell, the cursor moves forward to the next
                                        // space and sends one 64 there; if no space comes before
                                        // the last cell, it stops at the last cell without
                                        // sending. On a space, 64 is sent for as long as the
                                        // cursor stays on a space.
                                        if (cells.get(postProcessor.cursor) != 256) {
                                            while (postProcessor.cursor < cells.size() - 1) {
                                                if (cells.get(postProcessor.cursor) == 256) {
                                                    postProcessor.handleDots(64, true);
                                                    break;
                                                }
                                                postProcessor.moveCursorForward(false);
                                            }
                                        } else {
                                            while (!cells.isEmpty() && postProcessor.cursor > -1 && cells.get(postProcessor.cursor) == 256) {
                                                postProcessor.handleDots(64, true);
                                            }
                                        }
                                        // The word is captured before the loop below sends 64
                                        // until the cursor reaches -1 or a space, and this
                                        // captured text is what gets spoken.
                                        String word = postProcessor.translateDots(false);
                                        while (!cells.isEmpty()) {
                                            int position = postProcessor.cursor;
                                            if (position == -1 || cells.get(position) == 256) {
                                                break;
                                            }
                                            postProcessor.handleDots(64, true);
                                        }
                                        postProcessor.speak(word);
                                        break;
                                    }
                                    postProcessor.stopSpeechAndSignal();
                                    break;
                                case 13:
                                case 14: {
                                    AnalyticsCounter.countEvent("BrailleScreenToggleAudioGranularity");
                                    // Echo mode cycles 0, 1, 2 and back to 0, and any value other
                                    // than 0 or 1 also returns to 0. The new mode is spoken first
                                    // and then saved under pref_bsi_key_echo.
                                    int echoMode = postProcessor.echoMode;
                                    String string;
                                    if (echoMode != 0) {
                                        if (echoMode == 1) {
                                            postProcessor.echoMode = 2;
                                            string = context.getString(R.string.no_echo);
                                        } else {
                                            postProcessor.echoMode = 0;
                                            string = context.getString(R.string.word_and_letter) + " " + context.getString(R.string.echo);
                                        }
                                    } else {
                                        postProcessor.echoMode = 1;
                                        string = context.getString(R.string.word) + " " + context.getString(R.string.echo);
                                    }
                                    postProcessor.speak(string);
                                    postProcessor.settingsProvider.putInt("pref_bsi_key_echo", postProcessor.echoMode);
                                    break;
                                }
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23: {
                                    AnalyticsCounter.countEvent("BrailleScreenChangeOrientation");
                                    BrailleScreenInputManager manager = postProcessor.inputManager;
                                    if (manager.closed) {
                                        Log.e("BrailleScreenInputManager", "Cannot switch orientation when overlay is closed");
                                        break;
                                    }
                                    // The XOR assignment flips tabletopMode and yields the new
                                    // value, which drives the renderer rotation and the mirroring
                                    // below.
                                    boolean tabletop = manager.tabletopMode ^= true;
                                    manager.renderer.updateRotation(manager.orientation, tabletop);
                                    BrailleMotionDirector managerDirector = manager.director;
                                    // Mirroring is written both to the director and to its config;
                                    // the config value is the one each new SwipeRecognizer reads,
                                    // so later touches classify with it.
                                    boolean mirrored = managerDirector.mirrored = manager.tabletopMode;
                                    managerDirector.config.mirrored = mirrored;
                                    // With points null, the dot path skips resolvePointer until
                                    // points is set again.
                                    managerDirector.points = null;
                                    DotOverlayRenderer dotLayout = ((BrailleScreenInputManager) managerDirector.callback).renderer;
                                    dotLayout.dotPositions = null;
                                    dotLayout.draw();
                                    // The spoken message is chosen by the new mode.
                                    String string = manager.service.getString(manager.tabletopMode
                                            ? R.string.tabletop_mode_power_button_right
                                            : R.string.screen_away_mode_power_button_up);
                                    manager.speak(new Utterance(1, string));
                                    break;
                                }
                                case 24:
                                case 25:
                                case 26:
                                case 27:
                                case 28: {
                                    AnalyticsCounter.countEvent("BrailleScreenHelp");
                                    List<String> tips = postProcessor.helpMessages;
                                    // With no tips nothing is spoken. count wraps to 0 when it
                                    // equals the number of tips, so the tips play in order and
                                    // repeat; with three tips the sequence is 0, 1, 2, 0.
                                    if (tips.isEmpty()) {
                                        break;
                                    }
                                    if (postProcessor.count == tips.size()) {
                                        postProcessor.count = 0;
                                    }
                                    postProcessor.speak(tips.get(postProcessor.count) + " "
                                            + context.getString(R.string.swipe_four_for_next_tip));
                                    postProcessor.count++;
                                    break;
                                }
                                case 29:
                                case 30:
                                    postProcessor.stopSpeechAndSignal();
                                    break;
                                case 31:
                                    Log.i("PostProcessDirector", "About to close Braille Screen Input");
                                    // Closing is logged first, and the counter is recorded after
                                    // closeInput.
                                    postProcessor.inputManager.closeInput();
                                    AnalyticsCounter.countEvent("BrailleScreenCloseWithoutReturn");
                                    break;
                                default:
                                    break;
                            }
                        }
                        // After any recognized gesture, even one skipped because the manager was
                        // closed, the mask and pending flags are cleared and the director returns
                        // to Ready.
                        director.pointMask = 0;
                        director.pendingSpace = false;
                        director.pendingDots = false;
                        director.state = BrailleMotionDirector.DirectorState.Ready;
                    } else {
                        // Dots are resolved only when the director has points. resolvePointer is
                        // called once for each raw point, by position.
                        if (director.points != null) {
                            for (int c = 0; c < localPoints.size(); c++) {
                                director.resolvePointer(c);
                            }
                            // Fewer index entries than raw points means some fingers did not
                            // resolve. In that case the whole mask is dropped, and announce(12)
                            // runs only if at least one finger did resolve. When every finger
                            // resolved, the tap run is restarted.
                            if (localIndexes.size() < localPoints.size()) {
                                director.pointMask = 0;
                                if (localIndexes.size() > 0) {
                                    SoundAlertPlayer soundPlayer = ((BrailleScreenInputManager) director.callback).soundAlertPlayer;
                                    if (soundPlayer != null) {
                                        soundPlayer.announce(12);
                                    }
                                }
                            } else {
                                director.config.tapCount = 1;
                            }
                        }

                        // The mask is read and cleared here, so receiveDots and advanceState get
                        // this touch's value while the next touch starts at 0.
                        int localPointMask = director.pointMask;
                        director.pointMask = 0;
                        // Only a touch with no mask bits and no resolved fingers goes to the
                        // prompts below. Any other touch calls receiveDots, even with a mask of 0
                        // left by a partial resolution.
                        if (localPointMask == 0 && localIndexes.size() == 0) {
                            int pendingPointers = director.pendingIndex;
                            int halfPoints = director.pointCount / 2;
                            // With exactly half of pointCount fingers while Ready, announce(6)
                            // runs. With half the fingers in any other state, nothing happens.
                            if (pendingPointers == halfPoints && director.state == BrailleMotionDirector.DirectorState.Ready) {
                                SoundAlertPlayer soundPlayer = ((BrailleScreenInputManager) director.callback).soundAlertPlayer;
                                if (soundPlayer != null) {
                                    soundPlayer.announce(6);
                                }
                            } else {
                                BrailleScreenInputManager manager = (BrailleScreenInputManager) director.callback;
                                // With any other finger count, two fingers stop speech and every
                                // other count speaks the help prompt.
                                if (pendingPointers != halfPoints) {
                                    if (pendingPointers == 2) {
                                        SpeechManager speechManager = manager.speech;
                                        if (speechManager != null) {
                                            speechManager.stop();
                                        }
                                    } else {
                                        manager.speak(new Utterance(1,
                                                manager.service.getString(R.string.swipe_four_for_help)));
                                    }
                                }
                            }
                        } else {
                            ((BrailleScreenInputManager) director.callback).receiveDots(localPointMask);
                        }
                        // The state machine advances only for touches that reached exactly half of
                        // pointCount fingers at once; any other touch clears the pending flags and
                        // returns to Ready. For example, with a pointCount of 6 a three-finger
                        // touch advances and a two-finger touch resets.
                        if (director.pendingIndex == director.pointCount / 2) {
                            director.advanceState(localPointMask);
                        } else {
                            director.pendingSpace = false;
                            director.pendingDots = false;
                            director.state = BrailleMotionDirector.DirectorState.Ready;
                        }
                    }
                    // rawPoints and pointerIndexMap are cleared through the locals only now, after
                    // both the gesture path and the dot path are done with them.
                    localPoints.clear();
                    localIndexes.clear();
                    if (BrailleMotionDirector.DEBUG) {
                        Objects.toString(director.state);
                    }
                    // pendingIndex is reset last so the checks above can still use this touch's
                    // peak finger count.
                    director.pendingIndex = 0;
                    return true;
                }
            } else
                Log.e("BrailleScreenInputManager","Null event passed into the onTouchEventReceived method. We will not pass this event onto the BrailleMotionEventDirector");
        }
        // Moves, downs, pointer-ups, cancels and ignored events all end here and are consumed as
        // well.
        return true;
    }
}
