/* Stand-in for the SSH API that the example imports; the protocol work is handed on to Apache MINA SSHD. */
package com.maverick.util;

public class UnsignedInteger32 {
    private final long value;

    public UnsignedInteger32(long value) {
        // Any long is stored here without a check, whereas the library's class throws
        // NumberFormatException for a value outside 0 to 4294967295.
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
