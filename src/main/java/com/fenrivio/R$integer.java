/*
 * Holds named int constants, all distinct, so other code can refer to each value by name instead
 * of by its raw number.
 */
package com.fenrivio;

/** Application-specific resources. */
public final class R$integer
{
    /**
     * Declaration order does not follow numeric order, and no two of these six fields share a
     * value.
     */
    public static final int abc_config_activityDefaultDur=0x7f060002;
    public static final int abc_config_activityShortDur=0x7f060001;
    public static final int abc_max_action_buttons=0x7f060005;
    public static final int cancel_button_image_alpha=0x7f060004;
    public static final int google_play_services_version=0x7f060000;
    public static final int status_bar_notification_info_maxnum=0x7f060003;
}
