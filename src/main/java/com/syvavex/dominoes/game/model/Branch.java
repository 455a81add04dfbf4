/*
 * Holds one line of bones played out from the spinner, in the order they were added. It works out
 * which pip value stays exposed at each position by comparing each bone with its neighbour.
 * canPutBone relies on getOpenPips, and since putBone only rejects face-down bones, canPutBone is
 * where fit is checked. pipsSum adds up exposed end values, and toString prints the chain with
 * each bone turned so that matching halves touch.
 */
package com.syvavex.dominoes.game.model;

import java.util.ArrayList;
import java.util.Iterator;

public class Branch implements Iterable<Bone> {
    /**
     * On a left branch, index 0 is treated as sitting at the spinner: its open value is
     * spinnerPips, and the next bone must match spinnerPips.
     */
    private boolean isLeftBranch;
    private ArrayList<Bone> bones;

    Branch() {
        bones = new ArrayList<Bone>();
    }

    /**
     * Keeps the caller's list itself, so later changes made through either reference show in both.
     */
    Branch(ArrayList<Bone> bones) {
        this.bones = bones;
    }

    public boolean isLeftBranch() {
        return isLeftBranch;
    }

    public void setIsLeftBranch(boolean isLeftBranch) {
        this.isLeftBranch = isLeftBranch;
    }

    public Bone getFirstBone() {
        return (bones.size() == 0) ? null : bones.get(0);
    }

    public Bone getLastBone() {
        return bones.size() == 0 ? null : bones.get(bones.size() - 1);
    }

    public Bone getBone(int index) {
        return bones.get(index);
    }

    public boolean isEmpty() {
        return bones.size() == 0;
    }

    public int getBonesCount() {
        return bones.size();
    }

    /**
     * Calculates the open end value of the bone at the given position.
     *
     * @return The open end value for the parameters. Returns spinnerPips for
     * position -1 (e.g. when the branch is empty) and -1 when the position is
     * past the end of the branch.
     */
    public int getOpenPips(int position, int spinnerPips) {
        // An empty branch asks for position size-1, which is -1, so its open end is the spinner's
        // value.
        if (position == -1)
            return spinnerPips;

        if (position >= bones.size())
            return -1;
        if (position == 0 && isLeftBranch) {
            return spinnerPips;
        }

        if (position == 0) {
            Bone firstBone = bones.get(0);

            // Example: with spinner 5, the first bone 5-6 has top 5, so bottom 6 is open, while
            // 5-2 has top 2, so top 2 is open.
            if (spinnerPips == -1)
                /* determine the spinner! Assign top as open */
                return firstBone.getTopPips();

            else if (firstBone.getTopPips() == spinnerPips)
                /* bottom is open */
                return firstBone.getBottomPips();
            else
                /* bottom is used by the spinner! Assign top as open */
                return firstBone.getTopPips();
        } else {
            // Example: previous 5-2 and current 2-4; the current top 2 matches the previous top,
            // so 4 is open.
            Bone currentBone = bones.get(position);
            Bone previousBone = bones.get(position - 1);

            if (currentBone.getTopPips() == previousBone.getTopPips() || currentBone.getTopPips() == previousBone
                    .getBottomPips())
                /* bottom is open */
                return currentBone.getBottomPips();
            else
                /* top is open */
                return currentBone.getTopPips();
        }
    }

    public boolean canPutBone(Bone bone, int spinnerPips) {
        // An empty left branch accepts any bone; with one bone, the next must carry the spinner's
        // value rather than the first bone's open half.
        if (isLeftBranch && this.bones.size() == 0) {
            return true;
        } else if (isLeftBranch && bones.size() == 1) {
            if (bone.getTopPips() == spinnerPips || bone.getBottomPips() == spinnerPips)
                return true;
            else return false;
        } else {
            // For a non-left empty branch this asks for position -1, so the bone must carry
            // spinnerPips.
            int openPips = getOpenPips(bones.size() - 1, spinnerPips);
            if (bone.getTopPips() == openPips || bone.getBottomPips() == openPips)
                return true;
            else return false;
        }
    }

    void putBone(Bone bone) throws IllegalArgumentException {
        if (bone.isUnknown())
            throw new IllegalArgumentException();
        bones.add(bone);
    }

    @Override
    public Iterator<Bone> iterator() {
        return bones.iterator();
    }

    public void clear() {
        bones.clear();
    }

    /**
     * Adds the exposed end of the last bone, and of the first bone too when firstBonePipsIncluded
     * is set; a double at an end counts both halves. An empty branch gives 0.
     */
    public int pipsSum(boolean firstBonePipsIncluded, int spinnerPips) {
        if (bones.size() == 0) {
            return 0;
        }
        int sum = 0;
        // With one bone there is no neighbour, so the open half is chosen by comparing it against
        // spinnerPips instead.
        if (bones.size() == 1) {
            // process single bone
            Bone firstBone = bones.get(0);
            if (firstBonePipsIncluded)
                sum += firstBone.getTopPips() + firstBone.getBottomPips();
            else if (isLeftBranch)
                if (firstBone.isDouble())
                    sum += firstBone.getTopPips() + firstBone.getBottomPips();
                else sum += spinnerPips;
            else if (firstBone.getTopPips() == spinnerPips)
                sum += firstBone.getBottomPips();
            else
                sum += firstBone.getTopPips();
        } else {   // bones.size()>=2
            if (firstBonePipsIncluded) {
                Bone firstBone = bones.get(0);
                if (firstBone.isDouble())
                    sum += 2 * firstBone.getTopPips();
                else if (bones.size() == 1)
                    sum += firstBone.getTopPips() + firstBone.getBottomPips();
                else {
                    Bone secondBone = bones.get(1);
                    // The first bone's exposed half is the one the second bone does not share; for
                    // [5-2, 2-4] the second bone shares neither 5 nor the bottom half, so bottom 5
                    // is added.
                    if (secondBone.getBottomPips() == firstBone.getBottomPips() || secondBone
                            .getTopPips() == firstBone.getBottomPips())
                        sum += firstBone.getTopPips();
                    else
                        sum += firstBone.getBottomPips();
                }
            }

            Bone lastBone = bones.get(bones.size() - 1);
            Bone penultimate = null;
            if (bones.size() >= 2)
                penultimate = bones.get(bones.size() - 2);

            // For [5-2, 2-4] the previous bone does not share 4, so 4 is added, giving 9 together
            // with the 5 from the first bone.
            if (lastBone.isDouble())
                sum += 2 * lastBone.getTopPips();
            else if (penultimate == null || penultimate.getBottomPips() == lastBone.getBottomPips() || penultimate
                    .getTopPips() == lastBone.getBottomPips())
                sum += lastBone.getTopPips();
            else
                sum += lastBone.getBottomPips();

        }
        return sum;
    }

    /**
     * Uses Bone.equals, so the order in which digits were written does not matter.
     */
    public boolean containsBone(Bone bone) {
        for (Bone b : bones) {
            if (b.equals(bone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        if (bones.size() == 0)
            return "-";

        int i = 0;
        Bone previousBone = null;
        Bone currentBone = bones.get(i);
        Bone nextBone = null;

        if (bones.size() > 1) {
            nextBone = bones.get(1);
        }


        StringBuilder builder = new StringBuilder();
        // Example: [5-2, 2-4] prints "(2 bones)-52-24", with the shared 2s next to each other.
        builder.append("(" + bones.size() + " bones)");

        while (currentBone != null) {
            builder.append('-');

            // A lone bone prints top then bottom; the first of several is turned so that the half
            // it shares with the next bone comes second.
            if (previousBone == null && nextBone == null) {
                builder.append(currentBone.getTopPips());
                builder
                        .append(currentBone.getBottomPips());
            } else if (previousBone != null) {
                // Later bones print the half they share with the previous bone first.
                if (previousBone.getBottomPips() == currentBone.getBottomPips() || previousBone
                        .getTopPips() == currentBone.getBottomPips()) {
                    builder.append(currentBone.getBottomPips());
                    builder.append(currentBone.getTopPips());
                } else {
                    builder.append(currentBone.getTopPips());
                    builder.append(currentBone.getBottomPips());

                }
            } else {
                if (nextBone.getBottomPips() == currentBone.getBottomPips() || nextBone.getTopPips() == currentBone
                        .getBottomPips()) {
                    builder.append(currentBone.getTopPips());
                    builder.append(currentBone.getBottomPips());
                } else {
                    builder.append(currentBone.getBottomPips());
                    builder.append(currentBone.getTopPips());
                }
            }
            previousBone = currentBone;
            currentBone = nextBone;
            // the new current bone is at index i + 1, so the next one is at i + 2
            if (bones.size() > i + 2)
                nextBone = bones.get(i + 2);
            else
                nextBone = null;
            // i tracks the index of currentBone; the loop ends once nextBone was null, which makes
            // currentBone null.
            i++;
        }

        return builder.toString();
    }
}
