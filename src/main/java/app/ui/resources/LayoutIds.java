/*
 * Defines a second table of named int constants in the same form: public static final fields, some
 * set by a literal at declaration and the rest blank and assigned in the trailing static
 * initializer. Values are distinct within the class and ascend in declaration order from
 * 2131427328, with gaps before custom_dialog and before the notification group.
 */
package app.ui.resources;

public final class LayoutIds {
  /**
   * Blank final assigned in the static initializer below; because it is not a compile-time
   * constant, code that reads it takes the value from this class at run time rather than from a
   * copy made at compile time.
   */
  public static final int abc_action_bar_title_item;

  public static final int abc_action_bar_up_container = 2131427329;

  public static final int abc_action_menu_item_layout;

  public static final int abc_action_menu_layout;

  public static final int abc_action_mode_bar = 2131427332;

  public static final int abc_action_mode_close_item_material;

  public static final int abc_activity_chooser_view = 2131427334;

  public static final int abc_activity_chooser_view_list_item = 2131427335;

  public static final int abc_alert_dialog_button_bar_material = 2131427336;

  public static final int abc_alert_dialog_material = 2131427337;

  public static final int abc_alert_dialog_title_material = 2131427338;

  public static final int abc_cascading_menu_item_layout;

  public static final int abc_dialog_title_material;

  public static final int abc_expanded_menu_layout;

  public static final int abc_list_menu_item_checkbox;

  public static final int abc_list_menu_item_icon;

  public static final int abc_list_menu_item_layout;

  public static final int abc_list_menu_item_radio;

  public static final int abc_popup_menu_header_item_layout;

  public static final int abc_popup_menu_item_layout;

  public static final int abc_screen_content_include = 2131427348;

  public static final int abc_screen_simple;

  public static final int abc_screen_simple_overlay_action_mode;

  public static final int abc_screen_toolbar;

  public static final int abc_search_dropdown_item_icons_2line;

  public static final int abc_search_view;

  public static final int abc_select_dialog_material = 2131427354;

  public static final int abc_tooltip;

  /**
   * The sequence skips 2131427356 to 2131427358 between abc_tooltip and this field.
   */
  public static final int custom_dialog = 2131427359;

  /**
   * Jumps from 2131427359 to 2131427414; the notification and select-dialog fields then climb by
   * one through 2131427422.
   */
  public static final int notification_action = 2131427414;

  public static final int notification_action_tombstone = 2131427415;

  public static final int notification_template_custom_big = 2131427416;

  public static final int notification_template_icon_group = 2131427417;

  public static final int notification_template_part_chronometer = 2131427418;

  public static final int notification_template_part_time = 2131427419;

  public static final int select_dialog_item_material = 2131427420;

  public static final int select_dialog_multichoice_material = 2131427421;

  public static final int select_dialog_singlechoice_material = 2131427422;

  public static final int support_simple_spinner_dropdown_item;

  static {
    // Each blank final above is assigned here exactly once when the class initializes; a field
    // that already has an inline value must not also appear here.
    abc_action_bar_title_item = 2131427328;
    abc_action_menu_item_layout = 2131427330;
    abc_action_menu_layout = 2131427331;
    abc_action_mode_close_item_material = 2131427333;
    abc_cascading_menu_item_layout = 2131427339;
    abc_dialog_title_material = 2131427340;
    abc_expanded_menu_layout = 2131427341;
    abc_list_menu_item_checkbox = 2131427342;
    abc_list_menu_item_icon = 2131427343;
    abc_list_menu_item_layout = 2131427344;
    abc_list_menu_item_radio = 2131427345;
    abc_popup_menu_header_item_layout = 2131427346;
    abc_popup_menu_item_layout = 2131427347;
    abc_screen_simple = 2131427349;
    abc_screen_simple_overlay_action_mode = 2131427350;
    abc_screen_toolbar = 2131427351;
    abc_search_dropdown_item_icons_2line = 2131427352;
    abc_search_view = 2131427353;
    abc_tooltip = 2131427355;
    // Takes 2131427423, one past select_dialog_singlechoice_material's inline 2131427422, so it
    // continues the ascending run.
    support_simple_spinner_dropdown_item = 2131427423;
  }
}
