package org.talvitia.log2;

/** Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int borappicon=0x7f020053;
    }
    public static final class layout {
        public static final int activity_test=0x7f04001a;
    }
    public static final class string {
        public static final int app_name=0x7f060026;
        public static final int hello=0x7f06002e;
    }
}
