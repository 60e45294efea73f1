package jp.torvanix.android.nyahax20xx;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int bg=0x7f040000;
        public static final int bg_l=0x7f040001;
        public static final int bgm_carax92=0x7f040002;
		public static final int bgm_carnival=0x7f040003;
        public static final int bgm_ending=0x7f040004;
        public static final int bgm_title=0x7f040005;
        public static final int chars=0x7f040006;
		public static final int help = 0x7f040007;
        public static final int helpw=0x7f040008;
        public static final int se01=0x7f040009;
        public static final int se02=0x7f04000a;
        public static final int se03=0x7f04000b;
        public static final int se04=0x7f04000c;
        public static final int se05=0x7f04000d;
        public static final int se06=0x7f04000e;
        public static final int se07=0x7f04000f;
        public static final int se08=0x7f040010;
        public static final int se09=0x7f040011;
        public static final int se10=0x7f040012;
        public static final int shadow=0x7f040013;
        public static final int table=0x7f040014;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int mem_outofmemory=0x7f050001;
        public static final int mem_outofno=0x7f050004;
        public static final int mem_outofreason=0x7f050002;
        public static final int mem_outofyes=0x7f050003;
    }
}
