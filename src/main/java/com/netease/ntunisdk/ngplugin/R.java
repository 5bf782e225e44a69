package com.netease.ntunisdk.ngplugin;

public final class R {
	private R(){}
    
    public static final class string{
    	private string(){}
    	
    	 public static int status_bar_notification_info_overflow   =0x7f0d0056;
    }
    
    public static final class attr{
    	private attr(){}
    	
    	   public static int alpha = 0x7f040000;
    	   public static int coordinatorLayoutStyle = 0x7f040125;
    	   public static int font = 0x7f040002;
    	   public static int fontProviderAuthority = 0x7f040003;
    	   public static int fontProviderCerts = 0x7f040004;
    	   public static int fontProviderFetchStrategy = 0x7f040005;
    	   public static int fontProviderFetchTimeout = 0x7f040006;
    	   public static int fontProviderPackage = 0x7f040007;
    	   public static int fontProviderQuery = 0x7f040008;
    	   public static int fontStyle = 0x7f04000a;
    	   public static int fontVariationSettings = 0x7f04000b;
    	   public static int fontWeight = 0x7f04000c;
    	   public static int keylines = 0x7f040126;
    	   public static int layout_anchor = 0x7f040127;
    	   public static int layout_anchorGravity = 0x7f040128;
    	   public static int layout_behavior = 0x7f040129;
    	   public static int layout_dodgeInsetEdges = 0x7f04012a;
    	   public static int layout_insetEdge = 0x7f04012b;
    	   public static int layout_keyline = 0x7f04012c;
    	   public static int statusBarBackground = 0x7f04012d;
    	   public static int ttcIndex = 0x7f040014;

    }
    
    public static final class color {
    	private color(){}
    	
        public static int notification_action_color_filter      =0x7f060006;
        public static int notification_icon_bg_color            =0x7f060007;
        public static int ripple_material_light                 =0x7f060059;
        public static int secondary_text_default_material_light =0x7f06005b;
    }
    
    public static final class dimen {
    	private dimen(){}
    	
    	
        public static int compat_button_inset_horizontal_material         =0x7f070000;
        public static int compat_button_inset_vertical_material           =0x7f070001;
        public static int compat_button_padding_horizontal_material       =0x7f070002;
        public static int compat_button_padding_vertical_material         =0x7f070003;
        public static int compat_control_corner_material                  =0x7f070004;
        public static int compat_notification_large_icon_max_height      =0x7f070005;
        public static int compat_notification_large_icon_max_width       =0x7f070006;
        public static int notification_action_icon_size                  =0x7f070008;
        public static int notification_action_text_size                  =0x7f070009;
        public static int notification_big_circle_margin                =0x7f07000a;
        public static int notification_content_margin_start              =0x7f07000b;
        public static int notification_large_icon_height                 =0x7f07000c;
        public static int notification_large_icon_width                  =0x7f07000d;
        public static int notification_main_column_padding_top           =0x7f07000e;
        public static int notification_media_narrow_margin               =0x7f07000f;
        public static int notification_right_icon_size                   =0x7f070010;
        public static int notification_right_side_padding_top            =0x7f070011;
        public static int notification_small_icon_background_padding     =0x7f070012;
        public static int notification_small_icon_size_as_large          =0x7f070013;
        public static int notification_subtext_size                      =0x7f070014;
        public static int notification_top_pad                          =0x7f070015;
        public static int notification_top_pad_large_text                =0x7f070016;
    }
    
    public static final class drawable {
    	private drawable() {}
    	
        public static int notification_action_background   =0x7f08000b;
        public static int notification_bg                   =0x7f08000c;
        public static int notification_bg_low               =0x7f08000d;
        public static int notification_bg_low_normal        =0x7f08000e;
        public static int notification_bg_low_pressed      =0x7f08000f;
        public static int notification_bg_normal           =0x7f080010;
        public static int notification_bg_normal_pressed   =0x7f080011;
        public static int notification_icon_background     =0x7f080012;
        public static int notification_template_icon_bg    =0x7f080013;
        public static int notification_template_icon_low_bg =0x7f080014;
        public static int notification_tile_bg            =0x7f080015;
        public static int notify_panel_notification_icon_bg =0x7f080016;

    }
    
    public static final class layout {
    	private layout(){}
    	
        public static int notification_action       =0x7f0b0008;
        public static int notification_action_tombstone =0x7f0b0009;
        public static int notification_template_custom_big =0x7f0b000a;
        public static int notification_template_icon_group =0x7f0b000b;
        public static int notification_template_part_chronometer =0x7f0b000c;
        public static int notification_template_part_time   =0x7f0b000d;

    }
    
    public static final class integer{
    	private integer(){}
    	
        public static int status_bar_notification_info_maxnum =0x7f0a0001;
    }
    
    public static final class id
    {
    	private id(){}
    	
        public static int action_container      =0x7f090024;
        public static int action_divider        =0x7f090025;
        public static int action_image          =0x7f090026;
        public static int action_text           =0x7f090027;
        public static int actions               =0x7f090028;
        public static int async                 =0x7f09002a;
        public static int blocking              =0x7f09002b;
        public static int chronometer           =0x7f090032;
        public static int forever               =0x7f090037;
        public static int icon                  =0x7f090039;
        public static int icon_group            =0x7f09003a;
        public static int info                  =0x7f09003b;
        public static int italic                =0x7f09003c;
        public static int line1                 =0x7f090040;
        public static int line3                 =0x7f090041;
        public static int normal                =0x7f090043;
        public static int notification_background =0x7f090044;
        public static int notification_main_column =0x7f090045;
        public static int notification_main_column_container =0x7f090046;
        public static int right_icon            =0x7f090049;
        public static int right_side            =0x7f09004a;
        public static int text                  =0x7f09005a;
        public static int text2                 =0x7f09005b;
        public static int time                  =0x7f09005c;
        public static int title                 =0x7f09005d;
        public static int tag_transition_group                 =0x7f090056;
        public static int tag_unhandled_key_event_manager                 =0x7f090057;
        public static int tag_unhandled_key_listeners               =0x7f090058;
        public static int left                   =0x7f0900f7;
        public static int right                  =0x7f0901bc;
        public static int start                  =0x7f0901bd;
        public static int end                    =0x7f0900b3;
        public static int top                    =0x7f0900e6;
        public static int bottom                  =0x7f0900a0;
        public static int none                   =0x7f0900c0;

    }
    
    public static final class style {
    	private style(){}
    	
        public static int TextAppearance_Compat_Notification       =0x7f0e0006;
        public static int TextAppearance_Compat_Notification_Info   =0x7f0e0007;
        public static int TextAppearance_Compat_Notification_Line2  =0x7f0e0008;
        public static int TextAppearance_Compat_Notification_Time   =0x7f0e0009;
        public static int TextAppearance_Compat_Notification_Title  =0x7f0e000a;
        public static int Widget_Compat_NotificationActionContainer =0x7f0e001b;
        public static int Widget_Compat_NotificationActionText       =0x7f0e001c;
        public static int Widget_Support_CoordinatorLayout          =0x7f0e017e;
    }
    
    public static final class styleable
    {
    	private styleable() {}
    	
        public static int[] FontFamilyFont = new int[]{ 16844082, 16844083, 16844095, 16844143, 16844144, 2130968578, 2130968586, 2130968587, 2130968588, 2130968596};
        public static int FontFamilyFont_android_font          =0;
        public static int FontFamilyFont_android_fontWeight    =1;
        public static int FontFamilyFont_android_fontStyle     =2;
        public static int FontFamilyFont_android_ttcIndex      =3;
        public static int FontFamilyFont_android_fontVariationSettings =4;
        public static int FontFamilyFont_font                   =5;
        public static int FontFamilyFont_fontStyle             =6;
        public static int FontFamilyFont_fontVariationSettings =7;
        public static int FontFamilyFont_fontWeight            =8;
        public static int FontFamilyFont_ttcIndex              =9;
        
        public static int[] ColorStateListItem = new int[]{ 16843173, 16843551, 2130968576};
        public static int ColorStateListItem_android_color     =0;
        public static int ColorStateListItem_android_alpha     =1;
        public static int ColorStateListItem_alpha             =2;
        
        public static int[] CoordinatorLayout = new int[]{ 2130968870, 2130968877};
        public static int CoordinatorLayout_keylines           =0;
        public static int CoordinatorLayout_statusBarBackground =1;
        
        public static int[] CoordinatorLayout_Layout = new int[]{ 16842931, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876};
        
        public static int CoordinatorLayout_Layout_android_layout_gravity =0;
        public static int CoordinatorLayout_Layout_layout_anchor =1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity =2;
        public static int CoordinatorLayout_Layout_layout_behavior =3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges =4;
        public static int CoordinatorLayout_Layout_layout_insetEdge =5;
        public static int CoordinatorLayout_Layout_layout_keyline =6;
        
        public static int[] FontFamily = new int[]{ 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584};
        public static int FontFamily_fontProviderAuthority     =0;
        public static int FontFamily_fontProviderCerts         =1;
        public static int FontFamily_fontProviderFetchStrategy =2;
        public static int FontFamily_fontProviderFetchTimeout   =3;
        public static int FontFamily_fontProviderPackage       =4;
        public static int FontFamily_fontProviderQuery         =5;
        
        public static int[] GradientColorItem = new int[]{ 16843173, 16844052};
        public static int GradientColorItem_android_color      =0;
        public static int GradientColorItem_android_offset     =1;
        
        public static int[] GradientColor = new int[]{ 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_startColor     =0;
        public static int GradientColor_android_endColor       =1;
        public static int GradientColor_android_type           =2;
        public static int GradientColor_android_centerX        =3;
        public static int GradientColor_android_centerY        =4;
        public static int GradientColor_android_gradientRadius =5;
        public static int GradientColor_android_tileMode       =6;
        public static int GradientColor_android_centerColor    =7;
        public static int GradientColor_android_startX         =8;
        public static int GradientColor_android_startY         =9;
        public static int GradientColor_android_endX           =10;
        public static int GradientColor_android_endY           =11;
    }
}
