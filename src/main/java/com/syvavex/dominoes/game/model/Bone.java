/*
 * Models one domino as two pip values, or as a face-down bone whose halves both hold PIP_UNKNOWN.
 * Bones are read from two-character strings, either two digits or "##". The constructor keeps the
 * larger digit in pips1, so equality and hashing ignore the order the digits were written in.
 */
package com.syvavex.dominoes.game.model;

import java.util.ArrayList;
import java.util.Locale;

public class Bone implements Comparable<Bone> {

    /**
     * Sentinel for both halves of a face-down bone; isUnknown tests only pips1, because the "##"
     * and no-argument constructors always set both halves together.
     */
    public static final int PIP_UNKNOWN = -1;
    private final int pips1;
    private final int pips2;

    /**
     * Cuts the trimmed text into two-character chunks, one bone each; for example " 5203 " yields
     * 5-2 and 3-0, while "520" has odd length and throws before any bone is built.
     */
    public static ArrayList<Bone> parseBones(String serializedBones) throws IllegalArgumentException {
        String s = serializedBones.trim();
        if (s.length() % 2 == 1)
            throw new IllegalArgumentException(s);

        ArrayList<Bone> bones = new ArrayList<Bone>();
        for (int i = 0; i < s.length(); i += 2) {
            bones.add(new Bone(s.substring(i, i + 2)));
        }
        return bones;
    }

    /**
     * Builds a face-down bone, as Hand.fillWithUnknownBones does when it fills a hand.
     */
    Bone() {
        pips2 = pips1 = PIP_UNKNOWN;
    }

    Bone(String serializedStr) throws IllegalArgumentException {
        if (serializedStr.length() != 2)
            throw new IllegalArgumentException(serializedStr);

        if (serializedStr.equals("##")) {
            pips1 = PIP_UNKNOWN;
            pips2 = PIP_UNKNOWN;
        } else {
            try {
                final int v1;
                final int v2;
                v1 = Integer.parseInt(serializedStr.substring(0, 1));
                v2 = Integer.parseInt(serializedStr.substring(1, 2));

                // The larger digit goes into pips1, so "25" and "52" build equal bones with equal
                // hash codes; equal digits such as "44" store the same either way.
                if (v1 > v2) {
                    pips1 = v1;
                    pips2 = v2;
                } else {
                    pips1 = v2;
                    pips2 = v1;
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(serializedStr, e);
            }
        }
    }

    public boolean isDouble() {
        return !isUnknown() && pips1 == pips2;
    }

    public boolean isUnknown() {
        return pips1 == PIP_UNKNOWN;
    }

    /**
     * Top is always the smaller half and bottom the larger.
     */
    public int getTopPips() {
        return pips2;
    }

    public int getBottomPips() {
        return pips1;
    }

    public boolean canBeAttached(Bone otherBone) {
        return pips1==otherBone.pips1 || pips1==otherBone.pips2 || pips2 == otherBone.pips1 || pips2 == otherBone.pips2;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pips1;
        result = prime * result + pips2;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Bone))
            return false;
        Bone other = (Bone) obj;
        if (pips1 != other.pips1)
            return false;
        if (pips2 != other.pips2)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Prints the smaller half first, so a bone parsed from "52" prints "25"; a face-down bone
        // prints "##", which parseBones reads back.
        if (isUnknown())
            return "##";
        else
            return String.format(Locale.US, "%d%d", getTopPips(), getBottomPips());
    }

    @Override
    public int compareTo(Bone another) {
        // Doubles outrank non-doubles before totals count, so 3-3 ranks above 6-5. Two different
        // bones of the same kind with equal totals, such as 6-0 and 4-2, compare as 0.
        if (isDouble() && !another.isDouble())
            return 1;
        else if (!isDouble() && another.isDouble())
            return -1;
        else
            return (pips1 + pips2) - (another.pips1 + another.pips2);
    }
}
