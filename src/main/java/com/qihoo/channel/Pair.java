/*
 * Holds two arbitrary objects as a fixed pair whose equality and hash depend on both elements, so
 * pairs can serve as map keys.
 */
package com.qihoo.channel;

import java.util.Objects;

public class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument also fails instanceof, returning false.
        if (!(o instanceof Pair)) {
            return false;
        } else {
            Pair p = (Pair)o;
            return Objects.equals(p.first, this.first) && Objects.equals(p.second, this.second);
        }
    }

    @Override
    public int hashCode() {
        // XOR ignores order, so Pair.of(a, b) and Pair.of(b, a) hash alike, and two equal elements
        // hash to 0.
        return (this.first == null ? 0 : this.first.hashCode()) ^ (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + this.first + " " + this.second + "}";
    }

    public static Pair of(Object first, Object second) {
        return new Pair(first, second);
    }
}
