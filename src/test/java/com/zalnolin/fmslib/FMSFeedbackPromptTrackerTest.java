/*
 * Exercises the feedback prompt schedule, where incrementTrackingCount returns true when a prompt
 * is due. The first test checks the initial threshold and that a deferral is saved and reloaded.
 * The second covers the deferred schedule, which needs both a launch count and a month since
 * lastOpen. It also checks the one-year silence after three deferrals and after an answer. Time is
 * simulated by writing lastOpen and trackingCount directly.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnolin.fmslib.FMSFeedbackPromptTracker.MOBLFeedbackOption;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSTestApplication.class)
public class FMSFeedbackPromptTrackerTest {
  /**
   * Gives a date a whole number of days before now, so lastOpen can be aged without waiting.
   */
  private static Date daysAgo(int days) {
    return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
  }

  /**
   * Calls incrementTrackingCount the given number of times and returns how many calls returned
   * true.
   */
  private static int promptsIn(FMSFeedbackPromptTracker tracker, int launches) {
    int prompts = 0;
    for (int i = 0; i < launches; i++) {
      if (tracker.incrementTrackingCount()) prompts++;
    }
    return prompts;
  }

  @Test
  public void promptsAfterTheInitialThresholdAndSurvivesReload() {
    FMSFeedbackPromptTracker.trackerMap.clear();   // load this test's files
    // With the map cleared, the lookup builds a tracker from the URI instead of returning one left
    // over from another test.
    FMSFeedbackPromptTracker tracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(FMSFeedbackPromptTracker.getUri());
    // Four launches stay quiet and the fifth prompts, so the initial threshold is five.
    assertEquals(0, promptsIn(tracker, 4));
    assertTrue(tracker.incrementTrackingCount());

    tracker.didSelectFeedbackOption(MOBLFeedbackOption.MOBLFeedbackOptionDefer);
    // A tracker built straight from the URI reads the saved state. This shows that
    // didSelectFeedbackOption saved the option, one reminder, a count reset to zero and an open
    // time.
    FMSFeedbackPromptTracker reloaded = new FMSFeedbackPromptTracker(FMSFeedbackPromptTracker.getUri());
    assertEquals(MOBLFeedbackOption.MOBLFeedbackOptionDefer, reloaded.getLastOption());
    assertEquals(1, reloaded.remindLaterCount);
    assertEquals(0, reloaded.trackingCount);
    assertTrue(reloaded.lastOpen != null);
  }

  @Test
  public void deferredPromptsNeedTheCountAndAMonthAndStopAtTheLimitForAYear() {
    FMSFeedbackPromptTracker.trackerMap.clear();
    FMSFeedbackPromptTracker tracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(FMSFeedbackPromptTracker.getUri());
    tracker.didSelectFeedbackOption(MOBLFeedbackOption.MOBLFeedbackOptionDefer);
    // Twenty launches right after a deferral give nothing, because lastOpen was just set.
    assertEquals(0, promptsIn(tracker, 20));   // count reached, but not a month yet
    // With lastOpen aged past a month and the count reset, nine launches stay quiet and the tenth
    // prompts, so the deferred threshold is ten.
    tracker.lastOpen = daysAgo(31);
    tracker.trackingCount = 0;
    assertEquals(0, promptsIn(tracker, 9));
    assertTrue(tracker.incrementTrackingCount());

    // Two more deferrals make three in all.
    tracker.didSelectFeedbackOption(MOBLFeedbackOption.MOBLFeedbackOptionDefer);
    tracker.didSelectFeedbackOption(MOBLFeedbackOption.MOBLFeedbackOptionDefer);
    // At 364 days nothing prompts. At 366 the next launch still returns false, but it clears the
    // last option and restarts the count at 1.
    tracker.lastOpen = daysAgo(364);
    assertEquals(0, promptsIn(tracker, 20));   // three deferrals: quiet for a year
    tracker.lastOpen = daysAgo(366);
    assertFalse(tracker.incrementTrackingCount());
    assertNull(tracker.getLastOption());
    assertEquals(1, tracker.trackingCount);

    // A positive answer with lastOpen 100 days back keeps every launch quiet.
    tracker.didSelectFeedbackOption(MOBLFeedbackOption.MOBLFeedbackOptionPositive);
    tracker.lastOpen = daysAgo(100);
    assertEquals(0, promptsIn(tracker, 20));   // an answer is never asked again within a year
  }
}
