/*
 * Declares a fixed table of int constants, one per identifier name, for code in
 * com.teltania.android.app_core to pass wherever an Android API such as findViewById expects an
 * id. The class has no behaviour, no mutable state and no required call order, since reading a
 * field is the whole of its use. The values rise together with the ASCII order of the names, from
 * 2131230721 up to 2131231927, so no two constants share a value. Each field is a compile-time
 * constant, so javac copies its number into every class that reads it. A changed value therefore
 * only reaches classes that are recompiled against this one.
 */
package com.teltania.android.app_core;

/**
 * Declared final, so no subclass can add or hide constants. Every member is static, so code reads
 * the values through the class name and never needs an instance.
 */
public final class R$id
{
  /**
   * Holds the smallest value in the table. In ASCII, upper-case letters (65 to 90) sort before
   * lower-case ones (97 to 122), which is why the capitalised names come first and take the lowest
   * numbers. In hex, 2131230721 is 0x7F080001 and the last value, 2131231927, is 0x7F0804B7, so
   * every value here shares the upper half 0x7F08 and they differ only in the low 16 bits.
   */
  public static final int BOTTOM_END = 2131230721;
  public static final int BOTTOM_START = 2131230722;
  /**
   * Java is case-sensitive, so BottomBar and BOTTOM_START are unrelated identifiers. BOTTOM_START
   * (2131230722) sorts first because 'O' (79) is below 'o' (111). Using one where the other is
   * meant still compiles but yields a different number.
   */
  public static final int BottomBar = 2131230723;
  public static final int LinearLayout01 = 2131230726;
  public static final int NO_DEBUG = 2131230728;
  public static final int RelativeFooter = 2131230729;
  public static final int RelativeLayoutHeader = 2131230730;
  /**
   * These capitalised constants are plain ints like the rest and do not form bit flags. OR-ing two
   * of them gives either another entry or an unrelated number, not a combination: SHOW_ALL |
   * SHOW_PATH is 2131230732 | 2131230733 = 2131230733, which is just SHOW_PATH again. Each should
   * be compared with == on its own.
   */
  public static final int SHOW_ALL = 2131230732;
  public static final int SHOW_PATH = 2131230733;
  public static final int SHOW_PROGRESS = 2131230734;
  public static final int TOP_END = 2131230736;
  public static final int TOP_START = 2131230737;
  public static final int accelerate = 2131230738;
  public static final int accessibility_action_clickable_span = 2131230739;
  /**
   * The accessibility_custom_action_ series fills 32 consecutive values, 2131230740 to 2131230771,
   * but in string order rather than numeric order, so _10 to _19 sit between _1 and _2. Adding an
   * index to the first entry therefore picks the wrong name. For example,
   * accessibility_custom_action_0 + 2 = 2131230742, which is accessibility_custom_action_10, not
   * _2. Each member has to be looked up by its name.
   */
  public static final int accessibility_custom_action_0 = 2131230740;
  public static final int accessibility_custom_action_1 = 2131230741;
  public static final int accessibility_custom_action_10 = 2131230742;
  public static final int accessibility_custom_action_11 = 2131230743;
  public static final int accessibility_custom_action_12 = 2131230744;
  public static final int accessibility_custom_action_13 = 2131230745;
  public static final int accessibility_custom_action_14 = 2131230746;
  public static final int accessibility_custom_action_15 = 2131230747;
  public static final int accessibility_custom_action_16 = 2131230748;
  public static final int accessibility_custom_action_17 = 2131230749;
  public static final int accessibility_custom_action_18 = 2131230750;
  public static final int accessibility_custom_action_19 = 2131230751;
  public static final int accessibility_custom_action_2 = 2131230752;
  public static final int accessibility_custom_action_20 = 2131230753;
  public static final int accessibility_custom_action_21 = 2131230754;
  public static final int accessibility_custom_action_22 = 2131230755;
  public static final int accessibility_custom_action_23 = 2131230756;
  public static final int accessibility_custom_action_24 = 2131230757;
  public static final int accessibility_custom_action_25 = 2131230758;
  public static final int accessibility_custom_action_26 = 2131230759;
  public static final int accessibility_custom_action_27 = 2131230760;
  public static final int accessibility_custom_action_28 = 2131230761;
  public static final int accessibility_custom_action_29 = 2131230762;
  /**
   * accessibility_custom_action_3 (2131230763) sits after _29 and before _30. A loop that walks
   * the values 2131230740 to 2131230771 therefore visits the suffixes in the order 0, 1, 10 to 19,
   * 2, 20 to 29, 3, 30, 31, then 4 to 9.
   */
  public static final int accessibility_custom_action_3 = 2131230763;
  public static final int accessibility_custom_action_30 = 2131230764;
  public static final int accessibility_custom_action_31 = 2131230765;
  public static final int accessibility_custom_action_4 = 2131230766;
  public static final int accessibility_custom_action_5 = 2131230767;
  public static final int accessibility_custom_action_6 = 2131230768;
  public static final int accessibility_custom_action_7 = 2131230769;
  public static final int accessibility_custom_action_8 = 2131230770;
  public static final int accessibility_custom_action_9 = 2131230771;
  /**
   * action0 precedes action_bar because '0' (48) sorts below '_' (95). They are separate constants
   * whose values, 2131230775 and 2131230776, only happen to be adjacent.
   */
  public static final int action0 = 2131230775;
  /**
   * When one name is a prefix of others, the shorter name sorts first. So action_bar (2131230776)
   * comes before its six longer relatives, which run up to action_bar_title (2131230782). Their
   * closeness in value implies nothing about how the identified views relate.
   */
  public static final int action_bar = 2131230776;
  public static final int action_bar_activity_content = 2131230777;
  public static final int action_bar_container = 2131230778;
  public static final int action_bar_root = 2131230779;
  public static final int action_bar_spinner = 2131230780;
  public static final int action_bar_subtitle = 2131230781;
  public static final int action_bar_title = 2131230782;
  public static final int action_close = 2131230783;
  public static final int action_container = 2131230784;
  public static final int action_context_bar = 2131230785;
  public static final int action_divider = 2131230786;
  public static final int action_finish = 2131230787;
  public static final int action_image = 2131230788;
  public static final int action_menu_divider = 2131230789;
  public static final int action_menu_presenter = 2131230790;
  public static final int action_mode_bar = 2131230791;
  public static final int action_mode_bar_stub = 2131230792;
  public static final int action_mode_close_button = 2131230793;
  /**
   * The action_post_ entries take 2131230794 to 2131230798 in the order create, nearby, search,
   * sort, timeline. That order comes from the alphabet alone, so an offset from
   * action_post_create, or a ranking by value, carries no meaning beyond the names.
   */
  public static final int action_post_create = 2131230794;
  public static final int action_post_nearby = 2131230795;
  public static final int action_post_search = 2131230796;
  public static final int action_post_sort = 2131230797;
  public static final int action_post_timeline = 2131230798;
  public static final int action_settings = 2131230799;
  public static final int action_text = 2131230800;
  public static final int actions = 2131230801;
  public static final int activity_chooser_view_content = 2131230802;
  /**
   * The activity_ entries, like the content_ ones further down, are ordinary id values. Nothing in
   * this class ties an activity_ id to any Activity class, so any link between them exists only
   * where other code passes the constant.
   */
  public static final int activity_coupon_code_activate = 2131230803;
  public static final int activity_locate_in_map = 2131230804;
  public static final int activity_location_debug = 2131230805;
  public static final int activity_map = 2131230806;
  public static final int activity_weather = 2131230807;
  public static final int activity_weibo_auth = 2131230808;
  public static final int add = 2131230809;
  public static final int album_back = 2131230810;
  public static final int album_finish = 2131230811;
  public static final int album_item_header_bar = 2131230812;
  public static final int album_title = 2131230813;
  public static final int album_title_bar = 2131230814;
  public static final int albumviewpager = 2131230815;
  public static final int alertTitle = 2131230816;
  public static final int alignBounds = 2131230817;
  public static final int alignMargins = 2131230818;
  public static final int aligned = 2131230819;
  /**
   * In animateToEnd/animateToStart, and in autoCompleteToEnd/autoCompleteToStart, End sorts first,
   * so its value is one below Start's (for example 2131230823 against 2131230824). Code must not
   * assume that a start id is numerically smaller than its end id.
   */
  public static final int animateToEnd = 2131230823;
  public static final int animateToStart = 2131230824;
  public static final int asConfigured = 2131230826;
  public static final int async = 2131230827;
  public static final int auto = 2131230828;
  public static final int autoComplete = 2131230829;
  public static final int autoCompleteToEnd = 2131230830;
  public static final int autoCompleteToStart = 2131230831;
  public static final int baseline = 2131230833;
  public static final int blocking = 2131230836;
  public static final int bottom = 2131230837;
  public static final int bounce = 2131230838;
  public static final int btnFinish = 2131230839;
  /**
   * btnSendVerifiyCode and buttonSendVerify (2131230909) are different constants. A Java reference
   * must spell the name exactly as declared, and renaming a field here breaks compilation of every
   * class that refers to it.
   */
  public static final int btnSendVerifiyCode = 2131230840;
  public static final int bubble_description = 2131230841;
  public static final int bubble_image = 2131230842;
  public static final int bubble_moreinfo = 2131230843;
  public static final int bubble_subdescription = 2131230844;
  public static final int bubble_title = 2131230845;
  /**
   * Passing any of these to View.findViewById or Activity.findViewById returns null when the
   * current view hierarchy holds no view with that id. A constant existing here therefore does not
   * show that a given layout contains it, so the result needs a null check unless the inflated
   * layout is known.
   */
  public static final int button = 2131230846;
  /**
   * Within the button prefix, buttonAGCode (2131230847) comes before buttonAccurateUpdate
   * (2131230848) because 'G' (71) is below 'c' (99). Mixed-case names are ordered by character
   * code, not by a dictionary order that ignores case.
   */
  public static final int buttonAGCode = 2131230847;
  public static final int buttonAccurateUpdate = 2131230848;
  public static final int buttonAction = 2131230849;
  public static final int buttonAgree = 2131230850;
  public static final int buttonAlbum = 2131230851;
  public static final int buttonAppInitRetry = 2131230852;
  public static final int buttonAudio = 2131230853;
  public static final int buttonAutoPlay = 2131230854;
  public static final int buttonBack = 2131230855;
  public static final int buttonBuyerContact = 2131230856;
  public static final int buttonCamera = 2131230857;
  public static final int buttonCancel = 2131230858;
  public static final int buttonCleanLocalPurchase = 2131230859;
  public static final int buttonClose = 2131230860;
  public static final int buttonCloseUpdate = 2131230861;
  public static final int buttonComments = 2131230862;
  public static final int buttonDecline = 2131230863;
  public static final int buttonDisableOngoingUpdate = 2131230864;
  public static final int buttonDisplayAll = 2131230865;
  public static final int buttonDone = 2131230866;
  public static final int buttonDownload = 2131230867;
  public static final int buttonEnableOngoingUpdate = 2131230868;
  public static final int buttonHelp = 2131230869;
  public static final int buttonInCity = 2131230870;
  public static final int buttonLogin = 2131230871;
  public static final int buttonLogout = 2131230872;
  public static final int buttonMenuSubmit = 2131230873;
  public static final int buttonNext = 2131230874;
  public static final int buttonNoMatch = 2131230875;
  public static final int buttonNormalUpdate = 2131230876;
  public static final int buttonNotFound = 2131230877;
  /**
   * buttonNum0 to buttonNum9 take 2131230878 to 2131230887 in digit order because every suffix is
   * a single digit, so buttonNum0 + 7 = 2131230885 is buttonNum7. buttonNumDel follows at
   * 2131230888. That arithmetic depends on the values as they stand, whereas mapping a key to its
   * digit by name or with a switch keeps working whatever the numbers are.
   */
  public static final int buttonNum0 = 2131230878;
  public static final int buttonNum1 = 2131230879;
  public static final int buttonNum2 = 2131230880;
  public static final int buttonNum3 = 2131230881;
  public static final int buttonNum4 = 2131230882;
  public static final int buttonNum5 = 2131230883;
  public static final int buttonNum6 = 2131230884;
  public static final int buttonNum7 = 2131230885;
  public static final int buttonNum8 = 2131230886;
  public static final int buttonNum9 = 2131230887;
  public static final int buttonNumDel = 2131230888;
  /**
   * Each field is a final static int set by a constant expression, so it can serve as a case label
   * in a switch. Java rejects duplicate case labels, but the values here are all distinct, so any
   * set of these constants can appear together in one switch.
   */
  public static final int buttonOk = 2131230889;
  public static final int buttonOnlyFavorite = 2131230890;
  public static final int buttonOnlyFeatured = 2131230891;
  public static final int buttonOriginal = 2131230892;
  public static final int buttonPM = 2131230893;
  public static final int buttonPanel = 2131230894;
  public static final int buttonPayByPoint = 2131230895;
  public static final int buttonPayment = 2131230896;
  public static final int buttonPicMap = 2131230897;
  public static final int buttonPlay = 2131230898;
  public static final int buttonPrev = 2131230899;
  public static final int buttonPurchase = 2131230900;
  public static final int buttonQueryPoint = 2131230901;
  public static final int buttonRefreshLocation = 2131230902;
  public static final int buttonReload = 2131230903;
  public static final int buttonRotateCW = 2131230904;
  public static final int buttonSceneMap = 2131230905;
  public static final int buttonSceneScan = 2131230906;
  public static final int buttonSearch = 2131230907;
  public static final int buttonSellerContact = 2131230908;
  public static final int buttonSendVerify = 2131230909;
  public static final int buttonShowAll = 2131230910;
  public static final int buttonSubmit = 2131230911;
  public static final int buttonToggleLocationDebugInfoDispaly = 2131230912;
  public static final int buttonUnlock = 2131230913;
  public static final int buttonUploadPointStatement = 2131230914;
  public static final int buttonUseALIYUN = 2131230915;
  public static final int buttonUseAWS = 2131230916;
  /**
   * cameraPreviewFinderView (2131230918), viewfinder_view (2131231907) and zxing_viewfinder_view
   * (2131231927) are three separate ids despite their similar wording. A lookup with one of them
   * finds only the view that carries that exact number.
   */
  public static final int cameraPreviewFinderView = 2131230918;
  public static final int cancel_action = 2131230919;
  public static final int cancel_button = 2131230921;
  public static final int card_view = 2131230923;
  public static final int center = 2131230924;
  public static final int centerCrop = 2131230925;
  public static final int chain = 2131230928;
  /**
   * checkBox (2131230930) and checkbox (2131230931) differ only in the case of one letter. Java
   * treats them as two fields with two values, so choosing the wrong one compiles cleanly and then
   * refers to another id.
   */
  public static final int checkBox = 2131230930;
  public static final int checkbox = 2131230931;
  public static final int checked = 2131230932;
  /**
   * chip and chip1 to chip3 are consecutive, 2131230933 to 2131230936, so chip + 2 equals chip2
   * here. The spacing is a result of the sort order, so referring to each by name keeps code
   * correct if entries are added.
   */
  public static final int chip = 2131230933;
  public static final int chip1 = 2131230934;
  public static final int chip2 = 2131230935;
  public static final int chip3 = 2131230936;
  public static final int chip_group = 2131230937;
  public static final int chronometer = 2131230938;
  public static final int clear_text = 2131230939;
  public static final int confirm_button = 2131230943;
  public static final int container = 2131230944;
  public static final int content = 2131230945;
  public static final int contentPanel = 2131230946;
  public static final int content_mobile_coupon_activate = 2131230948;
  public static final int content_my_favorite = 2131230949;
  public static final int content_my_post = 2131230950;
  public static final int content_translation = 2131230952;
  public static final int content_translation_item_full_screen = 2131230953;
  public static final int content_translation_language_selection = 2131230954;
  public static final int coordinator = 2131230955;
  public static final int cos = 2131230956;
  public static final int custom = 2131230957;
  public static final int customPanel = 2131230958;
  public static final int cut = 2131230959;
  /**
   * datePickerEndDT (2131230960) is numerically below datePickerStartDT (2131230961) because 'E'
   * sorts before 'S'. The same holds for rowDatePickerEndDT and rowDatePickerStartDT (2131231535
   * and 2131231536), so the values carry no start-before-end order.
   */
  public static final int datePickerEndDT = 2131230960;
  public static final int datePickerStartDT = 2131230961;
  public static final int date_picker_actions = 2131230962;
  public static final int dbv_custom = 2131230963;
  public static final int decelerate = 2131230964;
  public static final int decelerateAndComplete = 2131230965;
  public static final int decor_content_parent = 2131230966;
  public static final int default_activity_button = 2131230967;
  public static final int deltaRelative = 2131230968;
  public static final int design_bottom_sheet = 2131230970;
  public static final int design_menu_item_action_area = 2131230971;
  public static final int design_menu_item_action_area_stub = 2131230972;
  public static final int design_menu_item_text = 2131230973;
  public static final int design_navigation_view = 2131230974;
  public static final int dialog_button = 2131230975;
  public static final int dividerMobileCoupon = 2131230982;
  /**
   * dragDown, dragEnd, dragLeft, dragRight, dragStart and dragUp fill six consecutive values,
   * 2131230984 to 2131230989, in alphabetical order. Their order by value says nothing about
   * direction, so any mapping to directions has to go by name.
   */
  public static final int dragDown = 2131230984;
  public static final int dragEnd = 2131230985;
  public static final int dragLeft = 2131230986;
  public static final int dragRight = 2131230987;
  public static final int dragStart = 2131230988;
  public static final int dragUp = 2131230989;
  public static final int dropdown_menu = 2131230990;
  public static final int easeIn = 2131230991;
  public static final int easeInOut = 2131230992;
  public static final int easeOut = 2131230993;
  /**
   * editText is the bare name. Each editText entry from editTextAGCode (2131230995) to
   * editTextVerifyCode (2131231005) is a separate constant, and etVerifyCode (2131231014) is yet
   * another id, not an alias of editTextVerifyCode.
   */
  public static final int editText = 2131230994;
  public static final int editTextAGCode = 2131230995;
  public static final int editTextAddress = 2131230996;
  public static final int editTextCode = 2131230997;
  public static final int editTextDescription = 2131230998;
  public static final int editTextFee = 2131230999;
  public static final int editTextInput = 2131231000;
  public static final int editTextKeyword = 2131231001;
  public static final int editTextMessage = 2131231002;
  public static final int editTextMobile = 2131231003;
  public static final int editTextReview = 2131231004;
  public static final int editTextVerifyCode = 2131231005;
  public static final int edit_query = 2131231006;
  public static final int email_login_form = 2131231007;
  public static final int end = 2131231009;
  public static final int end_padder = 2131231010;
  public static final int etLogin = 2131231013;
  public static final int etVerifyCode = 2131231014;
  public static final int expand_activities_button = 2131231016;
  public static final int expanded_menu = 2131231017;
  public static final int fab = 2131231018;
  public static final int fabFile = 2131231019;
  public static final int fabFlash = 2131231020;
  public static final int fabQuit = 2131231021;
  public static final int fade = 2131231022;
  public static final int fill = 2131231023;
  public static final int filled = 2131231026;
  public static final int fitCenter = 2131231027;
  public static final int fitXY = 2131231029;
  public static final int fixed = 2131231030;
  public static final int flip = 2131231031;
  public static final int floating = 2131231032;
  public static final int forever = 2131231033;
  public static final int fragmentProductPictureHeader = 2131231034;
  /**
   * frameLayout (2131231035) and framelayout (2131231037) differ only by case. frameMask
   * (2131231036) falls between them because 'L' (76) < 'M' (77) < 'l' (108).
   */
  public static final int frameLayout = 2131231035;
  public static final int frameMask = 2131231036;
  public static final int framelayout = 2131231037;
  public static final int ghost_view = 2131231044;
  public static final int ghost_view_holder = 2131231045;
  public static final int glide_custom_view_target_tag = 2131231046;
  public static final int gone = 2131231047;
  public static final int gridview = 2131231050;
  public static final int group_divider = 2131231051;
  public static final int header_bar_photo_back = 2131231055;
  public static final int header_bar_photo_count = 2131231056;
  public static final int header_finish = 2131231057;
  public static final int home = 2131231062;
  public static final int honorRequest = 2131231064;
  public static final int horizontal = 2131231065;
  public static final int icon = 2131231078;
  public static final int icon_group = 2131231079;
  public static final int ignore = 2131231081;
  public static final int ignoreRequest = 2131231082;
  public static final int image = 2131231083;
  public static final int imageButton = 2131231084;
  public static final int imageButton2 = 2131231085;
  public static final int imageButtonAction = 2131231086;
  public static final int imageButtonAdd = 2131231087;
  public static final int imageButtonBack = 2131231088;
  public static final int imageButtonChat = 2131231089;
  public static final int imageButtonFlagLeft = 2131231090;
  public static final int imageButtonFlagRight = 2131231091;
  public static final int imageButtonFlash = 2131231092;
  public static final int imageButtonKeyboardLeft = 2131231093;
  public static final int imageButtonKeyboardRight = 2131231094;
  public static final int imageButtonLoginGoogle = 2131231095;
  public static final int imageButtonLoginHuawei = 2131231096;
  public static final int imageButtonLoginWechat = 2131231097;
  public static final int imageButtonLoginWeibo = 2131231098;
  public static final int imageButtonNext = 2131231099;
  public static final int imageButtonPlay = 2131231100;
  public static final int imageButtonPrev = 2131231101;
  public static final int imageButtonProduct = 2131231102;
  public static final int imageButtonQuit = 2131231103;
  public static final int imageButtonRecord = 2131231104;
  public static final int imageButtonScene1 = 2131231105;
  public static final int imageButtonScene2 = 2131231106;
  public static final int imageButtonScene3 = 2131231107;
  public static final int imageButtonSwitchLang = 2131231108;
  public static final int imageButtonUser = 2131231109;
  /**
   * The names imageView through imageView25 sort as strings, so imageView1 is 2131231111 and
   * imageView10 is 2131231112. imageView1 + 1 therefore gives imageView10, and imageView2 does not
   * appear until 2131231121. Any mapping from an index to this series has to list the names
   * explicitly.
   */
  public static final int imageView = 2131231110;
  public static final int imageView1 = 2131231111;
  public static final int imageView10 = 2131231112;
  public static final int imageView11 = 2131231113;
  public static final int imageView12 = 2131231114;
  public static final int imageView13 = 2131231115;
  public static final int imageView14 = 2131231116;
  public static final int imageView15 = 2131231117;
  public static final int imageView17 = 2131231118;
  public static final int imageView18 = 2131231119;
  public static final int imageView19 = 2131231120;
  public static final int imageView2 = 2131231121;
  public static final int imageView20 = 2131231122;
  public static final int imageView21 = 2131231123;
  public static final int imageView22 = 2131231124;
  public static final int imageView23 = 2131231125;
  public static final int imageView24 = 2131231126;
  public static final int imageView25 = 2131231127;
  public static final int imageView3 = 2131231128;
  public static final int imageView4 = 2131231129;
  public static final int imageView5 = 2131231130;
  public static final int imageView6 = 2131231131;
  public static final int imageView7 = 2131231132;
  public static final int imageView8 = 2131231133;
  public static final int imageView9 = 2131231134;
  /**
   * imageViewAGCode (2131231135) comes straight after imageView9 (2131231134) because 'A' (65)
   * follows '9' (57). The plain-numbered imageView entries end exactly where the imageView names
   * with word suffixes begin.
   */
  public static final int imageViewAGCode = 2131231135;
  public static final int imageViewAccountArrow = 2131231136;
  public static final int imageViewAction1 = 2131231137;
  public static final int imageViewAction2 = 2131231138;
  public static final int imageViewAction3 = 2131231139;
  public static final int imageViewAddText = 2131231140;
  public static final int imageViewArrowAvatar = 2131231141;
  public static final int imageViewArrowCommission = 2131231142;
  public static final int imageViewArrowGender = 2131231143;
  public static final int imageViewArrowMyPoint = 2131231144;
  public static final int imageViewArrowMyQR = 2131231145;
  public static final int imageViewArrowNick = 2131231146;
  public static final int imageViewArrowShare = 2131231147;
  public static final int imageViewArrowSlogon = 2131231148;
  public static final int imageViewAuthor = 2131231149;
  public static final int imageViewAutoPlay = 2131231150;
  /**
   * An id says nothing about the class of the view that carries it. The generic findViewById
   * returns whatever view holds the id, so assigning the result to an ImageView throws
   * ClassCastException if that view is of another class, whatever prefix the constant's name has.
   */
  public static final int imageViewAvatar = 2131231151;
  public static final int imageViewBack = 2131231152;
  public static final int imageViewBackToMainControlLeft = 2131231153;
  public static final int imageViewBackToMainControlRight = 2131231154;
  public static final int imageViewBuyerAvatar = 2131231155;
  public static final int imageViewCameraLeft = 2131231156;
  public static final int imageViewCameraRight = 2131231157;
  public static final int imageViewCheck = 2131231158;
  /**
   * imageViewCheckIn (2131231159), imageViewCheckIn1 to imageViewCheckIn3 (2131231160 to
   * 2131231162) and imageViewCheckInDone (2131231163) are five separate ids. With single-digit
   * suffixes, value order matches suffix order here, unlike the plain imageView series.
   */
  public static final int imageViewCheckIn = 2131231159;
  public static final int imageViewCheckIn1 = 2131231160;
  public static final int imageViewCheckIn2 = 2131231161;
  public static final int imageViewCheckIn3 = 2131231162;
  public static final int imageViewCheckInDone = 2131231163;
  public static final int imageViewCityLogo = 2131231164;
  public static final int imageViewClose = 2131231165;
  public static final int imageViewComment = 2131231166;
  public static final int imageViewCommercial = 2131231167;
  public static final int imageViewCompass = 2131231168;
  public static final int imageViewCompose2 = 2131231169;
  public static final int imageViewContribute = 2131231170;
  public static final int imageViewContributeDone = 2131231171;
  public static final int imageViewCurrentWeatherIcon = 2131231172;
  public static final int imageViewDirection = 2131231173;
  public static final int imageViewDividerReview = 2131231174;
  public static final int imageViewDividerSeller = 2131231175;
  public static final int imageViewDownloaded = 2131231176;
  public static final int imageViewFav = 2131231177;
  public static final int imageViewFavorite = 2131231178;
  public static final int imageViewFlag = 2131231179;
  public static final int imageViewFlagLeft = 2131231180;
  public static final int imageViewFlagRight = 2131231181;
  public static final int imageViewHidden = 2131231182;
  public static final int imageViewIconLike = 2131231183;
  public static final int imageViewLangSelectionLeft = 2131231184;
  public static final int imageViewLangSelectionRight = 2131231185;
  public static final int imageViewLike = 2131231186;
  public static final int imageViewLocate = 2131231187;
  public static final int imageViewLocation = 2131231188;
  public static final int imageViewLocationAccuracyIndicator = 2131231189;
  public static final int imageViewLocationHelp = 2131231190;
  public static final int imageViewMicrophoneLeft = 2131231193;
  public static final int imageViewMicrophoneRight = 2131231194;
  public static final int imageViewMiddlePlaceHolder = 2131231195;
  public static final int imageViewMoments = 2131231196;
  public static final int imageViewMyAvatar = 2131231197;
  public static final int imageViewMyLocation = 2131231198;
  public static final int imageViewNewMessage = 2131231199;
  public static final int imageViewPageView = 2131231200;
  /**
   * imageViewPasscode1 to imageViewPasscode3 are consecutive, 2131231201 to 2131231203, so suffix
   * and value order agree here. That agreement holds only while no other name, such as one with a
   * two-digit suffix, sorts between them.
   */
  public static final int imageViewPasscode1 = 2131231201;
  public static final int imageViewPasscode2 = 2131231202;
  public static final int imageViewPasscode3 = 2131231203;
  public static final int imageViewPic = 2131231204;
  public static final int imageViewPin = 2131231205;
  public static final int imageViewPinCenter = 2131231206;
  public static final int imageViewPlay = 2131231207;
  public static final int imageViewPoint = 2131231208;
  public static final int imageViewPointArrow = 2131231209;
  public static final int imageViewPost = 2131231210;
  public static final int imageViewQQ = 2131231211;
  public static final int imageViewQR = 2131231212;
  public static final int imageViewQZone = 2131231213;
  public static final int imageViewRadar = 2131231214;
  public static final int imageViewRecommend = 2131231215;
  public static final int imageViewRecommend1 = 2131231216;
  public static final int imageViewRecommend2 = 2131231217;
  public static final int imageViewRecommend3 = 2131231218;
  public static final int imageViewRecording = 2131231219;
  public static final int imageViewRedCircle = 2131231220;
  public static final int imageViewRedpack = 2131231221;
  public static final int imageViewReport = 2131231222;
  public static final int imageViewReportDone = 2131231223;
  public static final int imageViewResend = 2131231224;
  public static final int imageViewSMS = 2131231225;
  public static final int imageViewSTTStatus = 2131231226;
  public static final int imageViewScan = 2131231227;
  public static final int imageViewScanArrow = 2131231228;
  public static final int imageViewScene = 2131231229;
  public static final int imageViewScene1 = 2131231230;
  public static final int imageViewScene2 = 2131231231;
  public static final int imageViewScene3 = 2131231232;
  public static final int imageViewSceneAction = 2131231233;
  /**
   * imageViewSceneThumbnail1 to imageViewSceneThumbnail3 (2131231234 to 2131231236) and
   * layoutSceneThumb1 to layoutSceneThumb3 (2131231381 to 2131231383) differ in wording as well as
   * in value. Each has to be referenced with its own declared spelling.
   */
  public static final int imageViewSceneThumbnail1 = 2131231234;
  public static final int imageViewSceneThumbnail2 = 2131231235;
  public static final int imageViewSceneThumbnail3 = 2131231236;
  public static final int imageViewSearch = 2131231237;
  public static final int imageViewSellerAvatar = 2131231238;
  public static final int imageViewShare = 2131231239;
  public static final int imageViewSite = 2131231240;
  public static final int imageViewSpeak = 2131231241;
  public static final int imageViewTTSStatus = 2131231242;
  public static final int imageViewUnlock = 2131231243;
  public static final int imageViewUnlocked = 2131231244;
  public static final int imageViewWX = 2131231245;
  public static final int imageViewWatermark = 2131231246;
  public static final int imageViewWeather = 2131231247;
  public static final int imageViewWeibo = 2131231248;
  /**
   * imageviewClose (2131231249) and imageViewClose (2131231165) differ only in the case of 'v', as
   * do imageviewUnlock (2131231251) and imageViewUnlock (2131231243). The lower-case forms sort
   * after every imageView name because 'v' (118) follows 'V' (86).
   */
  public static final int imageviewClose = 2131231249;
  public static final int imageviewDownload = 2131231250;
  public static final int imageviewUnlock = 2131231251;
  public static final int info = 2131231252;
  public static final int invisible = 2131231253;
  public static final int italic = 2131231254;
  public static final int item_touch_helper_previous_elevation = 2131231255;
  /**
   * ivAvatar (2131231256) is unrelated to imageViewAvatar (2131231151) and imageViewMyAvatar
   * (2131231197). Each name stands for its own value, and a lookup with one never finds a view
   * tagged with another.
   */
  public static final int ivAvatar = 2131231256;
  public static final int jumpToEnd = 2131231257;
  public static final int jumpToStart = 2131231258;
  public static final int labeled = 2131231259;
  public static final int largeLabel = 2131231260;
  /**
   * layout itself is 2131231261, and the layout entries that follow run from layoutAGCode
   * (2131231262) to layoutZoomOut (2131231404). Names such as layoutMain, layoutMainButtons and
   * layoutMainContainer are prefixes of one another and sort shortest first.
   */
  public static final int layout = 2131231261;
  public static final int layoutAGCode = 2131231262;
  public static final int layoutAccount = 2131231263;
  public static final int layoutAlipay = 2131231264;
  public static final int layoutAppInitInProgress = 2131231265;
  public static final int layoutAppInitRetry = 2131231266;
  public static final int layoutAuthor = 2131231267;
  public static final int layoutAutoPlay = 2131231268;
  public static final int layoutAvatar = 2131231269;
  public static final int layoutBase = 2131231270;
  public static final int layoutBottom = 2131231271;
  public static final int layoutBottomRight = 2131231272;
  public static final int layoutButton = 2131231273;
  public static final int layoutCenter = 2131231274;
  public static final int layoutChat = 2131231275;
  public static final int layoutCheckInCamera = 2131231276;
  public static final int layoutClickable = 2131231277;
  public static final int layoutComment = 2131231278;
  public static final int layoutComments = 2131231279;
  public static final int layoutCommission = 2131231280;
  public static final int layoutCompassMini = 2131231281;
  public static final int layoutCompose = 2131231282;
  public static final int layoutContent = 2131231283;
  public static final int layoutContribute = 2131231284;
  public static final int layoutControl = 2131231285;
  public static final int layoutControlContainer = 2131231286;
  public static final int layoutControlPanel = 2131231287;
  public static final int layoutDetail = 2131231288;
  public static final int layoutDownload = 2131231289;
  public static final int layoutDownloadAll = 2131231290;
  public static final int layoutDownloadSize = 2131231291;
  public static final int layoutEnableLocation = 2131231292;
  /**
   * layoutFavorate has to be referenced with exactly this spelling. Code using any other spelling
   * names no field here and does not compile, and renaming this field forces every class that
   * refers to it to change as well.
   */
  public static final int layoutFavorate = 2131231293;
  public static final int layoutForecast = 2131231294;
  public static final int layoutForecastToday = 2131231295;
  public static final int layoutGender = 2131231296;
  public static final int layoutHeader = 2131231297;
  public static final int layoutImageGrid = 2131231298;
  public static final int layoutLanguageLeft = 2131231299;
  public static final int layoutLanguageRight = 2131231300;
  public static final int layoutLanguageSelectorLeft = 2131231301;
  public static final int layoutLanguageSelectorRight = 2131231302;
  public static final int layoutLeaveComment = 2131231303;
  public static final int layoutLeft = 2131231304;
  public static final int layoutLike = 2131231305;
  public static final int layoutLinkToKD = 2131231306;
  public static final int layoutLoadError = 2131231307;
  public static final int layoutLoading = 2131231308;
  public static final int layoutLocalPointStatement = 2131231309;
  public static final int layoutLocate = 2131231310;
  public static final int layoutLocationStatus = 2131231311;
  public static final int layoutLogin = 2131231312;
  public static final int layoutLoginGoogle = 2131231313;
  public static final int layoutLoginHuawei = 2131231314;
  public static final int layoutLoginPrompt = 2131231315;
  public static final int layoutLoginQQ = 2131231316;
  public static final int layoutLoginWB = 2131231317;
  public static final int layoutLoginWX = 2131231318;
  public static final int layoutMain = 2131231319;
  public static final int layoutMainButtons = 2131231320;
  public static final int layoutMainContainer = 2131231321;
  public static final int layoutMainContent = 2131231322;
  public static final int layoutMap = 2131231323;
  public static final int layoutMapContainer = 2131231324;
  public static final int layoutMask = 2131231325;
  public static final int layoutMid = 2131231326;
  public static final int layoutMoments = 2131231327;
  public static final int layoutMyPoint = 2131231328;
  public static final int layoutMyQR = 2131231329;
  public static final int layoutMySiteSceneComment = 2131231330;
  public static final int layoutNick = 2131231331;
  public static final int layoutNotFound = 2131231332;
  public static final int layoutNumComment = 2131231333;
  public static final int layoutOrderList = 2131231334;
  public static final int layoutPanelBuyerProfile = 2131231335;
  public static final int layoutPanelSellerProfile = 2131231336;
  public static final int layoutPhotoScene = 2131231337;
  public static final int layoutPhotoSite = 2131231338;
  public static final int layoutPlayButton = 2131231339;
  public static final int layoutPlayControl = 2131231340;
  public static final int layoutPlayerBackward = 2131231341;
  public static final int layoutPlayerForward = 2131231342;
  public static final int layoutPointPay = 2131231343;
  public static final int layoutPointPurchase = 2131231344;
  public static final int layoutPoints = 2131231345;
  public static final int layoutPost = 2131231346;
  public static final int layoutPostAction = 2131231347;
  public static final int layoutPostComments = 2131231348;
  public static final int layoutPostCommentsFail = 2131231349;
  public static final int layoutPostCommentsLoading = 2131231350;
  public static final int layoutPostCommentsSofa = 2131231351;
  public static final int layoutPostContent = 2131231352;
  public static final int layoutPrivateMessageSession = 2131231353;
  public static final int layoutProduct = 2131231354;
  public static final int layoutProfile = 2131231355;
  public static final int layoutPurchase = 2131231356;
  public static final int layoutPurchaseOrder = 2131231357;
  public static final int layoutPurchaseOrderList = 2131231358;
  public static final int layoutQQ = 2131231359;
  public static final int layoutQZone = 2131231360;
  public static final int layoutRecording = 2131231361;
  public static final int layoutReload = 2131231362;
  public static final int layoutReportMistake = 2131231363;
  public static final int layoutReview = 2131231364;
  public static final int layoutReviewBuyer = 2131231365;
  public static final int layoutReviewList = 2131231366;
  public static final int layoutReviewSeller = 2131231367;
  public static final int layoutReward = 2131231368;
  public static final int layoutRight = 2131231369;
  public static final int layoutRightControlPanel = 2131231370;
  public static final int layoutRoot = 2131231371;
  public static final int layoutSMS = 2131231372;
  public static final int layoutScan = 2131231373;
  public static final int layoutScanType = 2131231374;
  /**
   * layoutScene1 to layoutScene3 (2131231375 to 2131231377) and layoutSceneThumb1 to
   * layoutSceneThumb3 (2131231381 to 2131231383) each rise with their suffix. layoutSceneAction,
   * layoutSceneCompass and layoutSceneScan fall between the two runs because those names sort
   * after the digits and before 'T'.
   */
  public static final int layoutScene1 = 2131231375;
  public static final int layoutScene2 = 2131231376;
  public static final int layoutScene3 = 2131231377;
  public static final int layoutSceneAction = 2131231378;
  public static final int layoutSceneCompass = 2131231379;
  public static final int layoutSceneScan = 2131231380;
  public static final int layoutSceneThumb1 = 2131231381;
  public static final int layoutSceneThumb2 = 2131231382;
  public static final int layoutSceneThumb3 = 2131231383;
  public static final int layoutSearch = 2131231384;
  public static final int layoutSellerReview = 2131231385;
  public static final int layoutSetPermission = 2131231386;
  public static final int layoutShareCommission = 2131231387;
  public static final int layoutShareWX = 2131231388;
  public static final int layoutShareWXMoments = 2131231389;
  public static final int layoutSlogon = 2131231390;
  public static final int layoutSplash = 2131231391;
  public static final int layoutTextInput = 2131231392;
  public static final int layoutTitle = 2131231393;
  public static final int layoutToBeDownload = 2131231394;
  public static final int layoutToolsLeft = 2131231395;
  public static final int layoutTopBanner = 2131231396;
  public static final int layoutUnlockCity = 2131231397;
  public static final int layoutViewer = 2131231398;
  public static final int layoutWX = 2131231399;
  public static final int layoutWeather = 2131231400;
  public static final int layoutWeibo = 2131231401;
  public static final int layoutWepay = 2131231402;
  public static final int layoutZoomIn = 2131231403;
  public static final int layoutZoomOut = 2131231404;
  public static final int left = 2131231405;
  public static final int line1 = 2131231406;
  public static final int line3 = 2131231407;
  public static final int linear = 2131231408;
  public static final int linearLayoutDownloaded = 2131231409;
  public static final int listHeader = 2131231410;
  public static final int listMode = 2131231411;
  public static final int listView = 2131231412;
  public static final int listViewContent = 2131231413;
  public static final int listViewLanguage = 2131231414;
  public static final int listViewLocationUpdate = 2131231415;
  public static final int listViewMessage = 2131231416;
  public static final int listViewScene = 2131231417;
  public static final int listViewTranslation = 2131231418;
  public static final int list_item = 2131231419;
  public static final int local_album_list = 2131231420;
  /**
   * mGridLayoutImages (2131231422) sorts before map (2131231423) because 'G' (71) comes before 'a'
   * (97). Its leading lower-case m places it among the other names starting with m, not near
   * gridview or the layout entries.
   */
  public static final int mGridLayoutImages = 2131231422;
  public static final int map = 2131231423;
  public static final int masked = 2131231424;
  public static final int media_actions = 2131231425;
  public static final int menuItemAlbum = 2131231426;
  public static final int message = 2131231427;
  public static final int middle = 2131231428;
  public static final int mini = 2131231429;
  public static final int month_grid = 2131231430;
  public static final int month_navigation_bar = 2131231431;
  public static final int month_navigation_fragment_toggle = 2131231432;
  public static final int month_navigation_next = 2131231433;
  public static final int month_navigation_previous = 2131231434;
  public static final int month_title = 2131231435;
  public static final int motion_base = 2131231436;
  public static final int mtrl_calendar_day_selector_frame = 2131231437;
  public static final int mtrl_calendar_days_of_week = 2131231438;
  public static final int mtrl_calendar_frame = 2131231439;
  public static final int mtrl_calendar_main_pane = 2131231440;
  public static final int mtrl_calendar_months = 2131231441;
  public static final int mtrl_calendar_selection_frame = 2131231442;
  public static final int mtrl_calendar_text_input_frame = 2131231443;
  public static final int mtrl_calendar_year_selector_frame = 2131231444;
  public static final int mtrl_card_checked_layer_id = 2131231445;
  public static final int mtrl_child_content_container = 2131231446;
  public static final int mtrl_internal_children_alpha_tag = 2131231447;
  public static final int mtrl_motion_snapshot_view = 2131231448;
  public static final int mtrl_picker_fullscreen = 2131231449;
  public static final int mtrl_picker_header = 2131231450;
  public static final int mtrl_picker_header_selection_text = 2131231451;
  public static final int mtrl_picker_header_title_and_selection = 2131231452;
  public static final int mtrl_picker_header_toggle = 2131231453;
  public static final int mtrl_picker_text_input_date = 2131231454;
  public static final int mtrl_picker_text_input_range_end = 2131231455;
  public static final int mtrl_picker_text_input_range_start = 2131231456;
  public static final int mtrl_picker_title_text = 2131231457;
  public static final int multiply = 2131231458;
  public static final int navigation_header_container = 2131231461;
  public static final int none = 2131231464;
  public static final int normal = 2131231465;
  public static final int notification_background = 2131231466;
  public static final int notification_main_column = 2131231467;
  public static final int notification_main_column_container = 2131231468;
  public static final int off = 2131231469;
  public static final int on = 2131231470;
  public static final int outline = 2131231471;
  public static final int packed = 2131231472;
  /**
   * pageLMStatus (2131231474) sorts before pageLastLocation (2131231475) because 'M' (77) is below
   * 'a' (97). This is another case of character-code order rather than dictionary order.
   */
  public static final int pageGPSStatus = 2131231473;
  public static final int pageLMStatus = 2131231474;
  public static final int pageLastLocation = 2131231475;
  public static final int pageLocalPointStatement = 2131231476;
  public static final int pageLocationUpdate = 2131231477;
  public static final int pageSetting = 2131231478;
  /**
   * pager (2131231479), pager_preview (2131231480) and pagerview (2131231481) are three ids.
   * pager_preview sorts before pagerview because '_' (95) is below 'v' (118).
   */
  public static final int pager = 2131231479;
  public static final int pager_preview = 2131231480;
  public static final int pagerview = 2131231481;
  public static final int parallax = 2131231482;
  public static final int parent = 2131231483;
  /**
   * parentContsraint is spelled as declared and must be referenced that way. It is a separate
   * constant from parent (2131231483) and parentRelative (2131231486).
   */
  public static final int parentContsraint = 2131231484;
  public static final int parentPanel = 2131231485;
  public static final int parentRelative = 2131231486;
  public static final int parent_matrix = 2131231487;
  public static final int password_toggle = 2131231488;
  public static final int path = 2131231489;
  public static final int pathRelative = 2131231490;
  public static final int percent = 2131231492;
  public static final int pin = 2131231493;
  public static final int placeholder = 2131231494;
  public static final int position = 2131231495;
  public static final int postLayout = 2131231496;
  public static final int preview_view = 2131231497;
  /**
   * progressBar is 2131231498, and progressBar2 to progressBar6 follow at 2131231499 to
   * 2131231503. So progressBar + n equals the entry with suffix n + 1 for n from 1 to 5; for
   * example, progressBar + 3 = 2131231501 = progressBar4. This off-by-one is easy to miss if the
   * bare name is treated as member number 1.
   */
  public static final int progressBar = 2131231498;
  public static final int progressBar2 = 2131231499;
  public static final int progressBar3 = 2131231500;
  public static final int progressBar4 = 2131231501;
  public static final int progressBar5 = 2131231502;
  public static final int progressBar6 = 2131231503;
  public static final int progressBarLoading = 2131231504;
  public static final int progressBarLocation = 2131231505;
  public static final int progressBarUnlock = 2131231506;
  public static final int progressDownload = 2131231507;
  public static final int progressLoading = 2131231508;
  /**
   * progress_bar (2131231509), progress_circular and progress_horizontal come after every progress
   * name written in camel case, because '_' (95) follows all upper-case letters. progress_bar and
   * progressBar are two distinct ids.
   */
  public static final int progress_bar = 2131231509;
  public static final int progress_circular = 2131231510;
  public static final int progress_horizontal = 2131231511;
  /**
   * The qr_ entries take seven consecutive values, 2131231512 to 2131231518, while the zxing_
   * entries lie near the end of the table. qr_decode (2131231512) and zxing_decode (2131231920)
   * are different numbers, so a comparison against a constant from one set never matches a value
   * from the other.
   */
  public static final int qr_decode = 2131231512;
  public static final int qr_decode_failed = 2131231513;
  public static final int qr_decode_succeeded = 2131231514;
  public static final int qr_launch_product_query = 2131231515;
  public static final int qr_quit = 2131231516;
  public static final int qr_restart_preview = 2131231517;
  public static final int qr_return_scan_result = 2131231518;
  public static final int radio = 2131231519;
  public static final int ratingBarReview = 2131231520;
  public static final int rectangles = 2131231522;
  public static final int recyclerView = 2131231523;
  /**
   * relativeLayout (2131231524) and relativelayout (2131231528) differ only in case. The three
   * longer relativeLayout names fall between them, because the shorter name is a prefix of those
   * and 'L' sorts before 'l'.
   */
  public static final int relativeLayout = 2131231524;
  public static final int relativeLayoutAlipay = 2131231525;
  public static final int relativeLayoutPoint = 2131231526;
  public static final int relativeLayoutWepay = 2131231527;
  public static final int relativelayout = 2131231528;
  public static final int reverseSawtooth = 2131231529;
  public static final int right = 2131231530;
  public static final int right_icon = 2131231531;
  public static final int right_side = 2131231532;
  public static final int rounded = 2131231534;
  public static final int rowDatePickerEndDT = 2131231535;
  public static final int rowDatePickerStartDT = 2131231536;
  public static final int row_index_key = 2131231537;
  public static final int save_non_transition_alpha = 2131231539;
  public static final int save_overlay_view = 2131231540;
  public static final int sawtooth = 2131231541;
  public static final int scale = 2131231542;
  public static final int screen = 2131231543;
  public static final int scrollIndicatorDown = 2131231545;
  public static final int scrollIndicatorUp = 2131231546;
  /**
   * scrollView (2131231547), scrollView2, scrollView3 and scrollViewMain are followed by
   * scrollable (2131231552) and then scrollview (2131231553). The lower-case scrollview is a
   * separate id from scrollView, told apart only by the case of one letter.
   */
  public static final int scrollView = 2131231547;
  public static final int scrollView2 = 2131231548;
  public static final int scrollView3 = 2131231549;
  public static final int scrollViewMain = 2131231550;
  public static final int scrollable = 2131231552;
  public static final int scrollview = 2131231553;
  public static final int searchView = 2131231554;
  public static final int search_badge = 2131231555;
  public static final int search_bar = 2131231556;
  public static final int search_button = 2131231557;
  public static final int search_close_btn = 2131231558;
  public static final int search_edit_frame = 2131231559;
  public static final int search_go_btn = 2131231560;
  public static final int search_mag_icon = 2131231561;
  public static final int search_plate = 2131231562;
  public static final int search_src_text = 2131231563;
  public static final int search_voice_btn = 2131231564;
  public static final int select_dialog_listview = 2131231565;
  public static final int selected = 2131231566;
  /**
   * settingClientService (2131231567) comes before the settingItem block because 'C' (67) is below
   * 'I' (73). settingLab, settingMap and settingShare follow that block because 'L', 'M' and 'S'
   * all sort after 'I'.
   */
  public static final int settingClientService = 2131231567;
  public static final int settingItemAboutUs = 2131231568;
  public static final int settingItemAlbum = 2131231569;
  public static final int settingItemCode = 2131231570;
  public static final int settingItemCopyright = 2131231571;
  public static final int settingItemFeedback = 2131231572;
  public static final int settingItemGroupScanQR = 2131231573;
  public static final int settingItemMobileCoupon = 2131231574;
  public static final int settingItemPurchased = 2131231575;
  public static final int settingItemReview = 2131231576;
  public static final int settingItemReviewDivider = 2131231577;
  public static final int settingItemScanQR = 2131231578;
  public static final int settingLab = 2131231579;
  public static final int settingMap = 2131231580;
  public static final int settingShare = 2131231581;
  public static final int shortcut = 2131231582;
  public static final int sign_in_button = 2131231586;
  public static final int sin = 2131231587;
  public static final int slide = 2131231590;
  public static final int smallLabel = 2131231591;
  public static final int snackbar_action = 2131231594;
  public static final int snackbar_text = 2131231595;
  public static final int spacer = 2131231598;
  public static final int spline = 2131231599;
  public static final int split_action_bar = 2131231600;
  public static final int spread = 2131231601;
  public static final int spread_inside = 2131231602;
  public static final int square = 2131231603;
  public static final int src_atop = 2131231604;
  public static final int src_in = 2131231605;
  public static final int src_over = 2131231606;
  public static final int standard = 2131231607;
  public static final int start = 2131231608;
  public static final int startHorizontal = 2131231609;
  public static final int startVertical = 2131231610;
  public static final int staticLayout = 2131231611;
  public static final int staticPostLayout = 2131231612;
  public static final int status_bar_latest_event_content = 2131231613;
  public static final int stop = 2131231614;
  public static final int stretch = 2131231615;
  public static final int submenuarrow = 2131231616;
  public static final int submit_area = 2131231617;
  public static final int surfaceView = 2131231618;
  public static final int swiperefresh = 2131231619;
  public static final int tabMode = 2131231620;
  public static final int tabhost = 2131231621;
  /**
   * View.setTag(int, Object) rejects, with IllegalArgumentException, any key whose top byte is
   * below 2. If one of these values is used as such a key, it is accepted, because every value in
   * this class has top byte 0x7F, whereas a plain literal such as 1 would be rejected.
   */
  public static final int tag_accessibility_actions = 2131231622;
  public static final int tag_accessibility_clickable_spans = 2131231623;
  public static final int tag_accessibility_heading = 2131231624;
  public static final int tag_accessibility_pane_title = 2131231625;
  public static final int tag_imageloader_mark = 2131231626;
  public static final int tag_imageloader_task = 2131231627;
  public static final int tag_itemholder = 2131231628;
  public static final int tag_screen_reader_focusable = 2131231629;
  public static final int tag_transition_group = 2131231630;
  public static final int tag_unhandled_key_event_manager = 2131231631;
  public static final int tag_unhandled_key_listeners = 2131231632;
  public static final int tag_viewholder = 2131231633;
  public static final int test_checkbox_android_button_tint = 2131231635;
  public static final int test_checkbox_app_button_tint = 2131231636;
  public static final int test_radiobutton_android_button_tint = 2131231637;
  public static final int test_radiobutton_app_button_tint = 2131231638;
  public static final int text = 2131231639;
  public static final int text2 = 2131231640;
  public static final int textSpacerNoButtons = 2131231642;
  public static final int textSpacerNoTitle = 2131231643;
  /**
   * The names textView through textView40 sort as strings: textView1 is 2131231646 and textView10
   * is 2131231647. textView3 (2131231668) is followed directly by textView30 (2131231669), so
   * textView3 + 1 names textView30 rather than textView4 (2131231676).
   */
  public static final int textView = 2131231645;
  public static final int textView1 = 2131231646;
  public static final int textView10 = 2131231647;
  public static final int textView11 = 2131231648;
  public static final int textView12 = 2131231649;
  public static final int textView13 = 2131231650;
  public static final int textView14 = 2131231651;
  public static final int textView15 = 2131231652;
  public static final int textView16 = 2131231653;
  public static final int textView17 = 2131231654;
  public static final int textView18 = 2131231655;
  public static final int textView19 = 2131231656;
  public static final int textView2 = 2131231657;
  public static final int textView20 = 2131231658;
  public static final int textView21 = 2131231659;
  public static final int textView22 = 2131231660;
  public static final int textView23 = 2131231661;
  public static final int textView24 = 2131231662;
  public static final int textView25 = 2131231663;
  public static final int textView26 = 2131231664;
  public static final int textView27 = 2131231665;
  public static final int textView28 = 2131231666;
  public static final int textView29 = 2131231667;
  public static final int textView3 = 2131231668;
  public static final int textView30 = 2131231669;
  public static final int textView33 = 2131231670;
  public static final int textView34 = 2131231671;
  public static final int textView35 = 2131231672;
  public static final int textView36 = 2131231673;
  public static final int textView38 = 2131231674;
  public static final int textView39 = 2131231675;
  public static final int textView4 = 2131231676;
  public static final int textView40 = 2131231677;
  public static final int textView5 = 2131231678;
  public static final int textView6 = 2131231679;
  public static final int textView7 = 2131231680;
  public static final int textView8 = 2131231681;
  public static final int textView9 = 2131231682;
  /**
   * textViewAGCode (2131231683) follows textView9 (2131231682), and from here the textView names
   * with word suffixes run in character-code order up to 2131231845. For that reason, names with
   * capitalised abbreviations sort before same-prefixed names written in lower case.
   */
  public static final int textViewAGCode = 2131231683;
  public static final int textViewAddText = 2131231684;
  public static final int textViewAlbum = 2131231685;
  public static final int textViewAlbumSubtitle = 2131231686;
  public static final int textViewAppReview = 2131231687;
  public static final int textViewAppReviewSubline = 2131231688;
  public static final int textViewAudioTime = 2131231689;
  public static final int textViewAuthor = 2131231690;
  public static final int textViewAutoPlay = 2131231691;
  public static final int textViewBack = 2131231692;
  public static final int textViewBackword = 2131231693;
  public static final int textViewBuyerNick = 2131231694;
  public static final int textViewBuyerNotice = 2131231695;
  public static final int textViewCategory1 = 2131231696;
  public static final int textViewCategory2 = 2131231697;
  public static final int textViewCategory3 = 2131231698;
  public static final int textViewCheckin = 2131231699;
  public static final int textViewCity = 2131231700;
  public static final int textViewCityTitle = 2131231701;
  public static final int textViewCloseAds = 2131231702;
  public static final int textViewCloudService = 2131231703;
  public static final int textViewComment = 2131231704;
  public static final int textViewCommission = 2131231705;
  public static final int textViewCommissionHelp = 2131231706;
  public static final int textViewCompass = 2131231707;
  public static final int textViewContent = 2131231708;
  public static final int textViewContentCollapse = 2131231709;
  public static final int textViewContentExpand = 2131231710;
  public static final int textViewCount = 2131231711;
  public static final int textViewCountSite = 2131231712;
  public static final int textViewCreateDate = 2131231713;
  public static final int textViewCurrentTempture = 2131231714;
  public static final int textViewCurrentWeather = 2131231715;
  public static final int textViewDT = 2131231716;
  public static final int textViewDescription = 2131231717;
  public static final int textViewDownload = 2131231718;
  public static final int textViewDownloadAll = 2131231719;
  public static final int textViewDownloaded = 2131231720;
  public static final int textViewDownloadedSubtitle = 2131231721;
  public static final int textViewEndDT = 2131231722;
  public static final int textViewFail = 2131231723;
  public static final int textViewFavorite = 2131231724;
  public static final int textViewFee = 2131231725;
  public static final int textViewFeedback = 2131231726;
  public static final int textViewFeedbackSubline = 2131231727;
  public static final int textViewFooter = 2131231728;
  public static final int textViewForward = 2131231729;
  public static final int textViewFullText = 2131231730;
  public static final int textViewGPS = 2131231731;
  public static final int textViewGPSSat = 2131231732;
  public static final int textViewGPSStatus = 2131231733;
  public static final int textViewGender = 2131231734;
  public static final int textViewGoogle = 2131231735;
  public static final int textViewHead = 2131231736;
  public static final int textViewHeaderTitle = 2131231737;
  public static final int textViewHelp = 2131231738;
  public static final int textViewIdentityVerified = 2131231739;
  public static final int textViewInfo = 2131231740;
  public static final int textViewLMStatus = 2131231741;
  public static final int textViewLabel = 2131231742;
  public static final int textViewLabelCommission = 2131231743;
  public static final int textViewLabelShare = 2131231744;
  public static final int textViewLableMyPoint = 2131231745;
  public static final int textViewLangLeft = 2131231746;
  public static final int textViewLangRight = 2131231747;
  public static final int textViewLanguageLeft = 2131231748;
  public static final int textViewLanguageRight = 2131231749;
  public static final int textViewLastLocation = 2131231750;
  public static final int textViewLatestLocations = 2131231751;
  public static final int textViewLine1 = 2131231752;
  public static final int textViewLine2 = 2131231753;
  public static final int textViewLine3 = 2131231754;
  public static final int textViewLocate = 2131231755;
  public static final int textViewLocation = 2131231756;
  public static final int textViewLocationDebug = 2131231757;
  public static final int textViewLocationNotice = 2131231758;
  public static final int textViewLogin = 2131231759;
  public static final int textViewLoginPrompt = 2131231760;
  public static final int textViewMessage = 2131231761;
  public static final int textViewMoments = 2131231762;
  public static final int textViewMoreComment = 2131231763;
  public static final int textViewMyPoint = 2131231764;
  public static final int textViewNavigate = 2131231765;
  public static final int textViewNewMessageNotification = 2131231766;
  public static final int textViewNick = 2131231767;
  public static final int textViewNickname = 2131231768;
  public static final int textViewNotes = 2131231769;
  public static final int textViewNotice = 2131231770;
  public static final int textViewNumComment = 2131231771;
  public static final int textViewNumComments = 2131231772;
  public static final int textViewNumLike = 2131231773;
  public static final int textViewNumLikes = 2131231774;
  public static final int textViewOpen = 2131231775;
  public static final int textViewOrder = 2131231776;
  public static final int textViewOrderContent = 2131231777;
  public static final int textViewOrderNo = 2131231778;
  public static final int textViewOriginal = 2131231779;
  public static final int textViewOriginalText = 2131231780;
  public static final int textViewPM = 2131231781;
  public static final int textViewPackageSize = 2131231782;
  public static final int textViewPageView = 2131231783;
  public static final int textViewPicIdx = 2131231784;
  public static final int textViewPoint = 2131231785;
  public static final int textViewPointAnonymous = 2131231786;
  public static final int textViewPointCurrent = 2131231787;
  public static final int textViewPointRequire = 2131231788;
  public static final int textViewPosPercBuyer = 2131231789;
  public static final int textViewPosPercSeller = 2131231790;
  public static final int textViewPrice = 2131231791;
  public static final int textViewProduct = 2131231792;
  public static final int textViewProductDescription = 2131231793;
  public static final int textViewProgress = 2131231794;
  public static final int textViewPublishDate = 2131231795;
  public static final int textViewPurchased = 2131231796;
  public static final int textViewPurchasedSubtitle = 2131231797;
  public static final int textViewQQ = 2131231798;
  public static final int textViewQZone = 2131231799;
  public static final int textViewRate = 2131231800;
  public static final int textViewRecommend = 2131231801;
  public static final int textViewRecordingHint = 2131231802;
  public static final int textViewRegisterDate = 2131231803;
  public static final int textViewReply = 2131231804;
  public static final int textViewRequiredPoint = 2131231805;
  public static final int textViewRetry = 2131231806;
  public static final int textViewReward = 2131231807;
  public static final int textViewSMS = 2131231808;
  public static final int textViewScan = 2131231809;
  public static final int textViewScanHint = 2131231810;
  public static final int textViewScene = 2131231811;
  public static final int textViewScene1 = 2131231812;
  public static final int textViewScene2 = 2131231813;
  public static final int textViewScene3 = 2131231814;
  public static final int textViewScore = 2131231815;
  public static final int textViewSellerLevel = 2131231816;
  public static final int textViewSellerNick = 2131231817;
  public static final int textViewSellerResponseScore = 2131231818;
  public static final int textViewSite = 2131231819;
  public static final int textViewSlogon = 2131231820;
  public static final int textViewSlogonTitle = 2131231821;
  public static final int textViewSpeed = 2131231822;
  public static final int textViewStartDT = 2131231823;
  public static final int textViewStatus = 2131231824;
  public static final int textViewSub = 2131231825;
  public static final int textViewSubject = 2131231826;
  public static final int textViewSubtitle = 2131231827;
  public static final int textViewSubtitleShare = 2131231828;
  public static final int textViewSuggestOnline = 2131231829;
  public static final int textViewTimestamp = 2131231830;
  public static final int textViewTitle = 2131231831;
  public static final int textViewTitle1 = 2131231832;
  public static final int textViewTitle2 = 2131231833;
  public static final int textViewTitle3 = 2131231834;
  public static final int textViewTitleCenter = 2131231835;
  public static final int textViewTitleEn = 2131231836;
  public static final int textViewTitleLeft = 2131231837;
  public static final int textViewTop = 2131231838;
  public static final int textViewTranslated = 2131231839;
  public static final int textViewTranslatedText = 2131231840;
  public static final int textViewUnlockCity = 2131231841;
  public static final int textViewVersion = 2131231842;
  public static final int textViewWX = 2131231843;
  public static final int textViewWeather = 2131231844;
  public static final int textViewWeibo = 2131231845;
  /**
   * text_input_end_icon (2131231846) and text_input_start_icon follow the textView block because
   * '_' (95) is above 'V' (86). textinput_counter (2131231848) and the entries after it come later
   * because 'i' (105) is above '_'. text_input_ and textinput_ are different prefixes, and a
   * reference must use the one declared.
   */
  public static final int text_input_end_icon = 2131231846;
  public static final int text_input_start_icon = 2131231847;
  public static final int textinput_counter = 2131231848;
  public static final int textinput_error = 2131231849;
  public static final int textinput_helper_text = 2131231850;
  public static final int textinput_placeholder = 2131231851;
  public static final int textinput_prefix_text = 2131231852;
  public static final int textinput_suffix_text = 2131231853;
  /**
   * textview (2131231854) is a different constant from textView (2131231645), and the two values
   * lie 209 apart. Getting the case of one letter wrong silently selects the other id.
   */
  public static final int textview = 2131231854;
  public static final int textviewDownloadSize = 2131231855;
  public static final int textviewDownloaded = 2131231856;
  public static final int textviewDownloading = 2131231857;
  public static final int time = 2131231862;
  public static final int title = 2131231863;
  public static final int titleDividerNoCustom = 2131231864;
  public static final int titleText = 2131231865;
  public static final int title_template = 2131231866;
  public static final int toolbar = 2131231868;
  public static final int top = 2131231869;
  public static final int topPanel = 2131231870;
  public static final int touch_outside = 2131231873;
  public static final int transition_current_scene = 2131231876;
  public static final int transition_layout_save = 2131231877;
  public static final int transition_position = 2131231878;
  public static final int transition_scene_layoutid_cache = 2131231879;
  public static final int transition_transform = 2131231880;
  public static final int triangle = 2131231881;
  public static final int unchecked = 2131231882;
  public static final int uniform = 2131231883;
  public static final int unlabeled = 2131231884;
  public static final int up = 2131231885;
  /**
   * v_dot0 to v_dot4 are consecutive, 2131231887 to 2131231891, with suffix and value in the same
   * order, so v_dot0 + 3 = 2131231890 = v_dot3. vertical (2131231894) sorts after them because '_'
   * (95) is below 'e' (101).
   */
  public static final int v_dot0 = 2131231887;
  public static final int v_dot1 = 2131231888;
  public static final int v_dot2 = 2131231889;
  public static final int v_dot3 = 2131231890;
  public static final int v_dot4 = 2131231891;
  public static final int vertical = 2131231894;
  /**
   * view1 to view3 (2131231895 to 2131231897) are followed by viewMask, viewPagerHeader,
   * viewPostList and viewSceneCommentList, and only then by the view_ names. This is because
   * digits sort below upper-case letters, and '_' sorts above them.
   */
  public static final int view1 = 2131231895;
  public static final int view2 = 2131231896;
  public static final int view3 = 2131231897;
  public static final int viewMask = 2131231898;
  public static final int viewPagerHeader = 2131231899;
  public static final int viewPostList = 2131231900;
  public static final int viewSceneCommentList = 2131231901;
  public static final int view_button_ok = 2131231902;
  public static final int view_image = 2131231903;
  public static final int view_list = 2131231904;
  public static final int view_offset_helper = 2131231905;
  public static final int view_text = 2131231906;
  public static final int viewfinder_view = 2131231907;
  public static final int visible = 2131231908;
  public static final int webView = 2131231909;
  public static final int withinBounds = 2131231911;
  /**
   * wrap (2131231912) and wrap_content (2131231913) are separate constants. One name being a
   * prefix of the other puts the shorter first but links nothing else between them.
   */
  public static final int wrap = 2131231912;
  public static final int wrap_content = 2131231913;
  public static final int zero_corner_chip = 2131231914;
  /**
   * The zxing_ entries close the table, and zxing_viewfinder_view holds the largest value,
   * 2131231927. That is below Integer.MAX_VALUE (2147483647), so every value here is a positive
   * int and comparisons between them behave as plain numeric comparisons.
   */
  public static final int zxing_back_button = 2131231915;
  public static final int zxing_barcode_scanner = 2131231916;
  public static final int zxing_barcode_surface = 2131231917;
  public static final int zxing_camera_closed = 2131231918;
  public static final int zxing_camera_error = 2131231919;
  public static final int zxing_decode = 2131231920;
  public static final int zxing_decode_failed = 2131231921;
  public static final int zxing_decode_succeeded = 2131231922;
  public static final int zxing_possible_result_points = 2131231923;
  public static final int zxing_preview_failed = 2131231924;
  /**
   * zxing_prewiew_size_ready must be referenced with exactly this spelling. A reference spelled
   * any other way names no field in this class and fails to compile.
   */
  public static final int zxing_prewiew_size_ready = 2131231925;
  public static final int zxing_status_view = 2131231926;
  public static final int zxing_viewfinder_view = 2131231927;

  /**
   * This empty private constructor is the only constructor, so new R$id() is rejected outside this
   * class and the fields above are reached only through the class name.
   */
  private R$id()
  {
  }
}
