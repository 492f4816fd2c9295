/*
 * Callback with one no-argument method, used to signal highlighted text.
 */
package uk.co.syvovel.thechairmansbao.Utils;

public interface OnTextHighlight {
        void onTextHighlighted();
    }
