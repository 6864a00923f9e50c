package com.ixroto;

public final class R {
    private R() {}
    public static final class color {
        public static int app_background=0x7f05001f;
        private color() {}
    }
    public static final class drawable {
        public static int ic_vpn_notification=0x7f0700b5;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f0700f2;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f0700f3;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f0700f4;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f0700f5;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f0700f6;
        public static int rn_edit_text_material=0x7f070108;
        public static int src_assets_logo=0x7f07010e;
        private drawable() {}
    }
    public static final class integer {
        public static int react_native_dev_server_port=0x7f090048;
        private integer() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_round=0x7f0d0001;
        private mipmap() {}
    }
    public static final class raw {
        public static int keep=0x7f0f0001;
        private raw() {}
    }
    public static final class string {
        public static int app_name=0x7f10001d;
        public static int gcm_defaultSenderId=0x7f100071;
        public static int google_api_key=0x7f100072;
        public static int google_app_id=0x7f100073;
        public static int google_crash_reporting_api_key=0x7f100074;
        public static int google_storage_bucket=0x7f100075;
        public static int project_id=0x7f1000f1;
        public static int react_native_dev_server_ip=0x7f1000f3;
        private string() {}
    }
    public static final class style {
        public static int AppTheme=0x7f11000d;
        private style() {}
    }
}
