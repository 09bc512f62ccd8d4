/*
 * Holds two strings annotated non-null, fixed at construction. Both are final and exposed only
 * through getters, so a pair never changes.
 */
package com.selrodor.live.pair;

import androidx.annotation.NonNull;

public class StringPair {

    @NonNull
    private final String first;
    @NonNull
    private final String second;

    public StringPair(@NonNull String first, @NonNull String second) {
        this.first = first;
        this.second = second;
    }

    @NonNull
    public String getFirst() {
        return first;
    }

    @NonNull
    public String getSecond() {
        return second;
    }
}
