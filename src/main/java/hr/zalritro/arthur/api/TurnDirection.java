/*
 * Gives each direction its own bit so directions combine into masks, with NONE as 0.
 */
package hr.zalritro.arthur.api;

public enum TurnDirection {
    NONE(0), RIGHT(1), STRAIGHT(2), LEFT(4);

    public final int bits;

    TurnDirection(int bits) {
        this.bits = bits;
    }
}
