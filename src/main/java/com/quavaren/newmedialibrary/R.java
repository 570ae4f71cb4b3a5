package com.quavaren.newmedialibrary;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
    }

    public static final class attr {
        private attr() {}
    }

    public static final class bool {
        public static final int com_quavaren_media_service_only_http_1_1 = 2131034115;

        private bool() {}
    }

    public static final class color {
        private color() {}
    }

    public static final class dimen {
        private dimen() {}
    }

    public static final class drawable {
        public static final int ic_launcher = 2131230930;
        public static final int ic_mediaservice_action_cancel = 2131230948;
        public static final int ic_mediaservice_action_pause = 2131230949;
        public static final int ic_mediaservice_action_play = 2131230950;
        public static final int ic_mediaservice_action_stop = 2131230951;
        public static final int ic_notification_playing = 2131230959;

        private drawable() {}
    }

    public static final class id {
        private id() {}
    }

    public static final class integer {
        private integer() {}
    }

    public static final class layout {
        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131755037;
        public static final int mediaplayer_audiofocus_request_failed = 2131755237;
        public static final int mediaplayer_custom_meta_feed_format = 2131755238;
        public static final int mediaplayer_notification_channel_description = 2131755239;
        public static final int mediaplayer_notification_channel_id = 2131755240;
        public static final int mediaplayer_notification_channel_name = 2131755241;
        public static final int mediaplayer_notification_label_close = 2131755244;
        public static final int mediaplayer_notification_label_pause = 2131755245;
        public static final int mediaplayer_notification_label_play = 2131755246;
        public static final int mediaplayer_notification_label_stop = 2131755247;

        private string() {}
    }

    public static final class style {
        private style() {}
    }

    public static final class styleable {
        private styleable() {}
    }
}
