package com.brivovia.payment.full;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int bg_dialog_btn = 2131099734;
    public static final int bg_dialog_content = 2131099735;
    public static final int bg_header_bar = 2131099736;
    public static final int bg_progress_dialog_content = 2131099737;
    public static final int bg_round_btn = 2131099738;
    public static final int design_dialog_bg = 2131099790;
    public static final int ic_network_error = 2131099803;
    public static final int ic_progress_dialog = 2131099809;
    public static final int title_back_icon = 2131099830;
    public static final int title_close_icon = 2131099831;
    public static final int webview_progressbar = 2131099834;
  }

  public static final class id {
    public static final int btn_back = 2131165263;
    public static final int btn_cancel = 2131165264;
    public static final int btn_confirm = 2131165265;
    public static final int btn_dialog = 2131165266;
    public static final int btn_exit = 2131165267;
    public static final int btn_jump_fragment_one = 2131165268;
    public static final int btn_retry = 2131165271;
    public static final int fragment_content_container = 2131165329;
    public static final int fragment_header_container = 2131165330;
    public static final int iv_back = 2131165343;
    public static final int iv_close = 2131165344;
    public static final int iv_progress = 2131165345;
    public static final int ll_error = 2131165354;
    public static final int progress_bar = 2131165382;
    public static final int state_layout = 2131165420;
    public static final int tv = 2131165453;
    public static final int tv_content = 2131165454;
    public static final int tv_content_tips = 2131165455;
    public static final int tv_error_tips = 2131165456;
    public static final int tv_title = 2131165457;
    public static final int v_divider = 2131165463;
  }

  public static final class layout {
    public static final int base_dialog_fragment_wrapper_normal = 2131361820;
    public static final int base_fragment_wrapper_normal = 2131361821;
    public static final int base_title_bar = 2131361822;
    public static final int common_alert_dialog = 2131361830;
    public static final int common_design_dialog = 2131361831;
    public static final int common_progress_dialog = 2131361832;
    public static final int dialog_fragment_one = 2131361834;
    public static final int main_fragment = 2131361845;
    public static final int page_webview = 2131361861;
    public static final int sub_fragment_one = 2131361866;
  }
}
