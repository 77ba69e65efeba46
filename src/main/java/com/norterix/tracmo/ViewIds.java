/*
 * Holds 794 int identifiers as public static final fields of a final class with no instance state,
 * for other code to read by name. Most fields carry their value in the declaration and so are
 * compile-time constants; the 165 declared without a value are blank finals filled in by the
 * static initializer at the end of the class, which runs once when the class is initialized. The
 * values form one unbroken rising run from 2131296256 to 2131297049 in declaration order, and the
 * names are sorted by character code, so the blank finals sit in the same run as their neighbours.
 */
package com.norterix.tracmo;

/**
 * The class is final and declares only static fields, so an instance, made through the implicit
 * constructor, would carry no state; every value is read straight off the class, as in
 * ViewIds.ALT.
 */
public final class ViewIds {
  /**
   * The first field holds the base of the run, and each later field is one higher in declaration
   * order: a field's value is 2131296256 plus its zero-based position. ALT at position 0 gets
   * 2131296256 and BOTTOM_END at position 1 gets 2131296257. Because of this, no two fields share
   * a value.
   */
  public static final int ALT = 2131296256;

  /**
   * Names are ordered by character code, not alphabetically without case, so every name starting
   * with a capital letter (code 65 to 90) comes before the lowercase names. That is why BOTTOM_END
   * and BOTTOM_START, at 2131296257 and 2131296258, sit ahead of accDivider.
   */
  public static final int BOTTOM_END = 2131296257;

  public static final int BOTTOM_START = 2131296258;

  public static final int CTRL = 2131296259;

  public static final int FUNCTION = 2131296260;

  /**
   * GridView_toolbar mixes cases but still sorts on its first character: 'G' falls between 'F' of
   * FUNCTION (2131296260) and 'M' of META (2131296262), so it takes the value between them,
   * 2131296261.
   */
  public static final int GridView_toolbar = 2131296261;

  public static final int META = 2131296262;

  public static final int SHIFT = 2131296263;

  public static final int SYM = 2131296264;

  public static final int TOP_END = 2131296265;

  /**
   * TOP_START, at 2131296266, ends the capitalised names; the next value, 2131296267, goes to the
   * first lowercase name.
   */
  public static final int TOP_START = 2131296266;

  /**
   * accDivider comes before the accessibility names because the fourth characters compare as 'D'
   * (68) against 'e' (101), and uppercase letters have lower codes than lowercase ones.
   */
  public static final int accDivider = 2131296267;

  public static final int accessibility_action_clickable_span = 2131296268;

  /**
   * The numbered names sort as text, not as numbers: after accessibility_custom_action_1
   * (2131296270) come the ten names ending 10 to 19, so accessibility_custom_action_2 is
   * 2131296281, not 2131296271. The 32 names ending 0 to 31 fill 2131296269 to 2131296300.
   */
  public static final int accessibility_custom_action_0 = 2131296269;

  public static final int accessibility_custom_action_1 = 2131296270;

  public static final int accessibility_custom_action_10 = 2131296271;

  public static final int accessibility_custom_action_11 = 2131296272;

  public static final int accessibility_custom_action_12 = 2131296273;

  public static final int accessibility_custom_action_13 = 2131296274;

  public static final int accessibility_custom_action_14 = 2131296275;

  public static final int accessibility_custom_action_15 = 2131296276;

  public static final int accessibility_custom_action_16 = 2131296277;

  public static final int accessibility_custom_action_17 = 2131296278;

  public static final int accessibility_custom_action_18 = 2131296279;

  public static final int accessibility_custom_action_19 = 2131296280;

  /**
   * Suffix 2 follows suffix 19 because '1' sorts before '2' on the first differing character,
   * whatever digits follow; so the block for suffix 2 starts only after the whole run of suffixes
   * 10 to 19.
   */
  public static final int accessibility_custom_action_2 = 2131296281;

  public static final int accessibility_custom_action_20 = 2131296282;

  public static final int accessibility_custom_action_21 = 2131296283;

  public static final int accessibility_custom_action_22 = 2131296284;

  public static final int accessibility_custom_action_23 = 2131296285;

  public static final int accessibility_custom_action_24 = 2131296286;

  public static final int accessibility_custom_action_25 = 2131296287;

  public static final int accessibility_custom_action_26 = 2131296288;

  public static final int accessibility_custom_action_27 = 2131296289;

  public static final int accessibility_custom_action_28 = 2131296290;

  public static final int accessibility_custom_action_29 = 2131296291;

  public static final int accessibility_custom_action_3 = 2131296292;

  public static final int accessibility_custom_action_30 = 2131296293;

  public static final int accessibility_custom_action_31 = 2131296294;

  public static final int accessibility_custom_action_4 = 2131296295;

  public static final int accessibility_custom_action_5 = 2131296296;

  public static final int accessibility_custom_action_6 = 2131296297;

  public static final int accessibility_custom_action_7 = 2131296298;

  public static final int accessibility_custom_action_8 = 2131296299;

  public static final int accessibility_custom_action_9 = 2131296300;

  /**
   * action0 takes 2131296301, the value right after accessibility_custom_action_9 at 2131296300,
   * since 'i' of "action" (105) and the shared prefix put the shorter "action" names after the
   * longer "accessibility" ones.
   */
  public static final int action0 = 2131296301;

  public static final int action_bar = 2131296302;

  public static final int action_bar_activity_content = 2131296303;

  public static final int action_bar_container = 2131296304;

  public static final int action_bar_root = 2131296305;

  public static final int action_bar_spinner = 2131296306;

  public static final int action_bar_subtitle = 2131296307;

  public static final int action_bar_title = 2131296308;

  public static final int action_container = 2131296309;

  public static final int action_context_bar = 2131296310;

  public static final int action_divider = 2131296311;

  public static final int action_image = 2131296312;

  public static final int action_menu_divider = 2131296313;

  public static final int action_menu_presenter = 2131296314;

  public static final int action_mode_bar = 2131296315;

  public static final int action_mode_bar_stub = 2131296316;

  public static final int action_mode_close_button = 2131296317;

  public static final int action_settings = 2131296318;

  public static final int action_text = 2131296319;

  public static final int actions = 2131296320;

  public static final int activity_chooser_view_content = 2131296321;

  public static final int add = 2131296322;

  public static final int adjust_height = 2131296323;

  public static final int adjust_width = 2131296324;

  public static final int alertTitle = 2131296325;

  public static final int all = 2131296326;

  public static final int always = 2131296327;

  public static final int amu_text = 2131296328;

  public static final int animation_loading = 2131296329;

  public static final int animation_long_range = 2131296330;

  public static final int animation_view = 2131296331;

  public static final int applied_text = 2131296332;

  public static final int async = 2131296333;

  public static final int auto = 2131296334;

  public static final int automatic = 2131296335;

  public static final int avatar = 2131296336;

  public static final int barrier = 2131296337;

  public static final int battery_img = 2131296338;

  public static final int beginning = 2131296339;

  public static final int blocking = 2131296340;

  public static final int bottom = 2131296341;

  public static final int boxDescription = 2131296342;

  public static final int box_count = 2131296343;

  public static final int browser_actions_header_text = 2131296344;

  public static final int browser_actions_menu_item_icon = 2131296345;

  public static final int browser_actions_menu_item_text = 2131296346;

  public static final int browser_actions_menu_items = 2131296347;

  public static final int browser_actions_menu_view = 2131296348;

  /**
   * First blank final in declaration order: it has no initializer here, and the static initializer
   * gives it 2131296349. That still matches its position, between browser_actions_menu_view at
   * 2131296348 and btDeleteAll at 2131296350. Unlike the fields with literal values, it is not a
   * compile-time constant, so it cannot be a case label in a switch.
   */
  public static final int btCheckUpdate;

  public static final int btDeleteAll;

  /**
   * A literal field placed after blank finals keeps the run going: the two blank finals above take
   * 2131296349 and 2131296350, so bt_off_hint resumes at 2131296351. btCheckUpdate sorts before it
   * because 'C' (67) is lower than '_' (95).
   */
  public static final int bt_off_hint = 2131296351;

  /**
   * btn alone comes first at 2131296352 because a prefix sorts before any longer name, then btn1
   * to btn9 take 2131296353 to 2131296361, then btnAlbum takes 2131296362, since digits (48 to 57)
   * sort below capital letters.
   */
  public static final int btn = 2131296352;

  /**
   * btn1 to btn9 are all blank finals; their values come in the same order from the static
   * initializer, so their relative order here and there must agree for the run to hold.
   */
  public static final int btn1;

  public static final int btn2;

  public static final int btn3;

  public static final int btn4;

  public static final int btn5;

  public static final int btn6;

  public static final int btn7;

  public static final int btn8;

  public static final int btn9;

  public static final int btnAlbum;

  public static final int btnCamera;

  public static final int btnCancel;

  public static final int btnDeactivate;

  public static final int btnDone;

  public static final int btnExisting;

  public static final int btnIndoor;

  public static final int btnIndoorLoc;

  public static final int btnIndoorMapOK;

  /**
   * btnNegative carries its literal 2131296371 even though it sits between the blank finals
   * btnIndoorMapOK (2131296370) and btnOK (2131296372); literal and blank-final fields are mixed
   * freely inside one sorted run.
   */
  public static final int btnNegative = 2131296371;

  public static final int btnOK;

  /**
   * btnPositive, at 2131296373, follows btnOK at 2131296372 because 'O' (79) sorts below 'P' (80).
   */
  public static final int btnPositive = 2131296373;

  public static final int btnReport;

  public static final int btnReportProblem;

  public static final int btnScanNear;

  public static final int btnShowPathLog = 2131296377;

  public static final int btnStationInfo;

  public static final int btnStationWifi;

  public static final int btnWifiMapOK;

  public static final int btnWifiPwdOK;

  /**
   * btn_1 at 2131296382 comes after every camel-case btn name, such as btnWifiPwdOK at 2131296381,
   * because '_' (95) is higher than every capital letter.
   */
  public static final int btn_1 = 2131296382;

  public static final int btn_2 = 2131296383;

  public static final int btn_3 = 2131296384;

  public static final int btn_4 = 2131296385;

  public static final int btn_5 = 2131296386;

  public static final int btn_accept = 2131296387;

  public static final int btn_bottom = 2131296388;

  /**
   * btn_cancel (2131296389) and btnCancel (2131296364) are separate fields with separate values;
   * the underscore puts them 25 positions apart in the run.
   */
  public static final int btn_cancel = 2131296389;

  public static final int btn_clear = 2131296390;

  public static final int btn_connect = 2131296391;

  public static final int btn_facebook = 2131296392;

  public static final int btn_google = 2131296393;

  public static final int btn_next = 2131296394;

  /**
   * btn_remove is a blank final that takes 2131296395, between the literal btn_next at 2131296394
   * and btn_retake at 2131296396.
   */
  public static final int btn_remove;

  public static final int btn_retake = 2131296396;

  public static final int btn_save = 2131296397;

  public static final int btn_save_power = 2131296398;

  public static final int btn_search = 2131296399;

  public static final int btn_send = 2131296400;

  /**
   * btn_sign_in, btn_sign_up and btn_skip are three blank finals in a row, taking 2131296401 to
   * 2131296403 in the static initializer; btn_update then resumes with the literal 2131296404.
   */
  public static final int btn_sign_in;

  public static final int btn_sign_up;

  public static final int btn_skip;

  public static final int btn_update = 2131296404;

  public static final int btn_verify = 2131296405;

  public static final int button = 2131296406;

  public static final int buttonPanel = 2131296407;

  public static final int cancel_action = 2131296408;

  public static final int cancel_button = 2131296409;

  /**
   * The four names starting with cb are all blank finals and take 2131296410 to 2131296413, which
   * is why center, the next literal, starts at 2131296414.
   */
  public static final int cbG3s;

  public static final int cbIndoorMap;

  public static final int cbMap;

  public static final int cbT4Info;

  public static final int center = 2131296414;

  public static final int center_horizontal = 2131296415;

  public static final int center_vertical = 2131296416;

  public static final int chains = 2131296417;

  public static final int check_button1 = 2131296418;

  public static final int check_button2 = 2131296419;

  public static final int check_button3 = 2131296420;

  public static final int checkbox = 2131296421;

  public static final int checkboxs = 2131296422;

  public static final int checked = 2131296423;

  public static final int chip = 2131296424;

  public static final int chip1 = 2131296425;

  public static final int chip2 = 2131296426;

  public static final int chip3 = 2131296427;

  public static final int chip_group = 2131296428;

  public static final int chronometer = 2131296429;

  /**
   * clAMSConnect (2131296430) and clAMSMain (2131296431) come before clAllWifiInfo (2131296432)
   * because 'M' (77) is lower than 'l' (108); the two clAMS fields differ in style, one blank
   * final and one literal.
   */
  public static final int clAMSConnect;

  public static final int clAMSMain = 2131296431;

  public static final int clAllWifiInfo;

  public static final int clArrowDetail;

  public static final int clBackBtn;

  public static final int clCurrentWifi;

  public static final int clFragments = 2131296436;

  public static final int clM1Hint = 2131296437;

  public static final int clNavigation;

  public static final int clSelectModeDetail = 2131296439;

  public static final int clSelectionArea;

  public static final int clShowWifi;

  public static final int clStation = 2131296442;

  public static final int clStationDisplay = 2131296443;

  public static final int clStationIcons = 2131296444;

  public static final int clT4Icon = 2131296445;

  public static final int clT4Selection = 2131296446;

  public static final int clTailPart;

  public static final int clUpgradeConnect;

  public static final int clUpgradeMain;

  /**
   * clViewPager2 at 2131296450 follows the blank finals clUpgradeConnect and clUpgradeMain at
   * 2131296448 and 2131296449, since 'U' (85) sorts below 'V' (86).
   */
  public static final int clViewPager2 = 2131296450;

  public static final int clWifiList = 2131296451;

  public static final int clear_text = 2131296452;

  public static final int click = 2131296453;

  public static final int clip_horizontal = 2131296454;

  public static final int clip_vertical = 2131296455;

  public static final int close_monitor = 2131296456;

  public static final int collapseActionView = 2131296457;

  public static final int com_facebook_body_frame = 2131296458;

  public static final int com_facebook_button_xout = 2131296459;

  public static final int com_facebook_device_auth_instructions = 2131296460;

  public static final int com_facebook_fragment_container = 2131296461;

  public static final int com_facebook_login_fragment_progress_bar = 2131296462;

  public static final int com_facebook_smart_instructions_0 = 2131296463;

  public static final int com_facebook_smart_instructions_or = 2131296464;

  public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131296465;

  public static final int com_facebook_tooltip_bubble_view_text_body = 2131296466;

  public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131296467;

  public static final int confirm_button = 2131296468;

  public static final int confirmation_code = 2131296469;

  public static final int connect = 2131296470;

  public static final int container = 2131296471;

  public static final int content = 2131296472;

  public static final int contentPanel = 2131296473;

  public static final int content_input_edit = 2131296474;

  public static final int content_layout = 2131296475;

  public static final int coordination = 2131296476;

  public static final int coordinator = 2131296477;

  public static final int crop_overlay = 2131296478;

  public static final int currentWifiDivider = 2131296479;

  public static final int custom = 2131296480;

  public static final int customPanel = 2131296481;

  public static final int cut = 2131296482;

  public static final int dark = 2131296483;

  public static final int date_picker_actions = 2131296484;

  public static final int decor_content_parent = 2131296485;

  public static final int default_activity_button = 2131296486;

  public static final int description = 2131296487;

  public static final int design_bottom_sheet = 2131296488;

  public static final int design_menu_item_action_area = 2131296489;

  public static final int design_menu_item_action_area_stub = 2131296490;

  public static final int design_menu_item_text = 2131296491;

  public static final int design_navigation_view = 2131296492;

  public static final int detail = 2131296493;

  public static final int device_name = 2131296494;

  public static final int dgv_wobble_tag = 2131296495;

  public static final int dialog = 2131296496;

  public static final int dialog_button = 2131296497;

  public static final int dimensions = 2131296498;

  public static final int direct = 2131296499;

  public static final int disableHome = 2131296500;

  public static final int disconnect = 2131296501;

  public static final int display_always = 2131296502;

  public static final int divider = 2131296503;

  public static final int divider1 = 2131296504;

  public static final int divider2 = 2131296505;

  public static final int dividerShare = 2131296506;

  public static final int divider_bottom = 2131296507;

  public static final int divider_h = 2131296508;

  /**
   * divider_underRv is a blank final given 2131296509 by the static initializer, fitting between
   * divider_h (2131296508) and divider_v (2131296510) because 'u' lies between 'h' and 'v'.
   */
  public static final int divider_underRv;

  public static final int divider_v = 2131296510;

  public static final int dropdown_menu = 2131296511;

  public static final int dynamic_grid = 2131296512;

  public static final int edit_email = 2131296513;

  public static final int edit_name;

  public static final int edit_query = 2131296515;

  public static final int edit_view = 2131296516;

  public static final int edittxt = 2131296517;

  public static final int end = 2131296518;

  public static final int end_padder = 2131296519;

  public static final int enterAlways = 2131296520;

  public static final int enterAlwaysCollapsed = 2131296521;

  /**
   * Eight blank finals in a row, etInfo1 through etStationName, take 2131296522 to 2131296529;
   * exitUntilCollapsed then picks up at 2131296530 with a literal.
   */
  public static final int etInfo1;

  public static final int etInfo2;

  public static final int etInfo3;

  public static final int etInfo4;

  public static final int etInfoDesc;

  public static final int etPwd;

  public static final int etStationAddress;

  public static final int etStationName;

  public static final int exitUntilCollapsed = 2131296530;

  public static final int expand_activities_button = 2131296531;

  public static final int expandablelistview = 2131296532;

  public static final int expanded_menu = 2131296533;

  public static final int fade = 2131296534;

  public static final int fakeSeekBar = 2131296535;

  public static final int fakeViewOnNav;

  public static final int fastadapter_item = 2131296537;

  public static final int fastadapter_item_adapter = 2131296538;

  public static final int fill = 2131296539;

  public static final int fill_horizontal = 2131296540;

  public static final int fill_vertical = 2131296541;

  public static final int filled = 2131296542;

  public static final int fitToContents = 2131296543;

  public static final int fixed = 2131296544;

  public static final int forever = 2131296545;

  public static final int fragment_bottom_sheet = 2131296546;

  public static final int ghost_view = 2131296547;

  public static final int ghost_view_holder = 2131296548;

  public static final int glide_custom_view_target_tag = 2131296549;

  public static final int gone = 2131296550;

  public static final int group_divider = 2131296551;

  public static final int groups = 2131296552;

  public static final int hardware = 2131296553;

  public static final int hideable = 2131296554;

  public static final int home = 2131296555;

  public static final int homeAsUp = 2131296556;

  public static final int hybrid = 2131296557;

  public static final int icon = 2131296558;

  public static final int icon_group = 2131296559;

  public static final int icon_only = 2131296560;

  public static final int ifRoom = 2131296561;

  public static final int image = 2131296562;

  public static final int imageView3 = 2131296563;

  public static final int imgLogo = 2131296564;

  public static final int img_arrow = 2131296565;

  public static final int img_bell = 2131296566;

  public static final int img_blue_stroke = 2131296567;

  public static final int img_check = 2131296568;

  public static final int img_dot = 2131296569;

  public static final int img_edit = 2131296570;

  public static final int img_icon = 2131296571;

  public static final int img_left = 2131296572;

  /**
   * img_pic and img_profile are blank finals at 2131296573 and 2131296574, then the literal
   * img_profile1 takes 2131296575 and the blank final img_profile_bottom takes 2131296576, because
   * '1' (49) sorts below '_' (95).
   */
  public static final int img_pic;

  public static final int img_profile;

  public static final int img_profile1 = 2131296575;

  public static final int img_profile_bottom;

  public static final int img_right = 2131296577;

  public static final int img_selected = 2131296578;

  public static final int img_shared = 2131296579;

  public static final int img_switch = 2131296580;

  public static final int img_warning = 2131296581;

  public static final int include = 2131296582;

  public static final int indoorMap = 2131296583;

  public static final int indoorToggle = 2131296584;

  public static final int indoorToolbar;

  public static final int info = 2131296586;

  public static final int infoActivation;

  public static final int infoFirmware;

  public static final int infoSerial;

  public static final int ingredient = 2131296590;

  public static final int ingredient_area = 2131296591;

  public static final int ingredient_group = 2131296592;

  public static final int inline = 2131296593;

  public static final int invisible = 2131296594;

  public static final int italic = 2131296595;

  public static final int item = 2131296596;

  public static final int itemBackArrow = 2131296597;

  public static final int item_delete = 2131296598;

  public static final int item_icon = 2131296599;

  public static final int item_isAlert = 2131296600;

  public static final int item_isShared = 2131296601;

  public static final int item_title = 2131296602;

  public static final int item_touch_helper_previous_elevation = 2131296603;

  public static final int item_upgradeFw = 2131296604;

  /**
   * Most names starting with iv are blank finals, with literals such as ivArrowRight (2131296607)
   * and ivContacts (2131296610) between them; each literal matches the slot left open by the
   * static initializer, which jumps from 2131296606 to 2131296608 around ivArrowRight.
   */
  public static final int ivAMSBack;

  public static final int ivArrowDetail;

  public static final int ivArrowRight = 2131296607;

  public static final int ivBack;

  public static final int ivBattery;

  public static final int ivContacts = 2131296610;

  public static final int ivEdit;

  public static final int ivG3Photo;

  public static final int ivGoPwd = 2131296613;

  public static final int ivHead;

  public static final int ivIconImage;

  public static final int ivIconLid;

  public static final int ivIndoorMap;

  public static final int ivIndoorPicture;

  public static final int ivIndoorToggle;

  public static final int ivModeIcon = 2131296620;

  public static final int ivMyLocation;

  public static final int ivNavigation = 2131296622;

  public static final int ivPic;

  public static final int ivRemovePin;

  public static final int ivRemoveShare;

  public static final int ivSelectBack = 2131296626;

  public static final int ivSelection;

  public static final int ivSendInvitation = 2131296628;

  public static final int ivShareStatus;

  public static final int ivSignalStrength;

  public static final int ivStationEdit;

  public static final int ivStationEditPic;

  public static final int ivStationPhoto;

  public static final int ivStationPic;

  public static final int ivSwipeImg;

  public static final int ivT4Photo;

  public static final int ivT4Status;

  public static final int ivTail;

  public static final int ivTop = 2131296639;

  public static final int ivUpgradeBack;

  public static final int ivWifiLock;

  public static final int ivWifiStrength;

  /**
   * iv_down at 2131296643 follows ivWifiStrength at 2131296642 because '_' sorts above every
   * capital letter.
   */
  public static final int iv_down = 2131296643;

  public static final int iv_photo = 2131296644;

  public static final int labeled = 2131296645;

  public static final int large = 2131296646;

  public static final int largeLabel = 2131296647;

  public static final int layoutNav;

  public static final int layout_2 = 2131296649;

  public static final int layout_bt_off = 2131296650;

  public static final int layout_bt_text = 2131296651;

  public static final int layout_cover = 2131296652;

  public static final int layout_icon = 2131296653;

  public static final int layout_log_bar = 2131296654;

  public static final int layout_note = 2131296655;

  public static final int layout_oad_off = 2131296656;

  public static final int layout_oad_text = 2131296657;

  public static final int layout_pic = 2131296658;

  public static final int layout_top = 2131296659;

  public static final int layout_two_pic = 2131296660;

  public static final int left = 2131296661;

  public static final int light = 2131296662;

  public static final int line1 = 2131296663;

  public static final int line3 = 2131296664;

  public static final int list1;

  public static final int list2 = 2131296666;

  public static final int listDivider = 2131296667;

  public static final int listMode = 2131296668;

  public static final int list_item = 2131296669;

  public static final int list_permission = 2131296670;

  public static final int llBkg = 2131296671;

  public static final int llBtnGroup = 2131296672;

  public static final int llContent = 2131296673;

  public static final int ll_account = 2131296674;

  public static final int ll_alert = 2131296675;

  public static final int ll_alexa = 2131296676;

  public static final int ll_name = 2131296677;

  public static final int ll_setting = 2131296678;

  public static final int ll_state = 2131296679;

  /**
   * The lottie names mix both styles: lottieAMS and lottieAMSLoading take 2131296680 and
   * 2131296681, the literal lottieAddStation takes 2131296682, and the blank finals lottieAni to
   * lottieWaitFcm take 2131296683 to 2131296689.
   */
  public static final int lottieAMS;

  public static final int lottieAMSLoading;

  public static final int lottieAddStation = 2131296682;

  public static final int lottieAni;

  public static final int lottieLoadingState;

  public static final int lottieSRBind;

  public static final int lottieSurroundings;

  public static final int lottieUpgrade;

  public static final int lottieUpgradeLoading;

  public static final int lottieWaitFcm;

  /**
   * lottie_layer_name, at 2131296690, follows every camel-case lottie name because of the
   * underscore.
   */
  public static final int lottie_layer_name = 2131296690;

  public static final int lvContent = 2131296691;

  public static final int mac = 2131296692;

  public static final int map = 2131296693;

  public static final int mapFragment = 2131296694;

  public static final int masked = 2131296695;

  public static final int materialize_root = 2131296696;

  public static final int media_actions = 2131296697;

  public static final int message = 2131296698;

  public static final int messenger_send_button = 2131296699;

  public static final int method = 2131296700;

  public static final int method_area = 2131296701;

  public static final int method_group = 2131296702;

  public static final int middle = 2131296703;

  public static final int mini = 2131296704;

  public static final int month_grid = 2131296705;

  public static final int month_navigation_bar = 2131296706;

  public static final int month_navigation_fragment_toggle = 2131296707;

  public static final int month_navigation_next = 2131296708;

  public static final int month_navigation_previous = 2131296709;

  public static final int month_title = 2131296710;

  public static final int motion = 2131296711;

  public static final int mtrl_calendar_day_selector_frame = 2131296712;

  public static final int mtrl_calendar_days_of_week = 2131296713;

  public static final int mtrl_calendar_frame = 2131296714;

  public static final int mtrl_calendar_main_pane = 2131296715;

  public static final int mtrl_calendar_months = 2131296716;

  public static final int mtrl_calendar_selection_frame = 2131296717;

  public static final int mtrl_calendar_text_input_frame = 2131296718;

  public static final int mtrl_calendar_year_selector_frame = 2131296719;

  public static final int mtrl_card_checked_layer_id = 2131296720;

  public static final int mtrl_child_content_container = 2131296721;

  public static final int mtrl_internal_children_alpha_tag = 2131296722;

  public static final int mtrl_picker_fullscreen = 2131296723;

  public static final int mtrl_picker_header = 2131296724;

  public static final int mtrl_picker_header_selection_text = 2131296725;

  public static final int mtrl_picker_header_title_and_selection = 2131296726;

  public static final int mtrl_picker_header_toggle = 2131296727;

  public static final int mtrl_picker_text_input_date = 2131296728;

  public static final int mtrl_picker_text_input_range_end = 2131296729;

  public static final int mtrl_picker_text_input_range_start = 2131296730;

  public static final int mtrl_picker_title_text = 2131296731;

  public static final int multiply = 2131296732;

  public static final int name = 2131296733;

  public static final int navigation_header_container = 2131296734;

  public static final int never = 2131296735;

  public static final int never_display = 2131296736;

  public static final int noScroll = 2131296737;

  public static final int none = 2131296738;

  public static final int normal = 2131296739;

  public static final int notification_background = 2131296740;

  public static final int notification_item_id = 2131296741;

  public static final int notification_main_column = 2131296742;

  public static final int notification_main_column_container = 2131296743;

  public static final int off = 2131296744;

  public static final int on = 2131296745;

  public static final int open_graph = 2131296746;

  public static final int optionCanDelete = 2131296747;

  public static final int optionSelectDelete = 2131296748;

  public static final int outline = 2131296749;

  public static final int packed = 2131296750;

  public static final int page = 2131296751;

  public static final int parallax = 2131296752;

  public static final int parent = 2131296753;

  public static final int parentGroup = 2131296754;

  public static final int parentPanel = 2131296755;

  public static final int parent_matrix = 2131296756;

  public static final int password_toggle = 2131296757;

  public static final int peekHeight = 2131296758;

  public static final int percent = 2131296759;

  public static final int pin = 2131296760;

  public static final int powered_by_quantum = 2131296761;

  public static final int powered_by_tracmo = 2131296762;

  public static final int progress_bar = 2131296763;

  public static final int progress_circular = 2131296764;

  public static final int progress_horizontal = 2131296765;

  public static final int progress_item_id = 2131296766;

  public static final int progress_waiting_img = 2131296767;

  public static final int progress_waiting_layout = 2131296768;

  public static final int protect_by_station = 2131296769;

  public static final int pullToRefresh = 2131296770;

  /**
   * pvIndoorMap is a blank final whose value, 2131296771, comes from the static initializer and
   * sits between pullToRefresh (2131296770) and radio (2131296772).
   */
  public static final int pvIndoorMap;

  public static final int radio = 2131296772;

  public static final int real_button_fb = 2131296773;

  public static final int recyclerView = 2131296774;

  public static final int relativeLayout = 2131296775;

  public static final int restart = 2131296776;

  public static final int reverse = 2131296777;

  public static final int right = 2131296778;

  public static final int right_icon = 2131296779;

  public static final int right_side = 2131296780;

  /**
   * rl3 at 2131296781 comes before rlEditPhoto at 2131296782, since the digit '3' (51) sorts below
   * 'E' (69); both are blank finals.
   */
  public static final int rl3;

  public static final int rlEditPhoto;

  public static final int rlHeadShot = 2131296783;

  public static final int rlInfo1 = 2131296784;

  public static final int rlInfo2 = 2131296785;

  public static final int rlInfo3 = 2131296786;

  public static final int rl_m1_choice = 2131296787;

  public static final int rl_power_content = 2131296788;

  public static final int rl_scene_choice = 2131296789;

  public static final int rl_sensitivity = 2131296790;

  public static final int rl_toggle_alert = 2131296791;

  public static final int rl_toggle_power = 2131296792;

  public static final int rl_tracker = 2131296793;

  public static final int rl_xim = 2131296794;

  public static final int rounded = 2131296795;

  /**
   * The rv names run from 2131296796 to 2131296805; only rvHeadTitle, at 2131296799, has a
   * literal, and the static initializer skips exactly that value between rvDisplayG3 and
   * rvIndoorPhotos.
   */
  public static final int rvCurrentWifi;

  public static final int rvDispT4Info;

  public static final int rvDisplayG3;

  public static final int rvHeadTitle = 2131296799;

  public static final int rvIndoorPhotos;

  public static final int rvItems;

  public static final int rvSelectContent;

  public static final int rvShareList;

  public static final int rvStationIcons;

  public static final int rvWifiList;

  public static final int satellite = 2131296806;

  public static final int save_non_transition_alpha = 2131296807;

  public static final int save_overlay_view = 2131296808;

  public static final int sb_sensitive = 2131296809;

  public static final int scale = 2131296810;

  public static final int scene_grid_view = 2131296811;

  public static final int scene_list = 2131296812;

  public static final int scene_tracker = 2131296813;

  public static final int screen = 2131296814;

  public static final int scroll = 2131296815;

  public static final int scrollIndicatorDown = 2131296816;

  public static final int scrollIndicatorUp = 2131296817;

  public static final int scrollView = 2131296818;

  public static final int scrollable = 2131296819;

  public static final int search_badge = 2131296820;

  public static final int search_bar = 2131296821;

  public static final int search_button = 2131296822;

  public static final int search_close_btn = 2131296823;

  public static final int search_edit_frame = 2131296824;

  public static final int search_go_btn = 2131296825;

  public static final int search_mag_icon = 2131296826;

  public static final int search_plate = 2131296827;

  public static final int search_src_text = 2131296828;

  public static final int search_voice_btn = 2131296829;

  public static final int seekbar_log = 2131296830;

  public static final int select_dialog_listview = 2131296831;

  public static final int selected = 2131296832;

  public static final int shortcut = 2131296833;

  public static final int showCustom = 2131296834;

  public static final int showHome = 2131296835;

  public static final int showTitle = 2131296836;

  public static final int single_line_item_id = 2131296837;

  public static final int skipCollapsed = 2131296838;

  public static final int slide = 2131296839;

  public static final int small = 2131296840;

  public static final int smallLabel = 2131296841;

  public static final int snackbar_action = 2131296842;

  public static final int snackbar_text = 2131296843;

  public static final int snap = 2131296844;

  public static final int snapMargins = 2131296845;

  public static final int software = 2131296846;

  public static final int spacer = 2131296847;

  public static final int split_action_bar = 2131296848;

  public static final int spot_connect = 2131296849;

  public static final int spread = 2131296850;

  public static final int spread_inside = 2131296851;

  public static final int src_atop = 2131296852;

  public static final int src_in = 2131296853;

  public static final int src_over = 2131296854;

  public static final int standard = 2131296855;

  public static final int start = 2131296856;

  public static final int stationWifiHome = 2131296857;

  public static final int status_bar_latest_event_content = 2131296858;

  public static final int stretch = 2131296859;

  public static final int submenuarrow = 2131296860;

  public static final int submit_area = 2131296861;

  public static final int svBtns = 2131296862;

  /**
   * swipeRefreshLayout, a blank final at 2131296863, sits between the literals svBtns at
   * 2131296862 and switch_phone at 2131296864.
   */
  public static final int swipeRefreshLayout;

  public static final int switch_phone = 2131296864;

  public static final int switch_total_alert = 2131296865;

  public static final int switch_tracmo = 2131296866;

  /**
   * The literal here is 2131296867, one above switch_tracmo at 2131296866.
   */
  public static final int t4 = 2131296867;

  public static final int t4MapFragment = 2131296868;

  public static final int tabMode = 2131296869;

  public static final int tag_accessibility_actions = 2131296870;

  public static final int tag_accessibility_clickable_spans = 2131296871;

  public static final int tag_accessibility_heading = 2131296872;

  public static final int tag_accessibility_pane_title = 2131296873;

  public static final int tag_screen_reader_focusable = 2131296874;

  public static final int tag_transition_group = 2131296875;

  public static final int tag_unhandled_key_event_manager = 2131296876;

  public static final int tag_unhandled_key_listeners = 2131296877;

  public static final int tbWeb = 2131296878;

  public static final int terrain = 2131296879;

  public static final int test_checkbox_android_button_tint = 2131296880;

  public static final int test_checkbox_app_button_tint = 2131296881;

  /**
   * text at 2131296882 is followed by text1 and text2 at 2131296883 and 2131296884, then textEnd
   * at 2131296885, so digits again sort below capital letters.
   */
  public static final int text = 2131296882;

  public static final int text1 = 2131296883;

  public static final int text2 = 2131296884;

  public static final int textEnd = 2131296885;

  public static final int textSpacerNoButtons = 2131296886;

  public static final int textSpacerNoTitle = 2131296887;

  public static final int textStart = 2131296888;

  public static final int textView = 2131296889;

  public static final int text_input_end_icon = 2131296890;

  public static final int text_input_start_icon = 2131296891;

  public static final int text_power_info = 2131296892;

  public static final int textinput_counter = 2131296893;

  public static final int textinput_error = 2131296894;

  public static final int textinput_helper_text = 2131296895;

  public static final int textinput_placeholder = 2131296896;

  public static final int textinput_prefix_text = 2131296897;

  public static final int textinput_suffix_text = 2131296898;

  public static final int three_line_item_id = 2131296899;

  public static final int time = 2131296900;

  public static final int time_num = 2131296901;

  public static final int time_unit = 2131296902;

  public static final int title = 2131296903;

  public static final int titleDivider = 2131296904;

  public static final int titleDividerNoCustom = 2131296905;

  public static final int title_template = 2131296906;

  public static final int tlDots;

  public static final int toggleButton = 2131296908;

  /**
   * toolbar and toolbar_title are blank finals at 2131296909 and 2131296912, while toolbar_img and
   * toolbar_text between them are literals at 2131296910 and 2131296911; the static initializer
   * jumps from 2131296909 to 2131296912 to leave those slots free.
   */
  public static final int toolbar;

  public static final int toolbar_img = 2131296910;

  public static final int toolbar_text = 2131296911;

  public static final int toolbar_title;

  public static final int top = 2131296913;

  public static final int topPanel = 2131296914;

  public static final int touch_outside = 2131296915;

  public static final int tracmo_sound = 2131296916;

  public static final int tracmo_switcher = 2131296917;

  public static final int transition_current_scene = 2131296918;

  public static final int transition_layout_save = 2131296919;

  public static final int transition_position = 2131296920;

  public static final int transition_scene_layoutid_cache = 2131296921;

  public static final int transition_transform = 2131296922;

  /**
   * The tv names are the longest mixed run: blank finals such as tvAMSHint1 to tvAMSHint3
   * (2131296923 to 2131296925) alternate with literals such as tvActivation at 2131296926. 'M'
   * (77) sorts below 'c' (99), so tvAMS comes first.
   */
  public static final int tvAMSHint1;

  public static final int tvAMSHint2;

  public static final int tvAMSHint3;

  public static final int tvActivation = 2131296926;

  public static final int tvActivity = 2131296927;

  public static final int tvAddPortal = 2131296928;

  public static final int tvAddress;

  public static final int tvAdvWifi = 2131296930;

  public static final int tvAmsPreOK;

  public static final int tvBrandDesc = 2131296932;

  public static final int tvContent = 2131296933;

  public static final int tvCurrentMode;

  public static final int tvCurrentWifi = 2131296935;

  public static final int tvDescription;

  public static final int tvDetailDescription;

  public static final int tvError;

  public static final int tvFake;

  public static final int tvFirmware = 2131296940;

  public static final int tvFoundNoG3;

  public static final int tvG3Name;

  public static final int tvIndoorHint = 2131296943;

  public static final int tvIndoorTitle = 2131296944;

  public static final int tvInfo1 = 2131296945;

  public static final int tvInfo2 = 2131296946;

  public static final int tvInfo3;

  public static final int tvInfo4;

  public static final int tvInfoItem;

  public static final int tvLoadingDesc;

  public static final int tvM1Hint;

  public static final int tvM1Lastseen = 2131296952;

  public static final int tvModeDescription;

  public static final int tvName;

  public static final int tvNoIndoorMap;

  public static final int tvNoWifi = 2131296956;

  public static final int tvProgress;

  public static final int tvSearchNote;

  public static final int tvSelectLocation = 2131296959;

  public static final int tvSerial = 2131296960;

  public static final int tvShareStatus;

  public static final int tvStationHint1;

  public static final int tvStationHint2;

  public static final int tvStationHint3;

  public static final int tvStationName;

  public static final int tvStationTitle;

  public static final int tvT4Name;

  public static final int tvTime;

  /**
   * tvTitle (2131296969) and tvToolbarTitle (2131296970) are neighbours because "Ti" sorts below
   * "To".
   */
  public static final int tvTitle;

  public static final int tvToolbarTitle = 2131296970;

  public static final int tvUpgradeDesc;

  public static final int tvUpgradeHint1;

  public static final int tvUpgradeHint2;

  public static final int tvUpgradeHint3;

  public static final int tvUsedBy = 2131296975;

  public static final int tvUsedStation;

  public static final int tvWifiName;

  public static final int tvWifiSSID;

  public static final int tvWifiTitle = 2131296979;

  public static final int two_line_item_id = 2131296980;

  public static final int txt = 2131296981;

  public static final int txt1 = 2131296982;

  public static final int txt2 = 2131296983;

  public static final int txt_address = 2131296984;

  public static final int txt_blue = 2131296985;

  public static final int txt_check_email = 2131296986;

  public static final int txt_connect = 2131296987;

  public static final int txt_content = 2131296988;

  public static final int txt_describe = 2131296989;

  public static final int txt_detail = 2131296990;

  public static final int txt_error = 2131296991;

  public static final int txt_forget_psd = 2131296992;

  public static final int txt_gray = 2131296993;

  public static final int txt_header = 2131296994;

  public static final int txt_info = 2131296995;

  /**
   * txt_item is the one blank final among the txt_ names; it takes 2131296996, between txt_info at
   * 2131296995 and txt_location at 2131296997.
   */
  public static final int txt_item;

  public static final int txt_location = 2131296997;

  public static final int txt_log_time = 2131296998;

  public static final int txt_name1 = 2131296999;

  public static final int txt_no_m1 = 2131297000;

  public static final int txt_no_trac = 2131297001;

  public static final int txt_note = 2131297002;

  public static final int txt_original_name = 2131297003;

  public static final int txt_permission = 2131297004;

  public static final int txt_profile_bottom = 2131297005;

  public static final int txt_rssi = 2131297006;

  public static final int txt_sensitive = 2131297007;

  public static final int txt_sensitive_hint = 2131297008;

  public static final int txt_share = 2131297009;

  public static final int txt_shared = 2131297010;

  public static final int txt_shared_name = 2131297011;

  public static final int txt_snippet = 2131297012;

  public static final int txt_state = 2131297013;

  public static final int txt_terms = 2131297014;

  public static final int txt_time = 2131297015;

  public static final int txt_title = 2131297016;

  public static final int txt_verification = 2131297017;

  public static final int txt_version = 2131297018;

  public static final int unchecked = 2131297019;

  public static final int uniform = 2131297020;

  public static final int unknown = 2131297021;

  public static final int unlabeled = 2131297022;

  public static final int up = 2131297023;

  public static final int useLogo = 2131297024;

  public static final int vBottomCorner = 2131297025;

  public static final int view1 = 2131297026;

  public static final int view2 = 2131297027;

  public static final int view3 = 2131297028;

  public static final int view_in_range = 2131297029;

  public static final int view_moving = 2131297030;

  public static final int view_offset_helper = 2131297031;

  public static final int view_out_range = 2131297032;

  public static final int view_password = 2131297033;

  /**
   * The character between password and confirm is a fullwidth low line, not an ASCII underscore;
   * Java accepts it in identifiers, and any reference must use the same character to resolve. Its
   * value, 2131297034, still follows the run.
   */
  public static final int view_password＿confirm = 2131297034;

  public static final int visible = 2131297035;

  /**
   * vp2Instruction, vp2Pics and vpT4List are three blank finals at 2131297036 to 2131297038; vp2
   * comes before vpT because '2' (50) sorts below 'T' (84).
   */
  public static final int vp2Instruction;

  public static final int vp2Pics;

  public static final int vpT4List;

  /**
   * webView (2131297039) and webview (2131297040) differ only in the case of one letter but are
   * distinct fields with distinct values; 'V' (86) sorts below 'v' (118).
   */
  public static final int webView = 2131297039;

  public static final int webview = 2131297040;

  public static final int wide = 2131297041;

  public static final int wifiListDivider = 2131297042;

  public static final int wifiMap = 2131297043;

  public static final int wifiMapToolbar = 2131297044;

  /**
   * wifiToolbar is the last blank final; its value 2131297045 comes from the last assignment in
   * the static initializer.
   */
  public static final int wifiToolbar;

  public static final int window = 2131297046;

  public static final int withText = 2131297047;

  public static final int wrap = 2131297048;

  /**
   * Last field: 2131297049 equals 2131296256 plus 793, its zero-based position, so the 794 fields
   * fill the range with no gap.
   */
  public static final int wrap_content = 2131297049;

  static {
    // Runs once, when the class is first initialized, and must give each blank final exactly one
    // value, or compilation fails; reading any of these 165 fields from elsewhere starts that
    // initialization, while reading a literal-valued field does not, because its value is copied
    // into the reading class when that class is compiled, so changing a literal needs those
    // readers recompiled.
    btCheckUpdate = 2131296349;
    btDeleteAll = 2131296350;
    // btn1 to btn9 take nine consecutive values, 2131296353 to 2131296361, with no literal between
    // them.
    btn1 = 2131296353;
    btn2 = 2131296354;
    btn3 = 2131296355;
    btn4 = 2131296356;
    btn5 = 2131296357;
    btn6 = 2131296358;
    btn7 = 2131296359;
    btn8 = 2131296360;
    btn9 = 2131296361;
    btnAlbum = 2131296362;
    btnCamera = 2131296363;
    btnCancel = 2131296364;
    btnDeactivate = 2131296365;
    btnDone = 2131296366;
    btnExisting = 2131296367;
    btnIndoor = 2131296368;
    btnIndoorLoc = 2131296369;
    btnIndoorMapOK = 2131296370;
    // The gap from btnIndoorMapOK (2131296370) to btnOK (2131296372) leaves 2131296371 to the
    // literal btnNegative.
    btnOK = 2131296372;
    btnReport = 2131296374;
    btnReportProblem = 2131296375;
    btnScanNear = 2131296376;
    btnStationInfo = 2131296378;
    btnStationWifi = 2131296379;
    btnWifiMapOK = 2131296380;
    btnWifiPwdOK = 2131296381;
    // btn_remove jumps to 2131296395 because the literals from btn_1 at 2131296382 to btn_next at
    // 2131296394 lie between it and btnWifiPwdOK.
    btn_remove = 2131296395;
    btn_sign_in = 2131296401;
    btn_sign_up = 2131296402;
    btn_skip = 2131296403;
    // These four assignments fill 2131296410 to 2131296413 in one block.
    cbG3s = 2131296410;
    cbIndoorMap = 2131296411;
    cbMap = 2131296412;
    cbT4Info = 2131296413;
    clAMSConnect = 2131296430;
    clAllWifiInfo = 2131296432;
    clArrowDetail = 2131296433;
    clBackBtn = 2131296434;
    clCurrentWifi = 2131296435;
    clNavigation = 2131296438;
    clSelectionArea = 2131296440;
    clShowWifi = 2131296441;
    clTailPart = 2131296447;
    clUpgradeConnect = 2131296448;
    clUpgradeMain = 2131296449;
    // The values jump here from the cl names to 2131296509; all fields between 2131296450 and
    // 2131296508 carry literals.
    divider_underRv = 2131296509;
    edit_name = 2131296514;
    // Eight consecutive values, 2131296522 to 2131296529, with no gaps.
    etInfo1 = 2131296522;
    etInfo2 = 2131296523;
    etInfo3 = 2131296524;
    etInfo4 = 2131296525;
    etInfoDesc = 2131296526;
    etPwd = 2131296527;
    etStationAddress = 2131296528;
    etStationName = 2131296529;
    fakeViewOnNav = 2131296536;
    // img_profile at 2131296574 and img_profile_bottom at 2131296576 leave 2131296575 to the
    // literal img_profile1.
    img_pic = 2131296573;
    img_profile = 2131296574;
    img_profile_bottom = 2131296576;
    indoorToolbar = 2131296585;
    infoActivation = 2131296587;
    infoFirmware = 2131296588;
    infoSerial = 2131296589;
    // The iv assignments skip 2131296607, 2131296610, 2131296613, 2131296620, 2131296622,
    // 2131296626, 2131296628 and 2131296639, which belong to the literal iv fields.
    ivAMSBack = 2131296605;
    ivArrowDetail = 2131296606;
    ivBack = 2131296608;
    ivBattery = 2131296609;
    ivEdit = 2131296611;
    ivG3Photo = 2131296612;
    ivHead = 2131296614;
    ivIconImage = 2131296615;
    ivIconLid = 2131296616;
    ivIndoorMap = 2131296617;
    ivIndoorPicture = 2131296618;
    ivIndoorToggle = 2131296619;
    ivMyLocation = 2131296621;
    ivPic = 2131296623;
    ivRemovePin = 2131296624;
    ivRemoveShare = 2131296625;
    ivSelection = 2131296627;
    ivShareStatus = 2131296629;
    ivSignalStrength = 2131296630;
    ivStationEdit = 2131296631;
    ivStationEditPic = 2131296632;
    ivStationPhoto = 2131296633;
    ivStationPic = 2131296634;
    ivSwipeImg = 2131296635;
    ivT4Photo = 2131296636;
    ivT4Status = 2131296637;
    ivTail = 2131296638;
    ivUpgradeBack = 2131296640;
    ivWifiLock = 2131296641;
    ivWifiStrength = 2131296642;
    layoutNav = 2131296648;
    list1 = 2131296665;
    // The lottie assignments skip only 2131296682, which belongs to the literal lottieAddStation.
    lottieAMS = 2131296680;
    lottieAMSLoading = 2131296681;
    lottieAni = 2131296683;
    lottieLoadingState = 2131296684;
    lottieSRBind = 2131296685;
    lottieSurroundings = 2131296686;
    lottieUpgrade = 2131296687;
    lottieUpgradeLoading = 2131296688;
    lottieWaitFcm = 2131296689;
    pvIndoorMap = 2131296771;
    rl3 = 2131296781;
    rlEditPhoto = 2131296782;
    // The rv assignments skip only 2131296799, which belongs to the literal rvHeadTitle.
    rvCurrentWifi = 2131296796;
    rvDispT4Info = 2131296797;
    rvDisplayG3 = 2131296798;
    rvIndoorPhotos = 2131296800;
    rvItems = 2131296801;
    rvSelectContent = 2131296802;
    rvShareList = 2131296803;
    rvStationIcons = 2131296804;
    rvWifiList = 2131296805;
    swipeRefreshLayout = 2131296863;
    tlDots = 2131296907;
    // The step from 2131296909 to 2131296912 leaves two values to the literals toolbar_img and
    // toolbar_text.
    toolbar = 2131296909;
    toolbar_title = 2131296912;
    // The tv assignments run from 2131296923 to 2131296978, each skipped value belonging to a
    // literal tv field, such as 2131296926 for tvActivation.
    tvAMSHint1 = 2131296923;
    tvAMSHint2 = 2131296924;
    tvAMSHint3 = 2131296925;
    tvAddress = 2131296929;
    tvAmsPreOK = 2131296931;
    tvCurrentMode = 2131296934;
    tvDescription = 2131296936;
    tvDetailDescription = 2131296937;
    tvError = 2131296938;
    tvFake = 2131296939;
    tvFoundNoG3 = 2131296941;
    tvG3Name = 2131296942;
    tvInfo3 = 2131296947;
    tvInfo4 = 2131296948;
    tvInfoItem = 2131296949;
    tvLoadingDesc = 2131296950;
    tvM1Hint = 2131296951;
    tvModeDescription = 2131296953;
    tvName = 2131296954;
    tvNoIndoorMap = 2131296955;
    tvProgress = 2131296957;
    tvSearchNote = 2131296958;
    tvShareStatus = 2131296961;
    tvStationHint1 = 2131296962;
    tvStationHint2 = 2131296963;
    tvStationHint3 = 2131296964;
    tvStationName = 2131296965;
    tvStationTitle = 2131296966;
    tvT4Name = 2131296967;
    tvTime = 2131296968;
    tvTitle = 2131296969;
    tvUpgradeDesc = 2131296971;
    tvUpgradeHint1 = 2131296972;
    tvUpgradeHint2 = 2131296973;
    tvUpgradeHint3 = 2131296974;
    tvUsedStation = 2131296976;
    tvWifiName = 2131296977;
    tvWifiSSID = 2131296978;
    txt_item = 2131296996;
    // These three take consecutive values, 2131297036 to 2131297038, just below the literal
    // webView at 2131297039.
    vp2Instruction = 2131297036;
    vp2Pics = 2131297037;
    vpT4List = 2131297038;
    // Last assignment; any blank final added above must gain its own line here, or the class will
    // not compile.
    wifiToolbar = 2131297045;
  }
}
