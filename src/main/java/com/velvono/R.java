package com.velvono;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f090012;
        public static final int activity_vertical_margin=0x7f090013;
        public static final int checkout_input_field_text_size=0x7f090014;
        public static final int shake_distance=0x7f09005e;
    }
    public static final class id {
        public static final int card_num=0x7f0a0103;
        public static final int card_num_end_placeholder=0x7f0a0105;
        public static final int editPhone=0x7f0a010a;
        public static final int expiration=0x7f0a0107;
        public static final int expiration_backup=0x7f0a0106;
        public static final int extra_fields=0x7f0a0104;
        public static final int security_code=0x7f0a0108;
        public static final int text=0x7f0a01e5;
        public static final int toast_layout_root=0x7f0a01e4;
        public static final int zip_code=0x7f0a0109;
    }
    public static final class layout {
        public static final int field_holder=0x7f03004c;
        public static final int toast=0x7f030083;
    }
    public static final class string {
        public static final int app_name=0x7f0d001d;
        public static final int cvv_hint=0x7f0d0095;
        public static final int error_card_declined=0x7f0d009d;
        public static final int error_invalid_card_no=0x7f0d009e;
        public static final int error_invalid_cvv=0x7f0d009f;
        public static final int error_invalid_experation=0x7f0d00a0;
        public static final int error_invalid_zip=0x7f0d00a1;
        public static final int expiration_field_backup_hint=0x7f0d00a3;
        public static final int expiration_field_desc=0x7f0d00a4;
        public static final int expiration_field_hint=0x7f0d00a5;
        public static final int zipcode_hint=0x7f0d01c8;
    }
}
