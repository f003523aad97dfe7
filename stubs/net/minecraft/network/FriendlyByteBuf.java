// Stand-in for Minecraft's FriendlyByteBuf: VarInts and length-prefixed byte arrays over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] data) {
        m_130130_(data.length);
        buf.writeBytes(data);
        return this;
    }

    /** readByteArray(maxLength) */
    public byte[] m_130101_(int maxLength) {
        int n = m_130242_();
        // An oversize length throws IllegalArgumentException here, where Minecraft's readByteArray
        // throws netty's DecoderException.
        if (n > maxLength) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] data = new byte[n];
        buf.readBytes(data);
        return data;
    }

    public int readableBytes() { return buf.readableBytes(); }

    public ByteBuf readBytes(byte[] dst) { return buf.readBytes(dst); }

    public boolean release() { return buf.release(); }
}
