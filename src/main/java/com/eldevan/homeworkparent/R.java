package com.eldevan.homeworkparent;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427358;
        public static int activity_settings = 2131427359;
        public static int activity_add = 2131427356;
        public static int activity_detail = 2131427357;
        public static int item_homework = 2131427379;
        public static int item_day_header = 2131427378;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int settings = 2131689652;
        public static int back = 2131689502;
        public static int detail_heading = 2131689521;
        public static int detail_page_count = 2131689530;
        public static int detail_images = 2131689524;
        public static int detail_missing = 2131689527;
        public static int detail_image_loading = 2131689523;
        public static int detail_retry_image = 2131689533;
        public static int detail_image_failed = 2131689522;
        public static int detail_no_text = 2131689529;
        public static int detail_empty = 2131689520;
        public static int detail_previous = 2131689531;
        public static int detail_next = 2131689528;
        public static int detail_zoom_hint = 2131689534;
        public static int detail_loading = 2131689526;
        public static int detail_load_failed = 2131689525;
        public static int detail_retry = 2131689532;
    }

    public static final class color {
        private color() {}
        public static int primary = 2131034868;
        public static int primary_soft = 2131034874;
        public static int primary_dark = 2131034869;
        public static int accent = 2131034137;
        public static int bg = 2131034146;
        public static int surface = 2131034885;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;
        public static int danger = 2131034161;
        public static int divider = 2131034204;
        public static int icon_bg = 2131034211;
        public static int white = 2131034896;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_image = 2131165329;
        public static int thumb_bg = 2131165415;
        public static int ic_delete = 2131165328;
        public static int ic_add = 2131165318;
        public static int ic_settings = 2131165340;
    }

    public static final class style {
        private style() {}
        public static int Theme_HomeworkParent = 2131755559;
    }

    public static final class xml {
        private xml() {}
        public static int pdf_paths = 2131886080;
    }

    public static final class id {
        private id() {}
        public static int btnSettings = 2131230831;
        public static int btnAdd = 2131230818;
        public static int list = 2131230987;
        public static int empty = 2131230914;
        public static int refresh = 2131231119;
        public static int etServer = 2131230921;
        public static int etCode = 2131230920;
        public static int btnTestServer = 2131230833;
        public static int btnSave = 2131230830;
        public static int btnDelete = 2131230821;
        public static int btnEdit = 2131230822;
        public static int btnPdf = 2131230824;
        public static int btnReprint = 2131230827;
        public static int tvVersion = 2131231253;
        public static int rbPortrait = 2131231117;
        public static int rbLandscape = 2131231116;
        public static int rbBw = 2131231110;
        public static int rbColor = 2131231111;
        public static int rbFontSmall = 2131231114;
        public static int rbFontMedium = 2131231113;
        public static int rbFontLarge = 2131231112;
        public static int rbFontXLarge = 2131231115;
        public static int cbPinyin = 2131230839;
        public static int cbSeparate = 2131230840;
        public static int rgOrientation = 2131231124;
        public static int rgColor = 2131231122;
        public static int rgFontSize = 2131231123;
        public static int btnPick = 2131230825;
        public static int imgPreview = 2131230967;
        public static int etTitle = 2131230923;
        public static int etText = 2131230922;
        public static int btnDate = 2131230820;
        public static int btnSubmit = 2131230832;
        public static int tvImgCount = 2131231246;
        public static int tvPageTitle = 2131231248;
        public static int tvTitle = 2131231252;
        public static int tvDate = 2131231242;
        public static int tvDay = 2131231243;
        public static int tvPage = 2131231247;
        public static int tvPrint = 2131231249;
        public static int tvText = 2131231251;
        public static int tvStatus = 2131231250;
        public static int pageControls = 2131231090;
        public static int btnPrevious = 2131230826;
        public static int btnNext = 2131230823;
        public static int image = 2131230964;
        public static int imageLoading = 2131230966;
        public static int loading = 2131230990;
        public static int btnRetry = 2131230828;
        public static int btnBack = 2131230819;
        public static int tvImages = 2131231245;
        public static int imageCard = 2131230965;
        public static int tvImageStatus = 2131231244;
        public static int stateCard = 2131231185;
        public static int contentCard = 2131230864;
        public static int btnRetryImage = 2131230829;
    }
}
