// Stand-in for a render pipeline (not the real renderer): a name only.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
