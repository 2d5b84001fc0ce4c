package ru.ok.android.sdk;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int web_view = 0x7f080161;
    }

    public static final class layout {
        private layout() {
        }

        public static final int oksdk_webview_activity = 0x7f0b003a;
    }

    public static final class string {
        private string() {
        }

        public static final int api_method_cant_be_empty = 0x7f0e001d;
        public static final int authorization_canceled = 0x7f0e001f;
        public static final int cancel = 0x7f0e0020;
        public static final int error_connect = 0x7f0e004a;
        public static final int error_failed_ssl_handshake = 0x7f0e004b;
        public static final int error_host_lookup = 0x7f0e004c;
        public static final int error_ssl_date_invalid = 0x7f0e004d;
        public static final int error_ssl_expired = 0x7f0e004e;
        public static final int error_ssl_id_mismatch = 0x7f0e004f;
        public static final int error_ssl_not_yet_valid = 0x7f0e0050;
        public static final int error_ssl_untrusted = 0x7f0e0051;
        public static final int error_timeout = 0x7f0e0052;
        public static final int error_unknown = 0x7f0e0053;
        public static final int invite_canceled = 0x7f0e005b;
        public static final int no_application_data = 0x7f0e005d;
        public static final int no_ok_application_installed = 0x7f0e005e;
        public static final int no_valid_token = 0x7f0e005f;
        public static final int posting_canceled = 0x7f0e0060;
        public static final int retry = 0x7f0e0062;
        public static final int suggest_canceled = 0x7f0e0065;
    }

}
