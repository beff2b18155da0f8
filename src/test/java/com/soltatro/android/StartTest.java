/*
 * Starts the TV app and checks that home opens with its menu, connect control and signed-out
 * prompts. Focus starts on Connect and moves on a key press.
 */
package com.soltatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.tv.TvDevice;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void opensOnHomeWithTheFocusMoving() throws Exception {
    TvDevice tv = TvDevice.start();
    String screen = tv.command("screen");
    for (String text : new String[] {"Home", "Locations", "Subscription", "Help", "English", "> Connect",
        "Choose a location", "No subscription", "Sign in to get access."})
      assertTrue(text, screen.contains(text + "\n"));
    // Focus starts on Connect, and one step down reaches subscription and access.
    assertTrue(screen.endsWith("[Home] Connect\n"));
    assertEquals("[Home] Subscription and access\n", tv.command("down"));
  }
}
