/*
 * Constant integer ids for the skybox fragment and vertex shaders.
 */
package com.lanvibex.render;

public final class SkyboxIds {

    public static final class ShaderIds {
        public static final int skybox_fragment_shader = 0x7f070000;
        public static final int skybox_vertex_shader = 0x7f070001;
    }
}
