package com.mivorio.dev245803.app672575;

/** The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout last measured it (0 until then). */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
