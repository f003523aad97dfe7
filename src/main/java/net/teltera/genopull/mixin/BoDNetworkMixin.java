package net.teltera.genopull.mixin;

import net.magister.bookofdragons.network.BoDNetwork;
import net.minecraft.server.level.ServerPlayer;
import net.teltera.genopull.bridge.BodSyncBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Routes Book of Dragons' send-to-player through {@link BodSyncBridge#interceptSend}. */
@Mixin(value = BoDNetwork.class, remap = false)
public abstract class BoDNetworkMixin {
    @Inject(method = "sendToPlayer", at = @At("HEAD"), cancellable = true, remap = false)
    private static void genopull$interceptSend(Object msg, ServerPlayer player, CallbackInfo ci) {
        // The bridge has sent the chunks (or told the player why nothing was sent).
        if (BodSyncBridge.interceptSend(msg, player)) ci.cancel();
    }
}
