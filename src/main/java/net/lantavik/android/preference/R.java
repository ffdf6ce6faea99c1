package net.lantavik.android.preference;

public final class R
{
    public static final class id
    {
        public static final int message = 2131230799;
        public static final int slider_preference_layout = 2131230846;
        public static final int slider_preference_seekbar = 2131230847;
    }
    public static final class layout
    {
        public static final int slider_preference_dialog = 2131361840;
    }
    public static final class styleable
    {
        public static final int[] SliderPreference = new int[] {
                16843241
        };
        public static final int SliderPreference_android_summary = 0;
    }
}
