/*
 * Names each lane arrow by a source direction set and a target direction set, and resolves bit
 * pairs to a constant through a lazily filled map. Constants with NONE as source cover lanes that
 * have no mask. In every other constant, the target includes the source direction.
 */
package hr.zalritro.arthur.api;

import java.util.HashMap;
import java.util.Map;

public enum TurnType {
    RIGHT(TurnDirection.RIGHT.bits, TurnDirection.RIGHT.bits),
    RIGHT__LEFT(TurnDirection.RIGHT.bits, TurnDirection.RIGHT.bits | TurnDirection.LEFT.bits),
    RIGHT__STRAIGHT(TurnDirection.RIGHT.bits, TurnDirection.RIGHT.bits | TurnDirection.STRAIGHT.bits),

    STRAIGHT(TurnDirection.STRAIGHT.bits, TurnDirection.STRAIGHT.bits),
    STRAIGHT__RIGHT(TurnDirection.STRAIGHT.bits, TurnDirection.STRAIGHT.bits | TurnDirection.RIGHT.bits),
    STRAIGHT__LEFT(TurnDirection.STRAIGHT.bits, TurnDirection.STRAIGHT.bits | TurnDirection.LEFT.bits),

    LEFT(TurnDirection.LEFT.bits, TurnDirection.LEFT.bits),
    LEFT__RIGHT(TurnDirection.LEFT.bits, TurnDirection.LEFT.bits | TurnDirection.RIGHT.bits),
    LEFT__STRAIGHT(TurnDirection.LEFT.bits, TurnDirection.LEFT.bits | TurnDirection.STRAIGHT.bits),

    __RIGHT(TurnDirection.NONE.bits, TurnDirection.RIGHT.bits),
    __STRAIGHT(TurnDirection.NONE.bits, TurnDirection.STRAIGHT.bits),
    __STRAIGHT_RIGHT(TurnDirection.NONE.bits, TurnDirection.STRAIGHT.bits | TurnDirection.RIGHT.bits),
    __STRAIGHT_LEFT(TurnDirection.NONE.bits, TurnDirection.STRAIGHT.bits | TurnDirection.LEFT.bits),
    __LEFT(TurnDirection.NONE.bits, TurnDirection.LEFT.bits),
    __LEFT_RIGHT(TurnDirection.NONE.bits, TurnDirection.LEFT.bits | TurnDirection.RIGHT.bits);
    
    public final int fromBits;
    public final int toBits;

    private static Map<Integer, TurnType> lookupMap = null;

    TurnType(int fromBits, int toBits) {
        this.fromBits = fromBits;
        this.toBits = toBits;
    }

    // bit shifting is safe because of the limited number of 
    // possible combinations
    public static TurnType of(int from, int to) {
        if (null == lookupMap) {
            lookupMap = new HashMap<Integer, TurnType>();
            for (TurnType t : TurnType.values()) {
                // Targets never exceed 7, so shifting the source by 3 keeps keys distinct; e.g.
                // LEFT__STRAIGHT gives 4<<3 + 6 = 38.
                lookupMap.put((t.fromBits << 3) + t.toBits, t);
            }
        }

        TurnType result;
        if (from == TurnDirection.NONE.bits) {
            // Unlisted targets, including 0, fall back to __STRAIGHT rather than null.
            TurnType exact = lookupMap.get((from << 3) + to);
            result = exact == null ? __STRAIGHT : exact;
        } else {
            // without target bits the source direction is used
            if (to == TurnDirection.NONE.bits) {
                to = from;
            }
            // Pairs with no constant give null: source RIGHT (1) with target STRAIGHT (2) is key
            // 10, which is absent, while source 2 with target 0 becomes key 18, STRAIGHT.
            result = lookupMap.get((from << 3) + to);
        }

        return result;
    }
}
