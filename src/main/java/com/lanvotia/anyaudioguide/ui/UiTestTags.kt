/*
 * Holds string constants grouped by screen under a shared name prefix. Each value is its
 * constant's name in lower case, so unique names give unique tags.
 */
package com.lanvotia.anyaudioguide.ui

/**
 * Stable test tag identifiers for UI elements.
 */
object UiTestTags {
    /**
     * Tags for the dashboard screen; every name here shares the DASHBOARD_ prefix, as do the
     * values.
     */
    const val DASHBOARD_ROOT = "dashboard_root"
    const val DASHBOARD_SETTINGS = "dashboard_settings"
    const val DASHBOARD_LOAD_ROME = "dashboard_load_rome"
    const val DASHBOARD_QUICK_START = "dashboard_quick_start"
    const val DASHBOARD_CREATE_TOUR = "dashboard_create_tour"
    const val DASHBOARD_CREATE_TOUR_TEXT = "dashboard_create_tour_text"
    const val DASHBOARD_JOIN_CODE = "dashboard_join_code"
    const val DASHBOARD_CONTINUE_TRIP = "dashboard_continue_trip"
    const val DASHBOARD_END_TOUR = "dashboard_end_tour"

    /**
     * Quick start screen tags; keeping the "quick_start_" value prefix keeps them apart from the
     * dashboard's DASHBOARD_QUICK_START.
     */
    const val QUICK_START_ROOT = "quick_start_root"
    const val QUICK_START_START = "quick_start_start"

    /**
     * Tour creation tags, which mix the CREATE_TOUR_ and INTERVIEW_ prefixes in one group.
     */
    const val CREATE_TOUR_ROOT = "create_tour_root"
    const val CREATE_TOUR_MUTE = "create_tour_mute"
    const val INTERVIEW_CONFIRM_TOUR = "interview_confirm_tour"
    const val INTERVIEW_SEND = "interview_send"
    const val INTERVIEW_CANCEL_HANDS_FREE = "interview_cancel_hands_free"
    const val INTERVIEW_TEXT_INPUT = "interview_text_input"

    /**
     * Review step tags.
     */
    const val REVIEW_TITLE = "review_title"
    const val REVIEW_START_TOUR = "review_start_tour"

    /**
     * Active trip screen tags, the largest group. RECORD and STOP_RECORD are separate tags, not
     * one toggled tag.
     */
    const val ACTIVE_TRIP_ROOT = "active_trip_root"
    const val ACTIVE_TRIP_CONVERSATION = "active_trip_conversation"
    const val ACTIVE_TRIP_TEXT_INPUT = "active_trip_text_input"
    const val ACTIVE_TRIP_SEND = "active_trip_send"
    const val ACTIVE_TRIP_ADD_PHOTO = "active_trip_add_photo"
    const val ACTIVE_TRIP_HANDS_FREE = "active_trip_hands_free"
    const val ACTIVE_TRIP_RECORD = "active_trip_record"
    const val ACTIVE_TRIP_STOP_RECORD = "active_trip_stop_record"
    const val ACTIVE_TRIP_OVERFLOW = "active_trip_overflow"
    const val ACTIVE_TRIP_SETTINGS = "active_trip_settings"
    const val ACTIVE_TRIP_BACK = "active_trip_back"

    /**
     * Sits alone under its own prefix rather than within the active trip group.
     */
    const val PENDING_SEND_PHOTO = "pending_send_photo"

    /**
     * Sign-in and registration form tags.
     */
    const val AUTH_ROOT = "auth_root"
    const val AUTH_EMAIL = "auth_email"
    const val AUTH_PASSWORD = "auth_password"
    const val AUTH_DISPLAY_NAME = "auth_display_name"
    const val AUTH_LANGUAGE = "auth_language"
    const val AUTH_SUBMIT = "auth_submit"
    const val AUTH_REGISTER_TOGGLE = "auth_register_toggle"

    /**
     * Settings screen tags; SETTINGS_BACK is separate from ACTIVE_TRIP_BACK, so each screen's back
     * control has its own tag.
     */
    const val SETTINGS_ROOT = "settings_root"
    const val SETTINGS_BACK = "settings_back"
    const val SETTINGS_LANGUAGE = "settings_language"
    const val SETTINGS_UI_SCALE = "settings_ui_scale"
    const val SETTINGS_BUILD_STAMP = "settings_build_stamp"

    /**
     * Media bar tags; the title and chapters values extend the bar's own "guide_media_bar" value.
     */
    const val GUIDE_MEDIA_BAR = "guide_media_bar"
    const val GUIDE_MEDIA_BAR_TITLE = "guide_media_bar_title"
    const val GUIDE_MEDIA_BAR_CHAPTERS = "guide_media_bar_chapters"

    /**
     * Chat message audio control tags, each with the "chat_" value prefix.
     */
    const val CHAT_AUDIO_TOGGLE = "chat_audio_toggle"
    const val CHAT_RESTART_AUDIO = "chat_restart_audio"
    const val CHAT_RESEND = "chat_resend"
    const val CHAT_MESSAGE_PLAY = "chat_message_play"
    const val CHAT_CHAPTER_STRIP = "chat_chapter_strip"
    const val CHAT_DELETE_AUDIO = "chat_delete_audio"
    const val CHAT_DOWNLOAD_AUDIO = "chat_download_audio"
    const val CHAT_STOP_AUDIO = "chat_stop_audio"
    const val CHAT_GENERATE_AUDIO = "chat_generate_audio"

    /**
     * Only constant with the TOUR_SETTINGS_ prefix. Because const val values are inlined where
     * they are used, a change to any value here reaches users only when they are recompiled.
     */
    const val TOUR_SETTINGS_BROADCAST_CODE = "tour_settings_broadcast_code"
}
