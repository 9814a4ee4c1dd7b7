package com.android.setupwizardlib;

public final class R
{
  public static final class anim
  {
    public static final int suw_slide_back_in = 2131034162;
    public static final int suw_slide_back_out = 2131034163;
    public static final int suw_slide_next_in = 2131034164;
    public static final int suw_slide_next_out = 2131034165;
  }

  public static final class animator
  {
    public static final int suw_slide_back_in = 2131099648;
    public static final int suw_slide_back_out = 2131099649;
    public static final int suw_slide_next_in = 2131099650;
    public static final int suw_slide_next_out = 2131099651;
  }

  public static final class attr
  {
    public static final int suwAspectRatio = 2130772305;
    public static final int suwBackground = 2130772307;
    public static final int suwBackgroundTile = 2130772308;
    public static final int suwCardBackground = 2130772297;
    public static final int suwDecorPaddingTop = 2130772310;
    public static final int suwHeader = 2130772306;
    public static final int suwHeaderText = 2130772309;
    public static final int suwIllustration = 2130772311;
    public static final int suwIllustrationAspectRatio = 2130772312;
    public static final int suwIllustrationHorizontalTile = 2130772313;
    public static final int suwIllustrationImage = 2130772314;
    public static final int suwLayoutTheme = 2130772296;
    public static final int suwNavBarBackButton = 2130772298;
    public static final int suwNavBarBackgroundColor = 2130772299;
    public static final int suwNavBarButtonBackground = 2130772300;
    public static final int suwNavBarMoreButton = 2130772301;
    public static final int suwNavBarNextButton = 2130772302;
    public static final int suwNavBarTextColor = 2130772303;
    public static final int suwNavBarTheme = 2130772304;
  }

  public static final class bool
  {
    public static final int suwUseTabletLayout = 2131296265;
  }

  public static final class color
  {
    public static final int suw_color_accent_dark = 2131362032;
    public static final int suw_color_accent_light = 2131362033;
    public static final int suw_color_secondary_dark = 2131362034;
    public static final int suw_color_secondary_light = 2131362035;
    public static final int suw_link_color_dark = 2131362036;
    public static final int suw_link_color_light = 2131362037;
    public static final int suw_navbar_bg_dark = 2131362040;
    public static final int suw_navbar_bg_light = 2131362041;
    public static final int suw_navbar_text_dark = 2131362042;
    public static final int suw_navbar_text_light = 2131362043;
    public static final int suw_progress_bar_color_dark = 2131362038;
    public static final int suw_progress_bar_color_light = 2131362039;
  }

  public static final class dimen
  {
    public static final int suw_card_corner_radius = 2131427810;
    public static final int suw_card_elevation = 2131427811;
    public static final int suw_card_land_header_text_margin_top = 2131427812;
    public static final int suw_card_port_margin_sides = 2131427813;
    public static final int suw_card_title_padding_bottom = 2131427817;
    public static final int suw_card_title_padding_end = 2131427814;
    public static final int suw_card_title_padding_start = 2131427815;
    public static final int suw_card_title_padding_top = 2131427816;
    public static final int suw_check_box_line_spacing_extra = 2131427793;
    public static final int suw_check_box_margin_bottom = 2131427794;
    public static final int suw_check_box_margin_start = 2131427795;
    public static final int suw_check_box_margin_top = 2131427796;
    public static final int suw_check_box_padding_start = 2131427797;
    public static final int suw_check_box_text_size = 2131427798;
    public static final int suw_content_frame_padding_bottom = 2131427800;
    public static final int suw_content_frame_padding_top = 2131427799;
    public static final int suw_description_line_spacing_extra = 2131427803;
    public static final int suw_description_margin_bottom = 2131427802;
    public static final int suw_description_margin_top = 2131427801;
    public static final int suw_description_text_size = 2131427804;
    public static final int suw_header_title_line_spacing_extra = 2131427825;
    public static final int suw_header_title_margin_bottom = 2131427822;
    public static final int suw_header_title_padding_bottom = 2131427824;
    public static final int suw_header_title_padding_top = 2131427823;
    public static final int suw_header_title_size = 2131427821;
    public static final int suw_layout_margin_sides = 2131427792;
    public static final int suw_navbar_button_padding_sides = 2131427828;
    public static final int suw_navbar_ic_intrinsic_size = 2131427830;
    public static final int suw_navbar_padding_sides = 2131427831;
    public static final int suw_navbar_text_size = 2131427832;
    public static final int suw_progress_bar_margin_vertical = 2131427833;
    public static final int suw_radio_button_line_spacing_extra = 2131427809;
    public static final int suw_radio_button_margin_bottom = 2131427807;
    public static final int suw_radio_button_margin_start = 2131427805;
    public static final int suw_radio_button_margin_top = 2131427806;
    public static final int suw_radio_button_padding_start = 2131427808;
    public static final int suw_tablet_illustration_height = 2131427818;
    public static final int suw_title_area_elevation = 2131427820;
    public static final int suw_decor_padding_top = 2131427819;
    public static final int suw_illustration_aspect_ratio = 2131427826;
    public static final int suw_navbar_button_drawable_padding = 2131427827;
    public static final int suw_navbar_height = 2131427829;
  }

  public static final class drawable
  {
    public static final int setup_illustration_horizontal_tile = 2130837760;
    public static final int setup_illustration_tile = 2130837761;
    public static final int sun = 2130837764;
    public static final int suw_card_bg = 2130837765;
    public static final int suw_layout_background = 2130837766;
    public static final int suw_navbar_btn_bg = 2130837767;
    public static final int suw_navbar_ic_back = 2130837768;
    public static final int suw_navbar_ic_more = 2130837769;
    public static final int suw_navbar_ic_next = 2130837770;
  }

  public static final class id
  {
    public static final int progress_bar = 2131558668;
    public static final int setup_wizard_layout = 2131558583;
    public static final int suw_bottom_scroll_view = 2131558671;
    public static final int suw_layout_content = 2131558667;
    public static final int suw_layout_decor = 2131558661;
    public static final int suw_layout_header = 2131558672;
    public static final int suw_layout_navigation_bar = 2131558663;
    public static final int suw_layout_progress = 2131558670;
    public static final int suw_layout_progress_stub = 2131558669;
    public static final int suw_layout_title = 2131558662;
    public static final int suw_navbar_back = 2131558664;
    public static final int suw_navbar_more = 2131558665;
    public static final int suw_navbar_next = 2131558666;
  }

  public static final class integer
  {
    public static final int suwTransitionDuration = 2131492941;
  }

  public static final class layout
  {
    public static final int base_setup_wizard_preference_activity = 2130968616;
    public static final int suw_list_header = 2130968672;
    public static final int suw_list_template = 2130968701;
    public static final int suw_list_template_card = 2130968673;
    public static final int suw_list_template_card_wide = 2130968674;
    public static final int suw_list_template_header = 2130968675;
    public static final int suw_list_template_header_collapsed = 2130968676;
    public static final int suw_list_template_short = 2130968702;
    public static final int suw_navbar_view = 2130968677;
    public static final int suw_no_scroll_template = 2130968703;
    public static final int suw_no_scroll_template_card = 2130968678;
    public static final int suw_no_scroll_template_card_wide = 2130968679;
    public static final int suw_no_scroll_template_header = 2130968680;
    public static final int suw_no_scroll_template_header_collapsed = 2130968681;
    public static final int suw_no_scroll_template_short = 2130968704;
    public static final int suw_progress_bar = 2130968682;
    public static final int suw_progress_bar_stub = 2130968683;
    public static final int suw_template = 2130968699;
    public static final int suw_template_card = 2130968684;
    public static final int suw_template_card_wide = 2130968685;
    public static final int suw_template_header = 2130968686;
    public static final int suw_template_header_collapsed = 2130968687;
    public static final int suw_template_short = 2130968700;
  }

  public static final class string
  {
    public static final int suw_back_button_label = 2131624035;
    public static final int suw_more_button_label = 2131624036;
    public static final int suw_next_button_label = 2131624034;
  }

  public static final class style
  {
    public static final int Animation_SuwWindowAnimation = 2130903834;
    public static final int SuwBaseCardTitle = 2130903841;
    public static final int SuwCardTitle = 2130903842;
    public static final int SuwCheckBox = 2130903839;
    public static final int SuwCheckBox_Multiline = 2130903840;
    public static final int SuwContentFrame = 2130903835;
    public static final int SuwDescription = 2130903836;
    public static final int SuwHeaderTitle = 2130903843;
    public static final int SuwNavBarButtonStyle = 2130903849;
    public static final int SuwNavBarTheme = 2130903844;
    public static final int SuwNavBarThemeDark = 2130903850;
    public static final int SuwNavBarThemeLight = 2130903851;
    public static final int SuwRadioButton = 2130903838;
    public static final int SuwThemeMaterial = 2130903845;
    public static final int SuwThemeMaterial_Light = 2130903846;
    public static final int TextAppearance_SuwCardTitle = 2130903848;
    public static final int TextAppearance_SuwDescription = 2130903847;
    public static final int TextAppearance_SuwDescription_Light = 2130903837;
  }

  public static final class styleable
  {
    public static final int SuwIllustration_suwAspectRatio = 0;
    public static final int[] SuwIllustration = { 2130772305 };
    public static final int[] SuwSetupWizardLayout = { 16842994, 2130772307, 2130772308, 2130772309, 2130772310, 2130772311, 2130772312, 2130772313, 2130772314 };
    public static final int SuwSetupWizardLayout_android_layout = 0;
    public static final int SuwSetupWizardLayout_suwBackground = 1;
    public static final int SuwSetupWizardLayout_suwBackgroundTile = 2;
    public static final int SuwSetupWizardLayout_suwDecorPaddingTop = 4;
    public static final int SuwSetupWizardLayout_suwHeaderText = 3;
    public static final int SuwSetupWizardLayout_suwIllustration = 5;
    public static final int SuwSetupWizardLayout_suwIllustrationAspectRatio = 6;
    public static final int SuwSetupWizardLayout_suwIllustrationHorizontalTile = 7;
    public static final int SuwSetupWizardLayout_suwIllustrationImage = 8;
    public static final int[] SuwStickyHeaderListView = { 2130772306 };
    public static final int SuwStickyHeaderListView_suwHeader = 0;
  }
}
