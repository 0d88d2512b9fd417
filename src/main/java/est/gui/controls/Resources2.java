/*
 * Integer tables of attribute identifiers for custom views, one array per view, each followed by
 * index constants that name positions in that array; the nested Id and Layout classes hold single
 * identifiers. Nothing here computes anything: readers pair an array with its index constants to
 * pick out one attribute.
 */
package est.gui.controls;

public final class Resources2 {
    public static final class Attr {
        /**
         * The index constants below must match the element order: AnimatedHintLayout_hint = 1
         * selects the second identifier, so reordering the array without renumbering them reads
         * the wrong attribute.
         */
        public static final int AnimatedHintLayout[] = { 2130968623, 2130968861, 2130968882, 2130968996, 2130969124, 2130969202 };
        public static final int AnimatedHintLayout_animationTime = 0;
        public static final int AnimatedHintLayout_hint = 1;
        public static final int AnimatedHintLayout_initialtFontSize = 2;
        public static final int AnimatedHintLayout_offsetTop = 3;
        public static final int AnimatedHintLayout_targetFontSize = 4;
        public static final int AnimatedHintLayout_waitForUserInputToStartAnimation = 5;
        public static final int AnimatedHintLayoutLeft[] = { 2130968994 };
        public static final int AnimatedHintLayoutLeft_offsetLeft = 0;
        public static final int AnimatedHintLayoutRight[] = { 2130968995 };
        public static final int AnimatedHintLayoutRight_offsetRight = 0;
        /**
         * Two-element table, so xRatio reads index 0 and yRatio reads index 1.
         */
        public static final int AspectFrameLayout[] = { 2130969213, 2130969214 };
        public static final int AspectFrameLayout_xRatio = 0;
        public static final int AspectFrameLayout_yRatio = 1;
        public static final int RoundImageButton[] = { 2130968636, 2130968637, 2130968656, 2130968657, 2130969059 };
        public static final int RoundImageButton_backgroundColor = 0;
        public static final int RoundImageButton_backgroundImage = 1;
        public static final int RoundImageButton_borderColor = 2;
        public static final int RoundImageButton_borderThickness = 3;
        public static final int RoundImageButton_showBorder = 4;

        public Attr()
        {
        }
    }

    public static final class Id {

        public static final int content = 2131296433;

        public Id()
        {
        }
    }

    public static final class Layout {

        public static final int circle_pointer_layout = 2131492941;

        public Layout()
        {
        }
    }


    public Resources2()
    {
    }
}
