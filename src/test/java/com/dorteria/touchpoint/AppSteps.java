/*
 * Shared sign-in path in which each tap or typed value acts on the next screen in turn.
 */
package com.dorteria.touchpoint;

import apphost.AppHost;

/** Steps through the app that several tests share. */
final class AppSteps {
  /**
   * Starts the app (after the device steps given, e.g. an open: link for a cold start), accepts the terms, signs in as
   * alice and dismisses the store prompt: the library shows.
   */
  static AppHost signIn(String... before) throws Exception {
    AppHost host = new AppHost();
    // Steps run before start act on a device where the app is not yet running. That is how an
    // open: link becomes a cold start.
    for (String step : before) {
      host.step(step);
    }
    host.start();
    for (String step : new String[] {"tap:Accept", "tap:Sign in with a password", "type:Email=alice@example.com",
        "type:Password=alice-pass", "tap:Log in", "tap:Not now", "tap:OK"}) {
      host.step(step);
    }
    return host;
  }
}
