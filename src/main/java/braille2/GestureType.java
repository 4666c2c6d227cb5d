/*
 * Names each gesture outcome by finger count and kind: swipes in four directions, scrubs, errant
 * variants, a two-finger triple tap, and None when nothing was recognized.
 */
package braille2;

public enum GestureType {
    None,
    OneFingerSwipeUp,
    OneFingerSwipeRight,
    OneFingerSwipeLeft,
    OneFingerSwipeDown,
    OneFingerScrubUp,
    OneFingerScrubRight,
    OneFingerScrubDown,
    OneFingerScrubLeft,
    TwoFingerSwipeUp,
    TwoFingerSwipeRight,
    TwoFingerSwipeLeft,
    TwoFingerSwipeDown,
    TwoFingerScrubUp,
    TwoFingerScrubDown,
    ThreeFingerSwipeUp,
    ThreeFingerSwipeRight,
    ThreeFingerSwipeLeft,
    ThreeFingerSwipeDown,
    ThreeFingerErrantScrub,
    ThreeFingerScrubUp,
    ThreeFingerScrubDown,
    ThreeFingerScrubLeft,
    ThreeFingerScrubRight,
    FourFingerSwipeUp,
    FourFingerSwipeRight,
    FourFingerSwipeLeft,
    FourFingerSwipeDown,
    FourFingerErrantSwipe,
    ErrantSwipe,
    ErrantScrub,
    TwoFingerTripleTap,
}
