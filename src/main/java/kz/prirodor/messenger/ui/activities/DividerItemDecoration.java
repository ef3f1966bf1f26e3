/*
 * Draws the line_divider drawable under every visible child of a RecyclerView, across the list's
 * width inside its left and right padding.
 */
package kz.prirodor.messenger.ui.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import kz.salem.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable divider;

  final MainActivity activity;

  public DividerItemDecoration(MainActivity activity, Context context) {
    this.activity = activity;
    divider = context.getResources().getDrawable(R.drawable.line_divider);
  }

  @Override
  public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
    int left = parent.getPaddingLeft();
    int right = parent.getWidth() - parent.getPaddingRight();

    int childCount = parent.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = parent.getChildAt(i);

      // Assumes every child's layout params are RecyclerView.LayoutParams; any other type throws ClassCastException.
      RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) child.getLayoutParams());

      // The divider starts below the child's bottom margin and is as tall as the drawable; bottom
      // 200, margin 4 and intrinsic height 2 give bounds from 204 to 206.
      int top = child.getBottom() + params.bottomMargin;
      int bottom = top + divider.getIntrinsicHeight();

      divider.setBounds(left, top, right, bottom);
      divider.draw(c);
    }
  }
}
