package uk.co.syvovel.thechairmansbao.Utils;

import android.content.Context;

/**
 * Draws the theme's list divider (android.R.attr.listDivider) between rows; orientation 1 is
 * vertical.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
