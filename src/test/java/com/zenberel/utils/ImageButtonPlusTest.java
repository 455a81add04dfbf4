/*
 * Builds an ImageButtonPlus on the Robolectric application with no image, presses and disables it,
 * then clears its image and checks that the button reports no drawable afterwards.
 */
package com.zenberel.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ImageButtonPlusTest {

    @Test
    public void aButtonWithoutAnImageTakesStatesAndAClearedImage() {
        ImageButtonPlus button = new ImageButtonPlus(RuntimeEnvironment.getApplication());
        button.setPressed(true);
        button.setEnabled(false);
        button.setImageDrawable(null);
        assertNull(button.getDrawable());
    }
}
