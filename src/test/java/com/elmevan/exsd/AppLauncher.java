/*
 * Runs the app from its launcher under Robolectric as a single test. It makes sure a server URL is
 * set, creates WelcomeActivity and lets the main looper run so the welcome screen can route. It
 * then builds whatever activity was started, with that same intent. collectTexts walks the
 * resulting view tree, and every visible non-empty text is printed, so the output shows which
 * screen was reached and what it says.
 */
package com.elmevan.exsd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevan.exsd.common.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start in its host here, Robolectric: starts the launcher (WelcomeActivity) against the server named by
 * the system property exsd.server (an in-process stand-in when unset), lets the app's own routing run and prints the
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        if (System.getProperty("exsd.server") == null) {
            AppTestSupport.server();
        }
        System.out.println("server: " + System.getProperty("exsd.server"));
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // idleFor advances the looper clock two seconds, so messages that the welcome screen posts
        // with delays up to that point are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The started class is loaded by name and built with the intent that started it, so its
        // extras reach the new screen.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("WelcomeActivity routed to " + screen.getClass().getSimpleName() + texts);
    }

    private static void collectTexts(View v, StringBuilder out) {
        // An invisible or gone view skips its whole subtree, so hidden parts add no text.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
