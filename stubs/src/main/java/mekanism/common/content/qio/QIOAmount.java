// Stand-in for Mekanism 1.12.2's mekanism.common.content.qio.QIOAmount (outside code, served by no registry): only what the mod calls.
package mekanism.common.content.qio;

import java.math.BigInteger;

/** A stored count that may grow past a long. */
public final class QIOAmount implements Comparable<QIOAmount> {
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    public static final QIOAmount ZERO = new QIOAmount(BigInteger.ZERO);

    private final BigInteger value;

    private QIOAmount(BigInteger value) {
        this.value = value.signum() < 0 ? BigInteger.ZERO : value;
    }

    public static QIOAmount of(long value) {
        return new QIOAmount(BigInteger.valueOf(value));
    }

    public static QIOAmount of(BigInteger value) {
        return new QIOAmount(value);
    }

    public boolean isZero() {
        return value.signum() == 0;
    }

    /** True when the count does not fit in a long. */
    public boolean isExpanded() {
        return value.compareTo(LONG_MAX) > 0;
    }

    public long longValueClamped() {
        return isExpanded() ? Long.MAX_VALUE : value.longValue();
    }

    public BigInteger toBigInteger() {
        return value;
    }

    public QIOAmount add(QIOAmount other) {
        return new QIOAmount(value.add(other.value));
    }

    @Override
    public int compareTo(QIOAmount o) {
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QIOAmount a && a.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
