// Stand-in for Forge's event bus: listeners typed by their event class, and a post.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public final class MinecraftForge {
    /** Made anew by each start of the stand-in server, so a server reaches only the mod it constructed. */
    public static Bus EVENT_BUS = new Bus();

    public static final class Bus {
        private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <T> void addListener(Consumer<T> listener) {
            Class<?> type = TypeResolver.resolveRawArguments(Consumer.class, listener.getClass())[0];
            listeners.add(e -> { if (type.isInstance(e)) listener.accept((T) e); });
        }

        /**
         * Listeners run in the order they were added. Forge's bus also orders them by priority.
         */
        public void post(Object event) { for (Consumer<Object> l : listeners) l.accept(event); }
    }
}
