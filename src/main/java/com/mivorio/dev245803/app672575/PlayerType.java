package com.mivorio.dev245803.app672575;

/** How an episode is played: streamed from its URL, or downloaded into the cache and then played. */
public enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
