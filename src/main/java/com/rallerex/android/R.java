package com.rallerex.android;

public final class R
{
    private R() {
    }
    
    public static final class drawable
    {
        public static final int hotspot;
        public static final int slink = 2131231613;
        
        static {
            hotspot = 2131231046;
        }
        
        private drawable() {
        }
    }
    
    public static final class raw
    {
        public static final int fws = 2131755010;
        public static final int fws1 = 2131755011;
        public static final int fws2 = 2131755012;
        public static final int negative = 2131755013;
        public static final int s2 = 2131755014;
        public static final int s32 = 2131755015;
        public static final int s8 = 2131755016;
        public static final int selectioncolor_fs;
        public static final int selectioncolor_vs;
        public static final int sepia = 2131755019;
        public static final int shader_fs;
        public static final int shader_vs;
        public static final int slink;
        public static final int slinkpvr = 2131755023;
        public static final int solidcolor_fs;
        public static final int solidcolor_vs;
        public static final int test;
        public static final int transition_fs;
        public static final int transition_vs;
        
        static {
            selectioncolor_fs = 2131755017;
            selectioncolor_vs = 2131755018;
            shader_fs = 2131755020;
            shader_vs = 2131755021;
            slink = 2131755022;
            solidcolor_fs = 2131755024;
            solidcolor_vs = 2131755025;
            test = 2131755026;
            transition_fs = 2131755027;
            transition_vs = 2131755028;
        }
        
        private raw() {
        }
    }
}
