package com.syvavex.dominoes.game.model;

public interface OnPositionChangeListener {

        /**
         * Called when a position change occurs that should be depicted on the screen. This could mean the place of one
         * or more bones on the table
         */
        void onSignificantPositionChange();

        void onBoneRevealed(Bone putBone);

        void onDealRecieved();

        void onBoneTakenFromBoneyard(Bone bone, boolean takenFromOwnBoneyard);

        /**
         * Called after a bone is added to a table branch, and isLeftBranch tells which branch.
         */
        void onBonePlacedOnTable(Bone bone, boolean isLeftBranch, GameState.Dir dir);
}
