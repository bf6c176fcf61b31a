package com.valmevo.vpn;

public final class R {
    public static final class drawable {
        public static final int ic_vpn = 0x7f010000;
    }

    public static final class xml {
        public static final int network_security = 0x7f020000;
    }
}
