// Stand-in for Minecraft 1.21.1's FriendlyByteBuf: a growable byte buffer with the game's
// encodings for positions and var-longs (seven bits a byte, low bits first).
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.minecraft.core.BlockPos;

/**
 * Owns its bytes in one array that starts at 64 and doubles when full, unlike the game's class,
 * which wraps a Netty buffer handed to its constructor.
 */
public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex " + readerIndex + " past writerIndex " + writerIndex);
        }
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
        return this;
    }

    public long readLong() {
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (readByte() & 0xFFL);
        }
        return value;
    }

    public FriendlyByteBuf writeFloat(float value) {
        byte[] encoded = ByteBuffer.allocate(4).putFloat(value).array();
        for (byte part : encoded) {
            writeByte(part);
        }
        return this;
    }

    public float readFloat() {
        byte[] encoded = {readByte(), readByte(), readByte(), readByte()};
        return ByteBuffer.wrap(encoded).getFloat();
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0L) {
            writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0L;
        int shift = 0;
        byte part;
        do {
            if (shift >= 70) {
                throw new RuntimeException("VarLong too big");
            }
            part = readByte();
            value |= (long) (part & 0x7F) << shift;
            shift += 7;
        } while ((part & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }
}
