package de.privarel.sqlclient.views;

import android.view.View;

import com.gordonwong.materialsheetfab.MaterialSheetFab;

import io.codetail.animation.arcanimator.Side;

/**
 * Hacky extension of the MaterialSheetFab to be able to hide the sheet immediately without animation
 */
public class ExtendedMaterialSheetFab extends MaterialSheetFab {

    public ExtendedMaterialSheetFab(View fab, View sheet, View overlay, int sheetColor, int fabColor) {
        super(fab, sheet, overlay, sheetColor, fabColor);
    }

    /**
     * Collapses the sheet back into the fab with every duration set to 0, so no animation plays.
     * The fab morphs toward the same side the sheet reveals from.
     */
    public void hideSheetImmediately() {

        // Hide the overlay
        overlayAnimation.hide(0, null);
        sheetAnimation.morphIntoFab(fab, 0, 0, null);
        sheetAnimation.setSheetVisibility(View.INVISIBLE);
        fabAnimation.morphFromSheet(anchorX, anchorY,
                sheetAnimation.getRevealXDirection() == RevealXDirection.LEFT ? Side.LEFT : Side.RIGHT,
                0, -0.6f, 0, null);

    }

}
