// Stand-in for Forge's SimpleChannel over a loopback: a sent message is encoded, refused over the 1 MiB
// packet cap, and when the player's client has this channel decoded and handled as that client would.
package net.minecraftforge.network.simple;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int PACKET_CAP = 1024 * 1024;
    private final ResourceLocation name;
    private final Map<Class<?>, MessageBuilder<?>> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    /**
     * The discriminator id and direction are ignored, so messages are keyed by their class alone.
     */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(type); }

    public boolean isRemotePresent(Connection connection) { return connection.channels.contains(name); }

    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        MessageBuilder<M> m = (MessageBuilder<M>) messages.get(message.getClass());
        Connection to = target.player().f_8906_.f_9742_;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            m.encoder.accept(message, buf);
            // An oversize payload is logged and dropped here, while Minecraft's custom payload
            // packet throws IllegalArgumentException above 1048576 bytes.
            if (buf.readableBytes() > PACKET_CAP) {
                LOGGER.error("Payload on {} to {} is {} bytes, larger than the {} allowed: not sent",
                        name, target.player().m_36316_().getName(), buf.readableBytes(), PACKET_CAP);
            } else if (isRemotePresent(to)) {
                // The message is decoded and handled at once on the sending thread, with no real
                // network in between.
                M received = m.decoder.apply(buf);
                to.received.add(received);
                NetworkEvent.Context context = new NetworkEvent.Context();
                m.consumer.accept(received, () -> context);
            }
        } finally {
            buf.release();
        }
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type) { this.type = type; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }

        public void add() { messages.put(type, this); }
    }
}
