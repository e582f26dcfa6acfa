/*
 * Configures a release variant by overriding BaseTargetInstance. It reports build type "release",
 * turns off account creation, PDF editing and the library button, and turns on the PDF thumbnails
 * button. It also supplies an AdvancedDocumentSectionController for document sections. When
 * touchpoint control is initialized, it runs the base setup first and then switches the shared
 * TouchpointControl to standalone mode.
 */
package com.dorteria.touchpoint;

import android.content.Context;
import android.widget.LinearLayout;

import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.documentlist.AdvancedDocumentSectionController;
import com.zalnolin.touchpoint.bll.documentlist.BaseDocumentSectionController;

public class TargetInstance extends BaseTargetInstance {
  @Override
  public String getBuildType() {
    return "release";
  }

  @Override
  public boolean isAllowCreateAccount() {
      return false;
  }

  @Override
  public boolean isAllowPDFEditing() {
      return false;
  }

  @Override
  public boolean isNeedToShowLibraryButton() {
      return false;
  }

  @Override
  public boolean isNeedToShowPDFThumbnailsButton() {
      return true;
  }

  @Override
  public BaseDocumentSectionController createBaseDocumentSectionController(Context context, LinearLayout container) {
      return new AdvancedDocumentSectionController(context, container);
  }

  @Override
  public void initTouchpointControl() {
    super.initTouchpointControl();
    TouchpointControl.touchpointControl().setTouchpointMode(TouchpointControl.TouchpointMode.standalone);
  }
}
