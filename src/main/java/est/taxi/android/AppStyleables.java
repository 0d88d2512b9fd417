package est.taxi.android;

/**
 * Attribute arrays that FlipView and HeaderTextView read by index, as R.styleable would hold them
 * (the attributes are declared in res/values/attrs.xml in this order, so each array is sorted by id).
 */
public final class AppStyleables {

    public static final class FlipViewStyleables {

        public static final int[] FlipView = { R.attr.flipDuration, R.attr.flipDigit };
        public static final int FlipView_flipDuration = 0;
        public static final int FlipView_flipDigit = 1;

        public static final int[] HeaderTextView = { R.attr.gradientEndColor, R.attr.gradientAngle, R.attr.gradientStartColor, R.attr.gradientRotation };
        public static final int HeaderTextView_gradientEndColor = 0;
        public static final int HeaderTextView_gradientAngle = 1;
        public static final int HeaderTextView_gradientStartColor = 2;
        public static final int HeaderTextView_gradientRotation = 3;

        private FlipViewStyleables() {
        }
    }

    private AppStyleables() {
    }
}
