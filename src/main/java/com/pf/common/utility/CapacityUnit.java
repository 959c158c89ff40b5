/*
 * Converts whole-number data sizes among bits, bytes and 1024-step multiples of bytes. Each
 * constant implements the toX methods, which read x as an amount of that constant. convert(x,
 * unit) instead reads x as an amount of unit and returns it in this constant by calling unit.toX.
 * Conversions to a smaller unit multiply through multiplyClamped and saturate at the long limits.
 * Conversions to a larger unit divide and truncate toward zero.
 */
package com.pf.common.utility;

public enum CapacityUnit {
  BITS {
    // Delegates to the source unit: BITS.convert(2, BYTES) calls BYTES.toBits(2) and returns 16.
    public long convert(long x, final CapacityUnit unit) {
      return unit.toBits(x);
    }

    public long toBits(long x) {
      return x;
    }

    public long toBytes(long x) {
      // Integer division truncates toward zero: 15 bits give 1 byte, and -9 bits give -1.
      return x / (Byte.SIZE);
    }

    public long toKilobytes(long x) {
      // Divisor is 8 * 1024 = 8192, so 10000 bits give 1 kilobyte.
      return x / (Byte.SIZE * 1024L);
    }

    public long toMegabytes(long x) {
      return x / (Byte.SIZE * 1024L * 1024L);
    }

    public long toGigabytes(long x) {
      return x / (Byte.SIZE * 1024L * 1024L * 1024L);
    }
  },
  BYTES {
    public long convert(long x, final CapacityUnit unit) {
      return unit.toBytes(x);
    }

    public long toBits(long x) {
      // Bound is Long.MAX_VALUE / 8, so any larger magnitude saturates instead of wrapping.
      return multiplyClamped(x, Byte.SIZE, Long.MAX_VALUE / (Byte.SIZE));
    }

    public long toBytes(long x) {
      return x;
    }

    public long toKilobytes(long x) {
      return x / 1024L;
    }

    public long toMegabytes(long x) {
      return x / (1024L * 1024L);
    }

    public long toGigabytes(long x) {
      return x / (1024L * 1024L * 1024L);
    }
  },
  KBS {
    public long convert(long x, final CapacityUnit unit) {
      return unit.toKilobytes(x);
    }

    public long toBits(long x) {
      return multiplyClamped(x, Byte.SIZE * 1024L, Long.MAX_VALUE / (Byte.SIZE * 1024L));
    }

    public long toBytes(long x) {
      return multiplyClamped(x, 1024L, Long.MAX_VALUE / 1024L);
    }

    public long toKilobytes(long x) {
      return x;
    }

    public long toMegabytes(long x) {
      return x / (1024L);
    }

    public long toGigabytes(long x) {
      return x / (1024L * 1024L);
    }
  },
  MBS {
    public long convert(long x, final CapacityUnit unit) {
      return unit.toMegabytes(x);
    }

    public long toBits(long x) {
      return multiplyClamped(x, Byte.SIZE * 1024L * 1024L, Long.MAX_VALUE / (Byte.SIZE * 1024L
          * 1024L));
    }

    public long toBytes(long x) {
      return multiplyClamped(x, 1024L * 1024L, Long.MAX_VALUE / (1024L * 1024L));
    }

    public long toKilobytes(long x) {
      return multiplyClamped(x, 1024L, Long.MAX_VALUE / 1024L);
    }

    public long toMegabytes(long x) {
      return x;
    }

    public long toGigabytes(long x) {
      return x / 1024L;
    }
  },
  GBS {
    public long convert(long x, final CapacityUnit unit) {
      return unit.toGigabytes(x);
    }

    public long toBits(long x) {
      // Bound here is (2^63 - 1) / 2^33 = 1073741823, so GBS.toBits(1073741824) returns
      // Long.MAX_VALUE rather than an overflowed product.
      return multiplyClamped(x, Byte.SIZE * 1024L * 1024L * 1024L,
          Long.MAX_VALUE / (Byte.SIZE * 1024L * 1024L * 1024L));
    }

    public long toBytes(long x) {
      return multiplyClamped(x, 1024L * 1024L * 1024L, Long.MAX_VALUE / (1024L * 1024L * 1024L));
    }

    public long toKilobytes(long x) {
      return multiplyClamped(x, 1024L * 1024L, Long.MAX_VALUE / (1024L * 1024L));
    }

    public long toMegabytes(long x) {
      return multiplyClamped(x, 1024L, Long.MAX_VALUE / (1024L));
    }

    public long toGigabytes(long x) {
      return x;
    }
  };

  // Multiplies value by the factor, saturating to Long.MAX_VALUE / Long.MIN_VALUE
  // when |value| exceeds the bound.
  private static long multiplyClamped(long value, long by, long bound) {
    // Every caller passes Long.MAX_VALUE / by as bound, so any value within it has a product that
    // fits in a long; the test runs before multiplying because a wrapped product cannot be
    // detected afterwards.
    boolean clamped = value > bound || value < -bound;
    // The sign of value picks the limit, so a clamped negative value gives Long.MIN_VALUE; zero is
    // never clamped.
    return clamped ? (value > 0 ? Long.MAX_VALUE : Long.MIN_VALUE) : value * by;
  }

  public abstract long toBits(long x);
  /**
   * x is measured in unit, and the result is in this constant's unit.
   */
  public abstract long convert(long x, final CapacityUnit unit);
  public abstract long toBytes(long x);
  public abstract long toKilobytes(long x);
  public abstract long toMegabytes(long x);
  public abstract long toGigabytes(long x);
}
