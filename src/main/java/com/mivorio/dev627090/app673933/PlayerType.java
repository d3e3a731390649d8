/*
 * A single-value enum; STREAM is its only play mode.
 */
package com.mivorio.dev627090.app673933;

/**
 * How tracks are played: streamed by AudioService.
 */
enum PlayerType {
    STREAM
}
