/*
 * Lists the message keys a TourFieldError can carry. They cover missing values, over-length text,
 * bad clock formats and out-of-order dates or times across trip, place and leg fields.
 */
package com.lanvotia.anyaudioguide.domain.model

enum class TourValidationMsg {
    EnterTourTitle,
    TitleTooLong,
    DatesNotesTooLong,
    InterestsTooLong,
    NotesTooLong,
    TransportNotesTooLong,
    PaceNoteTooLong,
    ChooseTransportMode,
    InvalidTransportMode,
    StartTimeFormat,
    EndTimeFormat,
    EndDateBeforeStart,
    EndTimeBeforeStart,
    PlaceNameRequired,
    PlaceNameTooLong,
    PlaceNoteTooLong,
    DateTimeNoteTooLong,
    CheckInRequired,
    ArriveDateRequired,
    LegFromStopTooLong,
    LegToStopTooLong,
    LegNotesTooLong,
    LegTimesFormat,
    LegDatesPairRequired,
    LegStopNameTooLong,
}
