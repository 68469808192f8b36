package com.nornemex.bubbleview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int bb_arrowDirection = 2130903125;
        public static final int bb_arrowHeight = 2130903126;
        public static final int bb_arrowPosDelta = 2130903127;
        public static final int bb_arrowPosPolicy = 2130903128;
        public static final int bb_arrowTo = 2130903129;
        public static final int bb_arrowWidth = 2130903130;
        public static final int bb_borderColor = 2130903131;
        public static final int bb_borderWidth = 2130903132;
        public static final int bb_cornerBottomLeftRadius = 2130903133;
        public static final int bb_cornerBottomRightRadius = 2130903134;
        public static final int bb_cornerRadius = 2130903135;
        public static final int bb_cornerTopLeftRadius = 2130903136;
        public static final int bb_cornerTopRightRadius = 2130903137;
        public static final int bb_fillColor = 2130903138;
        public static final int bb_fillPadding = 2130903139;

        private attr() {
        }
    }

    public static final class id {
        public static final int Down = 2131230730;
        public static final int Left = 2131230734;
        public static final int None = 2131230741;
        public static final int Right = 2131230742;
        public static final int SelfBegin = 2131230750;
        public static final int SelfCenter = 2131230751;
        public static final int SelfEnd = 2131230752;
        public static final int TargetCenter = 2131230755;
        public static final int Up = 2131230756;

        private id() {
        }
    }

    public static final class styleable {
        public static final int BubbleStyle_bb_arrowDirection = 0;
        public static final int BubbleStyle_bb_arrowHeight = 1;
        public static final int BubbleStyle_bb_arrowPosDelta = 2;
        public static final int BubbleStyle_bb_arrowPosPolicy = 3;
        public static final int BubbleStyle_bb_arrowTo = 4;
        public static final int BubbleStyle_bb_arrowWidth = 5;
        public static final int BubbleStyle_bb_borderColor = 6;
        public static final int BubbleStyle_bb_borderWidth = 7;
        public static final int BubbleStyle_bb_cornerBottomLeftRadius = 8;
        public static final int BubbleStyle_bb_cornerBottomRightRadius = 9;
        public static final int BubbleStyle_bb_cornerRadius = 10;
        public static final int BubbleStyle_bb_cornerTopLeftRadius = 11;
        public static final int BubbleStyle_bb_cornerTopRightRadius = 12;
        public static final int BubbleStyle_bb_fillColor = 13;
        public static final int BubbleStyle_bb_fillPadding = 14;

        private styleable() {
        }

        public static final int[] BubbleStyle = new int[]{2130903125, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130, 2130903131, 2130903132, 2130903133, 2130903134, 2130903135, 2130903136, 2130903137, 2130903138, 2130903139};
    }

    public static final class anim {
        public static final int pop_hide_center = 2130772003;
        public static final int pop_hide_down = 2130772004;
        public static final int pop_hide_left = 2130772005;
        public static final int pop_hide_right = 2130772006;
        public static final int pop_hide_up = 2130772007;
        public static final int pop_show_center = 2130772008;
        public static final int pop_show_down = 2130772009;
        public static final int pop_show_left = 2130772010;
        public static final int pop_show_right = 2130772011;
        public static final int pop_show_up = 2130772012;

        private anim() {
        }
    }

    public static final class style {
        public static final int AnimationArrowDown = 2131820552;
        public static final int AnimationArrowLeft = 2131820553;
        public static final int AnimationArrowNone = 2131820554;
        public static final int AnimationArrowRight = 2131820555;
        public static final int AnimationArrowUp = 2131820556;

        private style() {
        }
    }
}
