// Stand-in for the pre-release commons-lang class org.apache.commons.lang3.Pair, which no
// registry serves: a two-argument constructor and public final left/right, taken from the
// released tuple type so that the same object also serves callers of tuple.Pair.
package org.apache.commons.lang3;

public class Pair<L, R> extends org.apache.commons.lang3.tuple.ImmutablePair<L, R> {
    public Pair(L left, R right) {
        super(left, right);
    }
}
