/*
 * Walks a protobuf message's top-level fields from a byte array, using the cursor at, which
 * advances as bytes are read. fields loops until the cursor reaches the end. It reads each key as
 * a varint and splits it into field number and wire type. Varint and length-delimited values go to
 * the callback, while fixed 64- and 32-bit values are skipped. Because the cursor is shared state,
 * a walk starts wherever at stands and leaves it at the end or where it stopped.
 */
package com.alvitec.core.system;

import java.lang.invoke.VarHandle;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function2;

/** Just enough protobuf to walk a message's top-level fields. */
public final class Proto {

    public static final byte[] EMPTY = new byte[0];

    public byte[] bytes;

    public int at;

    /** A walk over [bytes] from their start. */
    public Proto(byte[] bytes) {
        this.bytes = bytes;
    }

    public static final class Value {

        /** Length-delimited only — an embedded message or bytes. */
        public byte[] bytes;

        public long varint;
    }

    /** Hands each varint or length-delimited field to [each] with its field number; fixed-size fields are skipped. */
    public final void fields(Function2 each) {
        byte[] bytes = this.bytes;
        while (this.at < bytes.length) {
            long key = varint();
            // A key is field number shifted left by 3 plus wire type; for example, key 18 gives
            // field 2 with wire type 2, which is length-delimited.
            int field = (int) (key >>> 3);
            switch ((int) (key & 7)) {
                case 0:
                    // Varint values get the shared empty array as bytes, so bytes is never null in
                    // a Value passed on.
                    byte[] it = EMPTY;
                    Proto.Value varint = new Proto.Value();
                    varint.varint = varint();
                    varint.bytes = it;
                    // The fence orders the writes to the new Value before its hand-off to the
                    // callback.
                    VarHandle.storeStoreFence();
                    each.invoke(Integer.valueOf(field), varint);
                    break;
                case 1:
                    int next = this.at + 8;
                    // Fixed 64-bit value: skip 8 bytes only if all of them remain; otherwise
                    // report truncation and end the walk.
                    if (next > bytes.length) {
                        fail("truncated");
                        return;
                    }
                    this.at = next;
                    break;
                case 2:
                    int length = (int) varint();
                    // A length cast from a varint outside int range can come out negative, so it
                    // is rejected along with one that runs past the end.
                    if (length < 0 || this.at + length > bytes.length) {
                        fail("truncated");
                        return;
                    } else {
                        // The payload is copied into its own array, and the cursor moves past it
                        // only after the callback returns.
                        byte[] it2 = ArraysKt.copyOfRange(bytes, this.at, this.at + length);
                        Proto.Value value = new Proto.Value();
                        value.varint = 0L;
                        value.bytes = it2;
                        VarHandle.storeStoreFence();
                        each.invoke(Integer.valueOf(field), value);
                        this.at = this.at + length;
                    }
                    break;
                case 3:
                case 4:
                default:
                    // Group wire types 3 and 4, and the unknown types 6 and 7, end the walk.
                    fail("unsupported wire type");
                    return;
                case 5:
                    // Fixed 32-bit value: same bounds check as the 64-bit case, with 4 bytes.
                    int next2 = this.at + 4;
                    if (next2 > bytes.length) {
                        fail("truncated");
                        return;
                    }
                    this.at = next2;
                    break;
            }
        }
    }

    /** Ends a walk over bytes that don't form a message. */
    private static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public final long varint() {
        long value = 0;
        int shift = 0;
        // Reads 7 bits per byte, low groups first, until a byte without the high bit. For example,
        // bytes 0xAC 0x02 give 44 | 2<<7 = 300. The shift bound stops the loop after at most 10
        // bytes.
        while (this.at < this.bytes.length && shift < 64) {
            int i = this.at;
            this.at = i + 1;
            byte b = this.bytes[i];
            value |= (long) (b & Byte.MAX_VALUE) << shift;
            if ((b & 128) == 0) {
                return value;
            }
            shift += 7;
        }
        // Reached when bytes run out or the shift passes 63 before a final byte: truncation is
        // reported and 0 is returned.
        fail("truncated");
        return 0L;
    }
}
