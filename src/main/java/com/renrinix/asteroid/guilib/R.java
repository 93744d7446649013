package com.renrinix.asteroid.guilib;

public final class R {

	public static final class attr {
		public static final int angle=0x7f010003;
		/**
		 * Must be a reference to another
		 *          resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
		 *          or to a theme attribute in the form
		 *          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		 */
		public static final int font=0x7f010004;
		public static final int gapSize=0x7f010000;
		public static final int reflectionHeightRatio=0x7f010002;
		public static final int reflectionTopOpacity=0x7f010001;
	}
	public static final class color {
		public static final int base_bg_color=0x7f050001;
		public static final int base_text_color=0x7f050000;
		public static final int dark_base_bg_color=0x7f050008;
		public static final int dark_base_text_color=0x7f050007;
		public static final int dark_list_header_bg=0x7f05000c;
		public static final int dark_list_separator=0x7f05000b;
		public static final int dark_pressed_highlight=0x7f05000d;
		public static final int dark_secondary_text_color=0x7f050009;
		public static final int dark_tertiary_text_color=0x7f05000a;
		public static final int list_header_bg=0x7f050005;
		public static final int list_separator=0x7f050004;
		public static final int pressed_highlight=0x7f050006;
		public static final int secondary_text_color=0x7f050002;
		public static final int tertiary_text_color=0x7f050003;
		
		public static final int nightaware_base_bg_color=0x7f05000f;
		public static final int nightaware_base_inverse_text_color=0x7f050012;
		public static final int nightaware_base_text_color=0x7f05000e;
		public static final int nightaware_checked_highlight=0x7f050018;
		public static final int nightaware_list_header_bg=0x7f050016;
		public static final int nightaware_list_separator=0x7f050015;
		public static final int nightaware_pressed_highlight=0x7f050017;
		public static final int nightaware_secondary_inverse_text_color=0x7f050013;
		public static final int nightaware_secondary_text_color=0x7f050010;
		public static final int nightaware_tertiary_inverse_text_color=0x7f050014;
		public static final int nightaware_tertiary_text_color=0x7f050011;
		
		public static final int pref_text=0x7f050021;
	}
	public static final class dimen {
		/** Divider height for lists
         */
        public static final int asteroid_divider_height=0x7f060002;
        /** List item height for lists
         */
        public static final int asteroid_list_item_height=0x7f060000;
        /** List item height for the main menu list
         */
        public static final int asteroid_mainmenu_list_item_height=0x7f060001;
        /** Left padding for asteroid list items.
         */
        public static final int asteroid_list_item_padding_left=0x7f060003;
        /** Right padding for asteroid list items.
         */
        public static final int asteroid_list_item_padding_right=0x7f060004;
        /** Space between list item icon and text for list items with text and icon
         */
        public static final int asteroid_list_item_image_text_spacing=0x7f060005;
        /** Text size for asteroid list items.
         */
        public static final int asteroid_list_text_size=0x7f060006;
        /** Text size for asteroid list items secondary text.
         */
        public static final int asteroid_list_text_secondary_size=0x7f060007;
    }
    public static final class drawable {
        public static final int activ_tab=0x7f020000;
        public static final int background=0x7f020001;
        public static final int background_dark=0x7f020002;
        public static final int background_listheader=0x7f020003;
        public static final int list_highlight=0x7f020020;
        public static final int list_highlight_on=0x7f020021;
        public static final int scrollbar_thumb=0x7f020026;
        public static final int scrollbar_trough=0x7f020027;
        public static final int bg_audio_source_list_item=0x7f020004;
        
        public static final int nightaware_list_highlight=0x7f020022;
        public static final int nightaware_list_highlight_on=0x7f020023;
    }
    public static final class id {
        public static final int icon=0x7f0d0006;
        public static final int text1=0x7f0d0005;
        public static final int text2=0x7f0d0007;
    }
    public static final class layout {
        public static final int basic_icon_list_item=0x7f030004;
        public static final int basic_icon_list_item_no_left_padding=0x7f030005;
        public static final int basic_list_item=0x7f030006;
        public static final int basic_noicon_list_item=0x7f030007;
        public static final int basic_two_line_icon_list_item=0x7f030008;
        public static final int mainmenu_list_item=0x7f03000b;
    }
    public static final class string {
        public static final int asteroid_default_listitem_basic=0x7f070000;
        public static final int asteroid_default_listitem_mainmenu=0x7f070001;
    }
    public static final class style {
        public static final int Theme_Asteroid=0x7f080000;
        public static final int Theme_Asteroid_DayNight=0x7f080001;
        public static final int Theme_Asteroid_DayNight_NoTitleBar=0x7f080003;
        public static final int Theme_Asteroid_DayNight_Translucent=0x7f080004;
        public static final int Theme_Asteroid_DayNight_Translucent_NoTitleBar=0x7f080005;
        public static final int Theme_Asteroid_NoTitleBar=0x7f080002;
        public static final int Widget_ListView=0x7f080006;
        public static final int Widget_ListView_Dark=0x7f080007;
        public static final int Widget_ListView_DayNight=0x7f080008;
        public static final int Widget_TextView=0x7f080009;
        public static final int Widget_TextView_Dark=0x7f08000a;
        public static final int Widget_TextView_DayNight=0x7f08000b;
        public static final int Widget_TextView_ListHeader=0x7f08000c;
        public static final int Widget_TextView_ListHeader_DayNight=0x7f08000d;
    }
    public static final class styleable {
        /** Attributes that can be used with a CoverView.
         */
        public static final int[] CoverView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
        };
        
        /**
         * <p>This symbol is the offset where the {@link com.renrinix.asteroid.guilib.R.attr#angle}
         * attribute's value can be found in the {@link #CoverView} array.
         *
         * @attr name com.renrinix.asteroid.guilib:angle
         */
        public static final int CoverView_angle=3;
        /**
         * <p>This symbol is the offset where the {@link com.renrinix.asteroid.guilib.R.attr#gapSize}
         * attribute's value can be found in the {@link #CoverView} array.
         *
         * @attr name com.renrinix.asteroid.guilib:gapSize
         */
        public static final int CoverView_gapSize=0;
        /**
         * <p>This symbol is the offset where the {@link com.renrinix.asteroid.guilib.R.attr#reflectionHeightRatio}
         * attribute's value can be found in the {@link #CoverView} array.
         *
         * @attr name com.renrinix.asteroid.guilib:reflectionHeightRatio
         */
        public static final int CoverView_reflectionHeightRatio=2;
        /**
         * <p>This symbol is the offset where the {@link com.renrinix.asteroid.guilib.R.attr#reflectionTopOpacity}
         * attribute's value can be found in the {@link #CoverView} array.
         *
         * @attr name com.renrinix.asteroid.guilib:reflectionTopOpacity
         */
        public static final int CoverView_reflectionTopOpacity=1;
        
        /**
         * <p>This symbol is the offset where the {@link com.renrinix.asteroid.guilib.R.attr#font}
         * attribute's value can be found in the {@link #CustomFontTextView} array.
         *
         * <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
         * or to a theme attribute in the form
         * "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         *
         * @attr name com.renrinix.asteroid.guilib:font
         */
        public static final int CustomFontTextView_font=0;
        
        /** Attributes that can be used with a CustomFontTextView.
         */
        public static final int[] CustomFontTextView={
            0x7f010004
        };
    }
}
