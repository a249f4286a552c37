package com.ixdalix.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "DisplayRotation")
public final class DisplayRotationPlugin extends Plugin {

  /**
   * A TV ignores orientation requests, so the content view itself is turned: at 90 and 270 its
   * width and height are swapped and it stays centred in the window.
   */
  static void applyAgentAngle(MainActivity activity, int angle) {
    ViewGroup frame = activity.findViewById(android.R.id.content);
    View content = frame == null ? null : frame.getChildAt(0);
    if (content == null) return;
    boolean sideways = angle == 90 || angle == 270;
    content.setLayoutParams(new FrameLayout.LayoutParams(
      sideways ? frame.getHeight() : ViewGroup.LayoutParams.MATCH_PARENT,
      sideways ? frame.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER
    ));
    content.setRotation(angle);
  }
}
