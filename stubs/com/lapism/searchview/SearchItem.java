// Stand-in written for this project: replaces SearchItem of the unavailable com.lapism searchview library.
package com.lapism.searchview;

/** One suggestion or history entry. */
public class SearchItem {

    final CharSequence text;

    public SearchItem(CharSequence text) {
        this.text = text;
    }
}
