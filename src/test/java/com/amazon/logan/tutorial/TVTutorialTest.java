/*
 * Walks the TV tutorial from its welcome screen to its tips screen. Each screen is built with
 * setup, and remote keys are passed to its onKeyEvent. next() returns the intent that starts the
 * following screen and checks that the current one finished, and that intent starts the next
 * screen. Some steps need main-looper time to pass before they move on.
 */
package com.amazon.logan.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.amazon.logan.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TV tutorial: Welcome, Intro, Describe remote, Explore remote, Tips, each moved on by its remote keys. */
@RunWith(RobolectricTestRunner.class)
public class TVTutorialTest {

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Every screen shows its heading in the view with id title.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Each step both starts the next screen and finishes itself.
     */
    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void stepsFollowTheRemoteKeys() {
        // Resolving the action through the manifest checks that it opens the welcome screen.
        Intent welcomeIntent = new Intent("com.amazon.logan.action.TV_TUTORIAL_WELCOME")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(TVTutorialWelcomeActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(welcomeIntent, 0).activityInfo.name);
        TVTutorialWelcomeActivity welcome = start(TVTutorialWelcomeActivity.class, welcomeIntent);
        assertEquals(welcome.getString(R.string.tv_tutorial_welcome_title), title(welcome));
        // Play/Pause goes on when released.
        assertTrue(welcome.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(welcome.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Intent introIntent = next(welcome);
        assertEquals(TVTutorialIntroActivity.class.getName(), introIntent.getComponent().getClassName());

        TVTutorialIntroActivity intro = start(TVTutorialIntroActivity.class, introIntent);
        assertEquals(intro.getString(R.string.tv_tutorial_intro_title), title(intro));
        // The intro screen moves on when Play/Pause is released.
        intro.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        Intent describeIntent = next(intro);
        assertEquals(TVTutorialDescribeRemoteActivity.class.getName(), describeIntent.getComponent().getClassName());

        TVTutorialDescribeRemoteActivity describe = start(TVTutorialDescribeRemoteActivity.class, describeIntent);
        assertEquals(describe.getString(R.string.tv_tutorial_describe_remote_title), title(describe));
        // The remote description screen moves on as soon as Select is pressed.
        describe.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent exploreIntent = next(describe);
        assertEquals(TVTutorialExploreRemoteActivity.class.getName(), exploreIntent.getComponent().getClassName());

        TVTutorialExploreRemoteActivity explore = start(TVTutorialExploreRemoteActivity.class, exploreIntent);
        assertEquals(explore.getString(R.string.tv_tutorial_explore_remote_title), title(explore));
        // Select held for two seconds goes on; a short press does not.
        explore.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        explore.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // After a press and release, three seconds pass without the next screen starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, shadowOf(explore).getNextStartedActivity());
        explore.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Select held down for two seconds starts the tips screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent tipsIntent = next(explore);
        assertEquals(TVTutorialTipsActivity.class.getName(), tipsIntent.getComponent().getClassName());

        TVTutorialTipsActivity tips = start(TVTutorialTipsActivity.class, tipsIntent);
        assertEquals(tips.getString(R.string.tv_tutorial_tips_title), title(tips));
        // Down on the tips screen is consumed.
        assertTrue(tips.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        tips.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Select followed by two seconds closes the tips screen, which is the last step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(tips.isFinishing());
    }

    @Test
    public void welcomeBackLeavesTheTutorial() {
        TVTutorialWelcomeActivity welcome = start(TVTutorialWelcomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TVTutorialWelcomeActivity.class));
        // Back is consumed, closes the welcome screen and starts nothing.
        assertTrue(welcome.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(welcome.isFinishing());
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }
}
