// Stand-in for the game server's API (org.bukkit.util): the hit of a ray trace.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Block hitBlock;

    public RayTraceResult(Block hitBlock) {
        this.hitBlock = hitBlock;
    }

    public Block getHitBlock() { return hitBlock; }
}
