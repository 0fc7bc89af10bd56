package com.rentaro.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int dom_primary = 2130837519;
        public static int dom_text = 2130837520;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130968603;
        public static int ic_launcher_foreground = 2130968604;
        public static int ic_notification = 2130968605;
        public static int splash_icon = 2130968619;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int download_description = 2131361819;
        public static int download_started = 2131361820;
        public static int file_chooser_title = 2131361822;
        public static int no_application_for_link = 2131361823;
        public static int no_file_application = 2131361824;
        public static int offline_message = 2131361825;
        public static int offline_retry = 2131361826;
        public static int offline_title = 2131361827;
        public static int printer_bluetooth = 2131361828;
        public static int printer_bluetooth_disabled = 2131361829;
        public static int printer_close = 2131361830;
        public static int printer_connection_title = 2131361831;
        public static int printer_error = 2131361832;
        public static int printer_invalid_document = 2131361833;
        public static int printer_not_selected = 2131361834;
        public static int printer_pairing = 2131361835;
        public static int printer_permission_required = 2131361836;
        public static int printer_printing = 2131361837;
        public static int printer_saved = 2131361838;
        public static int printer_scan = 2131361839;
        public static int printer_scan_title = 2131361840;
        public static int printer_scanning = 2131361841;
        public static int printer_success = 2131361842;
        public static int printer_usb = 2131361843;
        public static int printer_usb_endpoint_missing = 2131361844;
        public static int printer_usb_not_found = 2131361845;
        public static int printer_usb_permission_required = 2131361846;
        public static int printer_usb_scan_title = 2131361847;
        public static int start_url = 2131361848;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int file_paths = 2131558401;
        public static int network_security_config = 2131558402;

        private xml() {
        }
    }
}
