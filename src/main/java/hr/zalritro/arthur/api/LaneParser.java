/*
 * Converts a lane array and an optional masked-lane array into TurnType values. Masked entries are
 * unpacked into an index-to-mask map. Lane ints and masks are both reduced to direction bits, and
 * TurnType.of pairs them with the mask as source and the lane as target.
 */
package hr.zalritro.arthur.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class LaneParser {

    /**
     * Bit 0 gives STRAIGHT, bits 1-3 and 8 give RIGHT, and bits 4-7 give LEFT; e.g. 0x11 yields
     * 2|4 = 6. A null mask counts as 0.
     */
    private static int toTurnBits(Integer mask) {
        if (mask == null) {
            mask = 0;
        }

        int bits = 0;
        if ((mask & 1) != 0) {
            bits |= TurnDirection.STRAIGHT.bits;
        }
        if ((mask & 0x10e) != 0) {
            bits |= TurnDirection.RIGHT.bits;
        }
        if ((mask & 0x0f0) != 0) {
            bits |= TurnDirection.LEFT.bits;
        }

        return bits;
    }

    public static List<TurnType> parseLanes(JSONArray lanes, JSONArray maskedLanes) {
        List<TurnType> arthurLanes = new ArrayList<TurnType>();
        
        // no lanes, or masked lanes of equal count over identical lanes: nothing to report
        boolean skipLanes = (lanes == null || lanes.length() == 0)
                || (maskedLanes != null && lanes.length() == maskedLanes.length()
                && allLanesSame(lanes));
        if (!skipLanes) {
            try {
                Map<Integer, Integer> maskedLanesMap = buildLaneMap(maskedLanes);
                // Walks from the last lane to the first, so the result lists lanes in reverse
                // input order; lanes without a masked entry get source bits 0.
                for (int i = lanes.length() - 1; i >= 0; i--) {
                    Integer bits = lanes.getInt(i);
                    Integer mask = maskedLanesMap.get(i);
                    TurnType turn = TurnType.of(toTurnBits(mask),
                            toTurnBits(bits));
                    // Combinations that TurnType.of cannot resolve come back null and are dropped.
                    if (turn != null) arthurLanes.add(turn);
                }
            } catch (JSONException e) {
                // A bad element ends the loop, but lanes added so far are still returned.
                e.printStackTrace();
            }
        }

        return arthurLanes;
    }

    private static boolean allLanesSame(JSONArray lanes) {
        // Only lane values are compared, and a read error is treated as all lanes equal.
        try {
            int value = lanes.getInt(0);
            for (int i = 1; i < lanes.length(); ++i) {
                if (lanes.getInt(i) != value) {
                     return false;
                }
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static Map<Integer, Integer> buildLaneMap(JSONArray lanes) {
        Map<Integer, Integer> lanesMap = new HashMap<Integer, Integer>();
        if (null != lanes) {
            try {
                for (int i = 0; i < lanes.length(); i++) {
                    int val = lanes.getInt(i);
                    // Each packed value holds the lane index from bit 9 up and a 9-bit mask below
                    // it, e.g. 1025 gives index 2, mask 1; a repeated index keeps the last mask.
                    lanesMap.put(val >> 9, val & 0x1ff);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lanesMap;
    }
}
