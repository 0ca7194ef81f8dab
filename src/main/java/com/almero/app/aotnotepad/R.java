package com.almero.app.aotnotepad;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int default_height_size=0x7f050001;
        public static final int view_font_size=0x7f050000;
    }
    public static final class drawable {
        public static final int aot_app_icon_notepad=0x7f020000;
        public static final int aot_app_icon_notepad_focused=0x7f020001;
        public static final int aot_app_icon_notepad_pressed=0x7f020002;
        public static final int aot_body_bg=0x7f020003;
        public static final int aot_icon_delete=0x7f020004;
        public static final int aot_icon_delete_focused=0x7f020005;
        public static final int aot_icon_delete_pressed=0x7f020006;
        public static final int aot_icon_maximum=0x7f020007;
        public static final int aot_icon_maximum_focused=0x7f020008;
        public static final int aot_icon_maximum_pressed=0x7f020009;
        public static final int aot_icon_minimum=0x7f02000a;
        public static final int aot_icon_minimum_focused=0x7f02000b;
        public static final int aot_icon_minimum_pressed=0x7f02000c;
        public static final int aot_icon_new=0x7f02000d;
        public static final int aot_icon_new_focused=0x7f02000e;
        public static final int aot_icon_new_pressed=0x7f02000f;
        public static final int aot_icon_save=0x7f020010;
        public static final int aot_icon_save_focused=0x7f020011;
        public static final int aot_icon_save_pressed=0x7f020012;
        public static final int aot_knob_focus=0x7f020013;
        public static final int aot_knob_normal=0x7f020014;
        public static final int aot_knob_press=0x7f020015;
        public static final int aot_min_title_bg=0x7f020016;
        public static final int aot_notepad_bg=0x7f020017;
        public static final int aot_title_bg=0x7f020018;
        public static final int edit_scrollbar=0x7f020019;
        public static final int icon=0x7f02001a;
        public static final int memo_aot_action=0x7f02001b;
        public static final int memo_button_add=0x7f02001c;
        public static final int memo_button_close=0x7f02001d;
        public static final int memo_button_knob=0x7f02001e;
        public static final int memo_button_max=0x7f02001f;
        public static final int memo_button_min=0x7f020020;
        public static final int memo_button_save=0x7f020021;
        public static final int pt_scrollbar_handle_holo_light=0x7f020022;
        public static final int textfield_default=0x7f020023;
    }
    public static final class id {
        public static final int btn_add=0x7f070005;
        public static final int btn_save=0x7f070000;
        public static final int button_knob=0x7f070002;
        public static final int edit_text=0x7f070001;
        public static final int view_empty=0x7f070004;
        public static final int view_text=0x7f070003;
    }
    public static final class layout {
        public static final int edit_buttons=0x7f030000;
        public static final int main_edit=0x7f030001;
        public static final int main_view=0x7f030002;
        public static final int view_button=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int cancel=0x7f060002;
        public static final int default_folder=0x7f06000c;
        public static final int edit_title_edit=0x7f06000a;
        public static final int edit_title_new=0x7f060009;
        public static final int error_excute=0x7f06000e;
        public static final int input_limit=0x7f060003;
        public static final int input_text=0x7f060004;
        public static final int input_text_hint=0x7f060005;
        public static final int no_note=0x7f060007;
        public static final int save=0x7f060001;
        public static final int saved=0x7f060006;
        public static final int show_all_notes=0x7f06000b;
        public static final int storageshortage=0x7f06000d;
        public static final int view_title=0x7f060008;
    }
    public static final class xml {
        public static final int method=0x7f040000;
    }
}
