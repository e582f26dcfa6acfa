/*
 * Subclasses TPApplication so that it installs a new TargetInstance as the shared target instance
 * and reports the flavor "production".
 */
package com.dorteria.touchpoint;

import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.TPApplication;

public class Application extends TPApplication {
  @Override
  public void createTargetInstance() {
    BaseTargetInstance.setTargetInstance(new TargetInstance());
  }
    @Override
    public String getApplicationFLAVOR() {
        return "production";
    }
}
