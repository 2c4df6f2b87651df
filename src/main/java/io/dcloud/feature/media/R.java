package io.dcloud.feature.media;

/**
 * Defines resource identifiers referenced elsewhere in the module.
 */
public final class R {
    private R() {
    }

    /**
     * View IDs
     */
    public static final class id {
        private id() {
        }

        public static final int iv_play_circle = 2131165320;

        public static final int sv_danmaku = 2131165408;
        public static final int fl_video_box = 2131165296;
        public static final int video_view = 2131165441;
        public static final int ll_bottom_bar = 2131165328;
        public static final int iv_play = 2131165319;
        public static final int pb_loading = 2131165348;
        public static final int tv_cur_time = 2131165431;
        public static final int player_seek = 2131165351;
        public static final int tv_end_time = 2131165432;

        public static final int tv_reload = 2131165436;
        public static final int fl_reload_layout = 2131165294;
        public static final int fl_touch_layout = 2131165295;
        public static final int iv_thumb = 2131165321;
        public static final int tv_recover_screen = 2131165435;
        public static final int iv_fullscreen = 2131165318;

        public static final int tv_fast_rewind = 2131165434;
        public static final int tv_fast_forward = 2131165433;
        public static final int tv_volume = 2131165437;
        public static final int tv_brightness = 2131165430;

        public static final int iv_danmaku_control = 2131165317;

    }

    /**
     * Layout IDs
     */
    public static final class layout {
        private layout() {
        }

        public static final int video_layout_player_view = 2131296333;
        public static final int video_layout_touch_gestures = 2131296334;
        public static final int video_layout_bottom_bar = 2131296332;

    }

    /**
     * Drawable IDs
     */
    public static final class drawable {
        private drawable() {
        }

        public static final int video_ic_play_circle = 2131099833;
        public static final int video_ic_reload = 2131099834;
        public static final int video_ic_fullscreen = 2131099831;
        public static final int video_ic_fullscreen_exit = 2131099832;
        public static final int video_ic_volume_on = 2131099838;
        public static final int video_ic_volume_off = 2131099837;
        public static final int video_ic_fast_forward = 2131099829;
        public static final int video_ic_fast_rewind = 2131099830;
        public static final int video_ic_brightness = 2131099828;

        public static final int video_shape_video_bg = 2131099847;
        public static final int video_sel_item_background = 2131099844;
        public static final int video_transition_item_background = 2131099848;
        public static final int video_shape_seek_ball = 2131099846;
        public static final int video_layer_seek_progress = 2131099840;
        public static final int video_sel_btn_play = 2131099843;
        public static final int video_ic_video_pause = 2131099835;
        public static final int video_ic_video_play = 2131099836;
        public static final int video_sel_btn_fullscreen = 2131099842;
        public static final int video_sel_btn_danmaku_control = 2131099841;
        public static final int video_shape_player_lock_bg = 2131099845;
        public static final int video_ic_battery = 2131099825;
        public static final int video_ic_battery_charging = 2131099826;
        public static final int video_ic_battery_red = 2131099827;
        public static final int video_layer_battery_progress = 2131099839;

    }

    /**
     * Dimension IDs
     */
    public static final class dimen {
        private dimen() {
        }

        public static final int video_aspect_btn_height = 2131034221;
        public static final int video_aspect_btn_size = 2131034222;
        public static final int video_control_bar_height = 2131034223;
        public static final int video_danmaku_input_options_height = 2131034228;
        public static final int video_danmaku_input_options_color_radio_btn_width = 2131034227;
        public static final int video_danmaku_input_options_color_radio_btn_height = 2131034224;
        public static final int video_danmaku_input_options_color_radio_btn_margin = 2131034225;
        public static final int video_danmaku_input_options_color_radio_btn_size = 2131034226;
    }

    /**
     * Customized color IDs
     */
    public static final class color {
        private color() {
        }

        public static final int video_background_gray = 2130968666;
        public static final int video_background_gray_light = 2130968667;
        public static final int video_seek_ball = 2130968672;
        public static final int video_seek_progress = 2130968673;
        public static final int video_seek_secondary_progress = 2130968674;
        public static final int video_seek_background = 2130968671;
        public static final int video_bg_video_view = 2130968668;
        public static final int video_btn_danmaku_control_color = 2130968669;
        public static final int video_recover_screen_text = 2130968670;
    }

    /**
     * Customized style IDs
     */
    public static final class style {
        private style() {
        }

        public static final int Video_AspectRatioButton = 2131427624;
        public static final int Video_DanmakuInputOptionRadioButton = 2131427625;
        public static final int Video_ProgressBarBattery = 2131427626;
    }
}
