// Stand-in for Forge's NetworkEvent: the context a received message is handled in.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
        private boolean packetHandled;

        /** The stand-in delivers on the receiving client's main thread, so the work runs at once. */
        public void enqueueWork(Runnable work) { work.run(); }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }
    }
}
