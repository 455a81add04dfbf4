package com.syvavex.dominoes.game.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The bones held by one player, kept in the order they were added.
 */
public class Hand implements Iterable<Bone> {
    private ArrayList<Bone> bones;

    Hand() {
        bones = new ArrayList<Bone>();
    }

    @Override
    public Iterator<Bone> iterator() {
        return bones.iterator();
    }

    public int getBonesCount() {
        return bones.size();
    }

    /**
     * Unknown bones hold PIP_UNKNOWN on both ends, so each one adds -2 to this sum.
     */
    public int getPipsSum() {
        int sum = 0;
        for (final Bone hb : this) {
            sum += hb.getTopPips() + hb.getBottomPips();
        }
        return sum;
    }

    /**
     * Removes all bones from the hand
     */
    void clear() {
        bones.clear();
    }

    void fillWithUnknownBones(int count) {
        bones.clear();
        for (int i = 0; i < count; i++) {
            bones.add(new Bone());
        }
    }

    public boolean isEmpty() {
        return bones.size() == 0;
    }

    /**
     * Only the first bone is checked, because fillWithUnknownBones makes every bone unknown at
     * once.
     */
    public boolean isUnknown() {
        return bones.size() != 0 && bones.get(0).isUnknown();
    }

    void addBones(List<Bone> bones) {
        this.bones.addAll(bones);
    }

    /**
     * Removes the first bone from ArrayList<Bone> and
     * returns it
     */
    Bone takeAnyBone() throws NoBoneFoundExceptione {
        return takeBone(null);
    }

    /**
     * Removes the given bone from ArrayList<Bone> and returns it;
     * takes the first bone instead if the given bone or the hand is unknown
     */
    Bone takeBone(Bone bone) throws NoBoneFoundExceptione {
        // An empty hand throws ArrayIndexOutOfBoundsException, not NoBoneFoundExceptione.
        if (bones.size() == 0)
            throw new ArrayIndexOutOfBoundsException();

        Bone aBone;
        // With an unknown hand or an unknown requested bone, no match is possible, so the first
        // bone is removed instead.
        if (bone == null || bone.isUnknown() || isUnknown()) {
            Bone anyBone = bones.get(0);
            bones.remove(0);
            return anyBone;
        }

        for (int i = 0; i < bones.size(); i++) {
            aBone = bones.get(i);
            // Bone pips are normalized, so a match here does not depend on which end was written
            // first.
            if (aBone.equals(bone)) {
                bones.remove(i);
                return aBone;
            }
        }

        throw new NoBoneFoundExceptione(bone);
    }

    void putBone(Bone bone) {
        bones.add(bone);
    }

    /**
     * Searches for the max bone in the ArrayList<Bone>
     */
    Bone getMaxBone() {
        // Doubles beat all non-doubles, and the strict comparison keeps the earliest bone among
        // equal ranks.
        if (bones.size() == 0)
            return null;
        Bone bone = bones.get(0);
        for (Bone b : bones) {
            if (b.compareTo(bone) > 0)
                bone = b;
        }
        return bone;
    }

    @Override
    public String toString() {
        return bones.toString();
    }

    /**
     * An inner class, so it can only be created through an enclosing Hand instance.
     */
    public class NoBoneFoundExceptione extends Exception {
        public final Bone bone;

        /**
         * @param bone The bone to be searched for
         */
        public NoBoneFoundExceptione(Bone bone) {
            super();
            this.bone = bone;
        }
    }
}
