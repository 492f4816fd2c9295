/*
 * A TextView that forwards every selection change to one registered callback, passing along a
 * colour flag that starts true. The view only carries the flag; the callback decides what it
 * means.
 */
package uk.co.syvovel.thechairmansbao.Other.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SelectionChangeTextView extends TextView {

  private SelectionChangeCallback selectionChangeCallback;

  private boolean shouldChangeColour = true;

  public SelectionChangeTextView(Context context) {
    super(context);
  }

  public SelectionChangeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SelectionChangeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  @Override
  protected void onSelectionChanged(int selStart, int selEnd) {
    super.onSelectionChanged(selStart, selEnd);
    // With no callback registered, selection changes are dropped.
    if (this.selectionChangeCallback != null) {
      this.selectionChangeCallback.onSelectionChange(selStart, selEnd, shouldChangeColour);
    }
  }
  /**
   * Only one callback is held. A later call replaces it, and passing null stops forwarding.
   */
  public void setSelectionChangeListener(SelectionChangeCallback callback) {
    this.selectionChangeCallback = callback;
  }

  public void setShouldChangeColour(boolean shouldChangeColour) {
    this.shouldChangeColour = shouldChangeColour;
  }

  public interface SelectionChangeCallback {
    void onSelectionChange(int selStart, int selEnd, boolean shouldChangeColour);
  }
}
