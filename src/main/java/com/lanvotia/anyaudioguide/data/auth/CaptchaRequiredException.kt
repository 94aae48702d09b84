package com.lanvotia.anyaudioguide.data.auth

/** Thrown when a CAPTCHA is required. */
class CaptchaRequiredException : Exception()
