// Stand-in of the Hytale server: the mixer channel of a sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory { SFX }
