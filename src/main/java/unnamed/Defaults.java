/*
 * Holds no state; the no-argument constructor delegates to one that ignores its int.
 */
package unnamed;

public final class Defaults {
    public Defaults() {
        this(0);
    }

    public Defaults(int value) {
    }
}
