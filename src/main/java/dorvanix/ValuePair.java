/*
 * Holds two values fixed at construction, built through the constructor or of() and read through
 * the getters.
 */
package dorvanix;

/**
 * Two values, such as a stored value and its label.
 */
public class ValuePair<A, B> {

    private final A first;
    private final B second;

    public ValuePair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> ValuePair<A, B> of(A first, B second) {
        return new ValuePair<A, B>(first, second);
    }

    @SuppressWarnings("unchecked")
    public static <A, B> ValuePair<A, B>[] newArray(int size) {
        // Java cannot create a generic array, so a raw array is cast without a check; its slots
        // start as null.
        return new ValuePair[size];
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
