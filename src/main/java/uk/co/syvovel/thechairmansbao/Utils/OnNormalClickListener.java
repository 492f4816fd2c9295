/*
 * Single-method callback that hands a clicked View to its implementer.
 */
package uk.co.syvovel.thechairmansbao.Utils;

import android.view.View;

public interface OnNormalClickListener {
        void onNormalClick(View v);
    }
