package com.quamenix.wzq.qihoo;

/**
 * 将工程中的xml,layout,string,drawable,id等资源以常量的形式存储在R类中
 * @see R.layout
 * @see R.color,
 * @see R.id,
 * @see R.drawable,
 * @see R.string
 * @see R.xml,
 * @see R.style
 * @see R.mipmap,
 * @see R.anim
 */
public final class R {

    public static final class xml {
        public static final int file_paths = 2131296256; // res/xml/file_paths.xml
        public static final int network_security_config = 2131296257; // res/xml/network_security_config.xml
    }

    public static final class style {
        public static final int chinamobileloginDialog = 2131230720; // style/chinamobileloginDialog
        public static final int cmTheme = 2131230721; // style/cmTheme
        public static final int demo_btn = 2131230722; // style/demo_btn
        public static final int demo_layout = 2131230723; // style/demo_layout
        public static final int flow_test_pay_border_layout = 2131230724; // style/flow_test_pay_border_layout
        public static final int flow_test_pay_edittext = 2131230725; // style/flow_test_pay_edittext
        public static final int flow_test_pay_layout = 2131230726; // style/flow_test_pay_layout
        public static final int flow_test_pay_textview = 2131230727; // style/flow_test_pay_textview
        public static final int progressDialog = 2131230728; // style/progressDialog
    }

    public static final class string {
        public static final int access_token = 2131165184; // string/access_token
        public static final int access_token_invalid = 2131165185; // string/access_token_invalid
        public static final int add_frient = 2131165186; // string/add_frient
        public static final int addfrientbnttxt = 2131165187; // string/addfrientbnttxt
        public static final int amount = 2131165188; // string/amount
        public static final int anti_addiction_query = 2131165189; // string/anti_addiction_query
        public static final int anti_addiction_query_exception = 2131165190; // string/anti_addiction_query_exception
        public static final int anti_addiction_query_result_0 = 2131165191; // string/anti_addiction_query_result_0
        public static final int anti_addiction_query_result_1 = 2131165192; // string/anti_addiction_query_result_1
        public static final int anti_addiction_query_result_2 = 2131165193; // string/anti_addiction_query_result_2
        public static final int app_channel = 2131165194; // string/app_channel
        public static final int app_ext_1 = 2131165195; // string/app_ext_1
        public static final int app_ext_2 = 2131165196; // string/app_ext_2
        public static final int app_key = 2131165197; // string/app_key
        public static final int app_name = 2131165198; // string/app_name
        public static final int app_order_id = 2131165199; // string/app_order_id
        public static final int app_user_id = 2131165200; // string/app_user_id
        public static final int app_user_name = 2131165201; // string/app_user_name
        public static final int back_from_pay = 2131165202; // string/back_from_pay
        public static final int bbs = 2131165203; // string/bbs
        public static final int bbs_label = 2131165204; // string/bbs_label
        public static final int bind_phone_number_btntxt = 2131165205; // string/bind_phone_number_btntxt
        public static final int bind_phone_number_txt = 2131165206; // string/bind_phone_number_txt
        public static final int bind_sina_weibo_btntxt = 2131165207; // string/bind_sina_weibo_btntxt
        public static final int bind_sina_weibo_txt = 2131165208; // string/bind_sina_weibo_txt
        public static final int channel = 2131165209; // string/channel
        public static final int click_go = 2131165210; // string/click_go
        public static final int data_format_error = 2131165211; // string/data_format_error
        public static final int demo_pay_app_ext1 = 2131165212; // string/demo_pay_app_ext1
        public static final int demo_pay_app_ext2 = 2131165213; // string/demo_pay_app_ext2
        public static final int demo_pay_app_name = 2131165214; // string/demo_pay_app_name
        public static final int demo_pay_app_user_name = 2131165215; // string/demo_pay_app_user_name
        public static final int demo_pay_product_name = 2131165216; // string/demo_pay_product_name
        public static final int done = 2131165217; // string/done
        public static final int enter_safe_env_failed = 2131165218; // string/enter_safe_env_failed
        public static final int entering_safe_pay = 2131165219; // string/entering_safe_pay
        public static final int env_self_check = 2131165220; // string/env_self_check
        public static final int exchange_rate = 2131165221; // string/exchange_rate
        public static final int flow_test = 2131165222; // string/flow_test
        public static final int game_exit_cancel = 2131165223; // string/game_exit_cancel
        public static final int game_exit_msg = 2131165224; // string/game_exit_msg
        public static final int game_exit_ok = 2131165225; // string/game_exit_ok
        public static final int game_exit_title = 2131165226; // string/game_exit_title
        public static final int get_code_fail = 2131165227; // string/get_code_fail
        public static final int get_contact_content = 2131165228; // string/get_contact_content
        public static final int get_frient = 2131165229; // string/get_frient
        public static final int get_game_friend = 2131165230; // string/get_game_friend
        public static final int get_game_friend_btntxt = 2131165231; // string/get_game_friend_btntxt
        public static final int get_game_top_btntxt = 2131165232; // string/get_game_top_btntxt
        public static final int get_game_top_friend = 2131165233; // string/get_game_top_friend
        public static final int get_game_top_friend_btntxt = 2131165234; // string/get_game_top_friend_btntxt
        public static final int get_info = 2131165235; // string/get_info
        public static final int get_out_sdk_info = 2131165236; // string/get_out_sdk_info
        public static final int get_sinaweibo_rf_btntxt = 2131165237; // string/get_sinaweibo_rf_btntxt
        public static final int get_token_fail = 2131165238; // string/get_token_fail
        public static final int get_token_message = 2131165239; // string/get_token_message
        public static final int get_token_title = 2131165240; // string/get_token_title
        public static final int get_user_fail = 2131165241; // string/get_user_fail
        public static final int get_user_message = 2131165242; // string/get_user_message
        public static final int get_user_title = 2131165243; // string/get_user_title
        public static final int go = 2131165244; // string/go
        public static final int invate_friend_batch = 2131165245; // string/invate_friend_batch
        public static final int invite_friend = 2131165246; // string/invite_friend
        public static final int invite_friend_btntxt = 2131165247; // string/invite_friend_btntxt
        public static final int io_exception = 2131165248; // string/io_exception
        public static final int landscape_flow_test = 2131165249; // string/landscape_flow_test
        public static final int landscape_game_entrance = 2131165250; // string/landscape_game_entrance
        public static final int login = 2131165251; // string/login
        public static final int login_bg_transparent = 2131165252; // string/login_bg_transparent
        public static final int login_bg_transparent_force = 2131165253; // string/login_bg_transparent_force
        public static final int login_bg_visible = 2131165254; // string/login_bg_visible
        public static final int login_bg_visible_force = 2131165255; // string/login_bg_visible_force
        public static final int next = 2131165256; // string/next
        public static final int notify_uri = 2131165257; // string/notify_uri
        public static final int pay = 2131165258; // string/pay
        public static final int pay_callback_toast = 2131165259; // string/pay_callback_toast
        public static final int portrait_flow_test = 2131165260; // string/portrait_flow_test
        public static final int portrait_game_entrance = 2131165261; // string/portrait_game_entrance
        public static final int private_key = 2131165262; // string/private_key
        public static final int product_id = 2131165263; // string/product_id
        public static final int product_name = 2131165264; // string/product_name
        public static final int qihoo_user_id = 2131165265; // string/qihoo_user_id
        public static final int qt_invalid = 2131165266; // string/qt_invalid
        public static final int quit = 2131165267; // string/quit
        public static final int quit_game = 2131165268; // string/quit_game
        public static final int radiobutton1 = 2131165269; // string/radiobutton1
        public static final int radiobutton2 = 2131165270; // string/radiobutton2
        public static final int radiobutton3 = 2131165271; // string/radiobutton3
        public static final int radiobutton4 = 2131165272; // string/radiobutton4
        public static final int radiobutton5 = 2131165273; // string/radiobutton5
        public static final int radiobutton6 = 2131165274; // string/radiobutton6
        public static final int radiobutton7 = 2131165275; // string/radiobutton7
        public static final int real_name_reg = 2131165276; // string/real_name_reg
        public static final int real_name_reg_bg_transparent_tip = 2131165277; // string/real_name_reg_bg_transparent_tip
        public static final int real_name_reg_bg_visible_tip = 2131165278; // string/real_name_reg_bg_visible_tip
        public static final int real_name_reg_tip = 2131165279; // string/real_name_reg_tip
        public static final int response_type = 2131165280; // string/response_type
        public static final int sdk_share_txt = 2131165281; // string/sdk_share_txt
        public static final int sdk_ver = 2131165282; // string/sdk_ver
        public static final int search = 2131165283; // string/search
        public static final int self_check = 2131165284; // string/self_check
        public static final int send = 2131165285; // string/send
        public static final int share_btntxt = 2131165286; // string/share_btntxt
        public static final int share_desc = 2131165287; // string/share_desc
        public static final int share_icon = 2131165288; // string/share_icon
        public static final int share_img = 2131165289; // string/share_img
        public static final int share_title = 2131165290; // string/share_title
        public static final int share_url = 2131165291; // string/share_url
        public static final int show_imchat = 2131165292; // string/show_imchat
        public static final int ssl_exception = 2131165293; // string/ssl_exception
        public static final int strget = 2131165294; // string/strget
        public static final int switch_account = 2131165295; // string/switch_account
        public static final int switch_account_bg_transparent = 2131165296; // string/switch_account_bg_transparent
        public static final int switch_account_bg_visible = 2131165297; // string/switch_account_bg_visible
        public static final int test_app_name = 2131165298; // string/test_app_name
        public static final int time_out_exception = 2131165299; // string/time_out_exception
        public static final int uninitiated = 2131165300; // string/uninitiated
        public static final int unlogin = 2131165301; // string/unlogin
        public static final int upload_score = 2131165302; // string/upload_score
        public static final int upload_score_btntxt = 2131165303; // string/upload_score_btntxt
        public static final int weibo_friend_tj = 2131165304; // string/weibo_friend_tj
        public static final int weibo_nick_name = 2131165305; // string/weibo_nick_name
        public static final int yaoqing = 2131165306; // string/yaoqing
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131099648; // mipmap/ic_launcher
    }

    public static final class drawable {
        public static final int demo_icon = 2130903040; // drawable/demo_icon
        public static final int layout_border = 2130903041; // drawable/layout_border
        public static final int qihoo360_a_bg = 2130903042; // drawable/qihoo360_a_bg
        public static final int qihoo360_a_orange_icon = 2130903043; // drawable/qihoo360_a_orange_icon
        public static final int qihoo360_a_upglide = 2130903044; // drawable/qihoo360_a_upglide
        public static final int qihoo360bg_text_bounced = 2130903045; // drawable/qihoo360bg_text_bounced
        public static final int qihoo_loadingmotion = 2130903046; // drawable/qihoo_loadingmotion
        public static final int qihoo_pup_bg = 2130903047; // drawable/qihoo_pup_bg
        public static final int umcsdk_check_image = 2130903048; // drawable/umcsdk_check_image
        public static final int umcsdk_exception_bg = 2130903049; // drawable/umcsdk_exception_bg
        public static final int umcsdk_exception_icon = 2130903050; // drawable/umcsdk_exception_icon
        public static final int umcsdk_get_smscode_btn_bg = 2130903051; // drawable/umcsdk_get_smscode_btn_bg
        public static final int umcsdk_load_complete_w = 2130903052; // drawable/umcsdk_load_complete_w
        public static final int umcsdk_load_dot_white = 2130903053; // drawable/umcsdk_load_dot_white
        public static final int umcsdk_login_btn_bg = 2130903054; // drawable/umcsdk_login_btn_bg
        public static final int umcsdk_login_btn_normal = 2130903055; // drawable/umcsdk_login_btn_normal
        public static final int umcsdk_login_btn_press = 2130903056; // drawable/umcsdk_login_btn_press
        public static final int umcsdk_login_btn_unable = 2130903057; // drawable/umcsdk_login_btn_unable
        public static final int umcsdk_mobile_logo = 2130903058; // drawable/umcsdk_mobile_logo
        public static final int umcsdk_return_bg = 2130903059; // drawable/umcsdk_return_bg
        public static final int umcsdk_shape_input = 2130903060; // drawable/umcsdk_shape_input
        public static final int umcsdk_sms_normal = 2130903061; // drawable/umcsdk_sms_normal
        public static final int umcsdk_sms_press = 2130903062; // drawable/umcsdk_sms_press
        public static final int umcsdk_sms_unable = 2130903063; // drawable/umcsdk_sms_unable
        public static final int umcsdk_toast_bg = 2130903064; // drawable/umcsdk_toast_bg
        public static final int umcsdk_uncheck_image = 2130903065; // drawable/umcsdk_uncheck_image
    }

    public static final class layout {
        public static final int flow_test_login_activity = 2131034112; // layout/flow_test_login_activity
        public static final int flow_test_pay_activity = 2131034113; // layout/flow_test_pay_activity
        public static final int push_sdk_icon_text_headup_view = 2131034114; // layout/push_sdk_icon_text_headup_view
        public static final int push_sdk_icon_text_view = 2131034115; // layout/push_sdk_icon_text_view
        public static final int sdk_main_activity = 2131034116; // layout/sdk_main_activity
        public static final int sdk_plugin_test_activity = 2131034117; // layout/sdk_plugin_test_activity
        public static final int sdk_plugin_test_activity_listview = 2131034118; // layout/sdk_plugin_test_activity_listview
        public static final int sdk_user_activity = 2131034119; // layout/sdk_user_activity
        public static final int sdk_welcome_activity = 2131034120; // layout/sdk_welcome_activity
        public static final int send_msg_dlg_layout = 2131034121; // layout/send_msg_dlg_layout
        public static final int shared_layout = 2131034122; // layout/shared_layout
    }

    public static final class id {
        public static final int FrameLayout1 = 2130968576; // id/FrameLayout1
        public static final int btn_ali_pay = 2130968577; // id/btn_ali_pay
        public static final int btn_antAddiction = 2130968578; // id/btn_antAddiction
        public static final int btn_bbs = 2130968579; // id/btn_bbs
        public static final int btn_close_plugin_1_float_wnd = 2130968580; // id/btn_close_plugin_1_float_wnd
        public static final int btn_flow_test = 2130968581; // id/btn_flow_test
        public static final int btn_getchn = 2130968582; // id/btn_getchn
        public static final int btn_getuserinfo = 2130968583; // id/btn_getuserinfo
        public static final int btn_landscape_flow_test = 2130968584; // id/btn_landscape_flow_test
        public static final int btn_landscape_game = 2130968585; // id/btn_landscape_game
        public static final int btn_login = 2130968586; // id/btn_login
        public static final int btn_login_choose = 2130968587; // id/btn_login_choose
        public static final int btn_logout = 2130968588; // id/btn_logout
        public static final int btn_open2dl_hook = 2130968589; // id/btn_open2dl_hook
        public static final int btn_open_hook = 2130968590; // id/btn_open_hook
        public static final int btn_open_plugin_1_float_wnd = 2130968591; // id/btn_open_plugin_1_float_wnd
        public static final int btn_open_plugin_activity = 2130968592; // id/btn_open_plugin_activity
        public static final int btn_open_shimingzhi = 2130968593; // id/btn_open_shimingzhi
        public static final int btn_openkefu = 2130968594; // id/btn_openkefu
        public static final int btn_openpluginwindow = 2130968595; // id/btn_openpluginwindow
        public static final int btn_openshare = 2130968596; // id/btn_openshare
        public static final int btn_pay = 2130968597; // id/btn_pay
        public static final int btn_portrait_flow_test = 2130968598; // id/btn_portrait_flow_test
        public static final int btn_portrait_game = 2130968599; // id/btn_portrait_game
        public static final int btn_qr_ali_pay = 2130968600; // id/btn_qr_ali_pay
        public static final int btn_qr_pay = 2130968601; // id/btn_qr_pay
        public static final int btn_qr_weixin_pay = 2130968602; // id/btn_qr_weixin_pay
        public static final int btn_quit = 2130968603; // id/btn_quit
        public static final int btn_setpluginposition = 2130968604; // id/btn_setpluginposition
        public static final int btn_shuaxin_plugin_info = 2130968605; // id/btn_shuaxin_plugin_info
        public static final int btn_sp_get_plugin_info = 2130968606; // id/btn_sp_get_plugin_info
        public static final int btn_switch_account = 2130968607; // id/btn_switch_account
        public static final int btn_weixin_pay = 2130968608; // id/btn_weixin_pay
        public static final int ch_txt = 2130968609; // id/ch_txt
        public static final int channel = 2130968610; // id/channel
        public static final int edit_sendmsg_addfield = 2130968611; // id/edit_sendmsg_addfield
        public static final int edit_sendmsg_content = 2130968612; // id/edit_sendmsg_content
        public static final int edit_sendmsg_qid = 2130968613; // id/edit_sendmsg_qid
        public static final int edit_share_desc = 2130968614; // id/edit_share_desc
        public static final int edit_share_icon = 2130968615; // id/edit_share_icon
        public static final int edit_share_img = 2130968616; // id/edit_share_img
        public static final int edit_share_title = 2130968617; // id/edit_share_title
        public static final int edit_share_url = 2130968618; // id/edit_share_url
        public static final int et_appusername = 2130968619; // id/et_appusername
        public static final int et_hoook_apk_cnt = 2130968620; // id/et_hoook_apk_cnt
        public static final int et_hoook_cnt = 2130968621; // id/et_hoook_cnt
        public static final int et_input_amount = 2130968622; // id/et_input_amount
        public static final int et_input_appuserid = 2130968623; // id/et_input_appuserid
        public static final int et_input_orderid = 2130968624; // id/et_input_orderid
        public static final int get_plugin_info = 2130968625; // id/get_plugin_info
        public static final int gettoken_btn = 2130968626; // id/gettoken_btn
        public static final int headup2 = 2130968627; // id/headup2
        public static final int headup_line = 2130968628; // id/headup_line
        public static final int hook_app_txt = 2130968629; // id/hook_app_txt
        public static final int hook_txt = 2130968630; // id/hook_txt
        public static final int isAutoLoginHideUI = 2130968631; // id/isAutoLoginHideUI
        public static final int isPayFixed = 2130968632; // id/isPayFixed
        public static final int isRightToLoginButton = 2130968633; // id/isRightToLoginButton
        public static final int isShowSwitchButton = 2130968634; // id/isShowSwitchButton
        public static final int login_result = 2130968635; // id/login_result
        public static final int mainBase = 2130968636; // id/mainBase
        public static final int order_txt = 2130968637; // id/order_txt
        public static final int plugin_info_txt = 2130968638; // id/plugin_info_txt
        public static final int plugin_infomation = 2130968639; // id/plugin_infomation
        public static final int plugin_listView = 2130968640; // id/plugin_listView
        public static final int plugin_position_txt = 2130968641; // id/plugin_position_txt
        public static final int plugin_txt = 2130968642; // id/plugin_txt
        public static final int puchIconImg = 2130968643; // id/puchIconImg
        public static final int pushContentTV = 2130968644; // id/pushContentTV
        public static final int pushTitleTV = 2130968645; // id/pushTitleTV
        public static final int pushTsTv = 2130968646; // id/pushTsTv
        public static final int radio0 = 2130968647; // id/radio0
        public static final int radio1 = 2130968648; // id/radio1
        public static final int radio2 = 2130968649; // id/radio2
        public static final int radio20 = 2130968650; // id/radio20
        public static final int radio21 = 2130968651; // id/radio21
        public static final int radio22 = 2130968652; // id/radio22
        public static final int radio3 = 2130968653; // id/radio3
        public static final int radio4 = 2130968654; // id/radio4
        public static final int radio6 = 2130968655; // id/radio6
        public static final int radioGroup1 = 2130968656; // id/radioGroup1
        public static final int radioGroup2 = 2130968657; // id/radioGroup2
        public static final int scrollView1 = 2130968658; // id/scrollView1
        public static final int sdk_ver = 2130968659; // id/sdk_ver
        public static final int send_qid = 2130968660; // id/send_qid
        public static final int server_order_btn = 2130968661; // id/server_order_btn
        public static final int server_order_txt = 2130968662; // id/server_order_txt
        public static final int sp_plugin_num_editText = 2130968663; // id/sp_plugin_num_editText
        public static final int tableRow2 = 2130968664; // id/tableRow2
        public static final int tableRow3 = 2130968665; // id/tableRow3
        public static final int tableRow4 = 2130968666; // id/tableRow4
        public static final int tableRow9 = 2130968667; // id/tableRow9
        public static final int textView2 = 2130968668; // id/textView2
        public static final int titleLayout = 2130968669; // id/titleLayout
        public static final int token_txt = 2130968670; // id/token_txt
        public static final int try_result = 2130968671; // id/try_result
        public static final int value_access_token = 2130968672; // id/value_access_token
        public static final int value_amount = 2130968673; // id/value_amount
        public static final int value_app_channel = 2130968674; // id/value_app_channel
        public static final int value_app_ext_1 = 2130968675; // id/value_app_ext_1
        public static final int value_app_ext_2 = 2130968676; // id/value_app_ext_2
        public static final int value_app_key = 2130968677; // id/value_app_key
        public static final int value_app_name = 2130968678; // id/value_app_name
        public static final int value_app_order_id = 2130968679; // id/value_app_order_id
        public static final int value_app_user_id = 2130968680; // id/value_app_user_id
        public static final int value_app_user_name = 2130968681; // id/value_app_user_name
        public static final int value_exchange_rate = 2130968682; // id/value_exchange_rate
        public static final int value_notify_uri = 2130968683; // id/value_notify_uri
        public static final int value_private_key = 2130968684; // id/value_private_key
        public static final int value_product_id = 2130968685; // id/value_product_id
        public static final int value_product_name = 2130968686; // id/value_product_name
        public static final int value_qihoo_user_id = 2130968687; // id/value_qihoo_user_id
        public static final int welfare_itemLayout = 2130968688; // id/welfare_itemLayout
        public static final int welfare_linearLayout = 2130968689; // id/welfare_linearLayout
        public static final int welfareframelayout_root = 2130968690; // id/welfareframelayout_root
    }

    public static final class color {
        public static final int demo_base_info = 2130837504; // color/demo_base_info
        public static final int demo_btn_text = 2130837505; // color/demo_btn_text
    }

    public static final class anim {
        public static final int umcsdk_anim_loading = 2130771968; // anim/umcsdk_anim_loading
    }

}
