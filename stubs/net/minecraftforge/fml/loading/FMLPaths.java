// Stand-in for Forge's FMLPaths: the game (server) directory, set by the stand-in server's start.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    public Path get() { return path; }

    public void set(Path path) { this.path = path; }
}
