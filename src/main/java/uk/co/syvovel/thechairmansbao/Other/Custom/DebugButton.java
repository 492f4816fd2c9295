/*
 * A Button that hides itself (View.GONE) when built with attributes, as layout inflation builds
 * it; only the context-only constructor leaves it visible.
 */
package uk.co.syvovel.thechairmansbao.Other.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DebugButton extends Button {
  public DebugButton(Context context) {
    super(context);
  }

  public DebugButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setVisibility(View.GONE);
  }

  public DebugButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setVisibility(View.GONE);
  }
}
