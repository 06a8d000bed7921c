/*
 * Names the kinds of player; STREAM is the only kind declared.
 */
package com.lorrolia.djlaylaylay;

public enum PlayerType {
    STREAM
}
